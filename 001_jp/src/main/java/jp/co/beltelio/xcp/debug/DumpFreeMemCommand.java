/*
 * Appends one CSV line, a timestamp and the JVM's current free heap in bytes, to freemem.csv. The
 * directory is chosen once at class load from os.name.
 */
package jp.co.beltelio.xcp.debug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** free memory dump用
**/
public class DumpFreeMemCommand implements VMCommand {
  private static final String WIN_FILE_PATH = "./";
  private static final String VX_FILE_PATH = System.getProperty("user.dir", "/ide0l/java/");
  private static final String FILE_NAME = "freemem.csv";
  private static String FILE_PATH;

  static {
      if (System.getProperty("os.name").startsWith("WindRiver")) {
          FILE_PATH = VX_FILE_PATH;
      } else {
          FILE_PATH = WIN_FILE_PATH;
      }
  }

  public void execute(String[] args) {
      try {
          File file = new File(FILE_PATH, FILE_NAME);
          // Opened in append mode, so each run adds a line of the form yyyy/MM/dd@HH:mm:ss,bytes
          // and earlier lines stay. The writer is closed even if writing fails.
          FileWriter writer = new FileWriter(file, true);
          try {
              StringBuilder sb = new StringBuilder();
              Date now = Calendar.getInstance().getTime();
              SimpleDateFormat formatter = new SimpleDateFormat();
              formatter.applyPattern("yyyy/MM/dd'@'HH:mm:ss");
              sb.append(formatter.format(now));
              sb.append(",");
              sb.append(Runtime.getRuntime().freeMemory());
              sb.append("\n");
              writer.write(sb.toString());
          } finally {
              writer.close();
          }
          // freeMemory is read again here, so the printed figure may differ from the one written.
          System.out.println("dump free memory to " + file + "[" + Runtime.getRuntime().freeMemory() + "]");
      } catch( IOException e) {
          e.printStackTrace();
      }
  }

  /**
   * Exactly one token, dumpfreemem or dfm, compared case-sensitively.
   */
  public boolean matches(String[] commands) {
      return commands.length == 1 && (
              commands[0].equals("dumpfreemem")
              || commands[0].equals("dfm")
              );
  }

  public String usage() {
      return "dumpfreemem: dump free memory to csv file";
  }
}
