package telleRa;

import java.util.HashMap;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * The JMS parts of a JMS scenario (JmsQueueTransport): the JNDI context, the message a request
 * step sends with its headers, and what a received message gives the run.
 */
public class JmsMessageHelper {

    /**
     * The JNDI context of the scenario: the initial context factory is scenario.prefixText, the
     * provider URL scenario.hostName (it may hold {variables}).
     */
    public static Context createContext(TestConfig scenario, HashMap<String, String> variables) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, scenario.prefixText);
        if (scenario.hostName != null) {
            env.put(Context.PROVIDER_URL, NetUtil.replaceAllBraces(scenario.hostName, variables));
        }
        return new InitialContext(env);
    }

    /**
     * The message of a request step: its template (scenario.labels or the bytes of
     * scenario.payloadChunks, with {variables}) as a BytesMessage when the step is binary
     * (displayFlag), else as a TextMessage; null when the step has no template.
     */
    public static Message buildMessage(ScenarioRunner runner, ScanSettings step, QueueSession session, AbstractSocketSession connection) throws Exception {
        TestConfig scenario = runner.scenario;
        String text = scenario.labels == null ? null : NetUtil.replaceAllBraces(scenario.labels[step.lastIndexValue], runner.variables);
        byte[] data = scenario.payloadChunks == null ? null : scenario.payloadChunks[step.lastIndexValue];
        if (text == null && data != null) {
            data = NetUtil.replaceAllBraces(new String(data, "ISO-8859-1"), runner.variables).getBytes("ISO-8859-1");
        }
        if (text == null && data == null) {
            return null;
        }
        Message msg;
        if (step.displayFlag) {
            if (text != null) {
                data = text.getBytes(scenario.encoding);
            }
            BytesMessage bytes = session.createBytesMessage();
            bytes.writeBytes(data);
            msg = bytes;
        } else {
            if (text == null) {
                text = new String(data, "ISO-8859-1");
            }
            msg = session.createTextMessage(text);
        }
        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrameSimple(3, connection == null ? null : connection.getLogKey(), text != null ? text.getBytes(scenario.encoding) : data);
        }
        return msg;
    }

    /**
     * Sets the headers of the step's header block (step.sourceName, "name: value" lines with
     * {variables}): JMSCorrelationID and JMSType on the message; JMSPriority, JMSDeliveryMode
     * (PERSISTENT, NON_PERSISTENT or the number) and JMSExpiration (the time to live in ms) on the
     * producer that sends it, as send() takes them from there; other JMS* names are the
     * provider's; any other name becomes a string property. A bad header is reported and left out.
     */
    public static void setJmsHeaders(Message msg, ScanSettings step, HashMap<String, String> variables, byte[] logKey, QueueSender sender, TopicPublisher publisher) {
        if (step.sourceName == null) {
            return;
        }
        MessageProducer producer = sender != null ? sender : publisher;
        for (String line : NetUtil.replaceAllBraces(step.sourceName, variables).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            try {
                if (name.equals("JMSCorrelationID")) {
                    msg.setJMSCorrelationID(value);
                } else if (name.equals("JMSType")) {
                    msg.setJMSType(value);
                } else if (name.equals("JMSPriority")) {
                    producer.setPriority(Integer.parseInt(value));
                } else if (name.equals("JMSDeliveryMode")) {
                    producer.setDeliveryMode(value.equals("PERSISTENT") ? DeliveryMode.PERSISTENT : value.equals("NON_PERSISTENT") ? DeliveryMode.NON_PERSISTENT : Integer.parseInt(value));
                } else if (name.equals("JMSExpiration")) {
                    producer.setTimeToLive(Long.parseLong(value));
                } else if (!name.startsWith("JMS")) {
                    msg.setStringProperty(name, value);
                }
            } catch (Exception e) {
                PetLogger.sendFrameSimple(0, logKey, ("set header " + name + " failed. Exception: " + e.getLocalizedMessage()).getBytes());
            }
        }
    }

    /**
     * A received message as the reply of a response step: counts it (unless already counted) and
     * its bytes into the step's record, checks it (step.styleRef; false when the check text is
     * absent), takes the step's variables from it (step.tagList) and writes it to the per-step log.
     */
    public static boolean receiveMessage(ScenarioRunner runner, ScanSettings step, Message msg, boolean alreadyCounted, AbstractSocketSession connection) throws Exception {
        TestConfig scenario = runner.scenario;
        byte[] data;
        if (msg instanceof TextMessage) {
            String text = ((TextMessage) msg).getText();
            data = text == null ? new byte[0] : text.getBytes(scenario.encoding);
        } else if (msg instanceof BytesMessage) {
            BytesMessage bytes = (BytesMessage) msg;
            data = new byte[(int) bytes.getBodyLength()];
            bytes.readBytes(data);
        } else {
            data = new byte[0];
        }
        if (!alreadyCounted) {
            PerfStats.incrementResponses();
        }
        PerfStats.addBytesReceived(data.length);
        if (runner.currentEvent != null) {
            if (runner.currentEvent.deadline == 0) {
                runner.currentEvent.deadline = System.nanoTime();
            }
            runner.currentEvent.byteCount += data.length;
        }
        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrameSimple(3, connection == null ? null : connection.getLogKey(), data);
        }
        boolean passed = step.styleRef == null || runner.verifyResponse(step, data, 0);
        if (step.tagList != null) {
            runner.logNotice();
            MessageParser.extractFields(runner.variables, new String(data, scenario.encoding), step.tagList, connection, step, runner);
        }
        runner.writeRecord(data, true, scenario.encoding, step);
        return passed;
    }
}
