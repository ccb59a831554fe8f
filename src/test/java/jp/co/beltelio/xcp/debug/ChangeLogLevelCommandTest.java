/*
 * Checks ChangeLogLevelCommand, driven by a "cll" command with a property name and a level:
 * afterwards the named logger carries that level, and other properties in the logging
 * configuration survive, including an escaped backslash. Both tests change JVM-wide logging state
 * and restore it in finally by clearing java.util.logging.config.file and rereading the default
 * configuration. The second test loads the class afresh in its own loader for each configuration
 * case.
 */
package jp.co.beltelio.xcp.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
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
        // The doubled backslashes put C:\\logs in the file, which properties parsing reads as
        // C:\logs; the assertion after execute shows that escape survives.
        w.write(".level=INFO\ntest.cll.level=WARNING\ntest.cll.pattern=C:\\\\logs\n");
        w.close();
        System.setProperty("java.util.logging.config.file", config.getPath());
        Logger logger = Logger.getLogger("test.cll");
        try {
            ChangeLogLevelCommand command = new ChangeLogLevelCommand();
            // Uppercase CLL with three tokens matches; two tokens do not.
            assertTrue(command.matches(new String[] {"CLL", "test.cll.level", "FINE"}));
            assertFalse(command.matches(new String[] {"cll", "test.cll.level"}));

            command.execute(new String[] {"cll", "test.cll.level", "FINE"});
            assertEquals(Level.FINE, logger.getLevel());
            assertEquals("C:\\logs", LogManager.getLogManager().getProperty("test.cll.pattern"));
        } finally {
            System.clearProperty("java.util.logging.config.file");
            LogManager.getLogManager().readConfiguration();
            config.delete();
            copy.delete();
        }
    }

    @Test
    void cllWorksWithoutAReadableConfiguration() throws Exception {
        URL classes = ChangeLogLevelCommand.class.getProtectionDomain().getCodeSource().getLocation();
        // Two cases: no configuration property at all, and one naming a file that does not exist.
        String[] configs = {null, new File(System.getProperty("java.io.tmpdir"), "no-such-logging.properties").getPath()};
        Logger logger = Logger.getLogger("test.cll");
        try {
            for (int i = 0; i < configs.length; i++) {
                if (configs[i] != null) {
                    System.setProperty("java.util.logging.config.file", configs[i]);
                }
                // a loader of its own, so that the class loads again under this configuration
                Object command = new URLClassLoader(new URL[] {classes}, null)
                        .loadClass(ChangeLogLevelCommand.class.getName()).getConstructor().newInstance();
                // Clears the level so the FINE seen afterwards comes from the command.
                logger.setLevel(null);
                // Reflection is needed because the class from the separate loader is not the
                // test's ChangeLogLevelCommand type.
                command.getClass().getMethod("execute", String[].class)
                        .invoke(command, (Object) new String[] {"cll", "test.cll.level", "FINE"});
                // The configuration path is the failure message, showing which case failed.
                assertEquals(Level.FINE, logger.getLevel(), configs[i]);
            }
        } finally {
            System.clearProperty("java.util.logging.config.file");
            LogManager.getLogManager().readConfiguration();
            new File(".", "logging.properties").delete();
        }
    }
}
