/*
 * Runs one MSRP file transfer over TCP for a single call, as a Runnable. The constructor takes
 * addresses and ports from the From-Path and To-Path URIs in the parameter array. run then either
 * accepts one inbound connection (passiveMode) or binds a port from a shared counter, connects out
 * and sends a request built by sendRequest. readChunk is then called in a loop; it skips the reply
 * to that request, parses Byte-Range to count remaining bytes, may copy the body into a file under
 * logs, and answers each frame from a reusable template. buffer, pendingLen, bytesLeft and
 * awaitingHeader carry state between readChunk calls, so they must run in order on one thread
 * before cleanup closes everything.
 */
package telleRa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

import java.util.Base64;

public class MsrpSession implements Runnable {
	/**
	 * The loops in run and readChunk continue only while this is true; run sets it on entry and
	 * again before each message-rule wait.
	 */
	public boolean running = false;
	public String dstIp, srcIp;
	/**
	 * srcPort comes from allocateLocalPort when connecting, or is parsed from params[0] when
	 * listening. Once readChunk has built frameBuffer, dstPort holds an offset instead of a port.
	 */
	public int dstPort, srcPort;
	/**
	 * Used as the key of every reported frame and added to the current time to form the
	 * transaction id.
	 */
	public long callId = 0;
	Socket socket = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	FileOutputStream logStream = null;
	/**
	 * Holds received bytes, with pendingLen carried bytes kept at its start; sendRequest also
	 * assembles the outgoing request in it, so the request must fit in 2048 bytes.
	 */
	byte[] buffer = new byte[2048];
	/**
	 * Count of bytes at the start of buffer kept for the next readChunk call: either a header that
	 * is not yet complete, or the first bytes of the next frame.
	 */
	int pendingLen = 0;
	byte[] frameBuffer = null; // reply frame sent back for each received chunk.
	String[] params = null;

	byte[][] headers = new byte[4][];
	// 0: From-Path value, 1: To-Path value, 3: file name for save.

	byte[] boundaryBytes;
	/**
	 * bodyLen is the length of the transaction id now in frameBuffer, contentLen the length of the
	 * Byte-Range value there, and frameLen the number of frameBuffer bytes written back.
	 */
	int bodyLen = 0, contentLen = 0, frameLen = 0;
	/**
	 * True while the reply to our own request has not been consumed; listenAndAccept clears it
	 * because a listener sends no request, and the header scan clears it once the closing boundary
	 * is found.
	 */
	boolean awaitingHeader = true;
	/**
	 * Static, so one setting applies to every session; run reads it to choose between accepting
	 * and connecting.
	 */
	public static boolean passiveMode = false;
	public boolean saveLog = false;
	/**
	 * bytesLeft starts at 1 so the loop in run does not stop before the first Byte-Range arrives;
	 * readChunk treats any value below 2 as a total not yet known. totalBytes keeps the loaded
	 * total for reports, and 0 means none was seen.
	 */
	int totalBytes = 0, bytesLeft = 1;
	/**
	 * Allocated only when rangeEnd is positive: slot 1 holds the start time in nanoseconds and
	 * slot 0 a byte count; RateLimiter.doLimit receives it on every read.
	 */
	long byteCounter[] = null;

	/**
	 * When present, gets status 3 on connect failure and an end time in nanoseconds when run
	 * finishes.
	 */
	EncodedRecord listener = null;

	/**
	 * Supplies script variables and receives the rendezvousPending and debugEnabled flags.
	 */
	ScenarioRunner context;

	/**
	 * Open only in passive mode, until the first connection is accepted.
	 */
	ServerSocket serverSocket = null;

	/**
	 * Parameter slots used: 0 From-Path, 1 To-Path, 3 save file name, 4 content type (cleanup), 5
	 * fallback total size, 6 mapped port. Any parse error is logged and the remaining fields keep
	 * their defaults.
	 */
	public MsrpSession(long callId, String[] protocolParams, EncodedRecord l, ScenarioRunner context, String poolDstIp) {
		this.callId = callId;
		this.params = protocolParams;
		this.listener = l;
		this.context = context;
		if (context.variables.get("saveMSRP") != null)
			saveLog = true;

		try {
			// The search starts at index 8 to step past the colon that follows the scheme.
			int colonPos = protocolParams[0].indexOf(":", 8);
			this.srcIp = protocolParams[0].substring(7, colonPos);

			colonPos = protocolParams[1].indexOf(":", 8);
			this.dstIp = protocolParams[1].substring(7, colonPos);
			if (null != poolDstIp && poolDstIp.length() > 0) {
				dstIp = poolDstIp;
			}

			// The port is the text between that colon and the next slash; for example ":2855/abc"
			// gives 2855.
			int slashPos = protocolParams[1].indexOf("/", colonPos + 1);

			this.dstPort = Integer.valueOf(protocolParams[1].substring(colonPos + 1, slashPos)).intValue();
			// The mapped port replaces dstPort only when it is present, not "0", different from
			// the parsed port, and useMappedPort is on.
			if (protocolParams[6] != null && !protocolParams[6].equals("0")
					&& Integer.valueOf(protocolParams[6]) != dstPort) {
				if (ProtocolConstants2.useMappedPort)
					dstPort = Integer.valueOf(protocolParams[6]).intValue();
			}

			// A log stream is opened only when resolveLogFile places the name inside the logs
			// directory; otherwise no body bytes are written.
			if (saveLog && protocolParams[3] != null) {
				File logFile = resolveLogFile(protocolParams[3]);
				if (logFile != null)
					logStream = new FileOutputStream(logFile);
			}

			// The paths are stored as bytes in the platform default charset so sendRequest can
			// copy them directly.
			headers[0] = protocolParams[0].getBytes();
			headers[1] = protocolParams[1].getBytes();
			headers[2] = protocolParams[2].getBytes();
			headers[3] = protocolParams[3].getBytes();

		} catch (Exception ex) {
			PetLogger.logErrorWithException(getLogTag(), "public meth594():" + ex.getMessage(), ex);
		}

		// Rate-limit state exists only when a limit is configured; slot 1 records the start time.
		if (ProtocolConstants2.rangeEnd > 0) {
			byteCounter = new long[2];
			byteCounter[1] = System.nanoTime();
		}
	}

	/**
	 * Passive side: clears awaitingHeader, takes srcPort from the From-Path the same way the
	 * constructor takes dstPort, and accepts exactly one connection. Exceptions are logged or
	 * printed, not rethrown.
	 */
	public void listenAndAccept() {

		awaitingHeader = false;
		int colonPos = params[0].indexOf(":", 8);
		int slashPos = params[0].indexOf("/", colonPos + 1);
		srcPort = Integer.valueOf(params[0].substring(colonPos + 1, slashPos)).intValue();

		try {
			serverSocket = new ServerSocket(srcPort);
			socket = serverSocket.accept();

			// The listening socket is closed right after the first accept, so the port is freed
			// and no second peer is accepted.
			serverSocket.close();
			serverSocket = null;

			// A timeout of 0 blocks without limit; readChunk sets its own timeouts around each
			// read.
			socket.setSoTimeout(0);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

		} catch (BindException be) {
			PetLogger.logErrorWithException(getLogTag(), "public void meth595():" + be.getMessage(), be);
		} catch (SocketException se) {
			se.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Active side: makes up to 1000 attempts, taking a new local port after each bind failure. A
	 * refused connection or any other error is reported and returns false at once. Returns true
	 * with both streams set.
	 */
	public boolean connectSocket() {

		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(),"public void meth596()" );
		}

		allocateLocalPort();
		long lastTime = 0;
		for (int i = 0; i < 1000; ++i)
			try {
				InetAddress bindIp = null;
				// The literal string "null" counts as no address; a null bindIp binds the wildcard
				// address.
				if (srcIp != null && !srcIp.equals("null") && srcIp.length() > 0) {
					bindIp = InetAddress.getByName(srcIp);
				}
			
				lastTime = System.currentTimeMillis();

				socket = new Socket();
				
				InetSocketAddress localSa = new InetSocketAddress(bindIp, srcPort); 
				socket.bind(localSa);
				
				InetAddress remoteIp = InetAddress.getByName(dstIp);
                InetSocketAddress remoteSa = new InetSocketAddress(remoteIp, dstPort); 
				// The connect gives up after 10 seconds.
				socket.connect(remoteSa, 10 * 1000);

				// lastTime becomes the elapsed milliseconds; a connect taking 2900 ms or more is
				// reported with a hint that the receiver must start first.
				lastTime = System.currentTimeMillis() - lastTime;
				if (lastTime >= 2900)
					PetLogger.sendFrameSimple(2, String.valueOf(callId).getBytes(),
							new StringBuilder().append("the tcp connection time is ").append(lastTime).append("ms")
									.append(", dstIP = ").append(dstIp).append(", dstPort = ").append(dstPort).append(". Receiver must start before sender, please set it in the scripter.")
									.toString().getBytes());

				socket.setSoTimeout(0);
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();

				PerfStats.recordTimed(0, lastTime);
				return true;
			} catch (BindException be) {
				allocateLocalPort();
				continue;
			} catch (ConnectException ce) {
			
				PetLogger.sendFrameSimple(0, String.valueOf(callId).getBytes(),
						("msrp create socket failed! [time = " + (System.currentTimeMillis() - lastTime) + " ms] "
								+ "srcIP = " + srcIp + ", srcPort = " + srcPort + ", dstIP = " + dstIp + ", dstPort = "
								+ dstPort + "." + "\r\n" + "callid="
								+ context.variables.get(ProtocolConstants.CALL_ID) + "\r\n" + "Exception: "
								+ ce.toString()).getBytes());
				return false;
			} catch (Exception ex) {
				// A message with "ind" preceded by 'b' or 'B', such as one containing "bind", is
				// treated as a bind failure and retried with the next port.
				int pos = ex.getMessage().indexOf("ind");
				if (pos > 0
						&& ex.getMessage().substring(pos - 1, pos).equalsIgnoreCase("b")) {
					allocateLocalPort();
					continue;
				}

				PetLogger.sendFrameSimple(0, String.valueOf(callId).getBytes(),
						("msrp create socket failed! [time = " + (System.currentTimeMillis() - lastTime) + " ms] "
								+ "srcIP = " + srcIp + ", srcPort = " + srcPort + ", dstIP = " + dstIp + ", dstPort = "
								+ dstPort + "." + "\r\n" + "callid="
								+ context.variables.get(ProtocolConstants.CALL_ID) + "\r\n" + "Exception: "
								+ ex.toString()).getBytes());
				return false;
			}

		// Reached only when every attempt failed to bind.
		PetLogger.sendFrameSimple(0, String.valueOf(callId).getBytes(),
				("msrp create socket failed! [time = " + (System.currentTimeMillis() - lastTime) + " ms] " + "srcIP = "
						+ srcIp + ", srcPort = " + srcPort + ", dstIP = " + dstIp + ", dstPort = " + dstPort + "."
						+ "\r\n" + "callid=" + context.variables.get(ProtocolConstants.CALL_ID)
						+ "\r\n" + "Exception: " + "Bind port 10 times failed.").getBytes());
		PetLogger.markSeen("bind port");

		return false;

	}

	/**
	 * Connects or accepts, sends the request when connecting, reads the first message until its
	 * byte total is used up, reads more messages when messageRule asks, then signals completion
	 * and calls cleanup.
	 */
	public void run() {

		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(),"public void meth597()" );
		}

		running = true;
		if (passiveMode)
			listenAndAccept();
		else {
			if (!connectSocket()) {
				// A failed connect still marks the rendezvous as done so the scenario does not
				// wait, and enables debug output.
				context.rendezvousPending = true;
				context.debugEnabled = true;
				if (listener != null)
					listener.status = 3;
				PerfStats.recordError(0);
				try {
					socket.close();
					if (logStream != null)
						logStream.close();
				} catch (Exception e) {
				}
				return;
			}

			try {
				sendRequest();
			} catch (Exception ex) {
				PetLogger.logErrorWithException(getLogTag(), "public void meth598()1:" + ex.getMessage(), ex);
			}
		}

		try {
			// msrpExpires is in seconds; "30" sets a deadline 30000 ms ahead. It is checked only
			// between readChunk calls, and each read waits at most about a second before
			// returning.
			String msrpExpires = context.variables.get("msrpExpires");
			long expiredTime = 0;
			if (msrpExpires != null && msrpExpires.length() > 0)
				expiredTime = System.currentTimeMillis() + Integer.valueOf(msrpExpires).intValue() * 1000;

			// Ends when readChunk asks to stop (reporting unfinished data if bytes are still
			// expected), when bytesLeft drops to zero or below, or when the deadline passes.
			while (running == true && AppState.stopping == false) {
				if (readChunk() == true) {
					if (bytesLeft > 0) {
						PetLogger.sendFrameSimple(0, String.valueOf(callId).getBytes(),
								("msrp read data not finish! total=" + totalBytes + ", left="
										+ (totalBytes == 0 ? 0 : bytesLeft) + ", srcIP = " + srcIp + ", srcPort = "
										+ srcPort + "." + "\r\n" + "callid="
										+ context.variables.get(ProtocolConstants.CALL_ID)).getBytes());
						context.debugEnabled = true;
					}
					break;
				}

				if (bytesLeft <= 0)
					break;

				if (expiredTime > 0 && System.currentTimeMillis() > expiredTime) {
					PetLogger.sendFrameSimple(0, String.valueOf(callId).getBytes(),
							("msrp read data expires! total=" + totalBytes + ", left="
									+ (totalBytes == 0 ? 0 : bytesLeft) + ", srcIP = " + srcIp + ", srcPort = "
									+ srcPort + "." + "\r\n" + "callid="
									+ context.variables.get(ProtocolConstants.CALL_ID)).getBytes());
					context.debugEnabled = true;
					break;
				}
			}
		} catch (Exception ex) {
			PetLogger.logErrorWithException(getLogTag(), "public void meth599()2:" + ex.getMessage(), ex);
		}

		// messageRule is "count" or "count,seconds", split on ',', ';' or ':'. For "3,5" the loop
		// below runs three times, waiting up to 5 s for each message to start; without seconds the
		// wait is 2 s.
		String messageRule = context.variables.get("messageRule");
		if (messageRule != null) {
			int wt = 0, count = 0;

			try {
				StringTokenizer st = new StringTokenizer(messageRule, ",;:");
				count = Integer.valueOf(st.nextToken());

				wt = 2000;
				if (st.hasMoreTokens())
					wt = Integer.valueOf(st.nextToken()).intValue() * 1000;

				--count;
				while (count >= 0 && AppState.stopping == false) {

					running = true;
					// each message gives its own total; none started within wt ends the wait
					bytesLeft = 1;
					totalBytes = 0;
					long waitEnd = System.currentTimeMillis() + wt;

					while (running && AppState.stopping == false) {

						boolean ret = readChunk();
						if (ret == true) {
							break;
						}

						// The wait limit ends only a message that has not started (totalBytes
						// still 0); once its Byte-Range total is known, reading goes on until the
						// bytes are used up.
						if (bytesLeft <= 0 || (totalBytes == 0 && System.currentTimeMillis() > waitEnd))
							break;
					}

					--count;
				}
			} catch (Exception ex) {
				PetLogger.logErrorWithException(getLogTag(), "public void meth600()3:" + ex.getMessage(), ex);
			}
		}

		// Signals the waiting scenario that this transfer has ended.
		context.rendezvousPending = true;
		if (listener != null)
			listener.endTime = System.nanoTime();

        // Still awaiting the reply to our request means it was never consumed; one last read of up
        // to one second takes it off the socket before closing.
        if (awaitingHeader) {
			try {
				socket.setSoTimeout(1000);
				inputStream.read(buffer);
			} catch (Exception e) {
			}
		}

		cleanup();

	}

	/**
	 * Must run once, after connectSocket. It writes the prefix, a transaction id made of current
	 * time plus callId, the To-Path, the From-Path, a message id, a boundary line with the
	 * transaction id, and the end token. The transaction id is kept in boundaryBytes so the header
	 * scan can find it in the reply.
	 */
	public void sendRequest() throws Exception {

		long id = System.currentTimeMillis() + callId;

		int offset = 0;
		System.arraycopy(ProtocolConstants2.msrpHeader, 0, buffer, offset, ProtocolConstants2.msrpHeader.length);
		offset += ProtocolConstants2.msrpHeader.length;
		boundaryBytes = String.valueOf(id).getBytes();
		System.arraycopy(boundaryBytes, 0, buffer, offset, boundaryBytes.length);
		offset += 13; // millisecond timestamp digits

		System.arraycopy(ProtocolConstants2.sendHeader, 0, buffer, offset, ProtocolConstants2.sendHeader.length);
		offset = 34; // fixed start of the To-Path value
		System.arraycopy(headers[1], 0, buffer, offset, headers[1].length);
		offset += headers[1].length;

		System.arraycopy(ProtocolConstants2.fromHeader, 0, buffer, offset, ProtocolConstants2.fromHeader.length);
		offset += ProtocolConstants2.fromHeader.length;
		System.arraycopy(headers[0], 0, buffer, offset, headers[0].length);
		offset += headers[0].length;

		System.arraycopy(ProtocolConstants2.idHeader, 0, buffer, offset, ProtocolConstants2.idHeader.length);
		offset += ProtocolConstants2.idHeader.length;

		// The message id is the transaction id with its last digit moved by one so the two differ:
		// ...4 becomes ...5, and a final '9' (0x39) becomes '8'.
		int lastChar = boundaryBytes[boundaryBytes.length - 1];
		if (lastChar < 0x39)
			++boundaryBytes[boundaryBytes.length - 1];
		else
			--boundaryBytes[boundaryBytes.length - 1];

		System.arraycopy(boundaryBytes, 0, buffer, offset, boundaryBytes.length);
		offset += boundaryBytes.length;
		System.arraycopy(ProtocolConstants2.boundaryHeader, 0, buffer, offset, ProtocolConstants2.boundaryHeader.length);
		offset += ProtocolConstants2.boundaryHeader.length;

		// The last digit is restored so the boundary line and boundaryBytes carry the transaction
		// id itself.
		boundaryBytes[boundaryBytes.length - 1] = (byte) lastChar;
		System.arraycopy(boundaryBytes, 0, buffer, offset, boundaryBytes.length);
		offset += boundaryBytes.length;

		System.arraycopy(ProtocolConstants2.endToken, 0, buffer, offset, ProtocolConstants2.endToken.length);
		offset += ProtocolConstants2.endToken.length;

		outputStream.write(buffer, 0, offset);

		// the headers are no longer needed once the request is sent; the reply still reads params
		headers = null;
	}

	/**
	 * Called while awaitingHeader when no full header is buffered. It finds the transaction id in
	 * the first bytes and its second copy at least 100 bytes later. Once found, it drops
	 * everything up to 3 bytes past that copy and returns how many bytes remain at the buffer
	 * start. Without both matches it returns data_len, keeping all bytes pending.
	 */
	public int consumeHeader(int data_len) throws Exception {
		if (awaitingHeader) {
			// look for the frame carrying our own transaction id.

			int checkRange = 5 + boundaryBytes.length + 6 + 500;
			if (checkRange > data_len)
				checkRange = data_len;

			int indexStart = NetUtil.indexOfBytes(buffer, 0, checkRange, boundaryBytes, 0, boundaryBytes.length, 0);
			if (indexStart >= 0) {

				int indexEnd = NetUtil.indexOfBytes(buffer, 0, data_len, boundaryBytes, 0, boundaryBytes.length,
						indexStart + 100);

				if (indexEnd > 0) {
					indexEnd += boundaryBytes.length + 3; // dashes, crlf
					awaitingHeader = false;
					boundaryBytes = null;

					// When the first match lies more than 100 bytes in, a reply is written: the
					// bytes up to and including the first space found from index 8, then "200 OK"
					// in place of the next four bytes, then everything through the first "$" CR LF
					// found at least 80 bytes past that space.
					if (indexStart > 100) {
						int posSpaceBegin = NetUtil.indexOfBytes(buffer, 0, data_len, " ".getBytes(), 0, 1, 8);

						int posColon = NetUtil.indexOfBytes(buffer, 0, data_len, "$\r\n".getBytes(), 0, 2,
								posSpaceBegin + 80);
						if (posColon > posSpaceBegin && posSpaceBegin > 0) {
							byte[] rrr = new byte[posColon + 3 + 2];
							System.arraycopy(buffer, 0, rrr, 0, posSpaceBegin + 1);

							int pos = posSpaceBegin + 1;
							System.arraycopy("200 OK".getBytes(), 0, rrr, pos, 6);
							pos += 6;
							System.arraycopy(buffer, posSpaceBegin + 5, rrr, pos, rrr.length - pos);
							outputStream.write(rrr);
						
							String sipRoom = context.variables.get("sipRoom");
							if (sipRoom != null && sipRoom.equalsIgnoreCase("create")) {
								// With sipRoom set to create, reception stops here; bytesLeft 0
								// ends the loop in run.
								bytesLeft = 0; // not need receve remaining data
								return 0;
							}
						}
					}

					// Bytes after the closing line belong to the next frame and are moved to the
					// front so they become the pending bytes.
					int left = data_len - indexEnd;
					if (left > 0)
						System.arraycopy(buffer, indexEnd, buffer, 0, left);
					return left > 0 ? left : 0;
				}
			}
		}
		return data_len;
	}

	//
	// reads one chunk; returns true when the session should stop
	//
	public boolean readChunk() {
		try {
			socket.setSoTimeout(1000); // wait 1 second.

			// a whole frame header already read with the last chunk goes first
			int len = NetUtil.indexOfBytes(buffer, 0, pendingLen, ProtocolConstants2.twoCrLf, 0, ProtocolConstants2.twoCrLf.length, 100) >= 0 ? 0
					: inputStream.read(buffer, pendingLen, buffer.length - pendingLen);

			if (len == -1)
				return true;
			else if (len + pendingLen > 0) {

				// Once data has arrived, the rest of the frame is read blocking, without a
				// timeout.
				socket.setSoTimeout(0);

				// Only newly read bytes are rate-limited and counted; the pending bytes were
				// counted when they first arrived.
				RateLimiter.doLimit(len, byteCounter, ProtocolConstants2.rangeEnd);
				PerfStats.addTotalBytes(len);

				len += pendingLen;

				// ensure header first
				int indexHdr = NetUtil.indexOfBytes(buffer, 0, len, ProtocolConstants2.twoCrLf, 0,
						ProtocolConstants2.twoCrLf.length, 100);

				// Without a complete header, the bytes stay pending (consumeHeader may first
				// remove our own reply) and the next call reads more.
				if (indexHdr < 0) {

					if (awaitingHeader) {
						pendingLen = consumeHeader(len);
						return false;
					} else {
						pendingLen = len;
						return false;
					}
				}

				int indexEnd = 0;
				// Same scan as consumeHeader for a buffer that already has a full header; indexEnd
				// becomes the first byte after our reply, or 0 when it is not here, and the id
				// search below starts from it.
				if (awaitingHeader) {
					int checkRange = 5 + boundaryBytes.length + 6 + 500;
					if (checkRange > len)
						checkRange = len;

					int indexStart = NetUtil.indexOfBytes(buffer, 0, checkRange, boundaryBytes, 0, boundaryBytes.length,
							0);
					if (indexStart >= 0) {

						indexEnd = NetUtil.indexOfBytes(buffer, 0, len, boundaryBytes, 0, boundaryBytes.length,
								indexStart + 100);

						if (indexEnd > 0) {
							indexEnd += boundaryBytes.length + 3; // dashes,
																	// crlf
							awaitingHeader = false;
							boundaryBytes = null;

							if (indexStart > 100) {
								int posSpaceBegin = NetUtil.indexOfBytes(buffer, 0, len, " ".getBytes(), 0, 1, 8);

								int posColon = NetUtil.indexOfBytes(buffer, 0, len, "$\r\n".getBytes(), 0, 2,
										posSpaceBegin + 80);

								if (posColon > posSpaceBegin && posSpaceBegin > 0) {
									byte[] rrr = new byte[posColon + 3 + 2];
									System.arraycopy(buffer, 0, rrr, 0, posSpaceBegin + 1);

									int pos = posSpaceBegin + 1;
									System.arraycopy("200 OK".getBytes(), 0, rrr, pos, 6);
									pos += 6;
									System.arraycopy(buffer, posSpaceBegin + 5, rrr, pos, rrr.length - pos);
									outputStream.write(rrr);
								
								}
							}
						} else {
							indexEnd = 0;
						}
					}
				}

				// the transaction id lies between the first two spaces
				int usedLen;
				// For "MSRP a1b2 SEND" the spaces are at 4 and 9, so usedLen is 4; the second
				// search starts two bytes past the first space.
				int indexMsgId = NetUtil.indexOfBytes(buffer, 0, len, new byte[] { 0x20 }, 0, 1, indexEnd);
				int indexMsgIdEnd = NetUtil.indexOfBytes(buffer, 0, len, new byte[] { 0x20 }, 0, 1, indexMsgId + 2);
				usedLen = indexMsgIdEnd - indexMsgId - 1;

				// typeLen is the length of the Byte-Range value up to its CR LF.
				int indexCont = NetUtil.indexOfBytes(buffer, 0, len, ProtocolConstants2.rangeHeader, 0,
						ProtocolConstants2.rangeHeader.length, indexMsgIdEnd + 5);
				int typeLen = NetUtil.indexOfBytes(buffer, 0, len, ProtocolConstants2.oneCrLf, 0,
						ProtocolConstants2.oneCrLf.length, indexCont + ProtocolConstants2.rangeHeader.length)
						- indexCont - ProtocolConstants2.rangeHeader.length;

				// The first frame builds the reply template. The received From value goes after
				// toHeader2 and the received To value after fromHeader, followed by the message
				// id, Byte-Range value, boundary, transaction id and end token. The array size
				// adds fixed allowances to these lengths.
				if (frameBuffer == null) {
					
					int indexFrom = NetUtil.indexOfBytes(buffer, 0, len, ProtocolConstants2.fromHeader, 0,
							ProtocolConstants2.fromHeader.length, indexMsgIdEnd + 5);
					int usedLen2 = NetUtil.indexOfBytes(buffer, 0, len, ProtocolConstants2.oneCrLf, 0, ProtocolConstants2.oneCrLf.length,
							indexFrom + ProtocolConstants2.fromHeader.length+21)
							- indexFrom - ProtocolConstants2.fromHeader.length;

					int indexTo = NetUtil.indexOfBytes(buffer, 0, len, ProtocolConstants2.toHeader, 0,
							ProtocolConstants2.toHeader.length, indexMsgIdEnd + 5);
					int usedLen3 = NetUtil.indexOfBytes(buffer, 0, len, ProtocolConstants2.oneCrLf, 0, ProtocolConstants2.oneCrLf.length,
							indexTo + ProtocolConstants2.toHeader.length+21)
							- indexTo - ProtocolConstants2.toHeader.length;
					
					int indexMsg = NetUtil.indexOfBytes(buffer, 0, len, ProtocolConstants2.idHeader, 0,
							ProtocolConstants2.idHeader.length, indexMsgIdEnd + 5);
					int usedLen4 = NetUtil.indexOfBytes(buffer, 0, len, ProtocolConstants2.oneCrLf, 0, ProtocolConstants2.oneCrLf.length,
							indexMsg + ProtocolConstants2.idHeader.length)
							- indexMsg - ProtocolConstants2.idHeader.length;

					frameBuffer = new byte[14 + usedLen + (11 + usedLen2) + (13 + usedLen3 )
							+ (14 + usedLen4) + (14 + typeLen * 2) + (10 + usedLen) + usedLen * 2];

					int offset = 0;
					System.arraycopy(ProtocolConstants2.msrpHeader, 0, frameBuffer, offset, ProtocolConstants2.msrpHeader.length);
					offset += ProtocolConstants2.msrpHeader.length;
					System.arraycopy(buffer, indexMsgId + 1, frameBuffer, offset, usedLen);
					offset += usedLen;

					System.arraycopy(ProtocolConstants2.toHeader2, 0, frameBuffer, offset, ProtocolConstants2.toHeader2.length);
					offset += ProtocolConstants2.toHeader2.length;
					System.arraycopy(buffer, indexFrom + ProtocolConstants2.fromHeader.length, frameBuffer, offset, usedLen2);
					offset += usedLen2;
					
					System.arraycopy(ProtocolConstants2.fromHeader, 0, frameBuffer, offset, ProtocolConstants2.fromHeader.length);
					offset += ProtocolConstants2.fromHeader.length;
					System.arraycopy(buffer, indexTo + ProtocolConstants2.toHeader.length, frameBuffer, offset, usedLen3);
					offset += usedLen3;
								
					System.arraycopy(ProtocolConstants2.idHeader, 0, frameBuffer, offset, ProtocolConstants2.idHeader.length);
					offset += ProtocolConstants2.idHeader.length;
					System.arraycopy(buffer, indexMsg + ProtocolConstants2.idHeader.length,frameBuffer, offset, usedLen4);
					offset += usedLen4;
					
					System.arraycopy(ProtocolConstants2.rangeHeader, 0, frameBuffer, offset,  ProtocolConstants2.rangeHeader.length);
					offset += ProtocolConstants2.rangeHeader.length;
					// dstPort is reused as the offset of the Byte-Range value in frameBuffer
					dstPort = offset;
					System.arraycopy(buffer, indexCont + ProtocolConstants2.rangeHeader.length, frameBuffer, offset, typeLen);
					offset += typeLen;
					contentLen = typeLen;
					System.arraycopy(ProtocolConstants2.boundaryHeader, 0, frameBuffer, offset, ProtocolConstants2.boundaryHeader.length);
					offset += ProtocolConstants2.boundaryHeader.length;

					System.arraycopy(buffer, indexMsgId + 1, frameBuffer, offset, usedLen);
					offset += usedLen;

					System.arraycopy(ProtocolConstants2.endToken, 0, frameBuffer, offset, ProtocolConstants2.endToken.length);
					offset += ProtocolConstants2.endToken.length;
					frameLen = offset;
					// bodyLen remembers the id length so later frames can patch the template in
					// place.
					bodyLen = usedLen;
				} else {
					// Later frames patch the template: the id is written after the 5-byte prefix
					// and again just before the last 3 bytes. When the id length differs, the tail
					// is shifted first and frameLen and dstPort follow the shift; for example, an
					// id growing from 4 to 6 bytes moves them by 2.
					if (bodyLen == usedLen) {
						System.arraycopy(buffer, indexMsgId + 1, frameBuffer, 5, usedLen);
						System.arraycopy(buffer, indexMsgId + 1, frameBuffer, frameLen - 3 - bodyLen, usedLen);
					} else {

						System.arraycopy(frameBuffer, 5 + bodyLen, frameBuffer, 5 + usedLen, frameLen - 5 - bodyLen);
						System.arraycopy(buffer, indexMsgId + 1, frameBuffer, 5, usedLen);
						frameLen += (usedLen - bodyLen);
						dstPort += (usedLen - bodyLen);
						System.arraycopy(buffer, indexMsgId + 1, frameBuffer, frameLen - 3 - bodyLen, usedLen);
						System.arraycopy(ProtocolConstants2.endToken, 0, frameBuffer, frameLen - 3 + usedLen - bodyLen,
								ProtocolConstants2.endToken.length);
						frameLen = frameLen - 3 + usedLen - bodyLen + ProtocolConstants2.endToken.length;
						bodyLen = usedLen;
					}

					// The Byte-Range value is overwritten at dstPort; a value of a different
					// length first shifts the rest of the frame by the difference, and contentLen
					// tracks the new length.
					if (contentLen == typeLen) {
						System.arraycopy(buffer, indexCont + ProtocolConstants2.rangeHeader.length, frameBuffer, dstPort, typeLen);
					} else {
						int typeLenDiff = typeLen - contentLen;
						contentLen = typeLen;

						System.arraycopy(frameBuffer, dstPort + typeLen - typeLenDiff, frameBuffer, dstPort + typeLen, frameLen
								- dstPort - typeLen + typeLenDiff);
						System.arraycopy(buffer, indexCont + ProtocolConstants2.rangeHeader.length, frameBuffer, dstPort, typeLen);

						frameLen += typeLenDiff;
					}
				}

				// "Byte-Range: 10*-11*/999 ###*
				String contRngStr = new String(buffer, indexCont + ProtocolConstants2.rangeHeader.length, typeLen)
						.trim();
				// For "1-2048/5000", bytesReceived is 1 and dataReceived is 2048 - 1 + 1 = 2048;
				// without '/', pos2 is the string end and no total is given.
				int pos1 = contRngStr.indexOf("-");
				int pos2 = contRngStr.indexOf("/");
				if (pos2 < 0)
					pos2 = contRngStr.length();

				int bytesReceived = Integer.valueOf(contRngStr.substring(0, pos1)).intValue();
				int dataReceived = Integer.valueOf(contRngStr.substring(pos1 + 1, pos2)).intValue() - bytesReceived + 1;

				// parse total :"Byte-Range: ###-###/999"
				if (bytesLeft < 2) {
					if (pos2 < contRngStr.length()) {
						bytesLeft = Integer.valueOf(contRngStr.substring(pos2 + 1));
						if (bytesLeft < 2)
							bytesLeft = Integer.valueOf(params[5]); // unidentical total size error check
					} else
						bytesLeft = Integer.valueOf(params[5]);

					totalBytes = bytesLeft;
					// A zero total is reported with the received text and stops the session;
					// bytesLeft is set back to 1, so run reports the transfer as unfinished.
					if (totalBytes == 0) {
						try {
							PetLogger.sendFrameSimple(0, String.valueOf(callId).getBytes(),
									("msrp read size error! total=" + totalBytes + ", srcIP = " + srcIp + ", srcPort = "
											+ srcPort + "." + "\r\n" + "callid="
											+ context.variables.get(ProtocolConstants.CALL_ID) + "\r\n"
											+ new String(buffer, 0, len)).getBytes());
						} catch (Exception ex) {
							PetLogger.sendFrameSimple(0, String.valueOf(callId).getBytes(),
									("msrp read size error! total=" + totalBytes + ", srcIP = " + srcIp + ", srcPort = "
											+ srcPort + "." + "\r\n" + "callid="
											+ context.variables.get(ProtocolConstants.CALL_ID) + "\r\n" + new String(
											buffer)).getBytes());
						}
						bytesLeft = 1;
						return true; // break out
					}
				}

				pendingLen = 0;
				boolean readMarker = true;
				// len now counts the body bytes already in buffer, after the header and the 4
				// bytes at indexHdr.
				len -= (indexHdr + 4);

				// continue if more data pending
				bytesLeft -= dataReceived;
				// Body bytes still to read from the socket; for example, 2048 declared with 1500
				// buffered leaves 548. A negative value means the buffer already runs past the
				// body.
				int extraBytes = dataReceived - len;
				// Only body bytes are written to the log, at most dataReceived of them.
				if (logStream != null) {
					if (len > dataReceived) {
						logStream.write(buffer, indexHdr + 4, dataReceived);
					} else {
						logStream.write(buffer, indexHdr + 4, len);
					}
				}

				// Each read asks for no more than the remaining body or the buffer size, so the
				// end line is not consumed here.
				if (extraBytes > 0) {
					while (running && AppState.stopping == false) {

						if (extraBytes < buffer.length)
							len = inputStream.read(buffer, 0, extraBytes);
						else
							len = inputStream.read(buffer);

						if (len == -1)
							break;

						RateLimiter.doLimit(len, byteCounter, ProtocolConstants2.rangeEnd);

						if (logStream != null) {
							logStream.write(buffer, 0, len);
						}

						extraBytes -= len;

						if (extraBytes <= 0)
							break;
					}
				} else if (extraBytes < 0) {
					// markLeft is how many end-line bytes (id plus 12) are still unread. With a
					// 4-byte id the end line is 16 bytes: extraBytes -16 gives 0 and nothing is
					// read, -10 gives 6 more to read, and -20 gives -4, so 4 bytes of the next
					// frame become pending.
					int markLeft = usedLen + extraBytes + 12;
					// buffer.length is too big, caused consume boundary to the
					// next frame.
					if (markLeft == 0)
						readMarker = false;
					else if (markLeft > 0)
						usedLen = markLeft - 12;
					else {
						// mean the next frame data were received.
						readMarker = false;
						pendingLen = -markLeft;
						// Copies from just past the end line, which begins right after the body.
						System.arraycopy(buffer, indexHdr + 4 + dataReceived + usedLen + 12, buffer, 0, pendingLen);
					}

				}

				// read the end line of the frame.
				if (readMarker == true) {

					int extraTime = usedLen + 12; // 12 bytes of end-line framing around the transaction id.

					// Reading the end line gives up after 5 s even if bytes remain.
					long maxBlocking = System.currentTimeMillis() + 5000;

					// break if block 5 s.
					while (running && AppState.stopping == false && extraTime > 0
							&& System.currentTimeMillis() < maxBlocking) // blocking mode.
					{
						len = inputStream.read(buffer, 0, extraTime);
						if (len == -1)
							break;

						extraTime -= len;

						// End-line bytes are added to the counter directly rather than through
						// doLimit.
						if (ProtocolConstants2.rangeEnd > 0)
							byteCounter[0] += len;
					}
				}

				// Every frame with a complete header, including ones spread over several reads,
				// gets one reply.
				outputStream.write(frameBuffer, 0, frameLen);

			}
		} catch (SocketTimeoutException se) {
			// so what, just try again
		} catch (Exception ex) {
			PetLogger.logErrorWithException(getLogTag(), "public void meth601()1:" + ex.getMessage(), ex);
			// Any other error asks the caller to stop the session.
			return true;
		}

		return false;
	}

	/**
	 * Closes the log. When saving and the content type is message/cpim, it reads the saved file
	 * back, MIME-base64-decodes the text after its last blank line, and rewrites the file with the
	 * decoded bytes. Errors there are ignored. When a socket exists, the retry counter is
	 * incremented and both streams and the socket are closed.
	 */
	public void cleanup() {

		try {
			if (logStream != null)
				logStream.close();

			if (saveLog == true && params[4] != null) {
				File logFile = params[3] != null ? resolveLogFile(params[3]) : null;
				if (logFile != null && params[4].equalsIgnoreCase("message/cpim")) {
					byte[] content = NetUtil.getDataFromFile(logFile.getPath(), 0);
					// Without a blank line after the start of the file, posEnd is not positive and
					// the file is left as written.
					int posEnd = NetUtil.lastIndexOfBytes(content, 0, content.length, "\r\n\r\n".getBytes(), 0, 4,
							content.length);

					if (posEnd > 0) {
						byte[] plain = Base64.getMimeDecoder().decode(
								new String(content, posEnd + 4, content.length - posEnd - 4));

						logStream = new FileOutputStream(logFile);
						logStream.write(plain);
						logStream.close();
					}
				}
			}
		} catch (Exception ex) {
		}

		if (socket == null)
			return;

		PerfStats.incrementRetries();

		try {
			outputStream.close(); // closing underlying socket
		} catch (Exception ex) {
		} finally {
			outputStream = null;
		}

		try {
			inputStream.close();
		} catch (Exception ex) {
		} finally {
			inputStream = null;
		}

		try {
			socket.close();
		} catch (Exception ex) {
		}
	}

	public void allocateLocalPort() {

		// The counter is shared by all sessions; the lock gives each caller a distinct value. It
		// wraps from above 65535 to 2001.
		synchronized (ProtocolConstants2.lock) {
			++ProtocolConstants2.defaultPort;
			if (ProtocolConstants2.defaultPort > 65535)
				ProtocolConstants2.defaultPort = 2001;

			// Ports 4444 and the agent server port are stepped over by one; for example, 4443
			// advances to 4444 and then to 4445.
			if (ProtocolConstants2.defaultPort==4444 || ProtocolConstants2.defaultPort==AgentServer.port)
				++ProtocolConstants2.defaultPort;
		}

		srcPort = ProtocolConstants2.defaultPort;
	}

	public String getLogTag() {
		return "PET60";
	}

	/**
	 * Resolves the name against the canonical logs directory under the working directory and
	 * returns null unless the result lies strictly inside it; for example, "../x" resolves outside
	 * and gives null.
	 */
	private static File resolveLogFile(String name) throws IOException {
		File base = new File("logs").getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator))
			return null;
		return target;
	}
}
