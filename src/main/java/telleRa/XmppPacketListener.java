/*
 * Receives packets from a Smack XMPPConnection and sorts them. Messages get a receipt and, when no
 * id filter is set, are queued for waitForMessage. IQ replies that contain the filter give
 * receivedValue, and IQs mentioning ping get an answer. Smack calls processPacket while
 * waitForMessage polls the queue from the caller's thread, and done tells that caller a result is
 * ready.
 */
package telleRa;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class XmppPacketListener implements PacketListener {
    /**
     * Inner text of the first matching IQ reply; stays null until one arrives.
     */
    public String receivedValue = null;
    public byte[] logKey = null;
    public boolean done = false;

    /**
     * Substring an IQ must contain to give receivedValue; when empty, messages are queued instead.
     */
    String idFilter;
    XMPPConnection connection;
    XmppChatHandler session;
    /**
     * Holds only Message packets, at most 100; more are dropped.
     */
    LinkedBlockingQueue<Packet> pendingPackets = new LinkedBlockingQueue<>();

    public XmppPacketListener(XmppChatHandler chatHandler, XMPPConnection xmppConnection, String filter, byte[] key) {
        this.session = chatHandler;
        this.connection = xmppConnection;
        this.idFilter = filter;
        this.logKey = key;
    }

    public void processPacket(Packet p) {
        if ((p instanceof Message)) {
            String xml = p.toXML();
            // The XML length of every received message or IQ is added to PerfStats.
            PerfStats.addTotalBytes(xml.length());
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, this.logKey, "do receive Message:".getBytes());
                PetLogger.sendFrameSimple(3, this.logKey, xml.getBytes());
            }
            // Only messages that are not themselves receipts are acknowledged, so receipts never
            // trigger receipts.
            if (xml.indexOf("<received") < 0) {
                // The first id attribute value is taken, between i + 4 and the next quote: for
                // <message id="ab12" ...> it is ab12.
                int i = xml.indexOf("id=\"");
                if (i > 0) {
                    sendReceipt(xml.substring(i + 4, xml.indexOf("\"", i + 5)));
                }
            }
            // The cap of 100 limits memory when waitForMessage is not called; receipts are queued
            // too, and mode 3 looks for them.
            if ((this.idFilter.length() == 0) && (this.pendingPackets.size() < 100)) {
                this.pendingPackets.offer(p);
            }
            // done is set only here: with an empty filter by any message, otherwise by the first
            // message after receivedValue has been set.
            if ((this.receivedValue != null) || (this.idFilter.length() == 0)) {
                this.done = true;
            }
        } else if ((p instanceof IQ)) {
            String xml = p.toXML();
            PerfStats.addTotalBytes(xml.length());
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, this.logKey, "do receive IQ:".getBytes());
                PetLogger.sendFrameSimple(3, this.logKey, xml.getBytes());
            }
            // An empty idFilter gives indexOf 0 here, so it never matches an IQ; an error reply gives no value.
            if (xml.indexOf(this.idFilter) > 0 && ((IQ) p).getType() != IQ.Type.ERROR) {
                // For <iq id="q1"><v>42</v></iq> the text from the first '>' up to the next "</"
                // is <v>42, and cutting after its '>' leaves 42.
                int k = xml.indexOf(">");
                if (k > 0) {
                    this.receivedValue = xml.substring(k + 1, xml.indexOf("</", k + 1));
                    int m = this.receivedValue.indexOf(">");
                    if (m > 0) {
                        this.receivedValue = this.receivedValue.substring(m + 1);
                    }
                }
            } else if (xml.indexOf("ping") >= 0) {
                replyPing(p);
            }
        }
    }

    /**
     * Waits up to timeoutSeconds for a queued message that fits mode and returns it, or null on
     * timeout. Mode 3 takes only receipts, mode 2 only bodies containing file msg or vcard msg,
     * any other mode the first message; messages that do not fit are removed and lost.
     */
    public Message waitForMessage(float timeoutSeconds, int mode) throws Exception {
        long deadline = System.currentTimeMillis() + (long) (timeoutSeconds * 1000.0F);
        while (System.currentTimeMillis() < deadline) {
            Packet packet = null;
            if (this.pendingPackets.size() > 0) {
                packet = this.pendingPackets.poll();
            } else {
                // The blocking poll waits only for what is left of the timeout.
                packet = this.pendingPackets.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
            // null here means the deadline passed while waiting.
            if (packet == null)
                return null;
            if (mode == 3) {
                if (packet.toXML().indexOf("<received") >= 0)
                    return (Message) packet;
                continue;
            }
            if (mode != 2)
                return (Message) packet;
            String body = ((Message) packet).getBody();
            if (body != null) {
                if ((body.indexOf("file msg") >= 0) || (body.indexOf("vcard msg") >= 0)) {
                    return (Message) packet;
                }
            }
        }
        return null;
    }

    public void sendReceipt(String messageId) {
        // The id is escaped because it goes inside an XML attribute.
        final String msgID = StringUtils.escapeForXML(messageId);
        Message receipt = new Message() {
            @Override
            public String toXML() {
                StringBuilder builder = new StringBuilder(80);
                builder.append("<message id='");
                // nextID gives the receipt its own packet id; the acknowledged id goes in the
                // received element.
                builder.append(nextID());
                builder.append("' to='");
                builder.append(XmppPacketListener.this.connection.getServiceName());
                builder.append("'><received xmlns='urn:cmcc:xmpp:receipts' id='");
                builder.append(msgID);
                builder.append("'/></message>");
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, XmppPacketListener.this.logKey, builder.toString().getBytes());
                }
                // Every toXML call adds the receipt's length to PerfStats.addBytesReceived.
                PerfStats.addBytesReceived(builder.length());
                return builder.toString();
            }
        };
        this.connection.sendPacket(receipt);
    }

    public void replyPing(Packet p) {
        // An IQ result with an empty child, sent to the pinging side with the ping's packet id, is
        // the standard XMPP ping answer.
        IQ reply = new IQ() {
            @Override
            public String getChildElementXML() {
                return "";
            }
        };
        reply.setTo(p.getFrom());
        reply.setType(IQ.Type.RESULT);
        reply.setPacketID(p.getPacketID());
        this.connection.sendPacket(reply);
    }
}
