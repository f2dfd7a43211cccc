package telleRa;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * Queues the messages of every room an XmppChatHandler created or joined, for its room receive
 * steps (depthLimit 1).
 */
public class RoomMessageListener implements PacketListener {
    LinkedBlockingQueue<Packet> messages = new LinkedBlockingQueue<>();

    public void processPacket(Packet packet) {
        messages.offer(packet);
    }

    public void clearMessages() {
        messages.clear();
    }
}
