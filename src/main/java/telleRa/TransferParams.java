/*
 * Holds the settings for one file transfer; clone copies all four fields into a new instance.
 */
package telleRa;

/**
 * 文件数据收发操作相关配置参数
 */
public class TransferParams {
	public boolean useCache = true;
	public String path = null;
	public int port = 0;
	public String host = null;
	
	@Override
	public TransferParams clone() {
		TransferParams tp = new TransferParams();
		tp.useCache = useCache;
		tp.path = path;
		tp.port = port;
		tp.host = host;
		return tp;
	}
}
