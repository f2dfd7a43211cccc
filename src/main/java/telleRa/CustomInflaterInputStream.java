package telleRa;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads an HTTP "deflate" body (content-encoding code 3 of HttpMessageUtil.decompressBody):
 * zlib-wrapped deflate data, or raw deflate data when the first two bytes are no zlib header.
 * A body that ends early gives what was inflated so far instead of an EOFException.
 */
public class CustomInflaterInputStream extends InflaterInputStream {

	public CustomInflaterInputStream(InputStream in) throws IOException {
		this(new PushbackInputStream(in, 2));
	}

	private CustomInflaterInputStream(PushbackInputStream in) throws IOException {
		super(in, new Inflater(!hasZlibHeader(in)));
	}

	/**
	 * A zlib header is a CMF byte with method 8 (deflate) and window size at most 32K, and a FLG
	 * byte that makes CMF*256+FLG a multiple of 31. The bytes are pushed back.
	 */
	static boolean hasZlibHeader(PushbackInputStream in) throws IOException {
		byte[] head = new byte[2];
		int n = 0, k;
		while (n < 2 && (k = in.read(head, n, 2 - n)) > 0)
			n += k;
		if (n > 0)
			in.unread(head, 0, n);
		if (n < 2)
			return true;
		int cmf = head[0] & 0xff, flg = head[1] & 0xff;
		return (cmf & 0x0f) == 8 && (cmf >> 4) <= 7 && ((cmf << 8) | flg) % 31 == 0;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return super.read(b, off, len);
		} catch (EOFException e) {
			// the body ended before the deflate stream did
			return -1;
		}
	}

	public void close() throws IOException {
		super.close();
		inf.end();
	}
}
