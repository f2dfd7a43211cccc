package telleRa;

import java.io.File;
import java.util.HashMap;

/**
 * The files that multipart uploads may send, read once from conf/upload when the templater meets
 * the first "file:" body: entries maps each file name to its content, so an upload part whose file
 * name comes from a variable can find its data.
 */
public class FileCache {

	public static HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

	/**
	 * Reads every plain file of conf/upload into entries. A missing folder leaves entries empty and
	 * a file that cannot be read is left out.
	 */
	public static void loadEntries() {
		File[] files = new File("conf/upload").listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (!file.isFile())
				continue;
			try {
				entries.put(file.getName(), NetUtil.getDataFromFile(file.getPath(), 0));
			} catch (Exception e) {
				PetLogger.logErrorWithException("FileCache", "loadEntries: " + file.getPath() + ": " + e.getMessage(), e);
			}
		}
	}
}
