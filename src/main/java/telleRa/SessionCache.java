package telleRa;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

public class SessionCache implements SSLSessionContext {
	public int cacheSize = 0;
	public long timeoutMillis = 0;
	public final Hashtable sessions = new Hashtable();

	/*
	 * 通过此方法获得该context下所有session的ID值，这是一个枚举类型的对象
	 * @see javax.net.ssl.SSLSessionContext#getIds()
	 */
	public Enumeration getIds() {
		return new Enumeration() {
			Enumeration keys = sessions.keys();

			public boolean hasMoreElements() {
				return keys.hasMoreElements();
			}

			public Object nextElement() {
				return ((IdKey) keys.nextElement()).id;
			}

		};
	}

	public SSLSession getSession(byte[] sessionId) {
		return (SSLSession) sessions.get(new IdKey(sessionId));
	}

	public int getSessionCacheSize() {
		return cacheSize;
	}

	public int getSessionTimeout() {
		return (int) (timeoutMillis / 1000);
	}

	public void setSessionCacheSize(int size) throws IllegalArgumentException {
		if (size < 0) {
			throw new IllegalArgumentException("size < 0");
		}
		cacheSize = size;
		int removeNum = 0;
		if ((size > 0) && ((removeNum = sessions.size() - size) < 0)) {
			trimSessions(-removeNum);
		}
	}

	public void setSessionTimeout(int seconds) throws IllegalArgumentException {
		if (seconds < 0) {
			throw new IllegalArgumentException("seconds < 0");
		}
		timeoutMillis = seconds * 1000;
	}

	public void trimSessions(int max) {
	}

	public class IdKey {
		public byte[] id;

		public IdKey(byte[] id) {
			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof IdKey)) {
				return false;
			}

			return Arrays.equals(id, ((IdKey) o).id);
		}

		@Override
		public int hashCode() {
			int hash = 0;
			for (int i = 0; i < id.length; i++) {
				hash += (int) id[i];
			}
			return hash;

		}
	}

}
