/*
 * Runs the FTP steps of a load scenario through one Apache Commons Net FTPClient per task. connect
 * opens the control connection and accepts only a positive reply. It logs in when a user name is
 * set, sizes the data sockets, registers the session and records the connect time. Any failure
 * goes through cleanup, which counts an error and drops the client. executeStep then chooses
 * download, upload, make directory, remove directory, delete or change directory from step.scaleX.
 * It counts a request and, on success, a response, and it ends the loop on failure. Each transfer
 * first sets passive or active mode and the file type, then installs a rate-limiting copy-stream
 * listener.
 */
package telleRa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FtpTransferTask extends ScenarioRunner {
    /**
     * cleanup sets this to null, and executeStep and disconnect check for that.
     */
    FTPClient ftpClient = new FTPClient();

    @Override
    public void initVariables(HashMap<String,String> targetMap, int first, int second, int third) {
    }

    @Override
    public void runSteps(ScanSettings[] steps) {
    }

    /**
     * Every connect failure passes through here. It counts an error for the scenario's statsIndex
     * and drops the client, so each later step ends its loop at the null check in executeStep.
     */
    public void cleanup() {
        PerfStats.recordError(this.scenario.statsIndex);
        this.ftpClient = null;
    }

    @Override
    public void connect() {
        InetAddress addr = null;

        try {
            // The user name gets all brace substitutions from variables, while the password gets
            // only the first.
            String userName = NetUtil.replaceAllBraces(scenario.dbUser, this.variables);
            String pwd = NetUtil.replaceFirstBrace(scenario.dbPassword, this.variables);
            // With a null localAddress the system chooses the local address. The configured bytes
            // are taken as a raw IPv4 or IPv6 address.
            if (this.connection.localAddress != null) {
                addr = InetAddress.getByAddress(this.connection.localAddress);
            }

            long startMillis = System.currentTimeMillis();
            // When a local address or port is configured, the socket binds to it.
            this.ftpClient.connect(this.scenario.hostName, this.scenario.port, addr, this.connection.localPort);
            // Any reply code outside the 2xx range counts as a refusal.
            if (!FTPReply.isPositiveCompletion(this.ftpClient.getReplyCode())) {
                this.ftpClient.disconnect();
                PetLogger.sendFrameSimple(0, getLogTagBytes(), "server refuse the connection.".getBytes());
                PetLogger.markSeen("connection");
                this.cleanup();
            } else {
                // Without a user name no login is sent, and the connection is kept as it is.
                if (userName != null && !this.ftpClient.login(userName, pwd)) {
                    this.ftpClient.disconnect();
                    PetLogger.sendFrameSimple(0, getLogTagBytes(), ("username [" + userName + "] or password [******] error.").getBytes());
                    this.cleanup();
                } else {
                    // When no local address was configured, FROM_IP records the address the
                    // connection actually used.
                    if (this.connection.localAddress == null) {
                        this.variables.put(ProtocolConstants.FROM_IP, this.ftpClient.getLocalAddress().getHostAddress());
                    }

                    // The data connections take the socket buffer size that configureBuffer works out.
                    this.ftpClient.setSendDataSocketBufferSize(this.scenario.startIndex);
                    this.ftpClient.setReceieveDataSocketBufferSize(this.scenario.startIndex);
                    // The session is registered only after full success; disconnect removes the
                    // entry again.
                    ConnectionRegistry.sessions.put(this, Boolean.valueOf(true));
                    // The recorded time covers connecting, the reply check, the login and the
                    // buffer setup.
                    PerfStats.recordTimed(this.scenario.statsIndex, System.currentTimeMillis() - startMillis);
                }
            }
        } catch (Exception ex) {
            // The message shows the bound host and port when a local address was set, otherwise
            // only the local port.
            PetLogger.sendFrameSimple(0, getLogTagBytes(), ("create connection[" + (addr == null?Integer.valueOf(this.connection.localPort):addr.getHostName() + ":" + this.connection.localPort) + "] failed.Exception: " + ex.getLocalizedMessage()).getBytes());
            PetLogger.markSeen(ex.getLocalizedMessage());
            try {
                this.ftpClient.disconnect();
            } catch (Exception e) {
            }
            this.cleanup();
        }

    }

    @Override
    public void disconnect() {
        // A retry is counted only when the control connection is still open. Any exception while
        // closing is ignored.
        try {
            if (this.ftpClient != null) {
                ConnectionRegistry.sessions.remove(this);
                if (this.ftpClient.isConnected()) {
                    PerfStats.incrementRetries();
                }

                this.ftpClient.disconnect();
            }
        } catch (Exception ignored) {
            ;
        }

    }

    @Override
    public boolean executeStep(ScanSettings step, byte[] payload) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getLogTag(), "public void meth642()");
        }

        // This counts every call, before any check, so failed steps are included.
        ++this.successCount;

        try {
            String localPath;
            String remotePath;
            if (this.ftpClient == null) {
                this.endLoop(step);
                return false;
            } else if (step.scaleX == 0.0F) {
                PerfStats.incrementRequests();
                localPath = NetUtil.replaceAllBraces(step.description, this.variables);
                remotePath = NetUtil.replaceAllBraces(step.label, this.variables);
                // With protocolVersion 3, each operation is also sent as a readable trace frame
                // under the connection's log key.
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, this.connection.getLogKey(), ("download \'" + remotePath + "\' to \'" + localPath + "\'").getBytes());
                }

                // doneFlag and pausedFlag arrive in downloadFile as its passive and binary
                // arguments; the upload call below passes them the same way.
                if (this.downloadFile(remotePath, localPath, step.doneFlag, step.pausedFlag)) {
                    PerfStats.incrementResponses();
                    return true;
                } else {
                    this.endLoop(step);
                    return false;
                }
            } else if (step.scaleX == 1.0F) {
                localPath = NetUtil.replaceAllBraces(step.description, this.variables);
                remotePath = NetUtil.replaceAllBraces(step.label, this.variables);
                if (PetLogger.protocolVersion == 3) {
                    PetLogger.sendFrameSimple(3, this.connection.getLogKey(), ("upload \'" + localPath + "\' to \'" + remotePath + "\'").getBytes());
                }

                File file = new File(localPath);
                // A missing local file fails the upload before a request is counted, even when
                // dataBlob would supply the bytes.
                if (!file.exists()) {
                    PetLogger.sendFrameSimple(0, this.getLogTagBytes(), ("file \"" + localPath + "\" is not exist.").getBytes());
                    PetLogger.markSeen("not exist");
                    this.endLoop(step);
                    return false;
                } else {
                    PerfStats.incrementRequests();
                    InputStream is = null;
                    // When dataBlob is set, its bytes replace the file content; the file only has
                    // to exist.
                    if (step.dataBlob != null) {
                        is = new java.io.ByteArrayInputStream(step.dataBlob);
                    } else {
                        is = new FileInputStream(file);
                    }

                    boolean stored;
                    try {
                        stored = this.uploadStream(remotePath, is, step.doneFlag, step.pausedFlag);
                    } finally {
                        // The stream is closed whether storeFile returns or throws.
                        is.close();
                    }
                    if (stored) {
                        PerfStats.incrementResponses();
                        return true;
                    } else {
                        this.endLoop(step);
                        return false;
                    }
                }
            } else {
                String path;
                if (step.scaleX == 2.0F) {
                    PerfStats.incrementRequests();
                    path = NetUtil.replaceAllBraces(step.description, this.variables);
                    if (PetLogger.protocolVersion == 3) {
                        PetLogger.sendFrameSimple(3, this.connection.getLogKey(), ("create directory \'" + path + "\'").getBytes());
                    }

                    if (!this.makeDirectory(path)) {
                        PetLogger.sendFrameSimple(0, this.getLogTagBytes(), ("create directory \'" + path + "\' failed.").getBytes());
                        this.endLoop(step);
                        return false;
                    } else {
                        PerfStats.incrementResponses();
                        return true;
                    }
                } else if (step.scaleX == 3.0F) {
                    PerfStats.incrementRequests();
                    path = NetUtil.replaceAllBraces(step.description, this.variables);
                    if (PetLogger.protocolVersion == 3) {
                        PetLogger.sendFrameSimple(3, this.connection.getLogKey(), ("reomve directory \'" + path + "\'").getBytes());
                    }

                    if (!this.removeDirectory(path)) {
                        PetLogger.sendFrameSimple(0, this.getLogTagBytes(), ("reomve directory \'" + path + "\' failed.").getBytes());
                        this.endLoop(step);
                        return false;
                    } else {
                        PerfStats.incrementResponses();
                        return true;
                    }
                } else if (step.scaleX == 4.0F) {
                    PerfStats.incrementRequests();
                    path = NetUtil.replaceAllBraces(step.description, this.variables);
                    if (PetLogger.protocolVersion == 3) {
                        PetLogger.sendFrameSimple(3, this.connection.getLogKey(), ("delete file \'" + path + "\'").getBytes());
                    }

                    if (!this.deleteFile(path)) {
                        PetLogger.sendFrameSimple(0, this.getLogTagBytes(), ("delete file \'" + path + "\' failed.").getBytes());
                        this.endLoop(step);
                        return false;
                    } else {
                        PerfStats.incrementResponses();
                        return true;
                    }
                } else if (step.scaleX == 5.0F) {
                    PerfStats.incrementRequests();
                    path = NetUtil.replaceAllBraces(step.description, this.variables);
                    if (PetLogger.protocolVersion == 3) {
                        PetLogger.sendFrameSimple(3, this.connection.getLogKey(), ("change to directory \'" + path + "\'").getBytes());
                    }

                    if (this.changeDirectory(path)) {
                        PerfStats.incrementResponses();
                        return true;
                    } else {
                        PetLogger.sendFrameSimple(0, this.getLogTagBytes(), ("change to directory \'" + path + "\' failed.").getBytes());
                        this.endLoop(step);
                        return false;
                    }
                } else {
                    return true;
                }
            }
        } catch (Exception ex) {
            // Any exception sets state 2 and ends the loop. This includes an IOException from the
            // directory and delete helpers, or from opening the local file.
            PetLogger.sendFrameSimple(0, getLogTagBytes(), ("excute " + step.lookupTable.ratioValue + " failed. Exception: " + ex.getLocalizedMessage()).getBytes());
            PetLogger.markSeen(ex.getLocalizedMessage());
            this.state = 2;
            this.endLoop(step);
            return false;
        }
    }

    /**
     * Returns true when the server accepted the stored file.
     */
    public boolean uploadStream(String remotePath, InputStream is, boolean passive, boolean binary) throws Exception {
        this.ftpClient.setBufferSize(this.scenario.startIndex);
        this.setTransferModes(passive, binary);
        // Only the direct parent is created, and its result is ignored, so an existing directory
        // does not stop the upload. For "a/b/f.bin" it asks for "a/b", which a server may refuse
        // when "a" is missing; "f.bin" creates nothing.
        if (remotePath.indexOf("/") != -1) {
            this.makeDirectory(remotePath.substring(0, remotePath.lastIndexOf("/")));
        }

        // The path's platform-default bytes are re-decoded with scenario.encoding. Every server
        // path in this class goes through the same step.
        this.limitRate(System.nanoTime(), this.scenario.startTime);
        return this.ftpClient.storeFile(new String(remotePath.getBytes(), this.scenario.encoding), is);
    }

    /**
     * Holds the next transfer to the scenario's rate (startTime, bytes per second, as FileUploader)
     * from startNanos on; a rate of 0 or less does not limit.
     */
    void limitRate(long startNanos, final long rate) {
        // Only the array reference is final, so each callback sees the values that earlier
        // callbacks left. A new array per transfer starts again from startNanos, and setting the
        // listener replaces the one from the previous transfer.
        final long[] state = {0, startNanos};
        this.ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
            @Override
            public void bytesTransferred(long total, int bytes, long size) {
                RateLimiter.doLimit(bytes, state, rate);
            }
        });
    }

    /**
     * The mode and file type stay on the client for later transfers until they are set again. In
     * Commons Net, file type 2 is binary and 0 is ASCII.
     */
    public void setTransferModes(boolean passive, boolean binary) throws Exception {
        if (passive) {
            this.ftpClient.enterLocalPassiveMode();
        } else {
            this.ftpClient.enterLocalActiveMode();
        }

        if (binary) {
            this.ftpClient.setFileType(2);
        } else {
            this.ftpClient.setFileType(0);
        }

    }

    /**
     * Returns true only when the file is listed on the server and retrieved, and, with italicFlag,
     * renamed into place.
     */
    public boolean downloadFile(String remotePath, String localPath, boolean passive, boolean binary) throws Exception {
        // The download buffer is capped at 8192: 65536 becomes 8192, while 4096 stays 4096. The
        // upload buffer uses scenario.startIndex uncapped.
        this.ftpClient.setBufferSize(this.scenario.startIndex > 8192?8192:this.scenario.startIndex);
        String fileName = null;
        // Without a localPath the name is the last remote segment: "/pub/a.txt" gives "a.txt".
        // "/pub/" gives "", and the download fails at once.
        fileName = localPath != null?localPath:remotePath.substring(remotePath.lastIndexOf("/") + 1);
        if (fileName != null && fileName.length() != 0) {
            setTransferModes(passive, binary);
            // The listing is taken after the modes are set, because LIST uses a data connection.
            // An empty listing counts as a missing file.
            FTPFile[] fs = this.ftpClient.listFiles(new String(remotePath.getBytes(), this.scenario.encoding));
            if (fs.length == 0) {
                PetLogger.sendFrameSimple(0, getLogTagBytes(), ("file \"" + remotePath + "\" is not exist on server.").getBytes());
                PetLogger.markSeen("not exist");
                return false;
            } else {
                File f = null;
                File f2 = null;
                // without a local copy the bytes are read and dropped
                java.io.OutputStream os = java.io.OutputStream.nullOutputStream();
                // download into a temporary file that is renamed once the transfer succeeded
                if (this.scenario.italicFlag) {
                    // The user's addressSeed and pathIndex keep concurrent connections from sharing a
                    // temp file. The file is renamed to its final name only when retrieval succeeded,
                    // and a failed rename fails the download; the temp file does not stay.
                    f = new File(fileName + "_tmp_" + this.connection.addressSeed + "_" + this.connection.pathIndex);
                    f2 = new File(fileName);
                    os = new FileOutputStream(f);
                }

                boolean result;
                try {
                    this.limitRate(System.nanoTime(), this.scenario.startTime);
                    // The same re-decoded path is used as for the listing, so the file retrieved
                    // is the one just found.
                    boolean retrieved = this.ftpClient.retrieveFile(new String(remotePath.getBytes(), this.scenario.encoding), os);
                    if (this.scenario.italicFlag) {
                        os.close();
                        if (retrieved) {
                            retrieved = f.renameTo(f2);
                        }
                    }

                    // The finally block still runs after this return.
                    return retrieved;
                } catch (Exception ex) {
                    PetLogger.sendFrameSimple(0, getLogTagBytes(), ("download file \"" + remotePath + "\" failed. Exception: " + ex.getLocalizedMessage()).getBytes());
                    PetLogger.markSeen(ex.getLocalizedMessage());
                    // Any exception during retrieval is reported and turned into false here, so it
                    // does not reach executeStep.
                    result = false;
                } finally {
                    if (this.scenario.italicFlag) {
                        os.close();
                        f.delete();
                    }
                }
                return result;
            }
        } else {
            return false;
        }
    }

    /**
     * Each of these four helpers sends one command on the re-decoded path and returns the server's
     * success. An IOException goes to executeStep, which ends the loop.
     */
    public boolean deleteFile(String fileName) throws IOException {
        return this.ftpClient.deleteFile(new String(fileName.getBytes(), this.scenario.encoding));
    }

    public boolean removeDirectory(String dir) throws IOException {
        return this.ftpClient.removeDirectory(new String(dir.getBytes(), this.scenario.encoding));
    }

    public boolean changeDirectory(String dir) throws IOException {
        return this.ftpClient.changeWorkingDirectory(new String(dir.getBytes(), this.scenario.encoding));
    }

    public boolean makeDirectory(String dir) throws IOException {
        return this.ftpClient.makeDirectory(new String(dir.getBytes(), this.scenario.encoding));
    }

    @Override
    public int processStep(ScanSettings step, byte[] response, String responseText, boolean alreadyCounted) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(this.getLogTag(), "public void meth643()");
        }

        return 0;
    }

    @Override
    public void finishScenario() {
        // A run that is not finished while currentStep is -2 is marked state 2, the same state
        // that executeStep sets on an exception.
        if (!this.finished && this.currentStep == -2) {
            this.state = 2;
        }

        // With debug the run keeps transaction timers: the ones still open count as unfinished.
        if (this.scenario.debug) {
            ProgressTracker.finishAll(this.stackList);
        }

    }

    @Override
    public String getLogTag() {
        return "PET142";
    }
}
