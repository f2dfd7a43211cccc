package telleRa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The cookies of a scenario's connection. entries holds the recorded Cookie headers under
 * "<host>Cookie", the variables that the request templates carry; the cookies themselves are kept
 * with their domain and path, and domainSets records the paths that each domain set cookies for.
 */
public class CookieJar implements Cloneable {

	static class Cookie {
		String name;
		String value;
		String domain;
		String path;
	}

	public HashMap<String, String> entries = new HashMap<String, String>();
	public HashMap<String, HashSet<String>> domainSets = new HashMap<String, HashSet<String>>();
	ArrayList<Cookie> cookies = new ArrayList<Cookie>();
	HashSet<String> marked = new HashSet<String>();

	public CookieJar() {
	}

	/**
	 * The store that a runner makes for the cookies its replies set; it starts empty like any jar.
	 */
	public CookieJar(boolean runtime) {
		this();
	}

	/**
	 * Records a recorded "Cookie:" header of a request to host: its value becomes the starting
	 * value of the host's cookie variable, and each name=value pair a cookie of the host.
	 */
	public void addCookieHeader(String url, String host, String header) {
		entries.put(host + "Cookie", header);
		for (String pair : header.split(";")) {
			int k = pair.indexOf('=');
			if (k > 0)
				addCookie(pair.substring(0, k).trim(), pair.substring(k + 1).trim(), host, null);
		}
	}

	/**
	 * A cookie replaces the one of the same name, domain and path. A null path is "/".
	 */
	public synchronized void addCookie(String name, String value, String domain, String path) {
		if (path == null)
			path = "/";
		for (Cookie c : cookies) {
			if (c.name.equals(name) && c.domain.equalsIgnoreCase(domain) && c.path.equals(path)) {
				c.value = value;
				return;
			}
		}
		Cookie c = new Cookie();
		c.name = name;
		c.value = value;
		c.domain = domain;
		c.path = path;
		cookies.add(c);
	}

	static boolean domainMatches(String host, String domain) {
		String d = domain.startsWith(".") ? domain.substring(1) : domain;
		host = host.toLowerCase();
		d = d.toLowerCase();
		return host.equals(d) || host.endsWith("." + d);
	}

	public synchronized boolean isCookieDomain(String host) {
		for (Cookie c : cookies)
			if (domainMatches(host, c.domain))
				return true;
		return false;
	}

	/**
	 * The "name=value; ..." header of the cookies that a request to host and path sends.
	 */
	public synchronized String buildCookieHeader(String host, String path) {
		StringBuilder sb = new StringBuilder();
		for (Cookie c : cookies) {
			if (domainMatches(host, c.domain) && (path == null || path.startsWith(c.path) || c.path.equals("/"))) {
				if (sb.length() > 0)
					sb.append("; ");
				sb.append(c.name).append('=').append(c.value);
			}
		}
		return sb.toString();
	}

	/**
	 * The cached cookie headers of the domain's hosts are out of date.
	 */
	public synchronized void markForRemoval(String domain) {
		marked.add(domain);
	}

	/**
	 * Drops from dataMap the "<host>Cookie" values of the hosts that a marked domain covers, so
	 * that they are built anew from the cookies.
	 */
	public synchronized void removeMarked(HashMap<String, String> dataMap) {
		for (Iterator<String> it = dataMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (!key.endsWith("Cookie"))
				continue;
			String host = key.substring(0, key.length() - 6);
			for (String domain : marked) {
				if (domainMatches(host, domain)) {
					it.remove();
					break;
				}
			}
		}
		marked.clear();
	}

	@Override
	public synchronized CookieJar clone() {
		CookieJar copy = new CookieJar();
		copy.entries.putAll(entries);
		for (java.util.Map.Entry<String, HashSet<String>> e : domainSets.entrySet())
			copy.domainSets.put(e.getKey(), new HashSet<String>(e.getValue()));
		for (Cookie c : cookies)
			copy.addCookie(c.name, c.value, c.domain, c.path);
		return copy;
	}
}
