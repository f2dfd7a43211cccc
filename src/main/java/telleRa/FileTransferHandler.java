package telleRa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/**
 * Accepts every incoming file transfer and queues exactly one result per request on results.
 */
public class FileTransferHandler implements FileTransferListener {
    LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    public long sessionId = -1;
    AbstractSocketSession owner;

    public FileTransferHandler(long key, AbstractSocketSession session) {
        this.sessionId = key;
        this.owner = session;
    }

    /**
     * "a.b.c" gives ".b", the second piece, not the last. A name without a dot comes back
     * unchanged. "a." throws, because split drops trailing empty pieces.
     */
    public String extractExtension(String sfileName) {
        if (sfileName.contains(".")) {
            return "." + sfileName.split("\\.")[1];
        }
        return sfileName;
    }

    @Override
    public void fileTransferRequest(final FileTransferRequest request) {
        // Accepted here and read on a new thread, so the listener returns at once.
        final IncomingFileTransfer transfer = request.accept();
        new Thread() {
            @Override
            public void run() {
                // Relative to the working directory.
                String fileName = "r_" + request.getFileName();
                long fileSize = request.getFileSize();
                // "user@host/res" becomes "user@host".
                String fromUser = request.getRequestor().split("/")[0];
                StringBuilder logPlain = new StringBuilder();
                if (PetLogger.protocolVersion == 3) {
                    logPlain.append("receive filename '" + fileName + "' from user '" + fromUser + "', length = " + fileSize);
                }
                try {
                    File file = new File(fileName);
                    InputStream in = transfer.recieveFile();
                    if (PetLogger.protocolVersion == 3) {
                        logPlain.append("\r\nsave file to filename: " + file.getAbsolutePath());
                        // Canonical paths resolve ".." and links before the check, so the saved
                        // file must end up under the working directory.
                        File baseDir = new File("").getCanonicalFile();
                        if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                            in.close();
                            throw new IOException("filename '" + fileName + "' is outside of " + baseDir.getPath());
                        }
                        FileOutputStream out = new FileOutputStream(file);
                        byte[] data = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = in.read(data)) > 0) {
                            RateLimiter.doLimit(bytesRead, FileTransferHandler.this.owner.timings, FileTransferHandler.this.sessionId);
                            out.write(data, 0, bytesRead);
                            out.flush();
                        }
                        in.close();
                        out.close();
                    } else {
                        // only count the received bytes, the content is discarded
                        byte[] data2 = new byte[1024];
                        int bytesRead2;
                        while ((bytesRead2 = in.read(data2)) > 0) {
                            RateLimiter.doLimit(bytesRead2, FileTransferHandler.this.owner.timings, FileTransferHandler.this.sessionId);
                        }
                        in.close();
                    }
                } catch (Exception e) {
                    PetLogger.logErrorWithException(FileTransferHandler.this.getTransferName(), "public void meth351():" + e.getMessage(), e);
                }
                // An error status queues "1". Otherwise the log text is queued, which stays empty
                // unless protocolVersion is 3.
                if (transfer.getStatus().equals(FileTransfer.Status.error)) {
                    PetLogger.sendFrameSimple(0, null, ("receive filename '" + fileName + "' failed! because " + transfer.getError()).getBytes());
                    transfer.cancel();
                    FileTransferHandler.this.results.add("1");
                } else {
                    FileTransferHandler.this.results.add(logPlain.toString());
                }
            }
        }.start();
    }

    public String getTransferName() {
        return "PET214";
    }
}
