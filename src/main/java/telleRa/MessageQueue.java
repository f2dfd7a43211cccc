package telleRa;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Channel of whole messages to the controller: a message (header and payload) is written in one
 * piece, so messages of several threads never interleave.
 */
public class MessageQueue {

    OutputStream out;

    public MessageQueue(OutputStream out) {
        this.out = out;
    }

    public synchronized void sendPacket(byte[] header, byte[] payload) throws IOException {
        out.write(header);
        out.write(payload);
        out.flush();
    }

    public synchronized void sendBytes(byte[] message) throws IOException {
        out.write(message);
        out.flush();
    }
}
