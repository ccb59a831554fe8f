/*
 * Checks that StringUtility turns UTF-8 bytes into the system encoding and back again. The native
 * library is loaded once for the class, and each test runs with the encoding property set to
 * EUC-JP. The JVM's own EUC-JP and UTF-8 encoders supply the expected bytes, so the native output
 * must match them byte for byte.
 */
package jp.co.beltelio.xcp.sys;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jp.co.beltelio.xcp.main.Main;

/** UTF-8 to and from the system encoding (EUC-JP here) through the library that Main loads. */
class StringUtilityTest {

    private String saved;

    @BeforeAll
    static void loadPlatformLibrary() throws Exception {
        // activateJNI is private on Main, so it is reached by reflection; invoking it with a null
        // receiver works only because the method is static.
        Method activate = Main.class.getDeclaredMethod("activateJNI");
        activate.setAccessible(true);
        activate.invoke(null);
    }

    @BeforeEach
    void useEucJp() {
        // The previous value is kept so restore can put it back, or clear the property when none
        // was set, so later tests see the system as it was.
        saved = System.getProperty("xcp.system.encoding");
        System.setProperty("xcp.system.encoding", "EUC-JP");
    }

    @AfterEach
    void restore() {
        if (saved == null) {
            System.clearProperty("xcp.system.encoding");
        } else {
            System.setProperty("xcp.system.encoding", saved);
        }
    }

    @Test
    void convertsBothWays() throws Exception {
        // Japanese characters mixed with plain ASCII, so one string exercises both multibyte and
        // single-byte conversion.
        String text = "\u30b9\u30ad\u30e3\u30f3\u6587\u66f8 scan.pdf";
        byte[] local = StringUtility.utf8ToLocal(text.getBytes("UTF-8"));
        assertArrayEquals(text.getBytes("EUC-JP"), local);
        assertArrayEquals(text.getBytes("UTF-8"), StringUtility.utf8FromLocal(local));
        // The two-argument overload, given 0, must give the same UTF-8 bytes as the one-argument
        // form.
        assertArrayEquals(text.getBytes("UTF-8"), StringUtility.utf8FromLocal(local, 0));
    }
}
