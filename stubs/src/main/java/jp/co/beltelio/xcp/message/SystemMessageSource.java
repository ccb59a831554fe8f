package jp.co.beltelio.xcp.message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the device's system-message source. Reads one message a line from standard
 * input, "<topic> <body>" (the body may be empty), and ends at the end of input.
 */
public class SystemMessageSource {

    private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Waits for the next message.
     *
     * @return the message, or null at the end of input
     */
    public static Message receive() {
        try {
            String line;
            do {
                line = in.readLine();
                if (line == null) {
                    return null;
                }
                line = line.trim();
            } while (line.length() == 0);
            int sp = line.indexOf(' ');
            String topic = sp < 0 ? line : line.substring(0, sp);
            String body = sp < 0 ? "" : line.substring(sp + 1).trim();
            return new Message(new DefaultTopic(topic), body);
        } catch (IOException e) {
            return null;
        }
    }
}
