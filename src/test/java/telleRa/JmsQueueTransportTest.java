package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A JMS scenario (code 223) replayed by JmsQueueTransport against an embedded ActiveMQ broker on
 * 127.0.0.1.
 */
public class JmsQueueTransportTest {

	static BrokerService broker;
	static String url;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseMirroredQueues(true);
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		url = broker.getTransportConnectors().get(0).getPublishableConnectString();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	static ScanSettings step(int sizeCode, String queue, String headersOrSelector, int template) {
		ScanSettings step = new ScanSettings();
		step.sizeCode = sizeCode;
		step.lastIndexValue = template;
		step.kind = 2;
		if (sizeCode == 99) {
			step.description = queue;
			step.sourceName = headersOrSelector;
		} else {
			step.label = queue;
			step.memo = headersOrSelector;
		}
		return step;
	}

	static JmsQueueTransport runner(String providerUrl, ScanSettings... steps) {
		TestConfig scenario = new TestConfig();
		scenario.protocolType = 223;
		scenario.prefixText = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
		scenario.hostName = providerUrl;
		scenario.keyText = "QueueConnectionFactory";
		scenario.labels = new String[] { "order {user}", null };
		scenario.payloadChunks = new byte[][] { null, "order two".getBytes() };
		scenario.steps = steps;
		Config.scenarios = new TestConfig[] { scenario };
		JmsQueueTransport runner = new JmsQueueTransport();
		runner.scenario = scenario;
		runner.variables = new HashMap<String, String>();
		runner.variables.put("user", "u7");
		runner.variables.put("queue", "telleRa.orders");
		return runner;
	}

	@Test
	public void sendsTwoAndReceivesThemBySelector() throws Exception {
		JmsQueueTransport runner = runner(url,
				step(99, "{queue}", "kind: one\r\nJMSCorrelationID: c-{user}", 0),
				step(99, "{queue}", "kind: two", 1),
				step(100, "{queue}", "kind = 'two'", 0),
				step(100, "{queue}", "JMSCorrelationID = 'c-u7'", 0));
		runner.scenario.steps[3].styleRef = "order u7";
		File log = File.createTempFile("jms", ".log");
		log.deleteOnExit();
		Vector<EncodedRecord> records = new Vector<EncodedRecord>();
		try (FileOutputStream out = new FileOutputStream(log)) {
			runner.run(true, null, null, null, null, null, 0, records, out);
		}
		assertEquals(0, runner.state);
		assertTrue(runner.finished);
		assertEquals(2, records.size());
		assertEquals(0, records.get(1).status);
		assertEquals("order twoorder u7".length(), records.get(1).byteCount);
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.indexOf("order two") >= 0 && text.indexOf("order two") < text.indexOf("order u7"));
	}

	@Test
	public void aMessageWithoutItsCheckTextEndsThePass() throws Exception {
		JmsQueueTransport runner = runner(url, step(99, "telleRa.checks", null, 1), step(100, "telleRa.checks", null, 0), step(99, "telleRa.checks", null, 0));
		runner.scenario.steps[1].styleRef = "order u7";
		Vector<EncodedRecord> records = new Vector<EncodedRecord>();
		runner.run(true, null, null, null, null, null, 0, records, null);
		assertEquals(2, runner.state);
		assertEquals(1, records.size());
		assertEquals(1, records.get(0).status);
	}

	@Test
	public void withoutBrokerTheFirstSendFails() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		JmsQueueTransport runner = runner("tcp://127.0.0.1:" + port, step(99, "{queue}", null, 0), step(100, "{queue}", null, 0));
		Vector<EncodedRecord> records = new Vector<EncodedRecord>();
		runner.run(true, null, null, null, null, null, 0, records, null);
		assertEquals(2, runner.state);
		assertEquals(1, records.size());
		assertEquals(3, records.get(0).status);
	}
}
