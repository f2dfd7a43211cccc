package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

/**
 * XMPP scenarios (code 101) replayed by XmppChatHandler against prosody on 127.0.0.1:5222, started
 * with conf/prosody.cfg.lua (README).
 */
public class XmppChatHandlerTest {

	/** A request step: codeValue the action, ownerName its text, description its second operand. */
	static ScanSettings request(int action, String ownerName, String description) {
		ScanSettings step = new ScanSettings();
		step.sizeCode = 10;
		step.codeValue = action;
		step.ownerName = ownerName;
		step.description = description;
		return step;
	}

	/** A receive step waiting 5 seconds for a chat (depthLimit 0) or room (1) message holding check, or a file (2). */
	static ScanSettings receive(int depthLimit, String check) {
		ScanSettings step = new ScanSettings();
		step.sizeCode = 11;
		step.depthLimit = depthLimit;
		step.kind = 5;
		step.styleRef = check;
		return step;
	}

	static XmppChatHandler run(Vector<EncodedRecord> records, String username, String password, String to, ScanSettings... steps) {
		for (int i = 0; i < steps.length; i++) {
			steps[i].lookupTable = new ScanSettings.Lookup();
			steps[i].lookupTable.stepSize = i + 1;
		}
		TestConfig scenario = new TestConfig();
		scenario.protocolType = 101;
		scenario.hostName = "127.0.0.1";
		scenario.port = 5222;
		scenario.serviceName = "localhost";
		scenario.saslEnabled = true;
		scenario.chatEnabled = true;
		scenario.fileEnabled = true;
		scenario.encoding = "UTF-8";
		scenario.steps = steps;
		XmppChatHandler runner = new XmppChatHandler();
		runner.scenario = scenario;
		runner.connection = new FtpTransferTaskTest.Session();
		runner.variables = new HashMap<String, String>();
		runner.variables.put("username", username);
		runner.variables.put("password", password);
		runner.variables.put("to", to);
		runner.run(true, null, null, null, null, null, 0, records, null);
		return runner;
	}

	@Test
	public void registersLogsInChatsEntersARoomAndLogsOut() {
		String user = "u" + System.nanoTime();
		Vector<EncodedRecord> records = new Vector<EncodedRecord>();
		XmppChatHandler runner = run(records, user, "secret", user,
				request(5, null, null),
				request(0, null, null),
				request(1, "hello {username}", null),
				receive(0, "hello " + user),
				request(21, "r{username}", null),
				request(22, "to the room", "r{username}"),
				receive(1, "to the room"),
				request(9, null, null));
		assertEquals(0, runner.state);
		assertTrue(runner.finished);
		assertEquals(6, records.size());
		for (EncodedRecord record : records)
			assertEquals(0, record.status);
		assertEquals(null, runner.connection2);
	}

	@Test
	public void accountsRosterAndVCardActionsRun() throws Exception {
		String user = "a" + System.nanoTime();
		File avatar = File.createTempFile("avatar", ".png");
		Files.write(avatar.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		ScanSettings away = request(3, "away", null);
		away.lastIndexValue = 2;
		ScanSettings register = request(8, null, null);
		register.targetName = "username`x" + user + "`password`pw";
		XmppChatHandler runner = run(new Vector<EncodedRecord>(), user, "secret", null,
				request(5, null, null),
				register,
				request(0, null, null),
				away,
				request(4, "busy now", null),
				request(15, "friends", "x" + user),
				request(10, "friends", null),
				request(19, avatar.getPath(), null),
				request(17, null, null),
				request(7, "new{password}", null),
				request(9, null, null));
		avatar.delete();
		assertEquals(0, runner.state);
		assertEquals(0, run(new Vector<EncodedRecord>(), "x" + user, "pw", null, request(0, null, null), request(6, null, null)).state);
		assertEquals(0, run(new Vector<EncodedRecord>(), user, "newsecret", null, request(0, null, null), request(6, null, null)).state);
	}

	@Test
	public void aFileGoesToASecondUser() throws Exception {
		final String sender = "s" + System.nanoTime(), receiver = "r" + sender;
		run(new Vector<EncodedRecord>(), receiver, "pw", null, request(5, null, null), request(9, null, null));
		final XmppChatHandler[] received = new XmppChatHandler[1];
		Thread thread = new Thread() {
			public void run() {
				ScanSettings receive = receive(2, null);
				receive.kind = 20;
				received[0] = XmppChatHandlerTest.run(new Vector<EncodedRecord>(), receiver, "pw", null, request(0, null, null), receive, request(9, null, null));
			}
		};
		thread.start();
		Thread.sleep(1000);
		File file = File.createTempFile("xmpp", ".bin");
		Files.write(file.toPath(), new byte[100000]);
		XmppChatHandler runner = run(new Vector<EncodedRecord>(), sender, "pw", receiver,
				request(5, null, null),
				request(0, null, null),
				request(2, file.getPath(), null),
				request(9, null, null));
		thread.join();
		file.delete();
		assertEquals(0, runner.state);
		assertEquals(0, received[0].state);
	}

	@Test
	public void aWrongPasswordFailsTheLogin() {
		String user = "w" + System.nanoTime();
		run(new Vector<EncodedRecord>(), user, "right", null, request(5, null, null), request(9, null, null));
		Vector<EncodedRecord> records = new Vector<EncodedRecord>();
		XmppChatHandler runner = run(records, user, "wrong", null,
				request(0, null, null),
				request(1, "never sent", null));
		assertEquals(2, runner.state);
		assertFalse(runner.finished);
		assertEquals(1, records.size());
		assertEquals(1, records.get(0).status);
	}
}
