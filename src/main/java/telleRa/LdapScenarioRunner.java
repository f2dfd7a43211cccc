package telleRa;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Runs an LDAP scenario (protocol 222) through the JDK's JNDI client against the directory that
 * scenario.dbUrl names (ldap://host:port/base DN), bound as scenario.dbUser with dbPassword
 * (anonymous when dbUser is empty). A request step's label is the operation: add, modify (replaces
 * the values it names), delete, anything else a subtree search; its description is the entry's DN
 * relative to the base DN; its text (the payload) is the search filter or the "attribute: value"
 * lines of an add or modify. A search reads back as many entries as rowLimit says: all of them
 * here (maxRows 0), one in LdapSingleRowScenarioRunner, maxRows in LdapMultiRowScenarioRunner.
 * The step's record gets the entries as its code and their text's length as its bytes; the text
 * is the reply of the response step that follows.
 */
public class LdapScenarioRunner extends ScenarioRunner {
	DirContext context;

	/**
	 * How many entries a search reads back; 0 all.
	 */
	int rowLimit() {
		return 0;
	}

	@Override
	public void connect() {
		Hashtable<String, String> env = new Hashtable<String, String>();
		String user = NetUtil.replaceAllBraces(this.scenario.dbUser, this.variables);
		long startMillis = System.currentTimeMillis();
		try {
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, NetUtil.replaceAllBraces(this.scenario.dbUrl, this.variables));
			if (user != null && user.length() > 0) {
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				env.put(Context.SECURITY_PRINCIPAL, user);
				env.put(Context.SECURITY_CREDENTIALS, NetUtil.replaceAllBraces(this.scenario.dbPassword, this.variables));
			}
			this.context = new InitialDirContext(env);
			// registered once bound, and timed from the connect to the end of the bind
			ConnectionRegistry.sessions.put(this, Boolean.valueOf(true));
			PerfStats.recordTimed(this.scenario.statsIndex, System.currentTimeMillis() - startMillis);
		} catch (Exception ex) {
			PetLogger.sendFrameSimple(0, getLogTagBytes(), ("connect to '" + env.get(Context.PROVIDER_URL) + "' as '" + user + "' failed. Exception: " + ex.getLocalizedMessage()).getBytes());
			PetLogger.markSeen(ex.getLocalizedMessage());
			PerfStats.recordError(this.scenario.statsIndex);
		}
	}

	@Override
	public boolean executeStep(ScanSettings step, byte[] payload) {
		++this.successCount;
		this.lastResponse = null;
		if (this.context == null) {
			endLoop(step);
			return false;
		}
		String dn = NetUtil.replaceAllBraces(step.description, this.variables);
		try {
			PerfStats.incrementRequests();
			String text = payload == null ? "" : NetUtil.replaceAllBraces(new String(payload, step.keyText == null ? this.scenario.encoding : step.keyText), this.variables);
			String operation = step.label == null ? "" : step.label.toLowerCase();
			if (PetLogger.protocolVersion == 3)
				PetLogger.sendFrameSimple(3, getLogTagBytes(), (operation + " '" + dn + "' " + text).getBytes());
			int entries = 1;
			if (operation.equals("add"))
				this.context.createSubcontext(dn, readAttributes(text));
			else if (operation.equals("modify"))
				this.context.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, readAttributes(text));
			else if (operation.equals("delete"))
				this.context.destroySubcontext(dn);
			else
				entries = search(dn, text);
			if (this.currentEvent != null) {
				this.currentEvent.lastNanos = System.nanoTime();
				this.currentEvent.code = entries;
				this.currentEvent.byteCount += this.lastResponse == null ? 0 : this.lastResponse.length;
			}
			PerfStats.incrementResponses();
			return true;
		} catch (Exception ex) {
			PetLogger.sendFrameSimple(0, getLogTagBytes(), (step.label + " '" + dn + "' failed. Exception: " + ex.getLocalizedMessage()).getBytes());
			PetLogger.markSeen(ex.getLocalizedMessage());
			this.state = 2;
			endLoop(step);
			return false;
		}
	}

	/**
	 * Searches the subtree at dn with filter and keeps the entries read, LDIF-like, as lastResponse;
	 * returns how many were read.
	 */
	int search(String dn, String filter) throws Exception {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<SearchResult> results = this.context.search(dn, filter, controls);
		StringBuilder sb = new StringBuilder(256);
		int count = 0;
		try {
			while ((rowLimit() == 0 || count < rowLimit()) && results.hasMore()) {
				SearchResult entry = results.next();
				sb.append("dn: ").append(entry.getNameInNamespace()).append("\r\n");
				NamingEnumeration<? extends Attribute> attributes = entry.getAttributes().getAll();
				while (attributes.hasMore()) {
					Attribute attribute = attributes.next();
					for (int i = 0; i < attribute.size(); i++) {
						Object value = attribute.get(i);
						sb.append(attribute.getID()).append(": ").append(value instanceof byte[] ? new String((byte[]) value, this.scenario.encoding) : value).append("\r\n");
					}
				}
				sb.append("\r\n");
				count++;
			}
		} finally {
			results.close();
		}
		this.lastResponse = sb.toString().getBytes(this.scenario.encoding);
		return count;
	}

	/**
	 * The "attribute: value" lines of text; a repeated attribute gets each value.
	 */
	static BasicAttributes readAttributes(String text) {
		BasicAttributes attributes = new BasicAttributes(true);
		for (String line : text.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon <= 0)
				continue;
			String id = line.substring(0, colon).trim();
			if (attributes.get(id) == null)
				attributes.put(id, line.substring(colon + 1).trim());
			else
				attributes.get(id).add(line.substring(colon + 1).trim());
		}
		return attributes;
	}

	/**
	 * The reply of a response step is what the request before it read back.
	 */
	@Override
	public byte[] readResponse(ScanSettings step, float timeoutSeconds) {
		return this.lastResponse;
	}

	/**
	 * A response step with a check (styleRef) needs it in the entries read; 3 when it is missing.
	 */
	@Override
	public int processStep(ScanSettings step, byte[] response, String responseText, boolean alreadyCounted) {
		if (step.styleRef == null || step.styleRef.length() == 0)
			return 0;
		return verifyResponse(step, response, 0) ? 0 : 3;
	}

	@Override
	public void finishScenario() {
		super.finishScenario();
		// with debug the run keeps transaction timers: the ones still open count as unfinished
		if (this.scenario.debug)
			ProgressTracker.finishAll(this.stackList);
	}

	@Override
	public void disconnect() {
		if (this.context == null)
			return;
		ConnectionRegistry.sessions.remove(this);
		PerfStats.incrementRetries();
		try {
			this.context.close();
		} catch (Exception ignored) {
		}
		this.context = null;
	}

	@Override
	public String getLogTag() {
		return getClass().getSimpleName();
	}
}
