package jp.co.beltelio.xcp.job.scan.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.beltelio.xcp.main.Main;

/** Job properties and history records through the platform library that Main loads. */
class TransferJobInfoTest {

    @TempDir
    File tmp;

    @BeforeAll
    static void loadPlatformLibrary() throws Exception {
        Method activate = Main.class.getDeclaredMethod("activateJNI");
        activate.setAccessible(true);
        activate.invoke(null);
    }

    @Test
    void propertiesAreKeptPerJobAndKey() throws Exception {
        TransferJobInfo job = new TransferJobInfo(9101, "/tmp/inst.xml", 4);
        TransferJobInfo other = new TransferJobInfo(9102, "/tmp/inst.xml", 1);
        job.setProperty(TransferJobInfo.PROPERTY_DESTINATION, "ftp://127.0.0.1/scan");
        job.setProperty(TransferJobInfo.PROPERTY_HOSTADDRESS, "127.0.0.1");
        other.setProperty(TransferJobInfo.PROPERTY_DESTINATION, "\u30b9\u30ad\u30e3\u30f3");
        job.setProperty(TransferJobInfo.PROPERTY_HOSTADDRESS, "localhost");

        assertEquals("ftp://127.0.0.1/scan", job.getProperty(TransferJobInfo.PROPERTY_DESTINATION));
        assertEquals("localhost", job.getProperty(TransferJobInfo.PROPERTY_HOSTADDRESS));
        assertEquals("\u30b9\u30ad\u30e3\u30f3", other.getProperty(TransferJobInfo.PROPERTY_DESTINATION));
        assertNull(other.getProperty(TransferJobInfo.PROPERTY_HOSTADDRESS));
        assertEquals("4", job.getProperty(TransferJobInfo.PROPERTY_TOTALPAGE));
    }

    @Test
    void unknownPropertyKeyIsRefused() {
        final TransferJobInfo job = new TransferJobInfo(9103, "/tmp/inst.xml", 1);
        TransferJobInfoException set = assertThrows(TransferJobInfoException.class,
                () -> job.setProperty(42, "x"));
        assertEquals(TransferJobInfoException.INVALID_PROPERTY, set.getCode());
        TransferJobInfoException get = assertThrows(TransferJobInfoException.class,
                () -> job.getProperty(-1));
        assertEquals(TransferJobInfoException.INVALID_PROPERTY, get.getCode());
    }

    @Test
    void historyRecordsAreAppendedToTheNamedFile() throws Exception {
        File history = new File(tmp, "history.txt");
        String saved = System.getProperty("xcp.job.record.file");
        System.setProperty("xcp.job.record.file", history.getPath());
        try {
            TransferRecordInfo rinfo = new TransferRecordInfo(9104);
            Calendar end = new GregorianCalendar(2026, Calendar.MARCH, 4, 5, 6, 7);
            rinfo.setRecord(TransferRecordInfo.RESULT_SUCCESS, 3, end, "folder1", "sub1");
            rinfo.setRecord(TransferRecordInfo.RESULT_ABORTED, 0, null, "folder2", null);
        } finally {
            if (saved == null) {
                System.clearProperty("xcp.job.record.file");
            } else {
                System.setProperty("xcp.job.record.file", saved);
            }
        }
        assertEquals(Arrays.asList("9104\t0\t3\t2026-03-04 05:06:07\tfolder1\tsub1", "9104\t2\t0\t-\tfolder2\t"),
                Files.readAllLines(history.toPath(), StandardCharsets.UTF_8));
    }
}
