/*
 * Checks that Logger writes to the file only between switching file logging on and off, and the
 * exact layout of each line.
 */
package it.drarivo.riahelper.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Lines reach the log file only while file logging is on. */
public class LoggerTest
{
    @Test
    public void fileLoggingOnAndOff() throws Exception
    {
        // The "sub" folder does not exist, so the logger must create it before the first write.
        File log = new File(Files.createTempDirectory("logs").toFile(), "sub/RIAHelper.log");
        Logger.setLogFile(log.getPath());
        Logger.info("before file logging");
        Logger.setFileLogging(true);
        Logger.warn("while file logging");
        Logger.setFileLogging(false);
        Logger.error("after file logging");

        String text = Files.readString(log.toPath());
        // The file holds exactly one line: "> WRN", a yyyy/MM/dd HH:mm:ss.SSS timestamp, six
        // spaces, the message and a line break.
        assertTrue(text, text.matches("> WRN  \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}      while file logging\\R"));
        assertFalse(text.contains("before"));
        assertFalse(text.contains("after"));
    }
}
