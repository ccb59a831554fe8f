/*
 * Prints a byte array to standard output as a hex dump, sixteen bytes per row: hex pairs first,
 * then the same bytes as printable characters.
 */
package jp.co.beltelio.xcp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utility {

    public static void hexDump(byte[] data) {
        byte [] buffer = new byte [16];
        int read;
        InputStream in;

        in = new ByteArrayInputStream (data);

        try {
            // Empty input prints nothing; only the last row can hold fewer than sixteen bytes.
            while ((read = in.read(buffer)) > 0) {
                for (int i = 0; i < read; i++) {
                    // Masking with 0xff makes the byte unsigned, e.g. -85 becomes 171, which gives
                    // the digits A and B.
                    int upper = (buffer[i] & 0xff) / 16;
                    int lower = (buffer[i] & 0xff) % 16;
                    System.out.print(Integer.toHexString(upper).toUpperCase()
                            + Integer.toHexString(lower).toUpperCase() + " ");
                }
                // Three spaces for each missing byte keep the character column aligned on a short
                // last row.
                for (int i = 0; i < 16 - read; i++) {
                    System.out.print("   ");
                }
                for (int i = 0; i < read; i++) {
                    // This compares the signed byte, so values of 0x80 and up are negative and
                    // print as a dot.
                    if (0x20 <= buffer[i] && buffer[i] <= 0x7e) {
                        System.out.print(new Character((char) buffer[i]).toString());
                    } else {
                        System.out.print(".");
                    }
                }
                System.out.print("\n");
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
