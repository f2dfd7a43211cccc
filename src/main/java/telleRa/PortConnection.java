/*
 * Drives one network session of a load generator: it opens an outbound TCP connection (optionally
 * wrapped in TLS) or listens for a single inbound one, reads responses until a byte count,
 * deadline or end marker is met, and closes while rotating the local port. Sending only counts
 * requests and receiving returns a canned reply, while settings read from conf/test.ini inject
 * connect failures, connect delays, receive errors, receive stalls and receive delays for chosen
 * users at chosen request numbers. The constructor loads those settings, picks this session's
 * fault indexes and first local port; openRequest connects, sendBytes advances requestCount, and
 * receiveBytes and openRequest compare requestCount with the picked indexes. Static state shared
 * by every session covers the parsed settings and the shared port counter, which nextGlobalPort
 * advances under globalPortLock. _disconnect and onDisconnect feed the closed port and close count
 * back into that shared state.
 */
package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.Random;
import java.util.StringTokenizer;

import javax.net.ssl.SSLServerSocket;

public class PortConnection extends AbstractSocketSession {

	/**
	 * Monitor taken by nextGlobalPort so that concurrent sessions each take their own increment of
	 * globalPort.
	 */
	public static Object globalPortLock = new Object();
	/**
	 * Last port handed out from the shared counter; nextGlobalPort increments before use, so the
	 * first session gets 2001.
	 */
	public static int globalPort = 2000;
	public static boolean enabled = true;
	/**
	 * Chooses between the shared counter and the per-session stride of basePorts.length when a
	 * port range is in use.
	 */
	public static boolean useGlobalPort = true;
	Socket socket = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	/**
	 * Sized by the constructor's last argument; getResponse reads into it and checkEndOfResponse
	 * scans the bytes it holds.
	 */
	byte[] buffer = null;
	/**
	 * -2 means no byte is pending; _afterRegister stores here the single byte its probe read
	 * consumed from the stream.
	 */
	int lastByte = -2;

	// Test settings read from conf/test.ini: user lists, request indexes and delay values
	public static String tcpFailedUser = null;
	public static String tcpFailedIndex = null;
	public static String tcpConnectTimeUser = null;
	public static String tcpConnectTimeIndex = null;
	public static String tcpConnectTimeValue = null;
	public static String receiveErrorUser = null;
	public static String receiveErrorIndex = null;
	public static String receiveOverTimeUser = null;
	public static String receiveOverTimeIndex = null;
	public static String receiveTimeUser = null;
	public static String receiveTimeIndex = null;
	public static String receiveTimeValue = null;
	/**
	 * File timestamp of the last parse. Because File.lastModified returns 0 for a missing file, a
	 * missing file matches the initial 0 and nothing is loaded.
	 */
	public static long configModified = 0;
	/**
	 * Comma-separated host names; each constructor resolves one of them, chosen at random, as the
	 * PerfStats target.
	 */
	public static String hostList = null;

	/**
	 * Advanced by sendBytes and by an injected connect failure; the first send makes it 1, so
	 * fault indexes count sends from 1 while the connect-side checks can also match 0 before any
	 * send.
	 */
	public int requestCount = 0;
	/**
	 * -1 disables the fault, because requestCount starts at 0 and only grows, so it can never
	 * equal -1.
	 */
	public int tcpFailedAt = -1;
	public int tcpConnectTimeAt = -1;
	public int receiveErrorAt = -1;
	public int receiveOverTimeAt = -1;
	public int receiveTimeAt = -1;

	/**
	 * Rereads only when the file timestamp changed, and being synchronized makes concurrent
	 * constructors wait for the parse. User and index values lose their spaces and are wrapped in
	 * commas, so that a later lookup of ",7," matches whole entries only: "3, 17" becomes
	 * ",3,17,", which contains ",17," but not ",7,". Any exception is swallowed, leaving earlier
	 * values in place.
	 */
	public static synchronized void loadConfig() {
		try {
			File file = new File("conf/test.ini");
			if (file.lastModified() == configModified) {
				return;
			}
			String content = new String(NetUtil.getDataFromFile("conf/test.ini", 0));
			// Splitting on both CR and LF makes blank lines vanish, whichever line ending the file
			// uses.
			StringTokenizer tokenizer = new StringTokenizer(content, "\r\n");
			while (tokenizer.hasMoreElements()) {
				String token = tokenizer.nextToken();
				// A line is a comment only when "#" is its first character.
				if (!token.startsWith("#") && token.trim().length() != 0) {
					if (token.startsWith("tcpFailedUser=")) {
						// Each substring offset equals the length of its key including "=", here
						// 14; renaming a key means changing its offset too.
						tcpFailedUser = token.substring(14).trim().replace(" ", "");
						tcpFailedUser = "," + tcpFailedUser + ",";
					} else if (token.startsWith("tcpConnectTimeUser=")) {
						tcpConnectTimeUser = token.substring(19).trim().replace(" ", "");
						tcpConnectTimeUser = "," + tcpConnectTimeUser + ",";
					} else if (token.startsWith("receiveErrorUser=")) {
						receiveErrorUser = token.substring(17).trim().replace(" ", "");
						receiveErrorUser = "," + receiveErrorUser + ",";
					} else if (token.startsWith("receiveOverTimeUser=")) {
						receiveOverTimeUser = token.substring(20).trim().replace(" ", "");
						receiveOverTimeUser = "," + receiveOverTimeUser + ",";
					} else if (token.startsWith("receiveTimeUser=")) {
						receiveTimeUser = token.substring(16).trim().replace(" ", "");
						receiveTimeUser = "," + receiveTimeUser + ",";
					} else if (token.startsWith("tcpFailedIndex=")) {
						tcpFailedIndex = token.substring(15).trim().replace(" ", "");
						tcpFailedIndex = "," + tcpFailedIndex + ",";
					} else if (token.startsWith("tcpConnectTimeIndex=")) {
						tcpConnectTimeIndex = token.substring(20).trim().replace(" ", "");
						tcpConnectTimeIndex = "," + tcpConnectTimeIndex + ",";
					} else if (token.startsWith("receiveErrorIndex=")) {
						receiveErrorIndex = token.substring(18).trim().replace(" ", "");
						receiveErrorIndex = "," + receiveErrorIndex + ",";
					} else if (token.startsWith("receiveOverTimeIndex=")) {
						receiveOverTimeIndex = token.substring(21).trim().replace(" ", "");
						receiveOverTimeIndex = "," + receiveOverTimeIndex + ",";
					} else if (token.startsWith("receiveTimeIndex=")) {
						receiveTimeIndex = token.substring(17).trim().replace(" ", "");
						receiveTimeIndex = "," + receiveTimeIndex + ",";
					} else if (token.startsWith("tcpConnectTimeValue=")) {
						// Delay values are kept raw: either a single millisecond count or
						// "min-max", parsed where they are used.
						tcpConnectTimeValue = token.substring(20).trim().replace(" ", "");
					} else if (token.startsWith("receiveTimeValue=")) {
						receiveTimeValue = token.substring(17).trim().replace(" ", "");
					} else if (token.startsWith("")) {
						String value = token.substring(3).trim();
						if (value.length() > 0) {
							hostList = value;
						}
					}
				}
			}
			// marked read once its keys are set: a session built meanwhile waits for them
			configModified = file.lastModified();
		} catch (Exception e) {
		}
	}

	/**
	 * i indexes AppState.localAddresses and the first dimension of Config.pooledSlots, i2 selects
	 * the base port and the second dimension, i3 becomes retryCount and is also the user number
	 * looked up in the fault user lists, and i4 sizes the read buffer.
	 */
	public PortConnection(int i, int i2, int i3, int i4) {
		loadConfig();
		// For listed users, pick one of the configured request indexes at random
		if (tcpFailedUser != null && tcpFailedUser.indexOf("," + String.valueOf(i3) + ",") >= 0) {
			StringTokenizer tokenizer = new StringTokenizer(tcpFailedIndex, ",");
			if (tokenizer.countTokens() == 1) {
				this.tcpFailedAt = Integer.valueOf(tokenizer.nextToken()).intValue();
			} else {
				int nextInt = new Random().nextInt(tokenizer.countTokens());
				if (nextInt == 0) {
					this.tcpFailedAt = Integer.valueOf(tokenizer.nextToken()).intValue();
				} else {
					for (int i5 = 0; i5 < nextInt; i5++) {
						tokenizer.nextToken();
					}
					this.tcpFailedAt = Integer.valueOf(tokenizer.nextToken()).intValue();
				}
			}
		}
		// Same pick for the request number that gets an injected connect delay.
		if (tcpConnectTimeUser != null && tcpConnectTimeUser.indexOf("," + String.valueOf(i3) + ",") >= 0) {
			StringTokenizer tokenizer2 = new StringTokenizer(tcpConnectTimeIndex, ",");
			if (tokenizer2.countTokens() == 1) {
				this.tcpConnectTimeAt = Integer.valueOf(tokenizer2.nextToken()).intValue();
			} else {
				int nextInt2 = new Random().nextInt(tokenizer2.countTokens());
				if (nextInt2 == 0) {
					this.tcpConnectTimeAt = Integer.valueOf(tokenizer2.nextToken()).intValue();
				} else {
					for (int i6 = 0; i6 < nextInt2; i6++) {
						tokenizer2.nextToken();
					}
					this.tcpConnectTimeAt = Integer.valueOf(tokenizer2.nextToken()).intValue();
				}
			}
		}
		// Same pick for the request number whose canned reply carries the error status.
		if (receiveErrorUser != null && receiveErrorUser.indexOf("," + String.valueOf(i3) + ",") >= 0) {
			StringTokenizer tokenizer3 = new StringTokenizer(receiveErrorIndex, ",");
			if (tokenizer3.countTokens() == 1) {
				this.receiveErrorAt = Integer.valueOf(tokenizer3.nextToken()).intValue();
			} else {
				int nextInt3 = new Random().nextInt(tokenizer3.countTokens());
				if (nextInt3 == 0) {
					this.receiveErrorAt = Integer.valueOf(tokenizer3.nextToken()).intValue();
				} else {
					for (int i7 = 0; i7 < nextInt3; i7++) {
						tokenizer3.nextToken();
					}
					this.receiveErrorAt = Integer.valueOf(tokenizer3.nextToken()).intValue();
				}
			}
		}
		// Same pick for the request number whose receive sleeps for the whole timeout and yields
		// nothing.
		if (receiveOverTimeUser != null && receiveOverTimeUser.indexOf("," + String.valueOf(i3) + ",") >= 0) {
			StringTokenizer tokenizer4 = new StringTokenizer(receiveOverTimeIndex, ",");
			if (tokenizer4.countTokens() == 1) {
				this.receiveOverTimeAt = Integer.valueOf(tokenizer4.nextToken()).intValue();
			} else {
				int nextInt4 = new Random().nextInt(tokenizer4.countTokens());
				if (nextInt4 == 0) {
					this.receiveOverTimeAt = Integer.valueOf(tokenizer4.nextToken()).intValue();
				} else {
					for (int i8 = 0; i8 < nextInt4; i8++) {
						tokenizer4.nextToken();
					}
					this.receiveOverTimeAt = Integer.valueOf(tokenizer4.nextToken()).intValue();
				}
			}
		}
		// Same pick for the request number whose receive is delayed by receiveTimeValue.
		if (receiveTimeUser != null && receiveTimeUser.indexOf("," + String.valueOf(i3) + ",") >= 0) {
			StringTokenizer tokenizer5 = new StringTokenizer(receiveTimeIndex, ",");
			if (tokenizer5.countTokens() == 1) {
				this.receiveTimeAt = Integer.valueOf(tokenizer5.nextToken()).intValue();
			} else {
				int nextInt5 = new Random().nextInt(tokenizer5.countTokens());
				if (nextInt5 == 0) {
					this.receiveTimeAt = Integer.valueOf(tokenizer5.nextToken()).intValue();
				} else {
					for (int i9 = 0; i9 < nextInt5; i9++) {
						tokenizer5.nextToken();
					}
					this.receiveTimeAt = Integer.valueOf(tokenizer5.nextToken()).intValue();
				}
			}
		}
		// Walks the tokens until the counter reaches the drawn position, so with "a,b,c" and a
		// draw of 2 the loop stops on "c"; a failure to resolve the chosen name is ignored.
		if (hostList != null) {
			StringTokenizer tokenizer6 = new StringTokenizer(hostList, ",");
			int nextInt6 = new Random().nextInt(tokenizer6.countTokens());
			if (nextInt6 == tokenizer6.countTokens()) {
				nextInt6 = 0;
			}
			int i10 = 0;
			String str = null;
			while (tokenizer6.hasMoreTokens()) {
				str = tokenizer6.nextToken();
				if (i10 == nextInt6) {
					break;
				}
				i10++;
			}
			try {
				PerfStats.setTargetAddress(InetAddress.getByName(str).getAddress());
			} catch (Exception e) {
			}
		}
		this.addressSeed = i;
		this.pathIndex = i2;
		this.retryCount = i3;
		// Publishes this session in the slot addressed by its two indexes before initSession runs.
		Config.pooledSlots[i][i2] = this;
		initSession();
		// A null local address makes later binds use the wildcard address.
		this.localAddress = AppState.localAddresses == null ? null : AppState.localAddresses[i];
		// With a port range, ports come either from the shared counter or from the base port plus
		// a per-process offset of (processIndex % processCount) * basePorts.length. For example,
		// base 3000, four base ports, process 5 of 3 gives 3000 + 2*4 = 3008. Without a range, the
		// base port is used as is.
		if (AppState.usePortRange) {
			if (useGlobalPort) {
				nextGlobalPort();
			} else {
				this.localPort = AppState.basePorts[i2]
						+ AppState.processIndex % AppState.processCount * AppState.basePorts.length;
				normalizePort();
			}
		} else {
			this.localPort = AppState.basePorts[i2];
		}
		this.buffer = new byte[i4];
	}

	@Override
	public void _afterRegister() {
		try {
			if (this.socket == null || this.socket.isClosed()) {
				return;
			}
			this.socket.setSoTimeout(1);
			this.lastByte = this.inputStream.read();
			if (this.lastByte == -1) {
				_disconnect();
				this.lastByte = -2;
			}
		} catch (SocketTimeoutException e) {
		} catch (Exception e2) {
			if (AppState.stopping) {
				return;
			}
			PetLogger.logErrorWithException(getLogTag(), "public void meth293():" + e2.getMessage(), e2);
			_disconnect();
		}
	}

	public void _beforeClose(byte[] bArr) {
	}

	@Override
	public boolean sendBytes(byte[] bArr, boolean z) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(), "public boolean meth294()");
		}
		try {
			this.requestCount++;
			return true;
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "public boolean meth295():" + e.getMessage(), e);
			_disconnect();
			return false;
		}
	}

	// Builds a canned response instead of reading one from the socket
	@Override
	public byte[] receiveBytes(int i, EncodedRecord encodedRecord) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(), "public byte[] meth296(int)");
		}
		byte[] bArr = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			// On the stall index this sleeps for the full timeout i and returns null, just as a
			// receive that timed out would.
			if (this.requestCount == this.receiveOverTimeAt) {
				Thread.sleep(i);
			} else {
				if (this.requestCount == this.receiveTimeAt) {
					// A "min-max" value gives a random delay of at least min and below max:
					// "100-300" sleeps nextInt(200)+100, which is 100 to 299 ms.
					int indexOf = receiveTimeValue.indexOf("-");
					if (indexOf < 0) {
						Thread.sleep(Integer.valueOf(receiveTimeValue).intValue());
					} else {
						int intValue = Integer.valueOf(receiveTimeValue.substring(0, indexOf)).intValue();
						int intValue2 = Integer.valueOf(receiveTimeValue.substring(indexOf + 1)).intValue();
						Thread.sleep(new Random().nextInt(intValue2 - intValue) + intValue);
					}
				}
				StringBuilder sb = new StringBuilder(240);
				if (this.packetInfo.lastBy == 2) {
					sb.append("");
				} else if (this.packetInfo.lastBy == 3) {
					sb.append("");
				}
				// The error index takes priority over the i == 5000 case, and that case takes
				// priority over the choice by request number.
				if (this.requestCount == this.receiveErrorAt) {
					sb.append("500 Error");
				} else if (i == 5000) {
					sb.append("180 Ringing");
				} else if (this.requestCount == 1) {
					sb.append("");
				} else {
					sb.append("");
				}
				// The fixed header block ends with a blank line and a four-byte body that matches
				// its Content-Length of 4.
				sb.append("\r\nServer: Apache-Coyote/1.1\r\nAccept-Ranges: bytes\r\nETag: W/\"862-1355989942546\"\r\nLast-Modified: Thu, 20 Dec 2012 07:52:22 GMT\r\nContent-Type: text/html\r\nContent-Length: 4\r\nDate: Wed, 10 Jun 2015 08:33:10 GMT\r\n\r\ntest");
				bArr = sb.toString().getBytes();
			}
		} catch (Exception e) {
			if (AppState.stopping) {
				return null;
			}
			PetLogger.logErrorWithException(getLogTag(), "public byte[] meth297(int): " + e.getMessage(), e);
			_disconnect();
		}
		if (byteArrayOutputStream != null) {
			try {
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			} catch (Exception e2) {
			}
		}
		return bArr;
	}

	@Override
	public byte[] getResponse(int i, long j, EncodedRecord encodedRecord) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(), "public byte[] meth298(int,int)");
		}
		int read = 1;
		byte[] bArr = null;
		// The deadline is in nanoseconds: 5000 ms adds 5,000,000,000 ns. Most loops compare it
		// with TickThread.lastTickNanos rather than a fresh clock reading, so they stop only once
		// that tick has moved past it.
		long deadline = System.nanoTime() + i * 1000000L;
		reading: {
			try {
				this.socket.setSoTimeout(i);
				if (j > 0) {
					boolean z = j == 2147483647L;
					// j counts down by each read. When fewer than buffer.length bytes remain, the
					// read goes into an array of exactly j bytes so it cannot take bytes that
					// follow this reply. With j = 10000 and a 4096-byte buffer, full reads take
					// 4096, 4096 and then at most 1808.
					for (; j > 0 && read >= 0 && TickThread.lastTickNanos < deadline && !AppState.stopping; j -= (long) read) {
						if (j >= this.buffer.length) {
							read = this.inputStream.read(this.buffer);
						} else {
							read = this.inputStream.read(new byte[(int) j]);
						}
						RateLimiter.doLimit(read, this.timings, this.packetInfo.startTime);
						if (encodedRecord != null) {
							encodedRecord.byteCount += read;
						}
					}
					if (j <= 0) {
						bArr = new byte[1];
						if (encodedRecord != null) {
							encodedRecord.byteCount--;
						}
					} else if (z) {
						if (read != -1 && !AppState.stopping) {
							if (TickThread.lastTickNanos >= deadline) {
								bArr = new byte[1];
								_disconnect();
							}
						} else {
							bArr = new byte[1];
						}
					}
				} else {
					if (j == -10) {
						// Drain the stream until the deadline or the end of the stream
						this.socket.setSoTimeout(500);
						byte[] bArr2 = new byte[1320];
						while (true) {
							if (read <= 0 || System.nanoTime() >= deadline) {
								break reading;
							}
							try {
								// a timeout below counts no bytes
								read = 0;
								read = this.inputStream.read(bArr2);
								PerfStats.addTotalBytes(read);
								if (encodedRecord != null) {
									encodedRecord.byteCount += read;
								}
							} catch (SocketTimeoutException e) {
								PerfStats.addTotalBytes(read);
								if (encodedRecord != null) {
									encodedRecord.byteCount += read;
								}
								// Setting read to 1 keeps the loop alive after a timeout; a 0 or
								// -1 result ends it.
								read = 1;
							} catch (Exception e2) {
								if (AppState.stopping) {
									return null;
								}
								// -1 ends the drain and makes the check after the block close the
								// connection.
								read = -1;
							}
						}
					}
					boolean z = false;
					// The first byte is awaited with the caller's timeout i, and a silent peer
					// ends in the SocketTimeoutException catch with a null result. Later reads use
					// Timeouts.readTimeout.
					read = this.inputStream.read(this.buffer, 0, 1);
					if (read > 0) {
						this.socket.setSoTimeout(Timeouts.readTimeout);
						boolean z2 = true;
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10);
						while (!z && TickThread.lastTickNanos < deadline) {
							read = 0;
							// The first pass fills the buffer from index 1 so that it stays
							// contiguous with the byte already at index 0; the flag tells
							// checkEndOfResponse to count that byte.
							if (z2) {
								try {
									read = this.inputStream.read(this.buffer, 1, this.buffer.length - 1);
									z = checkEndOfResponse(z2, j, read, byteArrayOutputStream, encodedRecord);
								} catch (SocketTimeoutException e3) {
									// On a timeout, read is still the 0 set above, so nothing new
									// is counted, except the initial byte on the first pass.
									z = checkEndOfResponse(z2, j, read, byteArrayOutputStream, encodedRecord);
								}
								z2 = false;
							} else {
								try {
									read = this.inputStream.read(this.buffer);
									z = checkEndOfResponse(z2, j, read, byteArrayOutputStream, encodedRecord);
								} catch (SocketTimeoutException e4) {
									z = checkEndOfResponse(z2, j, read, byteArrayOutputStream, encodedRecord);
								}
							}
							if (read == -1) {
								break;
							}
						}
						byteArrayOutputStream.close();
						if (z) {
							bArr = new byte[1];
							if (encodedRecord != null) {
								encodedRecord.byteCount--;
							}
						}
					}
				}
			} catch (SocketTimeoutException e5) {
			} catch (Exception e6) {
				if (AppState.stopping) {
					return null;
				}
				PetLogger.logErrorWithException(getLogTag(), "public byte[] meth299(int,int): " + e6.getMessage(), e6);
				_disconnect();
			}
		}
		// End of stream on any path closes the connection.
		if (read == -1) {
			_disconnect();
		}
		return bArr;
	}

	// Returns true once the end of the response is seen; keeps the last 9 bytes
	// so that markers split across reads are still found
	public boolean checkEndOfResponse(boolean z, long j, int i, ByteArrayOutputStream byteArrayOutputStream, EncodedRecord encodedRecord) {
		// The first pass adds the byte at buffer[0]: a read of 99 becomes 100, and a timed-out
		// first pass becomes 1. On later passes a non-positive count returns false and leaves the
		// stored tail untouched.
		if (z) {
			if (i > 0) {
				i++;
			} else {
				i = 1;
			}
		} else if (i <= 0) {
			return false;
		}
		RateLimiter.doLimit(i, this.timings, this.packetInfo.startTime);
		if (encodedRecord != null) {
			encodedRecord.byteCount += i;
		}
		// Chunked mode: the match position found for HttpPatterns.CHUNK_END_BYTES is checked by
		// looking back to the last CRLF before it.
		if (j == -1) {
			if (i >= HttpPatterns.CHUNK_END_BYTES.length) {
				int end = NetUtil.indexOfBytes(this.buffer, 0, i, HttpPatterns.CHUNK_END_BYTES, 0,
						HttpPatterns.CHUNK_END_BYTES.length, i - HttpPatterns.CHUNK_END_BYTES.length);
				if (end >= 0) {
					int lineEnd = NetUtil.lastIndexOfBytes(this.buffer, 0, i, HttpPatterns.CRLF_BYTES, 0,
							HttpPatterns.CRLF_BYTES.length, end);
					if (lineEnd >= 0) {
						boolean allZero = true;
						// Every byte from two past that CRLF up to and including the match
						// position must be ASCII '0' (48), so a size line made only of zeros ends
						// the reply and any other digit does not.
						for (int k = lineEnd + 2; k < end + 1; k++) {
							if (this.buffer[k] != 48) {
								allZero = false;
								break;
							}
						}
						if (allZero) {
							return true;
						}
					} else if (byteArrayOutputStream.size() > 0) {
						byte[] previous = byteArrayOutputStream.toByteArray();
						byte[] joined = new byte[previous.length + i];
						System.arraycopy(previous, 0, joined, 0, previous.length);
						System.arraycopy(this.buffer, 0, joined, previous.length, i);
						int joinedLineEnd = NetUtil.lastIndexOfBytes(joined, 0, joined.length, HttpPatterns.CRLF_BYTES, 0,
								HttpPatterns.CRLF_BYTES.length, previous.length + end);
						if (joinedLineEnd >= 0) {
							boolean allZero = true;
							int limit = previous.length + end + 1;
							for (int k = joinedLineEnd + 2; k < limit; k++) {
								if (joined[k] != 48) {
									allZero = false;
									break;
								}
							}
							if (allZero) {
								return true;
							}
						}
					} else if (i < 13) {
						boolean allZero = true;
						int limit = end + 1;
						for (int k = 0; k < limit; k++) {
							if (this.buffer[k] != 48 && (k != 0 || (this.buffer[k] & 0xff) != 10)) {
								allZero = false;
								break;
							}
						}
						if (allZero) {
							return true;
						}
					}
				}
			} else if (i > 0 && NetUtil.indexOfBytes(HttpPatterns.CHUNK_END_BYTES, 0, HttpPatterns.CHUNK_END_BYTES.length,
					this.buffer, 0, i, HttpPatterns.CHUNK_END_BYTES.length - i) >= 0) {
				byte[] previous = byteArrayOutputStream.toByteArray();
				byte[] joined = new byte[previous.length + i];
				System.arraycopy(previous, 0, joined, 0, previous.length);
				System.arraycopy(this.buffer, 0, joined, previous.length, i);
				int found;
				if (joined.length >= HttpPatterns.CHUNK_END_BYTES.length) {
					found = NetUtil.indexOfBytes(joined, 0, joined.length, HttpPatterns.CHUNK_END_BYTES, 0,
							HttpPatterns.CHUNK_END_BYTES.length, joined.length - HttpPatterns.CHUNK_END_BYTES.length);
				} else {
					found = NetUtil.indexOfBytes(HttpPatterns.CHUNK_END_BYTES, 0, HttpPatterns.CHUNK_END_BYTES.length,
							joined, 0, joined.length, HttpPatterns.CHUNK_END_BYTES.length - joined.length);
				}
				if (found >= 0) {
					return true;
				}
			}
			// The tail keeps the last 9 bytes seen. A read of 9 or more replaces it, a short read
			// keeps 9 - i old bytes followed by the i new ones (a tail of 9 plus a read of 4 keeps
			// 5 + 4), and otherwise the new bytes are appended because the total stays at 9 or
			// below.
			if (i >= 9) {
				byteArrayOutputStream.reset();
				byteArrayOutputStream.write(this.buffer, i - 9, 9);
			} else if (byteArrayOutputStream.size() != 0 && byteArrayOutputStream.size() + i > 9) {
				byte[] previous = byteArrayOutputStream.toByteArray();
				byteArrayOutputStream.reset();
				int keep = 9 - i;
				byteArrayOutputStream.write(previous, previous.length - keep, keep);
				byteArrayOutputStream.write(this.buffer, 0, i);
			} else {
				byteArrayOutputStream.write(this.buffer, 0, i);
			}
		} else if (j == -2) {
			if (i >= 2) {
				if (this.buffer[i - 1] == 0 && this.buffer[i - 2] < 6) {
					return true;
				}
			} else if (i == 1 && this.buffer[0] == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void write(byte[] bArr, int i) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(), "public void meth300()");
		}
		try {
			_disconnect();
			this.remotePort = i;
			this.remoteAddress = bArr;
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "public void meth301():" + e.getMessage(), e);
		}
	}

	/**
	 * Accepts exactly one connection: the listener is registered in AppState.serverSockets while
	 * it waits, ServerEvents.onListening is raised, and the listener is closed after accept. With
	 * skipAccept set, the listener closes without a connection. A bind failure still raises
	 * onListening and sends a frame carrying the port number; every failure returns false.
	 */
	public boolean listenPlain() {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(), "public void meth302()");
		}
		try {
			InetAddress inetAddress = null;
			if (this.localAddress != null) {
				inetAddress = InetAddress.getByAddress(this.localAddress);
			}
			ServerSocket serverSocket = new ServerSocket();
			serverSocket.bind(new InetSocketAddress(inetAddress, this.localPort));
			AppState.serverSockets.put(serverSocket, true);
			ServerEvents.onListening();
			if (!AppState.skipAccept) {
				this.socket = serverSocket.accept();
				AppState.serverSockets.remove(serverSocket);
				this.inputStream = this.socket.getInputStream();
				this.outputStream = this.socket.getOutputStream();
			}
			serverSocket.close();
			onConnected(1L);
			return true;
		} catch (BindException e) {
			ServerEvents.onListening();
			PetLogger.sendFrame(0, getLogKey(), new byte[] {}, String.valueOf(this.localPort).getBytes(), new byte[] {});
		} catch (SocketException e2) {
		} catch (Exception e3) {
		}
		return false;
	}

	/**
	 * j == 1 marks a call without a start time (the listeners) and records 0 ms; otherwise the
	 * elapsed wall time is recorded. When no local address was configured, it is taken from the
	 * socket and also stored in the FROM_IP header. Connects of 2900 ms or more are reported as
	 * state type 2 when enabled.
	 */
	public void onConnected(long j) throws Exception {
		this.closed = false;
		if (this.localAddress == null) {
			this.localAddress = this.socket.getLocalAddress().getAddress();
			this.headers.put(ProtocolConstants.FROM_IP, this.socket.getLocalAddress().getHostAddress());
		}
		long elapsed = 0L;
		if (j != 1L) {
			elapsed = System.currentTimeMillis() - j;
		}
		PerfStats.recordTimed(this.packetInfo.statsIndex, elapsed);
		if (AppState.reportSlowConnect && PetLogger.logEnabled && elapsed >= 2900L) {
			reportState(2, 0, elapsed);
		}
	}

	/**
	 * The third argument is cast to int; the bind-failure callers pass localPort here, so elapsed
	 * carries the port number.
	 */
	public void reportState(int i, int i2, long j) {
		ConnectionState connectionState = new ConnectionState();
		connectionState.type = i;
		connectionState.code = i2;
		connectionState.elapsed = (int) j;
		connectionState.info = buildInfo(false);
		PetLogger.report(connectionState, getLogKey());
	}

	/**
	 * Works like listenPlain with a TLS listener from SslSettings, requiring client certificates
	 * when configured. It always waits in accept and counts the session as active once connected.
	 */
	public boolean listenSsl() {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(), "public void meth303()");
		}
		try {
			InetAddress inetAddress = null;
			if (this.localAddress != null) {
				inetAddress = InetAddress.getByAddress(this.localAddress);
			}
			SSLServerSocket serverSocket = (SSLServerSocket) SslSettings.sslContext.getServerSocketFactory()
					.createServerSocket();
			serverSocket.bind(new InetSocketAddress(inetAddress, this.localPort));
			if (SslSettings.needClientAuth) {
				serverSocket.setNeedClientAuth(true);
			}
			AppState.serverSockets.put(serverSocket, true);
			ServerEvents.onListening();
			this.socket = serverSocket.accept();
			serverSocket.close();
			AppState.serverSockets.remove(serverSocket);
			this.inputStream = this.socket.getInputStream();
			this.outputStream = this.socket.getOutputStream();
			onConnected(1L);
			PerfStats.m_incrementActiveCount();
			return true;
		} catch (BindException e) {
			ServerEvents.onListening();
			PetLogger.sendFrame(0, getLogKey(), new byte[] {}, String.valueOf(this.localPort).getBytes(), new byte[] {});
		} catch (SocketException e2) {
		} catch (Exception e3) {
		}
		return false;
	}

	/**
	 * TLS client connect. The countdown is decremented before each attempt, so with connectRetries
	 * 3 the attempts run with i = 2, 1 and 0. While i exceeds portRetryThreshold the configured
	 * local port is bound; after that, port 0 lets the system choose. Once the TCP connect
	 * succeeds, the socket is wrapped by the client TLS factory with autoClose set, so closing the
	 * TLS socket closes the TCP one as well.
	 */
	public boolean t_write() {
		long j = 0L;
		int i = AppState.connectRetries;
		while (true) {
			int i2 = i;
			i = i2 - 1;
			if (i2 == 0) {
				return false;
			}
			try {
				InetAddress byAddress = InetAddress.getByAddress(this.remoteAddress);
				InetAddress inetAddress = null;
				if (this.localAddress != null) {
					inetAddress = InetAddress.getByAddress(this.localAddress);
				}
				j = System.currentTimeMillis();
				this.socket = new Socket();
				if (i > AppState.portRetryThreshold) {
					InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, this.localPort);
					this.socket.bind(inetSocketAddress);
				} else {
					InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, 0);
					this.socket.bind(inetSocketAddress);
				}
				InetSocketAddress inetSocketAddress2 = new InetSocketAddress(byAddress, this.remotePort);
				// A backlog of more than 100 timed but unhandled entries raises the connect
				// timeout from 9500 to 12000 ms.
				if (PerfStats.timedCount - PerfStats.handledCount > 100L) {
					this.socket.connect(inetSocketAddress2, 12000);
				} else {
					this.socket.connect(inetSocketAddress2, 9500);
				}
				onConnected(j);
				try {
					this.socket = ClientSslSettings.sslContext.getSocketFactory()
							.createSocket(this.socket, byAddress.getHostAddress(), this.remotePort, true);
					this.inputStream = this.socket.getInputStream();
					this.outputStream = this.socket.getOutputStream();
					PerfStats.m_incrementActiveCount();
					return true;
				} catch (Exception e) {
					// A failure while wrapping is reported with code 2, counted as pending, and
					// closes the TCP socket.
					recordFailure(e.getLocalizedMessage(), 2, j);
					PerfStats.m_incrementPendingCount();
					_disconnect();
					return false;
				}
			} catch (BindException e2) {
				// Inside the range, a bind failure moves the port up by basePorts.length, wrapping
				// to the base port above 65535, and retries. Without a range it is reported and
				// the method gives up; otherwise the loop simply tries again.
				if (AppState.usePortRange && i > AppState.portRetryThreshold) {
					this.localPort += AppState.basePorts.length;
					if (this.localPort > 65535) {
						this.localPort = AppState.basePorts[this.pathIndex];
					}
					continue;
				}
				if (!AppState.usePortRange) {
					reportState(1, 1, this.localPort);
					return false;
				}
			} catch (ConnectException e3) {
				PerfStats.recordError(this.packetInfo.statsIndex);
				recordFailure(e3.getMessage(), 0, j);
				this.socket = null;
				return false;
			} catch (IOException e4) {
				// An IOException whose message mentions "bind" is handled like BindException, and
				// port 4444 is skipped as well.
				if (e4.getMessage().indexOf("bind") >= 0) {
					if (AppState.usePortRange && i > AppState.portRetryThreshold) {
						this.localPort += AppState.basePorts.length;
						if (this.localPort > 65535) {
							this.localPort = AppState.basePorts[this.pathIndex];
						}
						if (this.localPort == 4444) {
							this.localPort += AppState.basePorts.length;
						}
						continue;
					}
					if (!AppState.usePortRange) {
						reportState(1, 1, this.localPort);
						return false;
					}
					continue;
				}
				String str = e4.getMessage();
				PerfStats.recordError(this.packetInfo.statsIndex);
				recordFailure(str, 0, j);
				if (str != null && str.indexOf("connect timed out") >= 0) {
					PetLogger.markSeen("connect timed out");
				}
				this.socket = null;
				return false;
			} catch (Exception e5) {
				PerfStats.recordError(this.packetInfo.statsIndex);
				recordFailure(e5.getMessage(), 0, j);
				this.socket = null;
				return false;
			}
		}
	}

	@Override
	public boolean openRequest(boolean z) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(), "public void meth304()");
		}
		if (this.packetInfo.listening) {
			if (this.packetInfo.sslMode) {
				return listenSsl();
			}
			return listenPlain();
		}
		if (z && !AppState.sslDisabled) {
			return t_write();
		}
		int i = AppState.connectRetries;
		long j = 0L;
		while (true) {
			int i2 = i;
			i = i2 - 1;
			if (i2 == 0) {
				return false;
			}
			try {
				InetAddress byAddress = InetAddress.getByAddress(this.remoteAddress);
				InetAddress inetAddress = null;
				if (this.localAddress != null) {
					inetAddress = InetAddress.getByAddress(this.localAddress);
					// A local address missing from allowedLocalIps fails at once with code 3, with
					// the address as the message.
					if (AppState.allowedLocalIps != null && !AppState.allowedLocalIps.contains(inetAddress.getHostAddress())) {
						recordFailure(inetAddress.getHostAddress(), 3, j);
						return false;
					}
				}
				j = System.currentTimeMillis();
				if (i > AppState.portRetryThreshold) {
					this.socket = new Socket();
					InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, this.localPort);
					this.socket.bind(inetSocketAddress);
				} else {
					this.socket = new Socket();
					InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, 0);
					this.socket.bind(inetSocketAddress);
				}
				// Failures and delays of the test settings come on top of the connect
				InetSocketAddress inetSocketAddress2 = new InetSocketAddress(byAddress, this.remotePort);
				// The start time is reset after the bind, so the recorded connect time includes
				// injected delays but not the bind.
				j = System.currentTimeMillis();
				// The injected failure sleeps 10 s and then throws an IOException worded like a
				// connect timeout, which is handled by the IOException catch below; bumping
				// requestCount keeps this index from matching again.
				if (this.tcpFailedAt == this.requestCount) {
					this.requestCount++;
					Thread.sleep(10000L);
					throw new IOException("connect timed out");
				}
				if (this.tcpConnectTimeAt == this.requestCount) {
					int indexOf = tcpConnectTimeValue.indexOf("-");
					if (indexOf < 0) {
						Thread.sleep(Integer.valueOf(tcpConnectTimeValue).intValue());
					} else {
						int intValue = Integer.valueOf(tcpConnectTimeValue.substring(0, indexOf)).intValue();
						int intValue2 = Integer.valueOf(tcpConnectTimeValue.substring(indexOf + 1)).intValue();
						Thread.sleep(new Random().nextInt(intValue2 - intValue) + intValue);
					}
				}
				if (PerfStats.timedCount - PerfStats.handledCount > 100L) {
					this.socket.connect(inetSocketAddress2, 12000);
				} else {
					this.socket.connect(inetSocketAddress2, 9500);
				}
				this.inputStream = this.socket.getInputStream();
				this.outputStream = this.socket.getOutputStream();
				onConnected(j);
				return true;
			} catch (BindException e) {
				if (!AppState.usePortRange) {
					PerfStats.recordError(this.packetInfo.statsIndex);
					reportState(1, 1, this.localPort);
					return false;
				}
				if (i > AppState.portRetryThreshold) {
					nextPort();
					continue;
				}
				if (i == 1) {
					PerfStats.recordError(this.packetInfo.statsIndex);
					reportState(1, 1, 0L);
					PetLogger.markSeen("bind port");
					return false;
				}
			} catch (ConnectException e2) {
				PerfStats.recordError(this.packetInfo.statsIndex);
				recordFailure(e2.getMessage(), 0, j);
				this.socket = null;
				return false;
			} catch (IOException e3) {
				int indexOf = e3.getMessage().indexOf("");
				if (indexOf > 0 && e3.getMessage().substring(indexOf - 1, indexOf).equalsIgnoreCase("")) {
					if (!AppState.usePortRange) {
						reportState(1, 1, this.localPort);
						return false;
					}
					if (i > AppState.portRetryThreshold) {
						nextPort();
						continue;
					}
					if (i == 1) {
						PerfStats.recordError(this.packetInfo.statsIndex);
						reportState(1, 1, 0L);
						PetLogger.markSeen("bind port");
						return false;
					}
					continue;
				}
				String message = e3.getMessage();
				PerfStats.recordError(this.packetInfo.statsIndex);
				recordFailure(e3.getMessage(), 0, j);
				if (message != null && message.indexOf("connect timed out") >= 0) {
					PetLogger.markSeen("connect timed out");
				}
				this.socket = null;
				return false;
			} catch (Exception e4) {
				PerfStats.recordError(this.packetInfo.statsIndex);
				recordFailure(e4.getMessage(), 0, j);
				this.socket = null;
				return false;
			}
		}
	}

	@Override
	public boolean _disconnect() {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getLogTag(), "public void meth305()");
		}
		if (this.packetInfo.keepOpen) {
			return true;
		}
		try {
			this.lastPort = this.localPort;
			this.closeCount++;
			if (this.socket == null) {
				return true;
			}
			PerfStats.incrementRetries();
			this.closed = true;
			if (AppState.usePortRange) {
				nextPort();
			}
			try {
				this.outputStream.close();
			} catch (Exception e) {
			} finally {
				this.outputStream = null;
			}
			try {
				this.inputStream.close();
			} catch (Exception e2) {
			} finally {
				this.inputStream = null;
			}
			try {
				this.socket.close();
			} catch (Exception e3) {
			}
		} catch (Exception e4) {
			PetLogger.logErrorWithException(getLogTag(), "public void meth306():" + e4.getMessage(), e4);
		}
		this.socket = null;
		return true;
	}

	@Override
	public void onDisconnect() {
		if (this.closeCount > AbstractSocketSession.maxCloseCount) {
			AbstractSocketSession.maxCloseCount = this.closeCount;
		}
		if (!useGlobalPort && this.lastPort > globalPort) {
			globalPort = this.lastPort;
		}
	}

	/**
	 * Hooks with no behaviour in this session type; the byte-returning ones give null.
	 */
	public byte[] _getBytesToSend(int i, Packet packet, EncodedRecord encodedRecord) {
		return null;
	}

	public void _writeln(String str) {
	}

	public void _onRecvCompleted(byte[] bArr) {
	}

	public byte[] _modify(byte[] bArr) {
		return null;
	}

	public void _setVisible(boolean z) {
	}

	public String getLogTag() {
		return "";
	}

	/**
	 * Per-session stepping advances by basePorts.length: base 3001 with three base ports gives
	 * 3004, 3007 and so on, wrapping back to the base above 65535.
	 */
	public void nextPort() {
		if (useGlobalPort) {
			nextGlobalPort();
		} else {
			this.localPort += AppState.basePorts.length;
			normalizePort();
		}
	}

	/**
	 * Wraps from above 65535 to 2001 and steps once past 4444 and AgentServer.port, so 4443 is
	 * followed by 4445 when the agent uses neither 4444 nor 4445.
	 */
	public void nextGlobalPort() {
		synchronized (globalPortLock) {
			globalPort++;
			if (globalPort > 65535) {
				globalPort = 2001;
			}
			if (globalPort == 4444 || globalPort == AgentServer.port) {
				globalPort++;
			}
			this.localPort = globalPort;
		}
	}

	/**
	 * A port above 65535 returns to this path's base port, and 4444 or the agent port is skipped
	 * by one stride.
	 */
	public void normalizePort() {
		if (this.localPort > 65535) {
			this.localPort = AppState.basePorts[this.pathIndex];
		}
		if (this.localPort == 4444 || this.localPort == AgentServer.port) {
			this.localPort += AppState.basePorts.length;
		}
	}

	/**
	 * Only when logging is on: records a type 1 state whose code comes from the caller (0 for
	 * connect errors, 2 for the TLS wrap, 3 for a disallowed local address), with the elapsed ms
	 * since j, stores it as lastState and reports it.
	 */
	public void recordFailure(String str, int i, long j) {
		if (!PetLogger.logEnabled) {
			return;
		}
		this.lastState = new ConnectionState();
		this.lastState.type = 1;
		this.lastState.code = i;
		this.lastState.elapsed = (int) (System.currentTimeMillis() - j);
		this.lastState.message = str;
		this.lastState.info = buildInfo(false);
		PetLogger.report(this.lastState, getLogKey());
	}
}
