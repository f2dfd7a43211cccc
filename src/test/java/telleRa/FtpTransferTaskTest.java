package telleRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FTP scenarios (code 221) replayed by FtpTransferTask against FtpTestServer on 127.0.0.1.
 */
public class FtpTransferTaskTest {

	static int port;
	static File home = new File("target/ftp-home");
	static File work = new File("target/ftp-local");

	/** The session FtpTransferTask reads its local address, port and log key from. */
	static class Session extends AbstractSocketSession {
		public void write(byte[] address, int port) {
		}

		public boolean openRequest(boolean ssl) {
			return false;
		}

		public boolean sendBytes(byte[] data, boolean more) {
			return false;
		}

		public byte[] receiveBytes(int timeoutMillis, EncodedRecord record) {
			return null;
		}

		public boolean _disconnect() {
			return true;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		for (File dir : new File[] { home, work }) {
			if (dir.exists())
				Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		work.mkdirs();
		port = FtpTestServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		FtpTestServer.server.stop();
	}

	/** A request step: scaleX the kind, description the local path or directory, label the remote path. */
	static ScanSettings step(int kind, String description, String label) {
		ScanSettings step = new ScanSettings();
		step.sizeCode = 99;
		step.scaleX = kind;
		step.description = description;
		step.label = label;
		step.doneFlag = true;
		step.pausedFlag = true;
		step.lookupTable = new ScanSettings.Lookup();
		step.lookupTable.ratioValue = "step " + kind;
		return step;
	}

	static FtpTransferTask run(Vector<EncodedRecord> records, ScanSettings... steps) {
		TestConfig scenario = new TestConfig();
		scenario.protocolType = 221;
		scenario.hostName = "127.0.0.1";
		scenario.port = port;
		scenario.dbUser = "tester";
		scenario.dbPassword = "{password}";
		scenario.italicFlag = true;
		scenario.steps = steps;
		FtpTransferTask runner = new FtpTransferTask();
		runner.scenario = scenario;
		runner.connection = new Session();
		runner.variables = new HashMap<String, String>();
		runner.variables.put("password", "tester");
		runner.variables.put("dir", "up");
		runner.run(true, null, null, null, null, null, 0, records, null);
		return runner;
	}

	@Test
	public void everyStepKindRunsAndTheDownloadEqualsTheUpload() throws Exception {
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31 + i / 255);
		File source = new File(work, "a.bin");
		Files.write(source.toPath(), data);
		File copy = new File(work, "copy.bin");
		Vector<EncodedRecord> records = new Vector<EncodedRecord>();
		FtpTransferTask runner = run(records,
				step(2, "{dir}", null),
				step(1, source.getPath(), "{dir}/a.bin"),
				step(5, "{dir}", null),
				step(0, copy.getPath(), "a.bin"),
				step(5, "/", null),
				step(4, "{dir}/a.bin", null),
				step(3, "{dir}", null));
		assertEquals(0, runner.state);
		assertTrue(runner.finished);
		assertEquals(7, records.size());
		for (EncodedRecord record : records)
			assertEquals(0, record.status);
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
		assertFalse(new File(home, "up").exists());
		// the upload closed the local file it read
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().equals(source.getCanonicalPath()));
	}

	@Test
	public void aMissingRemoteFileEndsTheScenario() {
		Vector<EncodedRecord> records = new Vector<EncodedRecord>();
		FtpTransferTask runner = run(records,
				step(0, new File(work, "none.bin").getPath(), "none.bin"),
				step(2, "after", null));
		assertEquals(2, runner.state);
		assertFalse(runner.finished);
		assertEquals(1, records.size());
		assertEquals(3, records.get(0).status);
		assertFalse(new File(work, "none.bin").exists());
		assertFalse(new File(home, "after").exists());
	}
}
