/*
 * Holds MSRP header fragments as reusable byte arrays, plus a static cache of file data shared by
 * all callers. loadFileData records a byte range and fills cachedData, reading a file again only
 * when its path or modification time changes.
 */
package telleRa;

import java.io.File;

/**
 * 协议常量
 */
public class ProtocolConstants2 {
	public static byte[] msrpHeader = "MSRP ".getBytes();		/*MSRP协议起始字节串*/
	public static byte[] sendHeader = " SEND\r\nTo-Path: ".getBytes();
	public static byte[] fromHeader = "\r\nFrom-Path: ".getBytes();
	public static byte[] idHeader = "\r\nMessage-ID: ".getBytes();
	public static byte[] rangeHeader = "\r\nByte-Range: ".getBytes();
	public static byte[] reportHeader = "\r\nSuccess-Report: no\r\nContent-Type: ".getBytes();
	public static byte[] boundaryHeader = "\r\n-------".getBytes();
	public static byte[] endToken = "$\r\n".getBytes();
	public static byte[] continueToken = "+\r\n".getBytes();
	public static byte[] twoCrLf = "\r\n\r\n".getBytes();
	public static byte[] oneCrLf = "\r\n".getBytes();
	public static byte[] toHeader = "\r\nTo-Path: ".getBytes();
	public static byte[] toHeader2 = " 200 OK\r\nTo-Path: ".getBytes();
	
	public static String lastFilePath = null;
	public static long lastModified = 0;
	public static byte[] cachedData = null;
	public static int rangeStart = -1;
	public static int rangeEnd = -1;
	public static boolean enabled = true;
	public static int defaultPort = 41110;
	/** an SDP-mapped port (protocolParams[6]) replaces the peer port */
	public static boolean useMappedPort = false;
	public static Object lock = new Object();
	
	/**
	 * 加载上传的文件数据
	 */
	public static void loadFileData(String path, long rangeStart, long rangeEnd) {
		try {
			// Both range ends are narrowed to int before being stored.
			ProtocolConstants2.rangeStart = (int)rangeStart;
			ProtocolConstants2.rangeEnd = (int)rangeEnd;
			if (path != null) {
				File f = new File(path);
				if (f.exists()) {
					// Cache hit: same path and same modification time keep the current data.
					if (path.equals(lastFilePath) && f.lastModified() == lastModified) return;//不需要重新加载
					cachedData = NetUtil.getDataFromFile(path, 0);
					lastModified = f.lastModified();
					lastFilePath = path;
					return;
				}
			}
			/*构造内容*/
			lastFilePath = "t";
			lastModified = 0;
			cachedData = new byte[2048];
			System.arraycopy("123456".getBytes(), 0, cachedData, 0, 6);
			System.arraycopy("7890".getBytes(), 0, cachedData, 2044, 4);
		} catch (Exception e) {
			// Load failures are only logged, leaving the earlier cache in place.
			PetLogger.logErrorWithException(getVersion(), "public void meth608():"+e.getMessage(), e);
		}
	}
	
	/**
	 * 模块版本号
	 */
	public static String getVersion() {
		return "PET62";
	}
}
