package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * LDAP scenarios (code 222) replayed by the three LDAP runners against an UnboundID in-memory
 * directory on 127.0.0.1 loaded from conf/directory.ldif.
 */
public class LdapScenarioRunnerTest {

	static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null));
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "conf/directory.ldif");
		directory.startListening();
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	/** A request step: label the operation, description the DN, template the index of its text. */
	static ScanSettings request(String operation, String dn, int template) {
		ScanSettings step = new ScanSettings();
		step.sizeCode = 99;
		step.label = operation;
		step.description = dn;
		step.lastIndexValue = template;
		return step;
	}

	static Vector<EncodedRecord> run(LdapScenarioRunner runner, int maxRows, String password, String[] texts, ScanSettings... steps) throws Exception {
		TestConfig scenario = new TestConfig();
		scenario.protocolType = 222;
		scenario.maxRows = maxRows;
		scenario.dbUrl = "ldap://127.0.0.1:" + directory.getListenPort() + "/dc=example,dc=com";
		scenario.dbUser = "uid=tester,ou=people,dc=example,dc=com";
		scenario.dbPassword = password;
		scenario.payloadChunks = new byte[texts.length][];
		for (int i = 0; i < texts.length; i++)
			scenario.payloadChunks[i] = texts[i].getBytes("UTF-8");
		scenario.steps = steps;
		runner.scenario = scenario;
		runner.variables = new HashMap<String, String>();
		runner.variables.put("user", "carol");
		Vector<EncodedRecord> records = new Vector<EncodedRecord>();
		runner.run(true, null, null, null, null, null, 0, records, null);
		return records;
	}

	@Test
	public void addModifySearchAndDeleteAnEntry() throws Exception {
		ScanSettings reply = new ScanSettings();
		reply.sizeCode = 100;
		reply.styleRef = "cn: Carol Changed";
		LdapScenarioRunner runner = new LdapScenarioRunner();
		Vector<EncodedRecord> records = run(runner, 0, "tester",
				new String[] { "objectClass: inetOrgPerson\nuid: {user}\ncn: Carol\nsn: Example", "cn: Carol Changed", "(uid={user})", "" },
				request("add", "uid={user},ou=people", 0),
				request("modify", "uid={user},ou=people", 1),
				request("search", "ou=people", 2), reply,
				request("delete", "uid={user},ou=people", 3));
		assertEquals(0, runner.state);
		assertTrue(runner.finished);
		assertEquals(4, records.size());
		for (EncodedRecord record : records)
			assertEquals(0, record.status);
		assertEquals(1, records.get(2).code);
		assertTrue(records.get(2).byteCount > 0);
		assertNull(directory.getEntry("uid=carol,ou=people,dc=example,dc=com"));
	}

	@Test
	public void aSearchReadsBackAllOneOrMaxRowsEntries() throws Exception {
		String[] texts = { "(objectClass=inetOrgPerson)" };
		assertEquals(3, run(new LdapScenarioRunner(), 0, "tester", texts, request(null, "ou=people", 0)).get(0).code);
		assertEquals(1, run(new LdapSingleRowScenarioRunner(), 1, "tester", texts, request(null, "ou=people", 0)).get(0).code);
		assertEquals(2, run(new LdapMultiRowScenarioRunner(), 2, "tester", texts, request(null, "ou=people", 0)).get(0).code);
	}

	@Test
	public void aBadBindEndsTheScenarioAtItsFirstStep() throws Exception {
		LdapScenarioRunner runner = new LdapScenarioRunner();
		Vector<EncodedRecord> records = run(runner, 0, "wrong", new String[] { "objectClass: inetOrgPerson\nuid: x\ncn: x\nsn: x" },
				request("add", "uid=x,ou=people", 0));
		assertEquals(2, runner.state);
		assertFalse(runner.finished);
		assertEquals(3, records.get(0).status);
		assertNotNull(directory.getEntry("uid=tester,ou=people,dc=example,dc=com"));
		assertNull(directory.getEntry("uid=x,ou=people,dc=example,dc=com"));
	}
}
