/*
 * Runs a scan-to-file job through FileTransferControl against a test plugin that the plugin engine
 * installs into a per-class temporary folder. It then checks what the plugin received, the job's
 * working folder, the return codes and the lines written to a history file. Setup calls Main's
 * private activateJNI by reflection, points xcp.job.record.file at dir/history.txt and installs a
 * jar registering TransferPlugin as a FileTransferable service; teardown stops the engine and puts
 * the property back. A job's calls go in order: initialize, jobStart, startOfFile, then
 * startOfPage and putData for each page, endOfFile and jobEnd.
 */
package jp.co.beltelio.xcp.job.scan.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.beltelio.xcp.main.Main;
import jp.co.beltelio.xcp.plugin.api.PluginJars;
import jp.co.beltelio.xcp.plugin.api.XprFacade;
import jp.co.beltelio.xcp.testplugin.TransferPlugin;
import jp.co.beltelio.xcp.util.ServiceManager;

/**
 * A scan-to-file job through FileTransferControl, to a test plugin installed through the plugin
 * engine, with job properties and history through the platform library that Main loads.
 */
class FileTransferControlTest {

    /**
     * Used both as Plugin-Id in the jar and as the name given to initialize and to the
     * ServiceManager lookup.
     */
    private static final String PLUGIN = "i5.transfer";
    private static final String RECORD_FILE = "xcp.job.record.file";
    /**
     * Opening tag of the element whose inner text reaches the plugin as its instructions; each
     * test writes its own closing tag.
     */
    private static final String JT = "<jt:PluginParameters xmlns:jt=\"http://www.vendor.example/2003/12/ssm/jobTemplate\">";

    /**
     * Static, so one folder holds the engine storage, the instruction files and the history file
     * for the whole class.
     */
    @TempDir
    static File dir;

    private static PluginJars jars;

    /**
     * Null when the property was unset, so teardown clears it instead of setting it.
     */
    private static String oldRecordFile;

    @BeforeAll
    static void installPlugin() throws Exception {
        Method activate = Main.class.getDeclaredMethod("activateJNI");
        activate.setAccessible(true);
        // The receiver is null because activateJNI is static.
        activate.invoke(null);
        oldRecordFile = System.setProperty(RECORD_FILE, new File(dir, "history.txt").getPath());
        // The service key is the FileTransferable class name with suffix ".0" and the value is the
        // implementing class; Need-Restart is false.
        jars = PluginJars.install(dir, PluginJars.props("Plugin-Id", PLUGIN, "Need-Restart", "false",
                FileTransferable.class.getName() + ".0", TransferPlugin.class.getName()), TransferPlugin.class);
    }

    @AfterAll
    static void stopEngine() {
        jars.stopEngine();
        if (oldRecordFile == null) {
            System.clearProperty(RECORD_FILE);
        } else {
            System.setProperty(RECORD_FILE, oldRecordFile);
        }
    }

    private static List<String> history() throws Exception {
        return Files.readAllLines(new File(dir, "history.txt").toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the text as UTF-8 into dir and returns the path that initialize takes as its
     * instruction file.
     */
    private static String inst(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    private static TransferPlugin plugin() {
        // The cast lets the test read the fields the plugin recorded.
        return (TransferPlugin) ServiceManager.getDefault().getServices(FileTransferable.class, PLUGIN)[0];
    }

    @Test
    void scanJobHandsTheFileToThePlugin() throws Exception {
        FileTransferControl job = new FileTransferControl();
        String xml = "<job>\n" + JT + "<folder>scans</folder></jt:PluginParameters>\n</job>\n";
        // Arguments are plugin id, job id 7, instruction file and a total page count of 2, which
        // the plugin later reports as "2"; 0 means success.
        assertEquals(0, job.initialize(PLUGIN, 7, inst("inst.xml", xml), 2));
        // The job's working folder is xcp_transfer_fw/<job id> next to the plugin's work files;
        // getWorkFile("tmp.txt") serves only to find that parent.
        File jobDir = new File(XprFacade.getPlugin(PLUGIN).getWorkFile("tmp.txt").getParentFile(), "xcp_transfer_fw/7");
        assertTrue(jobDir.isDirectory());

        assertEquals(0, job.jobStart());
        assertEquals(0, job.startOfFile());
        // Two pages in one file: each startOfPage is followed by its putData.
        assertEquals(0, job.startOfPage(FileTransferFileInfo.FORMAT_TIFF, FileTransferFileInfo.COLOR_MODE_BW,
                FileTransferFileInfo.COMPRESSION_MMR));
        assertEquals(0, job.putData("page1".getBytes("UTF-8")));
        assertEquals(0, job.startOfPage(FileTransferFileInfo.FORMAT_TIFF, FileTransferFileInfo.COLOR_MODE_BW,
                FileTransferFileInfo.COMPRESSION_MMR));
        assertEquals(0, job.putData("page2".getBytes("UTF-8")));
        assertEquals(0, job.endOfFile());
        assertEquals(0, job.jobEnd());

        TransferPlugin plugin = plugin();
        assertEquals("<folder>scans</folder>", plugin.instructions);
        assertEquals("2", plugin.totalPages);
        // The last entries are taken because the plugin instance and its lists outlive a single
        // test; both pages arrive joined as one file.
        assertArrayEquals("page1page2".getBytes("UTF-8"), plugin.files.get(plugin.files.size() - 1));
        assertEquals(Integer.valueOf(2), plugin.pages.get(plugin.pages.size() - 1));
        assertTrue(plugin.ended);
        // jobEnd removes the job's working folder.
        assertFalse(jobDir.exists());
        // Expected history line: job 7, result 0, 2 pages, the plugin's end time as date and time
        // (%<tT reuses the same argument), folder "scans" and a trailing tab.
        assertTrue(history().contains(String.format("7\t0\t2\t%tF %<tT\tscans\t", plugin.end)));
    }

    @Test
    void badInstructionsAndPluginErrorsGiveTheirCodes() throws Exception {
        // Instructions with no jt:PluginParameters element give RETVAL_FW_OTHER_FAIL.
        assertEquals(TransferControl.RETVAL_FW_OTHER_FAIL,
                new FileTransferControl().initialize(PLUGIN, 8, inst("nojt.xml", "<job><folder>x</folder></job>\n"), 1));
        // A plugin id that is not installed gives RETVAL_PLUG_IN_NOT_AVAILABLE_FAIL.
        assertEquals(TransferControl.RETVAL_PLUG_IN_NOT_AVAILABLE_FAIL,
                new FileTransferControl().initialize("i5.none", 9, inst("none.xml", JT + "</jt:PluginParameters>\n"), 1));

        FileTransferControl job = new FileTransferControl();
        // With "deny" as instructions, initialize, jobStart, startOfFile and putData all still
        // return 0; the failure surfaces only at endOfFile.
        assertEquals(0, job.initialize(PLUGIN, 10, inst("deny.xml", JT + "deny</jt:PluginParameters>\n"), 1));
        assertEquals(0, job.jobStart());
        assertEquals(0, job.startOfFile());
        assertEquals(0, job.putData(new byte[] {1}));
        assertEquals(TransferControl.RETVAL_PLUG_IN_AUTHENTICATION_FAIL, job.endOfFile());
        assertEquals(0, job.jobEnd());
        // The failed job is recorded with result 2, zero pages and a dash in the time column.
        assertTrue(history().contains("10\t2\t0\t-\tscans\t"));
    }

    @Test
    void unknownPropertyKeyIsRefused() {
        final TransferJobInfo job = new TransferJobInfo(11, "inst.xml", 1);
        // Key 42 is not a known property, so setProperty throws with code INVALID_PROPERTY.
        assertEquals(TransferJobInfoException.INVALID_PROPERTY, assertThrows(TransferJobInfoException.class,
                () -> job.setProperty(42, "x")).getCode());
    }
}
