package telleRa;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.NameNotFoundException;

/**
 * Queue-based JMS transport. connect() builds the context, connection and session, and
 * send/receive keep one sender and one receiver, rebuilt only when the queue name changes.
 */
public class JmsQueueTransport extends ScenarioRunner {
    Context initialContext;
    QueueConnectionFactory connectionFactory;
    QueueConnection queueConnection = null;
    QueueSession session;
    Queue queue;
    QueueSender sender;
    QueueReceiver receiver;
    Message pendingMessage = null;

    @Override
    public void initVariables(HashMap<String, String> hashtable, int intval1, int intval2, int intval3) {
    }

    @Override
    public void runSteps(ScanSettings[] dnsrecord) {
    }

    @Override
    public void connect() {
        try {
            long startTime = System.currentTimeMillis();
            this.initialContext = JmsMessageHelper.createContext(this.scenario, this.variables);
            // The connection factory is looked up under scenario.keyText in the context built from
            // the scenario and variables.
            this.connectionFactory = (QueueConnectionFactory) this.initialContext.lookup(this.scenario.keyText);
            // Credentials are passed only when both dbUser and dbPassword are set.
            // Otherwise the connection is opened without them.
            if (this.scenario.dbUser == null || this.scenario.dbPassword == null) {
                this.queueConnection = this.connectionFactory.createQueueConnection();
            } else {
                this.queueConnection = this.connectionFactory.createQueueConnection(NetUtil.replaceFirstBrace(this.scenario.dbUser, this.variables), NetUtil.replaceFirstBrace(this.scenario.dbPassword, this.variables));
            }
            // Non-transacted session; acknowledge mode 1 is Session.AUTO_ACKNOWLEDGE.
            this.session = this.queueConnection.createQueueSession(false, 1);
            // A JMS connection delivers nothing to receivers until started, so processStep() depends
            // on this call.
            this.queueConnection.start();
            // Registered only after the session exists and the connection is started. disconnect()
            // removes the entry.
            ConnectionRegistry.sessions.put(this, true);
            PerfStats.recordTimed(this.scenario.statsIndex, System.currentTimeMillis() - startTime);
        } catch (NameNotFoundException ne) {
            PetLogger.sendFrameSimple(0, getLogTagBytes(), ("create connection failed. make sure 'INITIAL_CONTEXT_FACTORY'='" + this.scenario.prefixText + "' and jndi properties are right, or put have the '.jar' into 'ext/jms' directory.").getBytes());
            PetLogger.markSeen("connection failed");
        } catch (JMSException e) {
            if (e.getMessage().indexOf("password") > 0) {
                PetLogger.sendFrameSimple(0, getLogTagBytes(), "username or password is invalid.".getBytes());
                PetLogger.markSeen("password");
            } else {
                PetLogger.logErrorWithException(getLogTag(), "public void meth578(): " + e.getMessage(), e);
                PetLogger.markSeen(e.getMessage());
            }
        } catch (Exception e2) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth579(): " + e2.getMessage(), e2);
            PetLogger.markSeen(e2.getMessage());
        }
    }

    @Override
    public boolean executeStep(ScanSettings dnsrecord, byte[] intval) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getLogTag(), "public void meth580()");
        }
        try {
            // Counted on every call, including ones that return false or fail.
            this.successCount++;
            if (this.session == null) {
                return false;
            }
            // The destination queue name comes from the record description after variable
            // substitution.
            String sdest = NetUtil.replaceFirstBrace(dnsrecord.description, this.variables);
            // reuse the sender while the destination queue stays the same
            if (this.sender == null || !sdest.equals(this.sender.getQueue().getQueueName())) {
                if (this.sender != null) {
                    this.sender.close();
                }
                // queue is shared with processStep(). It is recreated only when its name differs from
                // the wanted one.
                if (this.queue == null || !this.queue.getQueueName().equals(sdest)) {
                    this.queue = this.session.createQueue(sdest);
                }
                this.sender = this.session.createSender(this.queue);
            }
            // No message built means nothing is sent and the call reports false.
            Message msg = JmsMessageHelper.buildMessage(this, dnsrecord, this.session, this.connection);
            if (msg == null) {
                return false;
            }
            // Headers are set on the finished message before it goes out through the current
            // sender.
            JmsMessageHelper.setJmsHeaders(msg, dnsrecord, this.variables, getLogTagBytes(), this.sender, null);
            this.sender.send(msg);
            PerfStats.incrementRequests();
            return true;
        } catch (Exception e) {
            PetLogger.sendFrameSimple(0, getLogTagBytes(), ("send " + dnsrecord.lookupTable.ratioValue + " failed. Exception: " + e.getLocalizedMessage()).getBytes());
            PetLogger.markSeen(e.getLocalizedMessage());
            PetLogger.logErrorWithException(getLogTag(), "public boolean meth581(): " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns 0 when a message was handled, 1 when nothing was received, 2 on error and 3 when
     * its check failed.
     */
    @Override
    public int processStep(ScanSettings dnsrecord, byte[] buffer, String rand, boolean intval2) {
        try {
            // Tracing starts only on the first run of the first registered scenario, for records
            // whose kind is 65537.
            if (this.scenario.traceEnabled && this.firstRun && dnsrecord.kind == 65537 && this.scenario == Config.scenarios[0]) {
                ChannelTools.beginTrace();
            }
            if (this.session == null) {
                return 1;
            }
            Message msg = null;
            if (this.pendingMessage == null) {
                // The source queue name comes from label, while executeStep() uses description.
                String sdest = NetUtil.replaceFirstBrace(dnsrecord.label, this.variables);
                if (this.receiver == null || !sdest.equals(this.receiver.getQueue().getQueueName())) {
                    if (this.receiver != null) {
                        this.receiver.close();
                    }
                    if (this.queue == null || !this.queue.getQueueName().equals(sdest)) {
                        this.queue = this.session.createQueue(sdest);
                    }
                    if (dnsrecord.memo != null && dnsrecord.memo.length() > 0) {
                        this.receiver = this.session.createReceiver(this.queue, dnsrecord.memo);
                    } else {
                        this.receiver = this.session.createReceiver(this.queue);
                    }
                } else if (dnsrecord.memo != null && dnsrecord.memo.length() > 0 && !dnsrecord.memo.equals(this.receiver.getMessageSelector())) {
                    // A receiver left open keeps the messages it has prefetched, and this.queue may
                    // be the send queue by now: the receiver is rebuilt on its own queue.
                    Queue from = this.receiver.getQueue();
                    this.receiver.close();
                    this.receiver = this.session.createReceiver(from, dnsrecord.memo);
                } else if (this.receiver.getMessageSelector() != null && this.receiver.getMessageSelector().length() > 0 && (dnsrecord.memo == null || dnsrecord.memo.length() == 0)) {
                    Queue from = this.receiver.getQueue();
                    this.receiver.close();
                    this.receiver = this.session.createReceiver(from);
                }
                // kind is the wait in seconds, e.g. 5 gives 5000 ms. In JMS a timeout of 0 blocks
                // until a message arrives.
                msg = this.receiver.receive(dnsrecord.kind * 1000);
                if (msg == null) {
                    return 1;
                }
                // keep the message so that the next call handles it again
                if (dnsrecord.sizeCode == 2) {
                    this.pendingMessage = msg;
                }
            } else {
                msg = this.pendingMessage;
                this.pendingMessage = null;
            }
            return JmsMessageHelper.receiveMessage(this, dnsrecord, msg, intval2, this.connection) ? 0 : 3;
        } catch (JMSException e) {
            // A JMSException whose message ends with "InterruptedException" returns 2 without a
            // report.
            if (!e.getMessage().endsWith("InterruptedException")) {
                PetLogger.sendFrameSimple(0, getLogTagBytes(), ("receive " + dnsrecord.lookupTable.ratioValue + " failed. Exception: " + e.getLocalizedMessage()).getBytes());
                PetLogger.markSeen(e.getLocalizedMessage());
            }
            return 2;
        } catch (Exception e2) {
            PetLogger.sendFrameSimple(0, getLogTagBytes(), ("receive " + dnsrecord.lookupTable.ratioValue + " failed. Exception: " + e2.getLocalizedMessage()).getBytes());
            PetLogger.markSeen(e2.getLocalizedMessage());
            PetLogger.logErrorWithException(getLogTag(), "public int meth582(): " + e2.getMessage(), e2);
            return 2;
        }
    }

    /**
     * The reply comes from the queue in processStep, not through the socket session.
     */
    @Override
    public byte[] readResponse(ScanSettings step, float timeoutSeconds) {
        return null;
    }

    @Override
    public void disconnect() {
        try {
            if (this.queueConnection != null) {
                // Counted once per disconnect of an instance that had a connection.
                PerfStats.incrementRetries();
            }
            // Closed from consumers up to the connection. Any exception is swallowed and skips the
            // remaining closes, and the fields keep their old references.
            if (this.sender != null) {
                this.sender.close();
            }
            if (this.receiver != null) {
                this.receiver.close();
            }
            if (this.session != null) {
                this.session.close();
            }
            if (this.queueConnection != null) {
                ConnectionRegistry.sessions.remove(this);
                this.queueConnection.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getLogTag() {
        return "PET159";
    }
}
