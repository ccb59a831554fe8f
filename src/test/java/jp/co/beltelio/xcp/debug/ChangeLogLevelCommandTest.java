package jp.co.beltelio.xcp.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ChangeLogLevelCommandTest {

    @Test
    void cllRewritesTheLevelAndReloadsTheConfiguration() throws Exception {
        File config = File.createTempFile("logging", ".properties");
        File copy = new File(".", "logging.properties");
        FileWriter w = new FileWriter(config);
        w.write(".level=INFO\ntest.cll.level=WARNING\n");
        w.close();
        System.setProperty("java.util.logging.config.file", config.getPath());
        Logger logger = Logger.getLogger("test.cll");
        try {
            ChangeLogLevelCommand command = new ChangeLogLevelCommand();
            assertTrue(command.matches(new String[] {"CLL", "test.cll.level", "FINE"}));
            assertFalse(command.matches(new String[] {"cll", "test.cll.level"}));

            command.execute(new String[] {"cll", "test.cll.level", "FINE"});
            assertEquals(Level.FINE, logger.getLevel());
        } finally {
            System.clearProperty("java.util.logging.config.file");
            LogManager.getLogManager().readConfiguration();
            config.delete();
            copy.delete();
        }
    }
}
