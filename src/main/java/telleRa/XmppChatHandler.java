/*
 * Drives one simulated XMPP client through a scenario's steps with Smack: login, one-to-one chat,
 * file sending, presence, roster groups, vCards, multi-user rooms and offline messages. connect
 * prepares connectionConfig, ensureConnected opens connection2 on first use, and executeStep turns
 * each request's code, through actionMap, into one action. login and the room methods install the
 * listeners that fill messageQueue, the room listener's queue, the packet listener or the
 * file-transfer results; handleSendStep later polls one of these and checks what arrived through
 * handleIncomingMessage. Two mobile modes, chosen from the mobileCreateRoom and mobileXMPP
 * variables, turn messages into httpLink: bodies with XML extensions, files into HTTP uploads and
 * downloads, and room creation into a custom IQ. Steps fail by setting currentStep to -2, which
 * executeStep turns into a false result.
 */
package telleRa;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import net.sf.json.JSONObject;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.search.UserSearchManager;

/**
 * One instance serves one scenario session: connection2 and the chat, room and queue fields below
 * belong to that session and are released by disconnect and reset, while actionMap is shared by
 * all instances.
 */
public class XmppChatHandler extends ScenarioRunner {

    /**
     * Maps request codes to action numbers in executeStep. It is static, so the mapping is
     * shared by every handler.
     */
    public static HashMap<Integer, Integer> actionMap = new HashMap<>();
    /**
     * Built by connect and read by ensureConnected, which also installs its socket factory and
     * saves and restores its truststore password around the connect, so connect must run before
     * the first login or register step.
     */
    ConnectionConfiguration connectionConfig = null;
    /**
     * The live Smack connection, null until ensureConnected succeeds and null again after
     * disconnect; getConnection reports and fails the step whenever it is null.
     */
    XMPPConnection connection2;
    /**
     * Created by login only when chatEnabled is set; it caches each sender's chat in chats and
     * queues its messages in messageQueue.
     */
    MessageListener messageListener;
    /**
     * Created on the first room create or join and shared by all rooms of this handler, so
     * pollMessage reads room messages from one queue whatever room they came from.
     */
    RoomMessageListener mucListener;
    /**
     * Set by login when fileEnabled is set; pollString reads its results queue for incoming file
     * transfers.
     */
    FileTransferHandler fileTransferListener;
    /**
     * Keyed by the user part of the peer's JID, e.g. bob for bob@host/res; it is written both by
     * the message listener and by sendChatMessage.
     */
    public ConcurrentHashMap<String, Chat> chats = new ConcurrentHashMap<String, Chat>();
    /**
     * Keyed by the room name as given in the request, not by the full room JID; sendRoomMessage
     * and listRoomOccupants look rooms up by that same name.
     */
    public HashMap<String, MultiUserChat> rooms = new HashMap<String, MultiUserChat>();
    /**
     * Null until login enables chat; pollMessage drains it for one-to-one replies and reset clears
     * it.
     */
    LinkedBlockingQueue<Message> messageQueue = null;
    /**
     * Body of the last received message in scenario.encoding, or null when none came or it had no
     * body; handleSendStep passes it on to scheduleNext.
     */
    byte[] lastBody = null;
    /**
     * Used two ways: in mobileXmpp mode login registers it for all packets and pollMessage waits
     * on it; in mobileRoomMode sendCreateRoomIq creates or reuses it to catch the reply to its IQ.
     */
    XmppPacketListener packetListener;
    /**
     * Set by connect from the mobileCreateRoom variable; rooms are then created through
     * sendCreateRoomIq and login adds no listeners.
     */
    boolean mobileRoomMode = false;
    /**
     * Set by connect from the mobileXMPP variable only when mobileCreateRoom is absent, so at most
     * one of the two modes is on; a value of room switches chat targets to stored room ids.
     */
    boolean mobileXmpp = false;
    /**
     * Filled by ensureConnected when the truststore password after connecting parses as an
     * integer; it is printed in log lines and handed to FileUploader.
     */
    int sendPort = 0;

    /**
     * Strips the domain and resource: bob@host/res gives bob. A string with no @, or one starting
     * with @ (index 0), is returned unchanged.
     */
    public String getUserPart(String str) {
        int index = str.indexOf("@");
        if (index > 0) {
            return str.substring(0, index);
        } else {
            return str;
        }
    }

    @Override
    public void initVariables(HashMap<String, String> params, int engine, int threads, int timeout) {
    }

    @Override
    public void runSteps(ScanSettings[] firstRequestArray) {
    }

    /**
     * Only prepares the configuration; no socket is opened until ensureConnected. Any exception is
     * logged and swallowed, leaving connectionConfig as far as it got.
     */
    @Override
    public void connect() {
        try {
            // mobileCreateRoom wins when both variables are set, because the mobileXMPP check sits
            // in the else branch.
            if (variables.get("mobileCreateRoom") != null) {
                mobileRoomMode = true;
            } else if (variables.get("mobileXMPP") != null) {
                mobileXmpp = true;
            }
            // A two-slot timings array is made only for timed scenarios; slot 1 holds the nanoTime
            // taken at connect.
            if (scenario.startTime > 0) {
                connection.timings = new long[2];
                connection.timings[1] = System.nanoTime();
            }

            // create connection configuration
            String ip = scenario.hostName;
            // A host that is not an IPv4 or IPv6 literal is turned into raw address bytes by
            // encodeRequest when Settings.key is set, and InetAddress then gives its textual form;
            // otherwise the host name is used as given.
            if (!NetUtil.isValidIpv6(ip) && !NetUtil.isValidIpv4(ip) && Settings.key != null) {
                InetAddress address = InetAddress.getByAddress(encodeRequest(ip));
                ip = address.getHostAddress();
            }
            connectionConfig = new ConnectionConfiguration(ip, scenario.port, scenario.serviceName);
            // set configuration compressionEnabled
            connectionConfig.setCompressionEnabled(scenario.compressionEnabled);
            // set configuration saslAuthenticationEnabled
            connectionConfig.setSASLAuthenticationEnabled(scenario.saslEnabled);
            // set configuration securityMode 
            connectionConfig.setSecurityMode(scenario.securityMode == 1 ? ConnectionConfiguration.SecurityMode.enabled : ConnectionConfiguration.SecurityMode.disabled);
            if (scenario.truststorePath != null && scenario.truststorePath.length() > 0) {
                if (scenario.truststorePassword != null && scenario.truststorePassword.length() > 0) {
                    try {
                        connectionConfig.setTruststorePath(scenario.truststorePath);
                        connectionConfig.setTruststorePassword(scenario.truststorePassword);
                        // The truststore type is the text after the last dot of the path, e.g.
                        // certs/client.jks gives jks; a path with no dot yields the whole path,
                        // since lastIndexOf returns -1.
                        int pos = scenario.truststorePath.lastIndexOf(".");
                        connectionConfig.setTruststoreType(scenario.truststorePath.substring(pos + 1));
                    } catch (Exception e) {
                        PetLogger.sendFrameSimple(0, connection.getLogKey(), ("trust file or password error, " + e.getLocalizedMessage()).getBytes());
                        // On a failure only the path is reset to null; the password set before it
                        // stays in the configuration.
                        connectionConfig.setTruststorePath(null);
                    }
                } // end of if ()
            } // end of if ()

            if (!mobileRoomMode && !mobileXmpp) {
                // The SOCKS5 proxy port is the session's local port plus 10000, folded back into
                // range: local port 60000 gives 70000, which exceeds 65535 and becomes 70000 -
                // 64535 = 5465.
                int port = connection.localPort + 10000;
                if (port > 65535) {
                    port = port - 64535;
                } // end of if ()
                // The value is passed to Smack negated. Mobile modes skip this block because they
                // move files over HTTP rather than Smack transfers.
                SmackConfiguration.setLocalSocks5ProxyPort(0 - port);
            } // end of if ()
        } catch (Exception e) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth327(): " + e.getMessage(), e);
        }
    }

    /**
     * Runs one action. Returns false only when currentStep is -2 after the action, which the
     * actions and getConnection set to mark failure; any exception also fails the step.
     */
    @Override
    public boolean executeStep(ScanSettings request, byte[] responseData) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getLogTag(), "public void meth328()");
        }

        try {
            PerfStats.incrementRequests();
            // Counts are raised before the action runs, so a failing action still counts as a
            // request.
            successCount++;

            // Codes missing from actionMap are used directly as action numbers; a number with no
            // case, such as 12, does nothing and the step succeeds unless currentStep was already
            // -2.
            Integer actionValue = actionMap.get(request.codeValue);
            if (actionValue == null) {
                actionValue = request.codeValue;
            }

            switch (actionValue) {
                case 0: //login
                    login();
                    break;
                case 1: //single chat
                    sendChatMessage(request, false, null);
                    break;
                case 2: // send file
                    sendFile(request);
                    break;
                case 3: //modify online status
                    setPresence(request);
                    break;
                case 4: //modify status message
                    setStatusMessage(request);
                    break;
                case 5: //register
                    String username = variables.get("username");
                    if (username == null) {
                        PetLogger.sendFrameSimple(0, connection.getLogKey(), "can't get 'username' from parameters list.".getBytes());
                    } // end of if ()
                    String password = variables.get("password");
                    if (password == null) {
                        PetLogger.sendFrameSimple(0, connection.getLogKey(), "can't get 'password' from parameters list.".getBytes());
                    } // end of if ()
                    if (!ensureConnected()) {
                        break;
                    }
                    // A createAccount failure is taken to mean the account exists: it is reported
                    // only at protocol version 3 and does not fail the step.
                    try {
                        getConnection().getAccountManager().createAccount(username, password);
                    } catch (Exception e) {
                        if (PetLogger.protocolVersion == 3) {
                            PetLogger.sendFrameSimple(3, connection.getLogKey(), ("username '" + username + "' has exist.").getBytes());
                        }
                    }
                    break;
                case 6: //unregister
                    // Cases 6 and 7 call getConnection directly; with no connection it returns
                    // null, the call throws, and the catch below fails the step.
                    getConnection().getAccountManager().deleteAccount();
                    break;
                case 7: //modify password
                    getConnection().getAccountManager().changePassword(NetUtil.replaceAllBraces(request.ownerName, variables));
                    break;
                case 8: // register
                    registerAccount(request);
                    break;
                case 9: //logout
                    disconnect();
                    break;
                case 10: // list groups
                    // A blank ownerName lists all roster groups; otherwise it names the group
                    // whose members are listed.
                    if (request.ownerName == null || request.ownerName.trim().length() == 0) {
                        listGroups();
                    } else {
                        listGroupUsers(NetUtil.replaceFirstBrace(request.ownerName.trim(), variables));
                    }
                    break;
                case 11: //create groups
                    createGroup(NetUtil.replaceFirstBrace(request.ownerName.trim(), variables));
                    break;
                case 13: //list users
                    listUsers();
                    break;
                case 14: //search users
                    searchUsers(NetUtil.replaceFirstBrace(request.description.trim(), variables));
                    break;
                case 15: // add New users to specified groups
                    // description names the user and ownerName the optional group; with no group
                    // the user is added to the roster without one.
                    String targetUsername = NetUtil.replaceFirstBrace(request.description.trim(), variables);
                    String groupName = null;
                    if (request.ownerName != null) {
                        groupName = NetUtil.replaceFirstBrace(request.ownerName.trim(), variables);
                    } //end of if ()
                    if (groupName == null || groupName.length() == 0) {
                        addUser(targetUsername);
                    } else {
                        addUserToGroup(targetUsername, groupName);
                    }
                    break;
                case 16: //remove users
                    removeUser(NetUtil.replaceFirstBrace(request.description.trim(), variables));
                    break;
                case 17: //get users card
                    getVCard();
                    break;
                case 18: //save users card
                    // An empty or missing name falls back to the username variable inside
                    // saveAvatar.
                    String tempGroupName = request.ownerName == null ? null : NetUtil.replaceFirstBrace(request.ownerName.trim(), variables);
                    saveAvatar(tempGroupName);
                    break;
                case 19: //upload users card
                    // A missing ownerName gives a File for the empty path, which does not exist,
                    // so uploadAvatar rejects it.
                    File avatarFile = new File(request.ownerName == null ? "" : NetUtil.replaceFirstBrace(request.ownerName.trim(), variables));
                    uploadAvatar(avatarFile);
                    break;
                case 20: // create room
                    // In mobileRoomMode the room is made by a custom IQ and its id recorded;
                    // otherwise a standard multi-user room named by ownerName is created, using
                    // the literal name "null" when ownerName is missing.
                    if (mobileRoomMode) {
                        createRoomFromRequest(request);
                    } else {
                        String roomName = request.ownerName == null ? "null" : NetUtil.replaceFirstBrace(request.ownerName.trim(), variables);
                        createRoom(roomName);
                    }
                    break;
                case 21: // enter room
                    // Joining also falls back to the literal name "null" when ownerName is
                    // missing.
                    String roomJid = request.ownerName == null ? "null" : NetUtil.replaceFirstBrace(request.ownerName.trim(), variables);
                    joinRoom(roomJid);
                    break;
                case 22: //send message to rooms
                    // mobileXmpp sends room messages as chats to the room id found through
                    // RoomIdLog; see sendChatMessage.
                    if (mobileXmpp) {
                        sendChatMessage(request, false, null);
                    } else {
                        sendRoomMessage(request);
                    }

                    break;
                case 23: // list users in specified rooms
                    listRoomOccupants(request);
                    break;
                case 24: //list  all rooms
                    listHostedRooms();
                    break;
                case 25:
                    fetchOfflineMessages();
                    break;
            }

            // Actions return no status; they report failure only through currentStep.
            if (currentStep != -2) {
                return true;
            } else {
                return false;
            } // end of if ()
        } catch (Exception e) {
            PetLogger.logErrorWithException(getLogTag(), "public boolean meth329(): " + e.getMessage(), e);
            // The event is marked failed with type Action only if it was still in status 0, so a
            // status the action set earlier is kept.
            if (currentEvent != null && currentEvent.status == 0) {
                currentEvent.status = 1;
                setEventType("Action");
            }
            currentStep = -2;
            return false;
        }
    }

    /**
     * Opens connection2 once and reuses it while it is non-null. On failure it logs the elapsed
     * time, fails the step, closes the half-made connection and sets the event status to 3.
     */
    public boolean ensureConnected() {
        if (connection2 != null) {
            return true;
        } // end of if ()

        long start = System.currentTimeMillis();
        try {
            // The truststore password is saved here and put back after connect, because the value
            // it holds after connecting is read as an integer port below.
            String tempPassword = connectionConfig.getTruststorePassword();
            // connection2 is assigned before connect so that the catch can close it through
            // disconnect if connect throws.
            connection2 = new XMPPConnection(connectionConfig);
            // The socket binds the session's local address and port, as the session's own sockets do.
            final InetAddress localAddress = connection.localAddress == null ? null : InetAddress.getByAddress(connection.localAddress);
            final int localPort = connection.localPort;
            connectionConfig.setSocketFactory(new SocketFactory() {
                public Socket createSocket(String host, int port) throws IOException {
                    // The two-argument forms bind the session's address and port; the forms that
                    // are given a local address use the caller's address and port instead.
                    return new Socket(host, port, localAddress, localPort);
                }
                public Socket createSocket(InetAddress host, int port) throws IOException {
                    return new Socket(host, port, localAddress, localPort);
                }
                public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
                    return new Socket(host, port, local, localPort);
                }
                public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
                    return new Socket(host, port, local, localPort);
                }
            });
            connection2.connect();

            try {
                // A value that does not parse as an integer leaves sendPort unchanged.
                sendPort = Integer.valueOf(connectionConfig.getTruststorePassword());
            } catch (Exception ee) {
            }

            connectionConfig.setTruststorePassword(tempPassword);
            return true;
        } catch (Exception e) {
            // sendPort is printed only when connection2 exists; the message is built before
            // disconnect clears it.
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("create connection failed, server ip = '" + scenario.hostName + "', sendPort = '" + ((connection2 == null) ? "" : sendPort) + "'. [time=" + (System.currentTimeMillis() - start) + " ms] Exception: " + e.getMessage()).getBytes());
            currentStep = -2;
            disconnect();
            if (currentEvent != null) {
                currentEvent.status = 3;
            } // end of if ()
            return false;
        }
    }

    /**
     * Logs in with the username and password variables, then wires up receive paths by mode:
     * mobileXmpp gets a packet listener for all packets, other non-room modes get a chat queue and
     * a file-transfer listener when the scenario enables them, and mobileRoomMode gets none.
     */
    public void login() {
        String username = variables.get("username");
        if (username == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), "can't get 'username' from parameters list.".getBytes());
        } // end of if ()

        String password = variables.get("password");
        if (password == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), "can't get 'password' from parameters list.".getBytes());
        } // end of if ()

        if (!ensureConnected()) {
            return;
        } // end of if ()

        // Only the login call is timed; a login slower than 8000 ms is reported but still
        // succeeds.
        long timestamp = System.currentTimeMillis();
        try {
            connection2.login(username, password);
        } catch (Exception e) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("login failed, server username = '" + username + "', password = '***, sendPort=" + ((connection2 == null) ? "" : sendPort) + "'. Exception: " + e.getMessage()).getBytes());

            // A failed login closes the connection so the next login step builds a new one, and
            // marks the event failed with type Login.
            disconnect();
            currentStep = -2;
            if (currentEvent != null) {
                currentEvent.status = 1;
                setEventType("Login");
            } // end of if ()
            return;
        }

        long interval = System.currentTimeMillis() - timestamp;
        if (interval > 8000) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("login takes time = " + interval + " ms, sendPort=" + ((connection2 == null) ? "" : sendPort)).getBytes());
        } // end of if ()

        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrameSimple(3, connection.getLogKey(), "login success".getBytes());
        }

        if (connection2 != null && !mobileRoomMode) {
            if (mobileXmpp) {
                packetListener = new XmppPacketListener(this, getConnection(), "", connection.getLogKey());
                getConnection().addPacketListener(packetListener, new PacketTypeFilter(Packet.class));
            } else {
                if (scenario.chatEnabled) {
                    // A new queue is made on each login; messages left in the previous queue are
                    // no longer reachable.
                    messageQueue = new LinkedBlockingQueue<Message>();
                    messageListener = new MessageListener() {
                        public void processMessage(org.jivesoftware.smack.Chat chat, Message message) {
                            String remoteUser = getUserPart(message.getFrom());
                            // Only the first chat seen for a user is kept, so a later chat from
                            // the same user does not replace the one sendChatMessage uses.
                            if (chats.get(remoteUser) == null) {
                                chats.put(remoteUser, chat);
                            }
                            messageQueue.offer(message);
                        }
                    };
                    // Each chat the manager reports as created, whether opened by the peer or by
                    // sendChatMessage, gets the same listener, so replies land in messageQueue.
                    getConnection().getChatManager().addChatListener(new ChatManagerListener() {
                        public void chatCreated(org.jivesoftware.smack.Chat chat, boolean param) {
                            chat.addMessageListener(messageListener);
                        }
                    });
                }
                if (scenario.fileEnabled) {
                    // Incoming transfers are passed to fileTransferListener, whose results queue
                    // pollString reads.
                    fileTransferListener = new FileTransferHandler(scenario.startTime, connection);
                    FileTransferManager transferManager = new FileTransferManager(connection2);
                    transferManager.addFileTransferListener(fileTransferListener);
                }
            }
        } // end of if ()
    }

    /**
     * isFile : is XMPP-File flow 
     */
    public void sendChatMessage(ScanSettings ref, boolean isFile, byte[] data) throws Exception {
        // The target is the to variable, or in mobileXmpp room mode the room id stored in
        // RoomIdLog.roomIdMap for this username; a missing target fails the step.
        String touser = variables.get("to");
        if (mobileXmpp && variables.get("mobileXMPP").equalsIgnoreCase("room")) {
            touser = RoomIdLog.roomIdMap.get(variables.get("username"));
        } // end of if ()
        if (touser == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), "can't get 'to' from parameters list.".getBytes());
            currentStep = -2;
            return;
        } // end of if ()

        String user = getUserPart(touser);

        Chat chat = chats.get(user);
        String domain = "";
        // Chats are created once per user part and cached. A room target gets the "conference."
        // subdomain on every message.
        if (mobileXmpp && variables.get("mobileXMPP").equalsIgnoreCase("room")) {
            domain += "conference.";
        } // end of if ()
        // The chat is given messageListener, which is null unless login enabled chat.
        if (chat == null) {
            chat = getConnection().getChatManager().createChat(user + "@" + domain + connection2.getServiceName(), messageListener);
            chats.put(user, chat);
        }

        // The text is ownerName with all brace variables filled in; in the file flow it is
        // replaced by the XML built below.
        String message = NetUtil.replaceAllBraces(ref.ownerName, variables);
        // In the file flow the body is httpLink: followed by an x extension whose elements depend
        // on fileType (default 1): 100 builds a vCard, 1 and 10 add image links and sizes (10 also
        // a location), 4 adds video links and 2 a voice link.
        if (isFile) {
            StringBuilder sb = new StringBuilder(750);
            sb.append("httpLink:");
            String type = variables.get("fileType");
            if (type == null) {
                type = "1";
            } // end of if ()
            // The vCard flow uploads nothing, so data is null here; the NOTE line carries the card
            // URL and ends with CRLF, which handleIncomingMessage uses to cut the link out.
            if (type.equals("100")) {
                sb.append("vcard msg");
                sb.append("<x xmlns=\"jabber:x:vcardMessageExtention\"><content>");
                sb.append("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:1\r\nN:1\r\nNOTE:");
                String url = variables.get("cardURL");
                if (url == null) {
                    url = "http://203.0.113.10/upload/picture/2016-03/29/original/real/f958d2a4930143c893e7719d4adffc64_real.jpeg";
                } // end of if ()
                sb.append(url).append("\r\nTEL;TYPE=VOICE:");
                String phoneNum = variables.get("username");
                if (phoneNum == null) {
                    phoneNum = "15100000000";
                } else if (phoneNum.startsWith("+86")) {
                    phoneNum = phoneNum.substring(3);
                } // end of if ()

                sb.append(phoneNum).append("\r\nEND:VCARD\r\n</content>");
            } else {
                sb.append("<x xmlns=\"jabber:x:fileMessageExtention\"><fileType>").append(type).append("</fileType>");
                sb.append("<fileName>").append(variables.get("XMPP-File")).append("</fileName>");

                // data is the upload reply from FileUploader, read as UTF-8 JSON; a parse failure
                // is logged with the raw text and the extension keeps only its type and name.
                String json = new String(data, "utf-8");
                try {
                    JSONObject obj = JSONObject.fromObject(json);
                    if (type.equals("1")) {
                        // getJsonString turns a missing key into an empty element, e.g.
                        // <small_link></small_link>, which the receiving side treats as no link.
                        sb.append("<original_link>").append(getJsonString(obj, "original_link")).append("</original_link>");
                        sb.append("<middle_link>").append(getJsonString(obj, "middle_link")).append("</middle_link>");
                        sb.append("<small_link>").append(getJsonString(obj, "small_link")).append("</small_link>");
                        sb.append("<fileLength>").append(variables.get("XMPP-File-Size")).append("</fileLength>");
                        String width = variables.get("fileWidth");
                        if (width == null) {
                            width = "448";
                        } // end of if ()
                        sb.append("<width>").append(width).append("</width>");

                        String height = variables.get("fileHeight");
                        if (height == null) {
                            height = "260";
                        } // end of if ()
                        sb.append("<height>").append(height).append("</height>");
                    } else if (type.equals("10")) {
                        sb.append("<original_link>").append(getJsonString(obj, "original_link")).append("</original_link>");
                        sb.append("<middle_link>").append(getJsonString(obj, "middle_link")).append("</middle_link>");
                        sb.append("<small_link>").append(getJsonString(obj, "small_link")).append("</small_link>");
                        sb.append("<fileLength>").append(variables.get("XMPP-File-Size")).append("</fileLength>");
                        String width = variables.get("fileWidth");
                        if (width == null) {
                            width = "540";
                        } // end of if ()
                        sb.append("<width>").append(width).append("</width>");

                        String height = variables.get("fileHeight");
                        if (height == null) {
                            height = "390";
                        } // end of if ()
                        sb.append("<height>").append(height).append("</height>");

                        String latitude = variables.get("latitude");
                        if (latitude == null) {
                            latitude = "30.268556";
                        } // end of if ()
                        sb.append("<latitude>").append(latitude).append("</latitude>");

                        String longitude = variables.get("longitude");
                        if (longitude == null) {
                            longitude = "120.11042";
                        } // end of if ()
                        sb.append("<longitude>").append(longitude).append("</longitude>");

                        String description = variables.get("locationDesc");
                        if (description == null) {
                            description = ",552";
                        } // end of if ()
                        sb.append("<locationDesc>").append(description).append("</locationDesc>");
                    } else if (type.equals("4")) {
                        sb.append("<videoLink>").append(getJsonString(obj, "original_link")).append("</videoLink>");
                        sb.append("<videoScreenshotLink>").append(getJsonString(obj, "middle_link")).append("</videoScreenshotLink>");
                        sb.append("<fileLength>").append(variables.get("XMPP-File-Size")).append("</fileLength>");
                        sb.append("<duration>").append(getJsonString(obj, "duration")).append("</duration>");

                        String measure = getJsonString(obj, "measure");
                        if (measure != null && measure.length() != 0) {
                            // measure is split on _: with three tokens the first is skipped, so
                            // a_640_480 and 640_480 both give width 640 and height 480.
                            StringTokenizer st = new StringTokenizer(measure, "_");
                            if (st.countTokens() == 3) {
                                st.nextToken();
                            } // end of if ()
                            sb.append("<width>").append(st.nextToken()).append("</width>");
                            sb.append("<height>").append(st.nextToken()).append("</height>");

                        } else {
                            String tempWidth = variables.get("fileWidth");
                            if (tempWidth == null) {
                                tempWidth = "120";
                            } // end of if ()
                            sb.append("<width>").append(tempWidth).append("</width>");

                            String tempHeight = variables.get("fileHeight");
                            if (tempHeight == null) {
                                tempHeight = "90";
                            } // end of if ()
                            sb.append("<height>").append(tempHeight).append("</height>");
                        }

                    } else if (type.equals("2")) {
                        sb.append("<voiceLink>").append(getJsonString(obj, "original_link")).append("</voiceLink>");
                        sb.append("<fileLength>").append(variables.get("XMPP-File-Size")).append("</fileLength>");
                        sb.append("<duration>").append(getJsonString(obj, "duration")).append("</duration>");
                    }
                } catch (Exception e2) {
                    PetLogger.sendFrameSimple(0, connection.getLogKey(), ("JSON Error: " + json).getBytes());
                }
            }
            sb.append("</x>");
            // Only mobile one-to-one chats ask for delivery and read receipts; room messages,
            // which set domain, do not.
            if (mobileXmpp && domain.length() == 0) {
                sb.append("<request xmlns='urn:xmpp:receipts' type='arrive|read'/>");
            }
            message = sb.toString();
        } else {
            // Plain mobile one-to-one text also gets the httpLink: prefix and the receipt request.
            if (mobileXmpp && domain.length() == 0) {
                StringBuilder sb = new StringBuilder(message.length() + 70);
                sb.append("httpLink:").append(message).append("<request xmlns='urn:xmpp:receipts' type='arrive|read'/>");
                message = sb.toString();
            } // end of if ()
        } // end of if ()

        // At protocol version 3 the exact text to be sent is written to the record before sending.
        if (PetLogger.protocolVersion == 3) {
            writeRecord(message.getBytes(scenario.encoding), false, scenario.encoding, ref);
        } // end of if ()
        PerfStats.addBytesReceived(message.length() + 200);
        chat.sendMessage(message);
    }

    /**
     * Sends a file one of two ways: in mobileXmpp mode with a name starting with XMPP-File it
     * uploads over HTTP and sends the link as a chat message; otherwise it pushes the local file
     * with Smack file transfer and waits for the outcome.
     */
    public void sendFile(ScanSettings ref) throws Exception {
        String touser = variables.get("to");
        if (mobileXmpp && variables.get("mobileXMPP").equalsIgnoreCase("room")) {
            touser = RoomIdLog.roomIdMap.get(variables.get("username"));
        } // end of if ()

        if (touser == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), "can't get 'to' from parameters list.".getBytes());
            currentStep = -2;
            return;
        } // end of if ()

        String fileName = NetUtil.replaceFirstBrace(ref.ownerName, variables);
        if (mobileXmpp && fileName.startsWith("XMPP-File")) {
            // The name is split on , and :, so XMPP-File:1:pic.jpg gives type 1, stored in the
            // fileType variable, and file pic.jpg; any other token count keeps the fileType
            // variable and leaves the file name null.
            StringTokenizer st = new StringTokenizer(fileName, ",:");
            String realFileName = null;
            String flag = variables.get("fileType");
            if (st.countTokens() == 3) {
                st.nextToken();
                flag = st.nextToken();
                variables.put("fileType", flag);
                realFileName = st.nextToken();
            } // end of if ()

            // Type 100 is a contact card, sent as a chat message with no upload.
            if (flag != null && flag.equals("100")) {
                this.sendChatMessage(ref, true, null);
            } else {
                FileUploader postFile = new FileUploader(scenario, variables, connection, realFileName, sendPort);
                byte[] httpLink = postFile.postFile();
                // A missing link fails the step with event status 5 and sets debugEnabled.
                if (httpLink == null) {
                    PetLogger.sendFrameSimple(0, connection.getLogKey(), "can't get http link from file server".getBytes());

                    debugEnabled = true;
                    if (currentEvent != null) {
                        currentEvent.status = 5;
                    } // end of if ()

                    currentStep = -2;
                } else {
                    PerfStats.addTotalBytes(httpLink.length);
                    this.sendChatMessage(ref, true, httpLink);
                }
            }
        } else {
            File file = new File(fileName);
            if (!file.exists()) {
                PetLogger.sendFrameSimple(0, connection.getLogKey(), ("filename '" + fileName + "' not exist!").getBytes());
                currentStep = -2;
                return;
            } // end of if ()

            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("send filename '" + fileName + "'").getBytes());
            } // end of if ()

            FileTransferManager manager = new FileTransferManager(getConnection());
            // The target gets the domain and resource of this client's own JID: to bob with own
            // JID me@example/res becomes bob@example/res.
            String node = connection2.getUser();
            int pos = node.indexOf("@");
            if (pos > 0) {
                touser = touser + node.substring(pos);
            } // end of if ()
            OutgoingFileTransfer transfer = manager.createOutgoingFileTransfer(touser);
            // The transfer gets a 10-minute (600000 ms) deadline. Reaching it, or a stop of the
            // run, ends the wait without marking the step failed.
            long endTime = System.currentTimeMillis() + 600000;
            transfer.sendFile(file, file.getName());

            // compareTo gives 0 only when the status is complete; the status is polled every 30
            // ms, and inside the loop Error is the only outcome that fails the step.
            int status = transfer.getStatus().compareTo(FileTransfer.Status.complete);
            while (status != 0 && System.currentTimeMillis() < endTime && (!AppState.stopping)) {
                if (transfer.getStatus().toString().equals("Error")) {
                    PetLogger.sendFrameSimple(0, connection.getLogKey(), ("send filename '" + fileName + "' to '" + touser + "' failed!").getBytes());
                    currentStep = -2;
                    break;
                } else if (transfer.getStatus().toString().equals("Cancelled")) {
                    PetLogger.sendFrameSimple(0, connection.getLogKey(), ("cancelled by '" + touser + "'!").getBytes());
                    break;
                } // end of if ()
                status = transfer.getStatus().compareTo(FileTransfer.Status.complete);
                Thread.sleep(30);
            }
        }
    }

    /**
     * Sets the user presence according to the status index of the request.
     */
    public void setPresence(ScanSettings ref) {
        // lastIndexValue picks the presence: 0 online, 1 do not disturb, 2 away, 3 offline, 4 free
        // to chat, 5 unavailable. Other values send nothing, yet success is still logged at
        // protocol version 3.
        switch (ref.lastIndexValue) {
            case 0: // online
                Presence status = new Presence(Presence.Type.available);
                getConnection().sendPacket(status);
                break;
            case 1: // busy
                status = new Presence(Presence.Type.available);
                status.setMode(Presence.Mode.dnd);
                getConnection().sendPacket(status);
                break;
            case 2: // away
                status = new Presence(Presence.Type.available);
                status.setMode(Presence.Mode.away);
                getConnection().sendPacket(status);
                break;
            case 3: // offline
                // Offline sends a directed unavailable presence to each roster contact and then to
                // this user's own bare JID, all with the fixed packet id ID_NOT_AVAILABLE.
                Roster roster = getConnection().getRoster();
                for (RosterEntry entry: roster.getEntries()) {
                    Presence presence = new Presence(Presence.Type.unavailable);
                    presence.setPacketID("ID_NOT_AVAILABLE");
                    presence.setFrom(getConnection().getUser());
                    presence.setTo(entry.getUser());
                    getConnection().sendPacket(presence);
                } // end of for ()

                Presence presence = new Presence(Presence.Type.unavailable);
                presence.setPacketID("ID_NOT_AVAILABLE");
                presence.setFrom(getConnection().getUser());
                presence.setTo(StringUtils.parseBareAddress(getConnection().getUser()));
                getConnection().sendPacket(presence);
                break;
            case 4: // free to chat
                status = new Presence(Presence.Type.available);
                status.setMode(Presence.Mode.chat);
                getConnection().sendPacket(status);
                break;
            case 5: //hide online status
                status = new Presence(Presence.Type.unavailable);
                getConnection().sendPacket(status);
                break;
        }
        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrameSimple(3, connection.getLogKey(), ("modify status '" + ref.ownerName + "' success").getBytes());
        }
    } //end of method


    public void setStatusMessage(ScanSettings ref) throws Exception {
        // Sends an available presence whose status text is ownerName with variables filled in; the
        // show mode is left unset.
        Presence status = new Presence(Presence.Type.available);
        String statusMessage = NetUtil.replaceAllBraces(ref.ownerName, variables);
        if (PetLogger.protocolVersion == 3) {
            writeRecord(statusMessage.getBytes(scenario.encoding), false, scenario.encoding, ref);
        } // end of if ()
        status.setStatus(statusMessage);
        getConnection().sendPacket(status);
    }

    /**
     * Sends a registration IQ built from the request's "`"-separated attributes.
     */
    public void registerAccount(ScanSettings ref) {
        if (getConnection() == null) {
            currentStep = -2;
            return;
        }

        Registration reg = new Registration();
        reg.setType(IQ.Type.SET);
        // Set the TO of the registration to the name of the service
        // provided by the XMPP server
        reg.setTo(getConnection().getServiceName());

        // targetName holds key`value pairs split on the backtick, e.g. username`u1`password`p1
        // gives username=u1 and password=p1; a repeated key keeps its last value.
        if (ref.targetName != null && ref.targetName.length() > 0) {
            StringTokenizer st = new StringTokenizer(ref.targetName, "`");
            HashMap<String, String> map = new HashMap<String, String>();
            while (st.hasMoreTokens()) {
                map.put(st.nextToken(), st.nextToken());
            } // end of while ()
            reg.setAttributes(map);
        } // end of if ()

        // The collector is made before sending so the reply, matched by the IQ's packet id, cannot
        // arrive before anything listens for it.
        PacketFilter filter = new AndFilter(new PacketIDFilter(reg.getPacketID()), new PacketTypeFilter(IQ.class));
        PacketCollector collector = getConnection().createPacketCollector(filter);

        getConnection().sendPacket(reg);
        // Waits up to Smack's packet reply timeout; null means no reply, RESULT is success, and
        // anything else fails the step with the error text.
        IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Stop queuing results
        collector.cancel();

        if (result == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("No response from server. sendPort=" + ((connection2 == null) ? "" : sendPort)).getBytes());
            currentStep = -2;
            return;
        } else if (result.getType() == IQ.Type.RESULT) {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), "success".getBytes());
            } // end of if ()
        } else {
            currentStep = -2;
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", IQ.Type.ERROR: " + ((IQ) result).getError().toString()).getBytes());
        }
    }

    /**
     * Does nothing when not connected. Each teardown step swallows its own exception so later
     * steps still run; mucListener and messageQueue are left for reset to clear.
     */
    public void disconnect() {
        if (connection2 == null) {
            return;
        } // end of if ()
        if (packetListener != null) {
            try {
                packetListener.pendingPackets.notifyAll();
            } catch (Exception e) {
            }
            try {
                packetListener.pendingPackets.clear();
            } catch (Exception e) {
            }
            try {
                connection2.removePacketListener(packetListener);
            } catch (Exception e) {
            }
            packetListener = null;
        } // end of if ()

        try {
            connection2.disconnect();
        } catch (Exception e) {
        }

        connection2 = null;
        // chats and rooms belong to the closed connection
        chats.clear();
        rooms.clear();
    }

    /**
     * Returns null both with no connection and with no groups; the listing goes to the log only at
     * protocol version 3.
     */
    public List<RosterGroup> listGroups() {
        if (getConnection() == null) {
            return null;
        } // end of if ()

        List<RosterGroup> groupList = new ArrayList<RosterGroup>();
        Collection<RosterGroup> collection = getConnection().getRoster().getGroups();
        if (collection == null || collection.size() == 0) {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), "no group".getBytes());
            } // end of if ()
            return null;
        } // end of if ()
        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrameSimple(3, connection.getLogKey(), "group list:".getBytes());
        } // end of if ()

        for (RosterGroup entry: collection) {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("name=" + entry.getName()).getBytes());
            } // end of if ()
            groupList.add(entry);
        } // end of for ()
        return groupList;
    }

    /**
     * @param groupName
     */
    public List<RosterEntry> listGroupUsers(String groupName) {
        if (getConnection() == null) {
            return null;
        } // end of if ()

        List<RosterEntry> entryList = new ArrayList<RosterEntry>();
        // An unknown group name returns null; a known group with no entries returns an empty list.
        RosterGroup group = getConnection().getRoster().getGroup(groupName);
        if (group == null) {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("no users in the group '" + groupName + "':").getBytes());
            } // end of if ()
            return null;
        } // end of if ()

        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrameSimple(3, connection.getLogKey(), ("users of the group '" + groupName + "':").getBytes());
        } // end of if ()
        Collection<RosterEntry> collection = group.getEntries();
        for (RosterEntry entry: collection) {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("name=" + entry.getName()).getBytes());
            } // end of if ()
            entryList.add(entry);
        } // end of for ()
        return entryList;
    }

    /**
     * @param groupName
     */
    public boolean createGroup(String groupName) {
        if (getConnection() == null) {
            return false;
        } // end of if ()
        try {
            Roster roster = getConnection().getRoster();
            // An existing group counts as success with no server call.
            if (roster != null && roster.getGroup(groupName) != null) {
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, connection.getLogKey(), ("group '" + groupName + "' alread exists.").getBytes());
                } // end of if ()
                return true;
            }
            roster.createGroup(groupName);
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("create group '" + groupName + "'").getBytes());
            }

        } catch (Exception e) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", create group '" + groupName + "' failed, because " + e.getMessage()).getBytes());
            return false;
        }
        return true;
    }

    public List<RosterEntry> listUsers() {
        if (getConnection() == null) {
            return null;
        } // end of if ()

        List<RosterEntry> entryList = new ArrayList<RosterEntry>();

        Collection<RosterEntry> collection = getConnection().getRoster().getEntries();
        if (collection == null || collection.size() == 0) {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), "no users".getBytes());
            } // end of if ()
            return null;
        } // end of if ()
        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrameSimple(3, connection.getLogKey(), ("users list (num = " + collection.size() + "):").getBytes());
        } // end of if ()

        for (RosterEntry entry: collection) {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("name=" + entry.getName()).getBytes());
            } // end of if ()
            entryList.add(entry);
        } // end of for ()
        return entryList;
    }

    /**
     * @param username
     */
    public boolean addUser(String username) {
        if (getConnection() == null) {
            return false;
        } // end of if ()
        try {
            // The entry's JID is username@serviceName and its nickname is the username, with no
            // groups.
            getConnection().getRoster().createEntry(username + "@" + getConnection().getServiceName(), username, null);
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("add user '" + username + "'").getBytes());
            } // end of if ()
        } catch (Exception e) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", add user '" + username + "' failed, because " + e.getMessage()).getBytes());
            return false;
        }
        return true;
    }

    /**
     * @param username
     * @param groupName
     */
    public boolean addUserToGroup(String username, String groupName) {
        if (getConnection() == null) {
            return false;
        } // end of if ()
        String nickname = username;
        try {
            // A subscribed presence is sent first to approve the contact's subscription, then the
            // roster entry is added in the single named group.
            Presence res = new Presence(Presence.Type.subscribed);
            String id = username + "@" + getConnection().getServiceName();
            res.setTo(id);
            getConnection().sendPacket(res);
            getConnection().getRoster().createEntry(id, nickname, new String[]{ groupName });
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("add user '" + nickname + "' to group '" + groupName + "'").getBytes());
            } // end of if ()

        } catch (Exception e) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", add user '" + nickname + "' to group '" + groupName + "' failed, because " + e.getMessage()).getBytes());
            return false;
        }
        return true;
    }

    public void searchUsers(String userName) {
        if (getConnection() == null) {
            return;
        } // end of if ()

        try {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), "starting...".getBytes());
            } //end of if ()

            UserSearchManager search = new UserSearchManager(getConnection());
            // The search service is addressed as search. plus the service name, and each result
            // row logs only its first Username value. Only XMPPException is caught here; other
            // errors reach executeStep's catch and fail the step.
            Form searchForm = search.getSearchForm("search." + getConnection().getServiceName());
            Form answerForm = searchForm.createAnswerForm();
            answerForm.setAnswer("Username", true);
            answerForm.setAnswer("search", userName);

            ReportedData data = search.getSearchResults(answerForm, "search." + getConnection().getServiceName());

            Iterator<ReportedData.Row> it = data.getRows();
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), "search users list:".getBytes());
            } // end of if ()
            ReportedData.Row row = null;
            while (it.hasNext()) {
                row = (ReportedData.Row) it.next();
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, connection.getLogKey(), row.getValues("Username").next().toString().getBytes());
                }
            }
        } catch (XMPPException e1) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth330():" + e1.getMessage(), e1);
        }
    }

    /**
     * @param username
     */
    public boolean removeUser(String username) {
        if (getConnection() == null) {
            return false;
        } // end of if ()
        try {
            RosterEntry entry = null;
            // A name with @ is looked up as given; a bare name gets @serviceName appended.
            if (username.contains("@")) {
                entry = getConnection().getRoster().getEntry(username);
            } else {
                entry = getConnection().getRoster().getEntry(username + "@" + getConnection().getServiceName());
            } //end of if ()

            // A missing entry is only reported and the method still returns true.
            if (entry == null) {
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, connection.getLogKey(), (username + " not exist.").getBytes());
                } // end of if ()
            } else {
                getConnection().getRoster().removeEntry(entry);
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, connection.getLogKey(), ("remove " + username + " success.").getBytes());
                } // end of if ()
            } //end of if ()

        } catch (Exception e1) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth331():" + e1.getMessage(), e1);
            return false;
        }
        return true;
    }

    /**
     * Loads the vCard of the username variable at this service; a missing username returns null.
     */
    public VCard getVCard() {
        if (getConnection() == null) {
            return null;
        } // end of if ()

        String username = variables.get("username");
        if (username == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), "can't get 'username' from parameters list.".getBytes());
            return null;
        } // end of if ()

        // A failed load is logged and the empty VCard is still printed and returned.
        VCard vCard = new VCard();
        try {
            vCard.load(getConnection(), username + "@" + getConnection().getServiceName());
        } catch (XMPPException e) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("load " + username + " vcard failed.").getBytes());
            PetLogger.logErrorWithException(getLogTag(), "public void meth332():" + e.getMessage(), e);
        }
        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrameSimple(3, connection.getLogKey(), vCard.toXML().getBytes());
        }
        return vCard;
    }

    /**
     * @param username
     */
    public void saveAvatar(String username) {
        if (getConnection() == null) {
            return;
        } // end of if ()

        // An empty or null name falls back to the username variable.
        if (username == null || username.length() == 0) {
            username = variables.get("username");
        } // end of if ()

        if (username == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), "can't get 'username' from parameters list.".getBytes());
            return;
        } // end of if ()

        try {
            VCard vCard = new VCard();
            vCard.load(getConnection(), username + "@" + getConnection().getServiceName());
            if (vCard == null || vCard.getAvatar() == null) {
                return;
            } // end of if ()
            // The avatar is written to username.jpg in the working directory only at protocol
            // version 3; its size is counted either way.
            if (PetLogger.protocolVersion == 3) {
                String filename = username + ".jpg";
                FileOutputStream fos = new FileOutputStream(filename);
                PerfStats.addTotalBytes(vCard.getAvatar().length);
                fos.write(vCard.getAvatar());
                fos.close();
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("save user image to filename: " + filename).getBytes());
            } else {
                PerfStats.addTotalBytes(vCard.getAvatar().length);
            }

        } catch (Exception e) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth333():" + e.getMessage(), e);
        }
    } //end of method

    /**
     * Reads the whole file with one read call into an array of the file's length, throwing if
     * fewer bytes come back; the finally block closes the stream.
     */
    public byte[] readFileBytes(File aFile) throws IOException {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(aFile));
            byte[] fileBytes = new byte[(int) aFile.length()];
            if (bis.read(fileBytes) != fileBytes.length) {
                throw new IOException("Entire file not read");
            } //end of if ()
            return fileBytes;
        } finally {
            if (bis != null) {
                bis.close();
            } //end of if ()
        }
    } // end of method

    /**
     * @param file
     */
    public boolean uploadAvatar(File file) {
        // Returns false with no connection, a missing file, or any error while loading, reading or
        // saving.
        if (getConnection() == null) {
            return false;
        } // end of if ()

        if (!file.exists()) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("file " + file.getAbsolutePath() + " not exist.").getBytes());
            return false;
        } // end of if ()

        try {
            VCard vCard = new VCard();
            // The current user's vCard is loaded first so the save carries its other fields along
            // with the new photo.
            vCard.load(getConnection());
            // The image type is everything after the first dot of the name, e.g. avatar.png gives
            // png; a name with no dot, or one starting with a dot, keeps jpg.
            String type = "jpg";
            String name = file.getName();
            int pos = name.indexOf(".");
            if (pos > 0) {
                type = name.substring(pos + 1);
            } //end of if ()

            byte[] bytes = readFileBytes(file);
            String encodedImage = StringUtils.encodeBase64(bytes);
            vCard.setAvatar(bytes, encodedImage);
            vCard.setEncodedImage(encodedImage);

            // The PHOTO field is set as raw XML holding the MIME type and the Base64 image.
            vCard.setField("PHOTO", "<TYPE>image/" + type + "</TYPE>" + "<BINVAL>" + encodedImage + "</BINVAL>", true);
            vCard.save(getConnection());

        } catch (Exception e) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth334():" + e.getMessage(), e);
            return false;
        }
        return true;
    } // end of method

    /**
     * @param roomName
     */
    public MultiUserChat createRoom(String roomName) {
        if (getConnection() == null) {
            return null;
        } // end of if ()

        // A name already in rooms returns null at once, without contacting the server.
        if (rooms.get(roomName) != null) {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("room " + roomName + " has exist.").getBytes());
            }
            return null;
        }
        MultiUserChat muc = null;
        try {
            muc = new MultiUserChat(getConnection(), roomName + "@conference." + getConnection().getServiceName());
            muc.create(roomName);

            Form form = muc.getConfigurationForm();
            Form submitForm = form.createAnswerForm();
            Iterator<FormField> it = form.getFields();
            while (it.hasNext()) {
                FormField field = it.next();
                // Every visible field with a variable name first takes its default, then the
                // answers below override the ones this test depends on.
                if (!"hidden".equals(field.getType()) && field.getVariable() != null) {
                    // Sets the default value as the answer
                    submitForm.setDefaultAnswer(field.getVariable());
                } //end of if ()
            }
            // Sets the new owner of the room
            List<String> owners = new ArrayList<String>();
            owners.add(getConnection().getUser());
            submitForm.setAnswer("muc#roomconfig_roomowners", owners);
            // Set that the new room is persistent
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            submitForm.setAnswer("muc#roomconfig_membersonly", false);
            submitForm.setAnswer("muc#roomconfig_allowinvites", true);

            //password
            submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", false);
            submitForm.setAnswer("muc#roomconfig_enablelogging", true);

            //reserved nick
            submitForm.setAnswer("x-muc#roomconfig_reservednick", true);
            submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
            submitForm.setAnswer("x-muc#roomconfig_registration", false);

            // Sends the completed configuration form to the server
            muc.sendConfigurationForm(submitForm);

            // The room is stored and listened to only after the configuration form is accepted; an
            // exception before this leaves rooms unchanged.
            rooms.put(roomName, muc);
            // Add a listener for the message from room using a listener
            addRoomListener(muc);
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("create room " + roomName + " success").getBytes());
            }
        } catch (XMPPException e) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", create room " + roomName + " failed. because " + e.getLocalizedMessage()).getBytes());
            PetLogger.logErrorWithException(getLogTag(), "public void meth335():" + e.getMessage(), e);
        }
        return muc;
    }

    /**
     * @param roomJid
     */
    public MultiUserChat joinRoom(String roomJid) {
        if (getConnection() == null) {
            return null;
        } //end of if ()

        try {
            if (rooms.get(roomJid) != null) {
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, connection.getLogKey(), ("room " + roomJid + " has exist.").getBytes());
                }
                return null;
            }

            MultiUserChat muc = new MultiUserChat(getConnection(), roomJid + "@conference." + getConnection().getServiceName());
            DiscussionHistory history = new DiscussionHistory();
            // Zero history characters means the join replays no earlier room messages into the
            // listener.
            history.setMaxChars(0);
            // The nickname is the username variable and the password is empty; the join waits up
            // to Smack's packet reply timeout.
            muc.join(variables.get("username"), "", history, SmackConfiguration.getPacketReplyTimeout());
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("join room " + roomJid + " success").getBytes());
            }
            rooms.put(roomJid, muc);
            // Add a listener for the message from room using a listener
            addRoomListener(muc);
            return muc;
        } catch (XMPPException e) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", join room " + roomJid + " failed, because " + e.getLocalizedMessage()).getBytes());
            PetLogger.logErrorWithException(getLogTag(), "public void meth336():" + e.getMessage(), e);
            return null;
        }
    }

    public void addRoomListener(MultiUserChat muc) {
        if (mucListener == null) {
            mucListener = new RoomMessageListener();
        } // end of if ()
        muc.addMessageListener(mucListener);
    } // end of method

    public void sendRoomMessage(ScanSettings ref) throws Exception {
        // description names the room, looked up under the key used when it was created or joined;
        // ownerName is the text, and an unknown room fails the step.
        String roomJid = NetUtil.replaceAllBraces(ref.description, variables);

        MultiUserChat muc = rooms.get(roomJid);
        if (muc == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", can't find room '" + roomJid + "', please join first.").getBytes());
            currentStep = -2;
            return;
        } //end of if ()
        String msg = NetUtil.replaceAllBraces(ref.ownerName, variables);
        if (PetLogger.protocolVersion == 3) {
            writeRecord(msg.getBytes(scenario.encoding), false, scenario.encoding, ref);
        } // end of if ()
        muc.sendMessage(msg);
    } // end of method

    public void listRoomOccupants(ScanSettings ref) {
        if (getConnection() == null) {
            return;
        } //end of if ()

        // The room name comes from ownerName here, unlike sendRoomMessage, which uses description;
        // a room not in rooms is reported without failing the step.
        String roomJid = ref.ownerName == null ? "null" : NetUtil.replaceFirstBrace(ref.ownerName.trim(), variables);

        MultiUserChat muc = rooms.get(roomJid);
        if (muc == null) {
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), ("room " + roomJid + " not exist, please join first.").getBytes());
            }
            return;
        } // end of if ()
        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrameSimple(3, connection.getLogKey(), ("users of room " + roomJid + ":").getBytes());
        } // end of if ()
        for (Iterator<String> it = muc.getOccupants(); it.hasNext();) {

            // Get the the room occupant's nickname
            String occupant = StringUtils.parseResource(it.next());
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), occupant.getBytes());
            }
        }
    } // end of method

    public List<HostedRoom> listHostedRooms() {
        if (getConnection() == null) {
            return null;
        } // end of if ()

        List<HostedRoom> roomList = null;
        try {
            // Rooms are discovered on the conference. subdomain; their names go to the log only at
            // protocol version 3.
            Collection<HostedRoom> collection = MultiUserChat.getHostedRooms(getConnection(), "conference." + getConnection().getServiceName());
            if (collection.size() == 0) {
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, connection.getLogKey(), "no room".getBytes());
                }
                return null;
            }

            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, connection.getLogKey(), "room list:".getBytes());
            }
            for (HostedRoom hostedRoom: collection) {
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, connection.getLogKey(), hostedRoom.getName().getBytes());
                }
            }
        } catch (XMPPException e) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth337():" + e.getMessage(), e);
        }
        return roomList;
    }

    public void fetchOfflineMessages() {
        if (getConnection() == null) {
            return;
        } // end of if ()

        try {
            OfflineMessageManager offlineMessageManager = new OfflineMessageManager(getConnection());
            Iterator<Message> it = offlineMessageManager.getMessages();
            // With no offline messages the method returns before deleting; otherwise every message
            // is logged and all of them are then deleted from the server.
            int count = offlineMessageManager.getMessageCount();
            if (count <= 0) {
                return;
            } //end of if ()
            while (it.hasNext()) {
                Message message = (Message) it.next();
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, connection.getLogKey(), message.toXML().getBytes());
                }
            }
            offlineMessageManager.deleteMessages();
        } catch (Exception e) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth338():" + e.getMessage(), e);
        }
    } //end of method

    /**
     * Returns 0 when the message passes, 1 when none arrived, 2 on an unexpected error and 3 when
     * receiveAndCheck, verifyResponse or receiveViaEngine rejects it; handleSendStep acts on that
     * code.
     */
    public int handleIncomingMessage(ScanSettings ref, Message message) {
        try {
            if (message == null) {
                lastBody = null;
                if (currentEvent != null) {
                    currentEvent.status = 2;
                } // end of if ()
                return 1;
            } // end of if ()

            if (currentEvent != null) {
                // The event's start and last times are reset to now once a message is in hand.
                currentEvent.startNanos = System.nanoTime();
                currentEvent.lastNanos = currentEvent.startNanos;
            }

            // With skipFlag the sender's user part becomes the to variable, so a following send
            // step replies to whoever wrote; depthLimit 1 marks a room message in the log.
            if (ref.skipFlag) {
                String user = getUserPart(message.getFrom());
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, connection.getLogKey(), ("receive message from " + (ref.depthLimit == 1 ? "room " : "") + "'" + user + "':").getBytes());
                }
                variables.put("to", user);
            }

            String body = message.getBody();
            if (body != null) {
                lastBody = body.getBytes(scenario.encoding);
            } else {
                lastBody = null;
            } // end of if ()

            try {
                Collection<PacketExtension> extensions = message.getExtensions();
                // Only mobileXmpp messages with extensions are checked for a file link; an
                // extension whose XML has no <x is skipped.
                if (extensions != null && extensions.size() > 0 && mobileXmpp) {
                    boolean validResponse = true;
                    Iterator<PacketExtension> it = extensions.iterator();
                    String httpLink = null;
                    while (it.hasNext()) {
                        String extensionXml = it.next().toXML();
                        if (extensionXml.indexOf("<x") < 0) {
                            continue;
                        }
                        // validResponse starts false for each file extension and turns true once
                        // its link downloads.
                        validResponse = false;
                        String fileType = variables.get("fileType");
                        // A ratioValue containing type_ can override fileType with its last _ part
                        // when that is an integer, e.g. recv_type_4 gives 4.
                        if (ref.lookupTable.ratioValue != null && ref.lookupTable.ratioValue.indexOf("type_") >= 0) {
                            String temp = ref.lookupTable.ratioValue.substring(ref.lookupTable.ratioValue.lastIndexOf("_") + 1);
                            try {
                                Integer.valueOf(temp);
                                fileType = temp;
                            } catch (Exception e) {}
                        } // end of if ()
                        // The element to read is the File-Link variable, else picked by type: 1
                        // and 10 read original_link, 4 videoLink, 2 voiceLink, and any other or no
                        // type small_link.
                        String name = variables.get("File-Link");
                        if (name == null) {
                            if (fileType != null) {
                                if (fileType.equals("1")) {
                                    name = "original_link";
                                } else if (fileType.equals("10")) {
                                    name = "original_link";
                                } else if (fileType.equals("4")) {
                                    name = "videoLink";
                                } else if (fileType.equals("2")) {
                                    name = "voiceLink";
                                }
                            } // end of if ()
                            if (name == null) {
                                name = "small_link";
                            } // end of if ()

                        } // end of if ()

                        int pos = extensionXml.indexOf("<" + name + ">");
                        if (pos >= 0) {
                            // The link starts after the opening tag, whose length is the name plus
                            // two angle brackets: <small_link> at index 5 gives a start of 5 + 10
                            // + 2 = 17.
                            int startPos = pos + name.length() + 2;
                            int endPos = extensionXml.indexOf("</" + name + ">", startPos);
                            if (endPos > pos) {
                                httpLink = extensionXml.substring(startPos, endPos);
                                // An empty element gives an empty link and no download, so this
                                // extension stays a failure.
                                if (httpLink.length() == 0) {
                                    httpLink = "";
                                } else {
                                    HttpDownloader downloader = new HttpDownloader(scenario, variables, connection);
                                    if (downloader.download(ref.kind, httpLink)) {
                                        validResponse = true;
                                    } // end of if ()
                                } // end of if ()
                            } // end of if ()
                        } else {
                            pos = extensionXml.indexOf("http://");
                            if (pos > 0) {
                                String remart = "</";
                                if (fileType != null && fileType.equals("100")) {
                                    remart = "\r\n";
                                } // end of if ()
                                int endPos = extensionXml.indexOf(remart, pos + 10);
                                if (endPos > 0) {
                                    httpLink = extensionXml.substring(pos, endPos);
                                    HttpDownloader downloader = new HttpDownloader(scenario, variables, connection);
                                    if (downloader.download(ref.kind, httpLink)) {
                                        validResponse = true;
                                    } // end of if ()
                                } // end of if ()
                            } // end of if ()
                        } // end of if ()

                        // The first extension whose link downloads ends the loop.
                        if (validResponse) {
                            break;
                        }

                        // With no known file type a failed extension is not held against the
                        // message, though a later <x extension sets validResponse back to false.
                        if (fileType == null) {
                            validResponse = true;
                        } // end of if ()
                    }

                    // Event type Not_URL means no link was found and Download means a found link
                    // failed to download; the event is marked failed but the body is still checked
                    // below.
                    if (!validResponse) {
                        PetLogger.sendFrameSimple(0, connection.getLogKey(), ("receive file failed! http url = " + httpLink).getBytes());
                        if (currentEvent != null) {
                            currentEvent.status = 1;
                            if (httpLink == null || httpLink.length() == 0) {
                                setEventType("Not_URL");
                            } else {
                                setEventType("Download");
                            }
                        } // end of if ()
                        debugEnabled = true;
                    } // end of if ()
                } // end of if ()
            } catch (Exception e) {
                PetLogger.logErrorWithException(getLogTag(), "public void meth339()" + "extensions:" + e.getMessage(), e);
            }

            // A message without a body returns 0 whatever the extension check found; a failure
            // there shows only in the event.
            if (lastBody == null) {
                return 0;
            } // end of if ()
            // round over time exception
            if (receiveAndCheck(ref, lastBody) > 0) {
                return 3;
            }
            // round check error exception
            if (ref.styleRef != null && !verifyResponse(ref, lastBody, 0)) {
                return 3;
            }
            // check variable field
            if (ref.tagList != null) {
                logNotice();
                // Fields are extracted from the body string, not from the encoded lastBody bytes.
                MessageParser.extractFields(variables, body, ref.tagList, connection, ref, this);
            }
            if (ref.repeatFlag) {
                // The engine check runs only when both repeatFlag and loopFlag are set.
                if (ref.loopFlag) {
                    if (receiveViaEngine(ref, lastBody) > 0) {
                        return 3;
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth340():" + e.getMessage(), e);
        }
        return 2;
    }

    /**
     * Waits up to the given seconds for the next chat or room message.
     */
    public Message pollMessage(ScanSettings ref, float timeoutSeconds) {
        // In mobileXmpp the packet listener waits, given the room flag; otherwise depthLimit 1
        // reads the shared room queue and any other value the chat queue. A queued message is
        // taken at once; otherwise the wait is the whole-second part of the timeout, so 2.9 waits
        // 2 seconds and 0.5 does not wait.
        try {
            if (mobileXmpp) {
                return packetListener.waitForMessage(timeoutSeconds, ref.depthLimit);
            } else {
                if (ref.depthLimit == 1) {
                    if (mucListener == null) {
                        PetLogger.sendFrameSimple(0, connection.getLogKey(), "please join room first.".getBytes());
                        return null;
                    } // end of if ()
                    if (mucListener.messages.size() > 0) {
                        return (Message) mucListener.messages.poll();
                    } // end of if ()
                    return (Message) mucListener.messages.poll((long) timeoutSeconds, TimeUnit.SECONDS);

                } else {
                    if (messageQueue.size() > 0) {
                        return (Message) messageQueue.poll();
                    } // end of if ()
                    return (Message) messageQueue.poll((long) timeoutSeconds, TimeUnit.SECONDS);
                }
            }
        } catch (Exception e) {
            PetLogger.logErrorWithException(getLogTag(), "public Message meth341():" + e.getMessage(), e);
        }
        return null;
    } // end of method


    public String pollString(ScanSettings ref, float timeoutSeconds) {
        // Reads the next file-transfer result the same way, with the same whole-second wait; null
        // means none came in time.
        try {
            if (fileTransferListener.results.size() > 0) {
                return (String) fileTransferListener.results.poll();
            } // end of if ()
            return (String) fileTransferListener.results.poll((long) timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            PetLogger.logErrorWithException(getLogTag(), "public Message meth342():" + e.getMessage(), e);
        }
        return null;
    } // end of method

    /**
     * Handles a receive step. depthLimit 2 is a file receipt: in mobileXmpp it expects a message
     * carrying a link, otherwise a result string from the file-transfer listener; other values
     * wait for a chat or room message.
     */
    @Override
    public void handleSendStep(ScanSettings ref) {
        if (PetLogger.protocolVersion == 3) {
            PetLogger.sendFrame(3, connection.getLogKey(), new byte[]{100, 111, 32, 114, 101, 99, 101, 105, 118, 101}, (ref.lookupTable == null || ref.lookupTable.ratioValue == null) ? null : (" " + ref.lookupTable.ratioValue).getBytes(), null);
        }

        // The reply step has its own entry: a received message's times are its record's.
        openEvent(ref);

        // receiveFlag uses handleIncomingMessage's codes; a file result of null or "1" counts as a
        // timeout, code 1.
        int receiveFlag = 0;
        if (ref.depthLimit == 2) {
            if (mobileXmpp) {
                Message message = pollMessage(ref, ref.kind);
                if (message == null) {
                    PetLogger.sendFrameSimple(0, connection.getLogKey(), ("receive message is null, so can't get http url. sendPort=" + sendPort).getBytes());
                    // A missing message sets state to 2, and handleIncomingMessage then returns 1
                    // for it.
                    state = 2;
                } // end of if ()
                receiveFlag = handleIncomingMessage(ref, message);
            } else {

                String data = pollString(ref, ref.kind);
                if (data == null || data.equals("1")) {
                    receiveFlag = 1;
                } else {
                    if (PetLogger.protocolVersion == 3) {
                        PetLogger.sendFrameSimple(3, connection.getLogKey(), data.getBytes());
                    } // end of if ()
                    if (ref.skipFlag) {
                        int pos = data.indexOf("user '");
                        if (pos > 0) {
                            // The user is cut from the first user '...' quote: "file from user
                            // 'bob@host/res' done" gives bob@host/res, and getUserPart leaves bob
                            // as the to variable.
                            String user = data.substring(pos + 6, data.indexOf("'", pos + 7));
                            variables.put("to", getUserPart(user));
                        } // end of if ()
                    } // end of if ()
                }
            }
        } else {
            receiveFlag = handleIncomingMessage(ref, pollMessage(ref, ref.kind));
        }

        // Timeouts, code 1, are not counted as responses.
        if (receiveFlag != 1) {
            PerfStats.incrementResponses();
        }

        // Any nonzero code fails the step through scheduleNext; success moves to the step given by
        // the lookup table's stepSize.
        if (receiveFlag > 0) {
            scheduleNext(ref, receiveFlag, lastBody);
        } else if (receiveFlag == 0) {
            currentStep = ref.lookupTable.stepSize;
        }
    }

    /**
     * @param ref
     */
    public void createRoomFromRequest(ScanSettings ref) {
        // Wraps sendCreateRoomIq so any error is logged with the username and does not reach
        // executeStep, which leaves the step unfailed.
        if (getConnection() == null) {
            return;
        } // end of if ()

        try {
            sendCreateRoomIq(ref);
        } catch (Exception e) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", create room failed. [username = " + variables.get("username") + "] because " + e.getLocalizedMessage()).getBytes());
            PetLogger.logErrorWithException(getLogTag(), "public void meth343():" + e.getMessage(), e);
        }
    } // end of method

    public void sendCreateRoomIq(final ScanSettings ref) {
        // The IQ body is a createroom query holding a data form: the room name from ownerName
        // (default room), the owner username@service/username, and one member per roomUser entry
        // split on , or ;.
        IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    String users = variables.get("roomUser");
                    if (users == null || users.length() == 0) {
                        PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", can't get room user. check parameter [roomUser]").getBytes());
                    }
                    String username = variables.get("username");
                    StringTokenizer st = new StringTokenizer(users == null ? "" : users, ",;");
                    StringBuilder queryBuilder = new StringBuilder(320 + st.countTokens() * 60);
                    queryBuilder.append("<query xmlns=\"createroom\">");
                    queryBuilder.append("<x xmlns='jabber:x:data' type='submit'>")
                            .append("<field var='roomName' type='text-single'>")
                            .append("<value>").append(ref.ownerName == null ? "room" : NetUtil.replaceFirstBrace(ref.ownerName.trim(), variables)).append("</value>")
                            .append("</field>")
                            .append("<field var='owner' type='jid-multi'>")
                            .append("<value>").append(username).append("@").append(connection2.getServiceName()).append("/").append(username).append("</value>")
                            .append("</field>");

                    queryBuilder.append("<field var='members' type='jid-multi'>");
                    while (st.hasMoreTokens()) {
                        String temp = st.nextToken();
                        queryBuilder.append("<value>").append(temp).append("@").append(connection2.getServiceName()).append("/");
                        // The node keeps a leading + while the resource drops it: +alice gives
                        // +alice@service/alice.
                        if (temp.startsWith("+")) {
                            temp = temp.substring(1);
                        } // end of if ()
                        queryBuilder.append(temp).append("</value>");
                    }
                    queryBuilder.append("</field>");
                    queryBuilder.append("</x></query>");

                    if (PetLogger.protocolVersion == 3) {
                        PetLogger.sendFrameSimple(3, connection.getLogKey(), queryBuilder.toString().getBytes());
                    }

                    return queryBuilder.toString();
                }
            };

        iq.setTo("conference." + getConnection().getServiceName());
        iq.setType(IQ.Type.SET);
        String packetId = iq.getPacketID();
        // One packet listener serves all create-room requests of a connection. Reusing it retargets
        // idFilter to the id of this IQ and forgets the last room id.
        if (packetListener == null) {
            packetListener = new XmppPacketListener(this, getConnection(), packetId, connection.getLogKey());
            getConnection().addPacketListener(packetListener, new PacketTypeFilter(Packet.class));
        } else {
            packetListener.idFilter = packetId;
            packetListener.done = false;
            packetListener.receivedValue = null;
        }
        getConnection().sendPacket(iq);
        // Waits up to 60 s, checking every 50 ms, for the listener to mark the reply done; an
        // interrupt just ends the wait.
        long endTime = System.currentTimeMillis() + 60000;
        try {
            while (System.currentTimeMillis() < endTime && (!packetListener.done)) {
                Thread.sleep(50);
            }
        } catch (Exception e) {
        }

        // A received id is logged and appended to RoomIdLog under the username; no id within the
        // wait is only reported and does not fail the step.
        if (packetListener.receivedValue == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), ("sendPort=" + ((connection2 == null) ? "" : sendPort) + ", can't get room id.").getBytes());
        } else {
            PetLogger.sendFrameSimple(3, connection.getLogKey(), ("room id: " + packetListener.receivedValue).getBytes());
            RoomIdLog.appendRoomId(variables.get("username"), packetListener.receivedValue);
        }
        // idFilter is cleared once the wait ends, whether or not an id came back.
        packetListener.idFilter = "";
    }

    @Override
    public void reset() {
        // Ends the session and empties the chat and room message queues so a new run starts
        // without messages from the previous one.
        try {
            disconnect();
            chats.clear();
            if (messageQueue != null) {
                messageQueue.clear();
            } // end of if ()
            if (mucListener != null) {
                mucListener.clearMessages();
            }
        } catch (Exception e1) {
            PetLogger.logErrorWithException(getLogTag(), "public void meth344():" + e1.getMessage(), e1);
        }
    }

    /**
     * Returns connection2; when it is null it also logs and sets currentStep to -2, so any action
     * reaching it before login fails even if it then returns quietly.
     */
    public XMPPConnection getConnection() {
        if (connection2 == null) {
            PetLogger.sendFrameSimple(0, connection.getLogKey(), "connection is null, please login first.".getBytes());
            currentStep = -2;
        }
        return connection2;
    }

    /**
     * A missing key or any read error gives an empty string.
     */
    public String getJsonString(JSONObject obj, String key) {
        try {
            return obj.getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void scheduleNext(ScanSettings ref, int okFlag, byte[] responseData) {
        // Code 1 is a timeout, and the saved response becomes an over-time note with sendPort;
        // other codes keep the received bytes. Either way the step fails.
        if (okFlag == 1) {
            lastResponse = (" over time, sendPort=" + sendPort).getBytes();
            PetLogger.logBytes(DebugLog.overTimeMessage);
        } else {
            lastResponse = responseData;
        }
        currentStep = -2;
    }

    @Override
    public String getLogTag() {
        return "PET217";
    }

    @Override
    public int processStep(ScanSettings ref, byte[] responseData, String responseText, boolean valid) {
        return 0;
    }

    @Override
    public byte[] readResponse(ScanSettings ref, float timeoutSeconds) {
        return null;
    }


}
