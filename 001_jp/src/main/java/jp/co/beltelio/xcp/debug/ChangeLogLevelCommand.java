/*
 * Changes java.util.logging settings at run time by editing a writable copy of the logging
 * configuration and then reloading LogManager from it. The static initializer makes the copy and
 * records its path in filePath. execute writes one key and value into that file through
 * writeToProperties, then has LogManager reread the whole file, so every setting in it is
 * reapplied, not only the changed one. matches accepts three tokens with the command name first.
 * main is a hand test that logs at each level before and after one execute.
 */
package jp.co.beltelio.xcp.debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/** loggerLevelの変更を行う
**/
public class ChangeLogLevelCommand implements VMCommand {
  private static final String NAME = "changeLogLevel";
  private static final String PROPKEY = "java.util.logging.config.file";
  private static final String WIN_DIR = ".";
  private static final String VX_DIR = System.getProperty("user.dir", "/ide0l/java/");
  private static final String LOGGING_PROPERTIES = "logging.properties";
  /**
   * Set once at class load before the first store is tried, so it names the target path even when
   * that store failed.
   */
  private static String filePath;
  private static final String TOP_LEVEL = ".level";
  private static final String HANDLER_LEVEL = "Handler.level";

  static {
    // At class load, copies the configuration named by java.util.logging.config.file into a
    // writable logging.properties, replacing edits previous runs left there. Without the property,
    // or when its file cannot be read, the copy starts empty.
    Properties p = new Properties();
    try {
      if (System.getProperty(PROPKEY) != null) {
        p = loadProperties(
            System.getProperty(PROPKEY)
            );
      }
    }
    catch(java.io.IOException e) {
      e.printStackTrace();
    }
    try {
      // ファイルはWriteにかかるパスなので設定ファイルと同じとは限らない
      File file;
      // Names starting with WindRiver use user.dir, or the fallback path when user.dir is unset;
      // all other systems use the current directory.
      if (System.getProperty("os.name").startsWith("WindRiver")) {
          file = new File(VX_DIR, LOGGING_PROPERTIES);
      } else {
          file = new File(WIN_DIR, LOGGING_PROPERTIES);
      }
      
      //save path to static object
      filePath = file.getPath();
      
      storeProperties(filePath, p);
    }
    catch(java.io.IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * A missing or unreadable file throws IOException to the caller. The stream is closed in every
   * case, and errors on close are ignored.
   */
  private static Properties loadProperties(String path) throws IOException {
    InputStream is = null;

    try {
      is = new FileInputStream(path);
      Properties p = new Properties();
      p.load(is);
      return p;
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch(IOException e) {
        }
      }
    }
  }

  private static void storeProperties(String path, Properties p) throws IOException {
      FileWriter writer = null;
      try {
          writer = new FileWriter(path);
          // Written by hand instead of Properties.store so that entries keep a fixed order; keys
          // and values go out without the escaping store would add, except the backslash in
          // values, which load would otherwise drop.
          List list = sortProperties(p);
          Iterator iter = list.iterator();
          while(iter.hasNext()) {
              Map.Entry entry = (Map.Entry)iter.next();
              StringBuffer buffer = new StringBuffer();
              buffer.append(entry.getKey());
              buffer.append("=");
              buffer.append(((String)entry.getValue()).replace("\\", "\\\\"));
              writer.write(buffer.toString());
              writer.write("\n");
          }
      } finally {
          if (writer != null) {
              try {
                  writer.close();
              } catch (IOException e) {
                  // do nothing
              }
          }
      }
  }

  /**
   * Orders entries with the root key .level first, then keys ending in Handler.level by length,
   * shortest first, then all other keys by length. For example, .level,
   * java.util.logging.ConsoleHandler.level, handlers and a.b.level come out in that order, with
   * handlers (8 chars) before a.b.level (9). Keys of equal length compare as 0, and because
   * Collections.sort is stable they keep the order the entry set gave them.
   */
  private static List sortProperties(Properties p) {
      Set entrySet = p.entrySet();
      List list = new ArrayList(entrySet);
      Collections.sort(list, new Comparator() {
          public int compare(Object e1, Object e2) {
              Map.Entry entry1 = (Map.Entry)e1;
              Map.Entry entry2 = (Map.Entry)e2;
              // The casts assume String keys. This holds for files read by Properties.load and for
              // keys put by writeToProperties.
              String key1 = (String)entry1.getKey();
              String key2 = (String)entry2.getKey();
              if (key1.equals(TOP_LEVEL)) {
                  return -1; //key1が最上位の為、常にkey1
              }
              if (key2.equals(TOP_LEVEL)) {
                  return 1; //key2が最上位の為、常にkey2
              }
              if (key1.endsWith(HANDLER_LEVEL) && key2.endsWith(HANDLER_LEVEL)) {
                  return new Integer(key1.length()).compareTo(new Integer(key2.length())); //key1、key2がLevel。短い方が最上位 
              }
              if (key1.endsWith(HANDLER_LEVEL)) {
                  return -1; //key1のみLevelのため、常にkey1
              }
              if (key2.endsWith(HANDLER_LEVEL)) {
                  return 1; //key2のみLevelのため、常にkey2
              }
              return new Integer(key1.length()).compareTo(new Integer(key2.length())); //key1、key2とも通常のKey。短い方が最上位
          }
      });
      return list;
  }

  /**
   * Loads, changes and stores the file on each call, so changes made by earlier calls stay in it.
   * If the file cannot be read, the trace is printed and nothing is written.
   */
  private void writeToProperties(String key, String value) {
      try {
          final Properties p = loadProperties(filePath);
          p.put(key, value);
          storeProperties(filePath, p);
      }
      catch(IOException e) {
          e.printStackTrace();
      }
  }

  public void execute(String[] args) {
      // args[0] is the command name. args[1] goes in verbatim as the property key and args[2] as
      // its value. This expects arguments that matches has accepted and fails with an index error
      // on fewer than three.
      writeToProperties(args[1], args[2]);
      InputStream is = null;
      try {
        is = new FileInputStream(filePath);
        // Rereads the file from disk, picking up this change and everything else in it. The
        // confirmation line below prints only if this did not throw.
        LogManager.getLogManager().readConfiguration(is);
        System.out.println("change log level to " + args[2] + "[" + args[1] + "] from " + filePath);
      }
      catch(IOException e) {
        e.printStackTrace();
      }
      finally {
        if (is != null) {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
      }
  }

  /**
   * Exactly three tokens, the first being changeLogLevel or its short form cll, compared ignoring
   * case.
   */
  public boolean matches(String[] commands) {
    if (commands.length == 3
        && (commands[0].equalsIgnoreCase(NAME)
            || commands[0].equalsIgnoreCase("cll"))) {
      return true;
    }
    else {
      return false;
    }
  }

  public String usage() {
    return NAME + " <loggername> <level>: change level of logger";
  }

  /**
   * Run with the same three tokens execute expects, such as cll <key> <level>. The before and
   * after lines show the logger's own level and its parent's.
   */
  public static void main(String[] args) throws Exception {
    System.out.println(ChangeLogLevelCommand.class.getName());
    final Logger logger = Logger.getLogger(ChangeLogLevelCommand.class.getName());
    System.out.println("LoggerName = " + logger.getName());

    final VMCommand cmd = new ChangeLogLevelCommand();
    System.out.println("-- before -- " + logger.getLevel() + ":" + logger.getParent().getLevel());
    testLogger(logger);
    cmd.execute(args);
    System.out.println("-- after -- " + logger.getLevel() + ":" + logger.getParent().getLevel());
    testLogger(logger);
  }

  /**
   * Logs one message at each of the seven levels, naming that level, so the output shows which
   * ones pass the current settings.
   */
  public static void testLogger(Logger logger) {
    logger.severe(Level.SEVERE.toString());
    logger.warning(Level.WARNING.toString());
    logger.info(Level.INFO.toString());
    logger.config(Level.CONFIG.toString());
    logger.fine(Level.FINE.toString());
    logger.finer(Level.FINER.toString());
    logger.finest(Level.FINEST.toString());
  }
}
