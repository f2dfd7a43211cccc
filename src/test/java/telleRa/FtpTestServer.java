package telleRa;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

/**
 * An Apache FtpServer on 127.0.0.1 with the users of conf/ftp-users.properties. FtpTransferTaskTest
 * starts it on a free port; main keeps it running on the port given (2121 without one) for a task
 * run by hand.
 */
public class FtpTestServer {

	static FtpServer server;

	/** Starts the server on port (0 a free one); returns the port it listens on. */
	static int start(int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(new File("conf/ftp-users.properties"));
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		factory.setUserManager(users.createUserManager());
		NativeFileSystemFactory files = new NativeFileSystemFactory();
		files.setCreateHome(true);
		factory.setFileSystem(files);
		server = factory.createServer();
		server.start();
		return factory.getListener("default").getPort();
	}

	public static void main(String[] args) throws Exception {
		System.out.println("FTP server on 127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 2121));
	}
}
