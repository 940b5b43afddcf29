/*
 * Checks FileLogger, obtained per context through getInstance. It writes each message as a
 * timestamped line into a dated file under the Positioner folder of external storage. After close,
 * getInstance hands out a fresh instance, even when no log file could be opened.
 */
package com.garvevio.ibeacon.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.garvevio.ibeacon.indoorlocalization.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

	@Test
	public void timestampedLinesInDatedFile() throws Exception {
		Phone.setUp();
		FileLogger logger = FileLogger.getInstance(Phone.context());
		logger.log("position 15,45");
		logger.log("position 85,45");
		// Closed before the file is read back.
		logger.close();

		File[] files = new File(Environment.getExternalStorageDirectory(), "Positioner").listFiles();
		assertEquals(1, files.length);
		// The file name is date and time fields joined by dashes, then _log.txt.
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d_log\\.txt"));
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals(2, lines.size());
		// Each line is a timestamp to the millisecond, a comma and the message.
		assertTrue(lines.get(0), lines.get(0).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},position 15,45"));
		assertTrue(lines.get(1), lines.get(1).endsWith(",position 85,45"));
	}

	@Test
	public void closedAfterTheLogFileCouldNotBeOpened() throws Exception {
		Phone.setUp();
		// a file where the log folder should be: no log file can be opened
		Phone.write("Positioner", "");
		FileLogger logger = FileLogger.getInstance(Phone.context());
		logger.log("position 15,45");
		logger.close();
		FileLogger again = FileLogger.getInstance(Phone.context());
		// close drops the instance, so the next getInstance call creates a new one.
		assertNotSame(logger, again);
		again.close();
	}
}
