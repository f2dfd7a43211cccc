package telleRa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a raw deflate body, without zlib header or checksum (encode flag 3 of
 * HttpMessageUtil.compressBody; flag 2 writes the zlib-wrapped form).
 */
public class CustomDeflaterOutputStream extends DeflaterOutputStream {

	public CustomDeflaterOutputStream(OutputStream out) {
		super(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
	}

	public void close() throws IOException {
		super.close();
		def.end();
	}
}
