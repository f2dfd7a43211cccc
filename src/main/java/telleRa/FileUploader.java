/*
 * Uploads one file as an HTTP multipart/form-data POST and returns the response body. postFile
 * first calls generateBoundary, which stores a boundary in the shared params map. It then picks
 * the payload, either the static in-memory fileData or a file on disk, and writes the file name
 * and size back into params. It builds the two form-part headers in memory, streams the body in
 * 2048-byte chunks and appends the closing boundary. A success status leads to readResponse, while
 * errors go to PetLogger and yield null; the file stream and buffer live in fields until
 * closeFileStream releases them.
 */
package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 文件发送客户端
 */
public class FileUploader {
	/**
	 * Only its startTime is read here; a value above zero turns on rate limiting of the body
	 * upload.
	 */
	TestConfig config;
	/**公共配置参数*/
	public HashMap<String, String> params = null;
	/**xmpp会话*/
	public AbstractSocketSession session = null;
	/**文件内容数据*/
	public static byte[] fileData = null;
	/**
	 * Opened by postFile only when fileData is null, and set back to null by closeFileStream.
	 */
	FileInputStream fileStream = null;
	byte[] buffer = null;
	String fileKey = null;
	int sendPort = 0;
	
	/**
	 * Built on the first https upload and then reused by every instance, since the field is
	 * static.
	 */
	public static SSLSocketFactory sslFactory;

	/**
	 * 构造
	 * @param config					测试配置
	 * @param params					公共参数
	 * @param session					会话
	 * @param fileKey					文件路径关键字，用于从params中取到文件路径（需要使用本地的文件作为发送数据时，在params包中应该将指定关键字和一个文件路径关联起来）
	 * @param sendPort					工具端口，用于日志
	 */
	public FileUploader(TestConfig config,HashMap<String, String> params, AbstractSocketSession session, String fileKey,int sendPort) {
		this.config = config;
		this.params = params;
		this.session = session;
		this.fileKey = fileKey;
		this.sendPort = sendPort;
	}
	
	/**
	 * Builds a boundary of exactly 10 characters from session state plus a random 0-99 and stores
	 * it in params, where postFile reads it back.
	 */
	public void generateBoundary() {
		int rand = ConnectionRegistry.random.nextInt(100);
		//重试次数、地址种子、账号索引，都使用到b+这3个数据
		StringBuilder sb = new StringBuilder(20);
    	sb.append("b");
    	sb.append(session.addressSeed);
    	sb.append(session.retryCount);
    	sb.append(ConnectionRegistry.codes[session.pathIndex]);
    	sb.append(rand);
    	String boundary = sb.toString();
    	// Longer strings are cut to their first 10 characters; shorter ones get a prefix of the
    	// fixed filler, e.g. "b1205" (5 chars) becomes "abcde" + "b1205" = "abcdeb1205".
    	if (boundary.length() > 10) {
    		boundary = boundary.substring(0, 10);
    	}else {
    		boundary = "abcdef12".substring(0, 10-boundary.length()) + boundary;
    	}
    	params.put(ProtocolConstants.BOUNDARY,boundary);
	}
	
	public byte[] postFile() {
		generateBoundary();/*生成j-boundary*/
		
		int fileSize;
		String fileName = null;
		// In-memory data takes precedence over any file path.
		if (fileData != null) {
			//如果是内容数据,对文件名添加一个随机性
			fileName = params.get("XMPP-File");
			int index = fileName.lastIndexOf(".");
			if (index > 0) {
				int rand = ConnectionRegistry.random.nextInt(1000000);
				// The name keeps only its extension, e.g. millis 1000, retryCount 2 and rand 5
				// turn "a.jpg" into "1007.jpg"; a name without a dot, or starting with one, is
				// kept as is.
				fileName = String.valueOf(System.currentTimeMillis() + session.retryCount + rand)+fileName.substring(index);//修改了文件名
			}
			fileSize = fileData.length;
		}else {
			String filePath = params.get("XMPP-File");
			// The entry under fileKey, when present, overrides the XMPP-File path.
			if (fileKey != null && params.get(fileKey) != null)
				filePath = params.get(fileKey);
			File file = new File(filePath);
			if (!file.exists()) {
				PetLogger.sendFrameSimple(0, String.valueOf(session.retryCount).getBytes(), ("can'f find xmpp file '"+filePath+"', sendPort="+sendPort).getBytes());
				return null;
		   	}
			try {
				fileStream = new FileInputStream(file);
				// File length is narrowed to int, so fileSize and Content-Length rely on the file
				// fitting that range.
				fileSize = (int)file.length();
				buffer = new byte[2048];
			} catch (Exception e) {
				PetLogger.sendFrameSimple(0, String.valueOf(session.retryCount).getBytes(), ("open xmpp file '"+filePath+"' failed, sendPort="+sendPort).getBytes());
				return null;
			}
			fileName = file.getName();
		}
    	
		// Writes the chosen name and size into the shared params, overwriting the path that was
		// read from the same key.
		params.put("XMPP-File", fileName);/*文件名*/
		params.put("XMPP-File-Size", String.valueOf(fileSize));/*文件长度*/
		
		URL url;
		HttpURLConnection connection = null;
		OutputStream out = null;
		String bound = params.get(ProtocolConstants.BOUNDARY);
		try {
			String u = params.get("url");
			// Lookup order is "url", then "URL", then a built-in default; an empty string counts
			// as missing.
			if (u == null || u.length() == 0) {
				u = params.get("URL");
				if (u == null || u.length() == 0) {
					u = "http://203.0.113.10/pafs/rest/uploadservices/uploadbynewimagetype?newimagetype=4";
				}
			}
			url = new URL(u);
			if(u.startsWith("https")){
				// Lazy setup of one TLS factory with default key and trust managers; if setup
				// throws, the factory stays null.
				if(FileUploader.sslFactory==null){
					try{
						SSLContext sslContext = SSLContext.getInstance("TLS"); 
						sslContext.init(null, null, new java.security.SecureRandom());
						FileUploader.sslFactory = sslContext.getSocketFactory();
					}catch(Exception exp){
						
					}
				}
				
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				httpsConn.setSSLSocketFactory(FileUploader.sslFactory);
				connection = httpsConn;
			}else{
				connection = (HttpURLConnection) url.openConnection();
			}
			
			// Connect timeout is 10 s and read timeout 120 s, so a slow response can hold this
			// call up to two minutes.
			connection.setConnectTimeout(10*1000);
			connection.setReadTimeout(120*1000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent","Apache-HttpClient/UNAVAILABLE (java 1.4)");
			if (params.get("User-Agent") != null) {/*设置attribute的User-Agent值*/
				connection.setRequestProperty("User-Agent", params.get("User-Agent"));
			}
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+bound+"; charset=UTF-8");
			
			//生成固定头部
			ByteArrayOutputStream bos = new ByteArrayOutputStream(2+(bound.length()+4)*3+fileName.length()*2+163);
			bos.write("--".getBytes());
			byte[] boundary = bound.getBytes();
	    	bos.write(boundary);
	    	bos.write("\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\n".getBytes());
	    	byte[] filename = fileName.getBytes();
	    	bos.write(filename);
	    	bos.write("\r\n--".getBytes());
	    	bos.write(boundary);
	    	bos.write("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"".getBytes());
	    	bos.write(filename);
	    	bos.write("\"\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes());
	    	
	    	// Length = body + part headers + trailer, where the trailer "\r\n--" + boundary +
	    	// "--\r\n" is 8 plus the boundary length; e.g. a 5000-byte file, 200 header bytes and
	    	// a 10-char boundary give 5218.
	    	String header = String.valueOf(fileSize + bos.size()+8+boundary.length);
			connection.setRequestProperty("Content-Length", header);
			long start = System.currentTimeMillis();
			out = connection.getOutputStream();/*获得连接输出流*/
			/*输出流已取得，连接已建立*/
			boolean flag = true;
			long time = System.currentTimeMillis()-start;
			// Connections that took 2.9 s or more are logged as slow before timing is recorded.
			if (time >= 2900) {
				PetLogger.sendFrameSimple(2, session.getLogKey(), ("the http connection time is "+time+"ms").getBytes());
			}
			PerfStats.recordTimed(0,time);/*记录建立连接的耗时*/
			byte[] bs = bos.toByteArray();
			// Adds the header size plus a fixed 300 to the traffic counter.
			PerfStats.addBytesReceived(bs.length+300);/*上传数据流量统计*/
			out.write(bs);/*首先发送文件头*/
			
			long[] timeFlag = null;
			// Rate limiting through RateLimiter.doLimit only runs when a start time is configured.
			if (config.startTime > 0) {
				//检查发送
				timeFlag = new long[2];
				timeFlag[1] = System.nanoTime();/*首先取流量控制标记*/
			}
			
			int i = 0,len = 2048;
			try
		    {
                // The loop also stops early when AppState.stopping is set.
                while ((i < fileSize) && !AppState.stopping) {
                	// File reads advance by the count actually read; in-memory data always
                	// advances by 2048, so for 5000 bytes the writes are 2048, 2048 and 904 and i
                	// ends at 6144.
                	if (fileStream != null) {
                		len = fileStream.read(buffer);
                		out.write(buffer, 0, len);
                		i += len;
                	}else {/*从内容中,如果是修改数据*/
                		if (i+2048 <= fileSize)
                			out.write(fileData, i, 2048);
                		else
                			out.write(fileData, i, fileSize-i);
                		i += 2048;
                	}
					PerfStats.addBytesReceived(len);
					RateLimiter.doLimit(len,timeFlag,config.startTime);
		    	}
		    }
		    catch(Exception e)
		    {
		    	// A failure while streaming the body is logged but not rethrown, so the closing
		    	// boundary is still written and the status still checked.
		    	String fs = null;
		    	if (!flag) {
		    		fs = "http create socket failed! Exception: "+e.toString();
					PetLogger.sendFrameSimple(0, String.valueOf(session.retryCount).getBytes(),fs.getBytes());
					PerfStats.recordError(0);
				}else {
					fs = "send file data failed!. Exception: "+e.toString();
					PetLogger.sendFrameSimple(0, String.valueOf(session.retryCount).getBytes(),fs.getBytes());
				}
		    	PetLogger.logErrorWithException(this.getVersion(),"public void meth355()2:"+e.getMessage(),e);
		    }
		    out.write(("\r\n--"+bound+"--\r\n").getBytes());
		    out.flush();
		    // Any status of 300 or above is treated as failure and returns null without reading
		    // the body.
		    if (connection.getResponseCode() >= 300) {
		    	String str = "http receive code = "+connection.getResponseCode();
		    	PetLogger.sendFrameSimple(0, String.valueOf(session.retryCount).getBytes(),str.getBytes());
		    	closeFileStream();
		    	return null;
		    }
			// The declared Content-Length picks how readResponse reads the body.
			return readResponse(connection.getContentLength(),connection.getInputStream());
			
		} catch (Exception e) {
			String str = "get http content failed! Exception: "+e.getLocalizedMessage();
			PetLogger.sendFrameSimple(0, String.valueOf(session.retryCount).getBytes(),str.getBytes());
			PetLogger.logErrorWithException(getVersion(),"public void meth356():"+e.getMessage(),e);
		}finally{
			// Each connection that was opened also bumps the retry counter before it is
			// disconnected.
			if (connection != null) {
				PerfStats.incrementRetries();
				connection.disconnect();
				connection = null;
			}
			closeFileStream();
		}
		
		return null;
	}
	
	/**
	 * 关闭文件流
	 */
	public void closeFileStream() {
		// Close errors are ignored and the field is cleared, so later calls, such as the one in
		// postFile's finally block, do nothing.
		if (fileStream != null) {
			try {
				fileStream.close();
			} catch (Exception e) {}
			fileStream = null;
		}
	}

	public byte[] readResponse(int length, InputStream in) throws Exception {
		// Without a usable length, the body is read in 512-byte chunks until end of stream.
		if (length <= 0) {/*得到上传响应*/
			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			byte[] data = new byte[512];
	        int len = in.read(data);
	        while(len != -1) {
	            bos.write(data,0,len);
	            len = in.read(data);
	        }
	        byte[] bs = bos.toByteArray();
	        bos.close();
	        return bs;
		}else {
			// With a known length, the exact array is filled in reads of at most 1024 bytes until
			// the counter reaches zero.
			byte[] data = new byte[length];
				int pos = 0;
				int readLen = 0;
				for (;length > 0;) {
					readLen = in.read(data, pos, (length>1024?1024:length));
					pos += readLen;
					length -= readLen;
				}
				return data;
		}
	}
	
	/**
	 * PUA-PET版本号
	 * 
	 * @return	工具版本号
	 */
	public String getVersion() {
		// Tag passed with each logged exception.
		return "PET212";
	}
}
