/*
 * Debug command: matching input words, running with arguments, giving usage.
 */
package jp.co.beltelio.xcp.debug;

/** デバッグコマンド
**/
public interface VMCommand {
  void execute(String[] args);

  boolean matches(String[] commands);

  String usage();
}
