package jp.co.beltelio.xcp.smartcardservice.USG.piv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Expands certificates stored compressed on a card (CertInfo of the certificate objects):
 * low bits 01 mean GZIP, bit 0x80 the older form, a zlib stream (RFC 1950).
 */
public class CompressDataUtil {

    /** Expands GZIP data (RFC 1952). */
    public static byte[] uncompressGZIP(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    /** Expands the older form: zlib data (RFC 1950). */
    public static byte[] uncompressOldGZIP(byte[] data) throws IOException {
        return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
