package telleRa;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Fetches the file behind an http link that an XMPP file message carried (the receive side of
 * FileUploader); the bytes are counted, not kept.
 */
public class HttpDownloader {
	TestConfig config;
	public HashMap<String, String> params = null;
	public AbstractSocketSession session = null;

	public HttpDownloader(TestConfig config, HashMap<String, String> params, AbstractSocketSession session) {
		this.config = config;
		this.params = params;
		this.session = session;
	}

	/**
	 * GETs link, reading within timeoutSeconds; true when the status is below 300 and the body was
	 * read to its end.
	 */
	public boolean download(float timeoutSeconds, String link) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(link).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout((int) (timeoutSeconds * 1000));
			if (params.get("User-Agent") != null)
				connection.setRequestProperty("User-Agent", params.get("User-Agent"));
			if (connection.getResponseCode() >= 300) {
				PetLogger.sendFrameSimple(0, session.getLogKey(), ("http receive code = " + connection.getResponseCode() + ", url = " + link).getBytes());
				return false;
			}
			long[] timeFlag = null;
			if (config.startTime > 0) {
				timeFlag = new long[2];
				timeFlag[1] = System.nanoTime();
			}
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[2048];
			for (int len; (len = in.read(buffer)) > 0;) {
				PerfStats.addTotalBytes(len);
				RateLimiter.doLimit(len, timeFlag, config.startTime);
			}
			in.close();
			return true;
		} catch (Exception e) {
			PetLogger.sendFrameSimple(0, session.getLogKey(), ("download '" + link + "' failed! Exception: " + e.getLocalizedMessage()).getBytes());
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
