package telleRa;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Decodes received HTTP bodies with HttpMessageUtil: chunked transfer coding, in one buffer and
 * split over two, and gzip and both deflate forms of content coding.
 */
public class HttpBodyDecodingTest {

    static String chunked(String... buffers) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int owed = 0;
        for (String buffer : buffers) {
            owed = HttpMessageUtil.writeChunkedBody(buffer.getBytes("iso-8859-1"), 0, body, owed, null);
        }
        assertEquals("the last chunk ends the body", -1, owed);
        return body.toString("iso-8859-1");
    }

    @Test
    public void chunkedBodiesAreJoined() throws Exception {
        assertEquals("hello world", chunked("5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"));
        // the first buffer ends inside the chunk: 2 bytes of it come with the next one
        assertEquals("hello", chunked("5\r\nhel", "lo\r\n0\r\n\r\n"));
    }

    static byte[] decompress(byte[] body, int code) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        received.write(body, 0, body.length);
        return HttpMessageUtil.decompressBody(received, code, false);
    }

    @Test
    public void compressedBodiesAreInflated() throws Exception {
        byte[] text = "<html><body>compressed body</body></html>".getBytes();
        assertEquals(new String(text), new String(decompress(HttpMessageUtil.compressBody(text, 0, 1), 1)));
        // zlib-wrapped deflate (flag 2) through the deflate reader (code 3)
        assertEquals(new String(text), new String(decompress(HttpMessageUtil.compressBody(text, 0, 2), 3)));
        // raw deflate (flag 3) through the raw inflater (code 2) and the deflate reader (code 3)
        byte[] raw = HttpMessageUtil.compressBody(text, 6, 3);
        assertEquals(new String(text, 6, text.length - 6), new String(decompress(raw, 2)));
        assertEquals(new String(text, 6, text.length - 6), new String(decompress(raw, 3)));
    }
}
