package telleRa;

import java.net.URLConnection;

/**
 * One part of a multipart file upload that the templater builds from a "file:" body: the file
 * (fileName, data, or kind when its name is a variable), the form field, the content type, and
 * the bytes around the file in the request.
 */
public class UploadPart {
	public String fileName;
	public String kind;
	public String formName;
	public String contentType;
	public String source;
	public byte[] data;
	public int size;
	public byte[] headerBytes;
	public byte[] bodyBytes;
	public byte[] prefixBytes;

	/**
	 * A part with no content type takes the one its file name implies.
	 */
	public void guessContentType() {
		if (this.contentType == null) {
			this.contentType = URLConnection.guessContentTypeFromName(this.fileName);
			if (this.contentType == null)
				this.contentType = "application/octet-stream";
		}
	}
}
