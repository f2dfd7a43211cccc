package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import net.sf.json.JSONArray;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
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

	/** After a logout and a new login the room is entered again and the room and chat go over the new connection. */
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
				request(9, null, null),
				request(0, null, null),
				request(21, "r{username}", null),
				request(22, "back in the room", "r{username}"),
				receive(1, "back in the room"),
				request(1, "hello again", null),
				receive(0, "hello again"),
				request(9, null, null));
		assertEquals(0, runner.state);
		assertTrue(runner.finished);
		assertEquals(15, records.size());
		for (EncodedRecord record : records)
			assertEquals(0, record.status);
		assertEquals(null, runner.connection2);
	}

	/** A room id stored during a run goes after those that the run loaded from logs/xmppRoomID. */
	@Test
	public void aStoredRoomIdKeepsTheLoadedOnes() throws Exception {
		new File("logs").mkdirs();
		Files.write(Paths.get("logs/xmppRoomID"), "a,r1\r\n".getBytes());
		RoomIdLog.loadRoomIds();
		RoomIdLog.appendRoomId("b", "r2");
		RoomIdLog.loadRoomIds();
		new File("logs/xmppRoomID").delete();
		assertEquals("r1", RoomIdLog.roomIdMap.get("a"));
		assertEquals("r2", RoomIdLog.roomIdMap.get("b"));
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

	/** Runs tasks/xmppRun, a scenario of these users' parameters and steps (each its fields, ' for "), through TaskRunner; its statistics. */
	static String runTask(String[] users, String... steps) throws Exception {
		StringBuilder task = new StringBuilder("{\"settings\": {\"users\": " + users.length + "}, \"scenarios\": [{\"protocolType\": 101, \"hostName\": \"127.0.0.1\", \"port\": 5222, "
				+ "\"serviceName\": \"localhost\", \"saslEnabled\": true, \"chatEnabled\": true, \"parameters\": " + JSONArray.fromObject(users) + ", \"steps\": [");
		for (int i = 0; i < steps.length; i++)
			task.append(i == 0 ? "" : ", ").append("{\"firstIndex\": " + (i + 1) + ", \"lookupTable\": {\"ratioValue\": \"step" + (i + 1) + "\", \"stepSize\": " + (i + 1) + "}, ")
					.append(steps[i].replace('\'', '"')).append("}");
		new File("tasks/xmppRun").mkdirs();
		Files.write(Paths.get("tasks/xmppRun/task.json"), task.append("]}]}").toString().getBytes("UTF-8"));
		ExampleTasksTest example = new ExampleTasksTest();
		example.copy = "xmppRun";
		try {
			TaskRunner runner = new TaskRunner("xmppRun", false);
			runner.prepare();
			runner.run();
			return new String(Files.readAllBytes(Paths.get("logs/xmppRun/statistics.txt")), "UTF-8");
		} finally {
			example.tearDown();
		}
	}

	/** A new account's connection, watching what the task's users do. */
	static XMPPConnection observer(String username) throws Exception {
		XMPPConnection observer = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
		observer.connect();
		observer.getAccountManager().createAccount(username, "pw");
		observer.login(username, "pw", "observer");
		return observer;
	}

	/** The presence is the step's lastIndexValue (1 busy, 0 online); action 15 subscribes the user's JID. */
	@Test
	public void presenceChosenByTheTaskReachesTheOtherUser() throws Exception {
		String a = "p" + System.nanoTime(), b = "q" + a;
		XMPPConnection observer = observer(b);
		Vector<String> modes = new Vector<String>();
		observer.addPacketListener(p -> modes.add(String.valueOf(((Presence) p).getMode())),
				p -> p instanceof Presence && p.getFrom().startsWith(a + "@") && ((Presence) p).isAvailable());
		String stats = runTask(new String[] { "username=" + a + ";password=pw;to=" + b, "username=" + b + ";password=pw;to=" + a },
				"'sizeCode': 10, 'codeValue': 5", "'sizeCode': 10, 'codeValue': 0", "'sizeCode': 10, 'codeValue': 15, 'description': '{to}', 'ownerName': 'friends'",
				"'sizeCode': 20, 'scaleX': 1", "'sizeCode': 10, 'codeValue': 3, 'lastIndexValue': 1",
				"'sizeCode': 20, 'scaleX': 1", "'sizeCode': 10, 'codeValue': 3, 'lastIndexValue': 0", "'sizeCode': 10, 'codeValue': 9");
		assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 2, failures 0"));
		assertEquals(Arrays.asList("dnd", "null"), modes.subList(modes.size() - 2, modes.size()));
		assertEquals(a + "@localhost", observer.getRoster().getEntries().iterator().next().getUser());
		assertEquals(1, observer.getRoster().getEntryCount());
		observer.disconnect();
	}

	/** mobileXMPP=room: the chats go to the room id stored for the user in logs/xmppRoomID; a user without one fails at its first. */
	@Test
	public void aRoomModeUserSendsToItsStoredRoom() throws Exception {
		String user = "m" + System.nanoTime(), room = "room" + user;
		XMPPConnection observer = observer("o" + user);
		MultiUserChat muc = new MultiUserChat(observer, room + "@conference.localhost");
		muc.join("observer");
		new File("logs").mkdirs();
		Files.write(Paths.get("logs/xmppRoomID"), (user + "," + room + "\r\n").getBytes());
		String stats = runTask(new String[] { "username=" + user + ";password=pw;mobileXMPP=room", "username=n" + user + ";password=pw;mobileXMPP=room" },
				"'sizeCode': 10, 'codeValue': 5", "'sizeCode': 10, 'codeValue': 0", "'sizeCode': 10, 'codeValue': 21, 'ownerName': '" + room + "'",
				"'sizeCode': 10, 'codeValue': 22, 'ownerName': 'from {username}'", "'sizeCode': 10, 'codeValue': 22, 'ownerName': 'again from {username}'",
				"'sizeCode': 10, 'codeValue': 9");
		new File("logs/xmppRoomID").delete();
		assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 1, failures 1"));
		assertTrue(stats, stats.contains("step4: requests 2, successes 1, failures 1"));
		for (String body : new String[] { "from " + user, "again from " + user }) {
			Message message = muc.nextMessage(5000);
			while (message != null && message.getBody() == null)
				message = muc.nextMessage(5000);
			assertEquals(body, message.getBody());
		}
		observer.disconnect();
	}
}
