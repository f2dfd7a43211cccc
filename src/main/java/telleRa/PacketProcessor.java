/*
 * Consumes buffers of captured frames from Config.packetQueue on its own thread and turns them
 * into per-stream statistics held in ProbeState2 sessions. run raises the capture session's ready
 * flag, waits to be notified, then processPackets loops until AppState.stopping. Each loop splits
 * a buffer into records, finds the Ethernet, IPv4 or IPv6 and transport headers, and looks up a
 * session by destination address, optionally with destination port. TCP payloads (mode 2) go to
 * updateStatsTs; UDP payloads go to updateStatsRtp, which calls dispatchPacket to scan MPEG-TS
 * packets for PCRs and track bitrate. Shared state lives in static TaskSettings and Config fields
 * and in the session objects.
 */
package telleRa;

import java.util.HashMap;

public class PacketProcessor extends Thread {

	/**
	 * Capture session whose ready flag run raises just before this thread starts waiting.
	 */
	CaptureThread2 session = null;
	Thread worker = null;

	/*
	 * 构造函数
	 */
	public PacketProcessor(CaptureThread2 captureThread, Thread thread) {
		this.session = captureThread;
		this.worker = thread;
	}

	/*
	 * 表示此线程的完整执行过程
	 */
	@Override
	public void run() {
		try {
			// setPriority accepts only 1 to 10; a Config.basePriority that pushes the value
			// outside that range throws IllegalArgumentException, which the empty catch swallows,
			// so the thread ends without processing anything.
			if (Config.boostPriority == true) {
				Thread.currentThread().setPriority(
						Thread.MAX_PRIORITY - Config.basePriority);
			} else {
				Thread.currentThread().setPriority(8);
			}

			// ready is raised while this object's monitor is held, so a notifier that synchronizes
			// on this processor after seeing ready cannot call notify before wait has released the
			// monitor; a notify sent earlier would be lost.
			synchronized (this) {
				session.ready = true;
				this.wait(); // Wait for notification to process packets
				// 线程进入等待状态
			}

			processPackets(); // Process packets from the receive cache
		} catch (Exception ex) {
		}
	}

	/**
	 * Rounds up to the next multiple of four, keeping record starts 4-byte aligned: 13 gives 16,
	 * 16 stays 16.
	 */
	public int alignToFour(int value) {
		int aligned = (value + 3) & ~3;
		return aligned;
	}

	public void processPackets() {
		if (PetLogger.logger.isInfoEnabled() == true) // Only log if INFO level is
												// enabled
			PetLogger.logInfo(getLabel(), "public void meth535()"); // Indicate method
																// begins

		try {
			int counter = 0;
			long sec = 0, usec = 0;
			int length = 0, skipLenth = 0, captureLength = 0;
			ProbeState2 session = null;
			String auxiliary = null;
			String key = null;
			int sequenceNumber = 0;
			int clockRate = 0;
			int a = 0, b = 0, state1 = 0, state2 = 0;
			int port = 0;
			// errMediation lets the RTP/non-RTP mismatch warning go out once; after either warning
			// fires, neither is sent again.
			int errMediation = 1;
			int ipHeaderLen;
			int posIP, posTCP, nextRecord;
			// Any exception other than InterruptedException is caught outside this loop, so one
			// malformed buffer ends packet processing for good after the filter is reported.
			while (AppState.stopping == false) {

				// Suspend until there is something to process
				if (!Config.packetQueue.isEmpty()) {

					// Still packets to process, so process them
					b = 0;
					Packet2 seg = Config.packetQueue.poll();
					int len = seg.data.length;

					// Each record is an 18-byte little-endian header (seconds, microseconds,
					// captured length, original length, 2-byte offset to the frame) followed by
					// the frame; b always points at a record header.
					while (b < len) {
						if (b + 18 > len)
							break; // Incomplete record header at end of buffer

						Config.packetCount++; // Increment count of processed
											// packets

						sec = NetUtil.readLittleEndianInt(seg.data, b, 4); // seconds 时间
						usec = NetUtil.readLittleEndianInt(seg.data, b + 4, 4); // microseconds
						captureLength = NetUtil.readLittleEndianInt(seg.data, b + 8, 4); // caplen
																			// 捕获分组长度
						length = NetUtil.readLittleEndianInt(seg.data, b + 12, 4); // original
																			// length
																			// 分组原始长度
						skipLenth = NetUtil.readLittleEndianInt(seg.data, b + 16, 2);

						// a is the start of the Ethernet frame; its link header is 14 bytes, so
						// the IP header begins at a + 14.
						a = b + skipLenth;

						posIP = a + 14;

						// The next record starts after the captured bytes, rounded to four: b = 0,
						// offset 20 and caplen 62 give 82, aligned to 84.
						nextRecord = alignToFour(a + captureLength); // (a+captureLength+3)&~3;
						// Stops on a record that does not advance, such as one with a negative
						// caplen, so the loop cannot spin forever.
						if (nextRecord <= b)
							break; // Record length does not advance through the buffer
						// b is advanced before any header checks, so each continue below moves on
						// to the next record instead of re-reading this one.
						b = nextRecord;

						if (a + 14 > len)
							continue; // Link header lies outside the buffer

						// The EtherType is read little-endian, so 0x0800 arrives as 8 and 0x86DD
						// as 0xdd86.
						sequenceNumber = NetUtil.readLittleEndianInt(seg.data, a + 12,
								2);

						if (sequenceNumber == 8) { // IPv4 (0x0800 read little-endian)
							if (posIP + 20 > len)
								continue; // IP header lies outside the buffer
							// IPv4: key is the destination address at offset 16, and clockRate
							// becomes total length minus header length, i.e. transport header plus
							// payload; IHL 5 gives a 20-byte header, so a total of 1356 leaves
							// 1336.
							key = NetUtil.ipv4BytesAtToString(seg.data, posIP + 16);
							ipHeaderLen = (seg.data[posIP] & 0xf) << 2;
							clockRate = NetUtil.readBigEndianInt(seg.data, posIP + 2, 2)
									- ipHeaderLen;
						} else if (sequenceNumber == 0xdd86) { // IPV6
							if (posIP + 40 > len)
								continue; // IP header lies outside the buffer
							// IPv6: the destination address is at offset 24 and clockRate is the
							// payload length; a fragment header (next header 0x2c) followed by UDP
							// (0x11) adds 8 header bytes, which are taken off clockRate.
							key = NetUtil.ipv6BytesToString(seg.data, posIP + 24);
							clockRate = NetUtil.readBigEndianInt(seg.data, posIP + 4, 2);
							ipHeaderLen = 40;
							if (seg.data[posIP + 6] == 0x2c
									&& posIP + 40 < len
									&& seg.data[posIP + 40] == 0x11) {
								ipHeaderLen = 48;
								clockRate = clockRate - 8;
							}
						} else
							continue; // Skip this packet, not one we care

						posTCP = posIP + ipHeaderLen;

						auxiliary = null; // Setup auxiliary as null for now

						// With reachedEnd, sessions are keyed by destination address alone;
						// otherwise by address plus destination port, which sits at offset 2 in
						// both TCP and UDP headers.
						if (TaskSettings.reachedEnd == true) { 
							auxiliary = key;
						} else {
							if (posTCP + 4 > len)
								continue; // Transport header lies outside the buffer
							port = NetUtil.readBigEndianInt(seg.data, posTCP + 2, 2); // Get
																		// the
																		// destination
																		// port
																		// for
																		// the
																		// packet
							auxiliary = key + "-" + port; // Append port number
														// to key to create
														// auxiliary process
														// key
						}

						session = TaskSettings.sessions.get(auxiliary); // Retrieve
																// stream state
																// from auxiliary
																// key

						if (session == null)
							continue; // Packet of an untracked stream, skip it

						// A null buffer marks a session seen for the first time; setting it to the
						// key bytes below makes this setup run once per session.
						if (session.buffer == null) { // First packet of this stream
							// Outside TCP mode without media-stream mode, the session takes
							// portLimit as timeoutMs and is marked closed, which stops
							// scanTsPackets from computing PCR rates; media-stream mode 1 gets a
							// fresh countMap instead.
							if (TaskSettings.mode != 2) { 
								if (TaskSettings.useMediaStream == false) {
									session.timeoutMs = TaskSettings.portLimit;
									session.closed = true;
								}
								if (TaskSettings.useMediaStream == true &&
										TaskSettings.mode == 1) {
															 
									session.countMap = new HashMap<Integer, Integer>();				
								}
							}

							// Convert the address to compressed form
							if (Config.rtpHeaderExt == true) {
								// With rtpHeaderExt the stored key uses the compressed address
								// text, and the port from the lookup above is appended again
								// unless reachedEnd.
								if (TaskSettings.reachedEnd == true) {
									auxiliary = NetUtil.compressIpv6(key);
								} else {
									auxiliary = NetUtil.compressIpv6(key) + "-" + port;
								}
							}

							session.buffer = auxiliary.getBytes();
						}

						if (TaskSettings.mode == 2) { // Mode is TCP stream
							if (posTCP + 14 > len)
								continue; // TCP header lies outside the buffer
							// The TCP data offset is the high nibble of byte 12 in 32-bit words,
							// so 0x50 gives 20; subtracting it leaves payload bytes.
							int headerLen = (seg.data[posTCP + 12] >> 4 & 0xf) * 4; 
							clockRate = clockRate - headerLen; // Subtract the TCP
															// header length
															// to get the
															// payload size
							if (clockRate == 0)
								continue; // Payload is 0 returning no usable data
							TaskSettings.sessionCounter += clockRate; // Increment the
																// session byte
																// counter with
																// the payload
																// size
							updateStatsTs(session, auxiliary, sec, usec, clockRate,
									posTCP, seg); // Update the session counts and
												// stats
							continue;
						}

						// clockRate here is the UDP length including its 8-byte header, so 8 means
						// no payload.
						if (clockRate - 8 == 0)
							continue; // Empty UDP payload, no usable data

						// state2 is the start of the UDP payload.
						state2 = posTCP + 8; 

						if (state2 + 8 > len)
							continue; // Payload header lies outside the buffer

						state1 = 0;
						// port is reused as the per-frame header overhead: 42 = 14 Ethernet + 20
						// IPv4 + 8 UDP; a first payload byte of 0x80 is taken as an RTP header,
						// adding 12 for 54.
						port = 42; // Length of headers before the payload
						a = seg.data[state2] & 0xff; 
						if (a == 128) { 
							port = 54;
							state1 = 1;
						}

						// rtpHeaderExt adds 20 more overhead bytes, so 54 becomes 74.
						if (Config.rtpHeaderExt == true)
							port = port + 20; 

						// Mode 0 expects RTP and the other UDP modes expect its absence;
						// mismatched frames are dropped.
						if (state1 == 0 && TaskSettings.mode == 0) {
							if (errMediation == 1) {
								PetLogger.sendFrameSimple(0, null,
										"get packet but not rtp".getBytes()); 
								errMediation = 0;
							}
							continue; // Ignore frame, not the type we want
						}

						if (state1 != 0 && TaskSettings.mode != 0) {
							if (errMediation == 1) {
								PetLogger.sendFrameSimple(0, null,
										"get packet but is rtp".getBytes()); 
								errMediation = 0;
							}
							continue; // Ignore frame, not the type we want
						}

						// length is the original frame length, so this adds payload bytes: a
						// 1370-byte frame with 54 bytes of overhead adds 1316.
						TaskSettings.sessionCounter = TaskSettings.sessionCounter + length - port; 

						// Argument order matters: port (the overhead) becomes packet_size and
						// length (the frame length) stays length in updateStatsRtp.
						updateStatsRtp(session, auxiliary, sec, usec, port, length,
								state2, seg); 
					}
					// release is called only after every record of the buffer has been handled.
					Config.packetQueue.release(); 
				} else {
					// No packets to process, sleep for 1 millisecond
					Thread.sleep(1);
				}
			}
		} catch (InterruptedException e) {
			// Interruption just breaks out of independent thread
		} catch (Exception e) // Exception under run()
		{
			PetLogger.sendFrameSimple(0, null,
					("may be error at filter=" + Config.filter).getBytes()); // Log error
			PetLogger.logError(getLabel(), "public void meth536()");
		}
	}

	// 如果为TCP时，运行此方法
	public void updateStatsTs(ProbeState2 proc, String key, long sec, long usec,
			int length, int position, Packet2 seg) {
		// Handles one TCP payload: length is payload bytes and position the TCP header start;
		// times are turned into milliseconds.
		long value = 0;
		long error_rate = 0;
		int a = 0;

		value = sec * 1000 + usec / 1000;

		// a is the time since the current one-second window began; while startTime is still 0 the
		// check below skips window handling.
		a = (int) (value - proc.startTime); 

		// Closes every whole second that has elapsed: startTime 10000 and a packet at 13500 give
		// error_rate 3, lastValue up by 3, startTime 13000, two empty windows passed to
		// advanceWindow, a gap report, then the current window.
		if (proc.startTime > 0 && a >= 1000) { 

			error_rate = a / 1000; 
			proc.lastValue += error_rate; 
			proc.startTime += 1000 * error_rate; 
			if (error_rate > 1) {
				TaskSettings.advanceWindow(proc, (int) error_rate - 1); 

				if (TaskSettings.reachedEnd == false) {
					PetLogger.sendFrameSimple(
							0,
							null,
							("can't detect stream " + key + " between "
									+ (proc.lastValue - error_rate) + "s" + " and "
									+ proc.lastValue + "s").getBytes());
				}
			}

			TaskSettings.advanceWindow(proc, 0); 

			proc.reset(sec, usec);// reset 
		}

		if (TaskSettings.sendSeqNo == true) {
			proc.retries += length; 
		}

		// While enabledFlag is set, the packet only records the reference times and the sequence
		// number at offset 4 of the TCP header.
		if (proc.enabledFlag == true) { 

			proc.startTime = value; 

			proc.startStamp = sec;

			proc.endStamp = usec;

			proc.enabledFlag = false; 

			proc.lastTime = NetUtil.readBigEndianInt(seg.data, position + 4, 4);

		} else {

			double error_squared = 0;
			double time_error_rate = 0;
			long ack = 0;
			proc.ticks++; 

			if (TaskSettings.sendWindow == true) {

				ack = NetUtil.readBigEndianInt(seg.data, position + 4, 4);

				// A sequence number not above the last one counts as a miss, unless reachedEnd is
				// set and the SYN bit (0x02 in the flags byte) is on, which just rebases lastTime.
				if (ack <= proc.lastTime) { 
					if (TaskSettings.reachedEnd == true
							&& (seg.data[position + 13] & 0x02) == 2) { 

						proc.lastTime = ack; 
					} else {

						proc.missCount += 1; 
						proc.hasPending += 1; 
					}
				} else {
					proc.lastTime = ack;
				}
			}

			if (TaskSettings.sendRate == true) { 

				// Inter-arrival gap in milliseconds, summed into rate; 1 s and 500 us later gives
				// 1000.5.
				error_squared = (sec - proc.startStamp) * 1000 + (usec - proc.endStamp) * 1.0 / 1000;

				proc.rate += error_squared; 

				proc.startStamp = sec;

				proc.endStamp = usec;
			}

			if (TaskSettings.sendTime == true) { 
				// Moving average weighting the new gap by 1/16: sumX 16 and a gap of 32 give (32 +
				// 240) / 16 = 17, and sumY keeps the peak; with sendRate off the gap stays 0, so
				// the average decays toward 0.
				time_error_rate = error_squared + 15 * proc.sumX;
				proc.sumX = time_error_rate / 16.0;

				if (proc.sumY < proc.sumX) {
					proc.sumY = proc.sumX; 
				}
			}

		}
	}

	// 如果为UDP时，运行此方法
	public void updateStatsRtp(ProbeState2 proc, String key, long sec, long usec,
			int packet_size, int length, int position, Packet2 seg) {

		// Handles one UDP payload: packet_size is the header overhead, length the original frame
		// length and position the payload start.
		int ack = 0;
		long value = 0;
		int sequenceNumber = 0, clockRate = 0;

		int error_rate = 0;

		value = sec * 1000 + usec / 1000;

		error_rate = (int) (value - proc.startTime); 

		// Same whole-second rollover as updateStatsTs, except that adjustTimeout runs before the
		// windows advance and the gap message is sent whatever reachedEnd is.
		if (proc.startTime > 0 && error_rate >= 1000) { 
			long divisor = 0;
			divisor = error_rate / 1000;
			proc.lastValue += divisor; 
			proc.startTime += 1000 * divisor; 

			if (divisor > 1) {
				TaskSettings.advanceWindow(proc, (int) divisor - 1); 
				PetLogger.sendFrameSimple(
						0,
						null,
						("can't detect stream " + key + " between "
								+ (proc.lastValue - divisor) + "s" + " and "
								+ proc.lastValue + "s").getBytes());
			}

			proc.adjustTimeout();

			TaskSettings.advanceWindow(proc, 0);

			proc.reset(sec, usec);// reset 
		}

		if (TaskSettings.sendSeqNo == true) {
			proc.retries += length - packet_size; 
		}

		proc.hasPending += 1; 

		proc.ticks += 1; 

		if (proc.enabledFlag == true) { 

			// RTP payload type, marker bit removed
			sequenceNumber = NetUtil.readBigEndianInt(seg.data, position + 1, 1);
			if (sequenceNumber > 128)
				sequenceNumber = sequenceNumber - 128; 

			try {
				proc.lastKey = TaskSettings.portByCodec.get((int) sequenceNumber);
			} catch (Exception e) {
				proc.lastKey = 8000;
			}

			if (TaskSettings.sendWindow == true) { 
				ack = NetUtil.readBigEndianInt(seg.data, position + 2, 2);
				// Seeds both lastSeq and lastAck with the RTP sequence number.
				proc.lastSeq = ack;

				proc.lastAck = proc.lastSeq;
			}

			proc.startTime = value; // begin packet
			proc.startStamp = sec;
			proc.endStamp = usec;
			if (TaskSettings.sendTime == true && TaskSettings.mode == 0) {
				proc.lastTimestamp = NetUtil.readBigEndianInt(seg.data, position + 4,
						4);
			}

			proc.enabledFlag = false; 

			dispatchPacket(proc, value, length, packet_size, position, seg.data);
		} else {

			double interval_error = 0;
			double time_error_rate = 0;
			clockRate = 0;

			// dispatchPacket runs before the sequence checks, so a flag raised below is seen by
			// the next PCR found, which in mode 0 skips one rate sample and clears it.
			dispatchPacket(proc, value, length, packet_size, position, seg.data);

			if (TaskSettings.sendWindow == true) {

				ack = NetUtil.readBigEndianInt(seg.data, position + 2, 2);
				// A jump above 60000 while the last number was below 1000 is reported once, since
				// enabled is then cleared.
				if (ack > 60000 && proc.lastAck < 1000 && proc.enabled == true) {
					PetLogger.sendFrameSimple(
							0,
							null,
							("stream " + key + " has wrong sequence at " + proc.lastValue + "s")
									.getBytes());
					proc.enabled = false;
					proc.flag = true;
				}

				// Sequence numbers are 16-bit: a drop from above 60000 to below 1000 counts as a
				// wrap in errorCount, and only a wrap landing on 0 leaves flag clear; otherwise
				// any step other than +1, repeats and backward moves included, sets flag, so 10 to
				// 12 flags and moves lastAck to 12.
				if (ack < 1000 && proc.lastAck > 60000) { 
					proc.errorCount += 1;
					proc.lastAck = ack;
					if (ack != 0) {
						proc.flag = true;
					}
				} else if (ack > proc.lastAck) {
					if (ack - proc.lastAck != 1) {
						proc.flag = true;
					}
					proc.lastAck = ack;

				}

				else {
					proc.flag = true;
				}

			}

			if (TaskSettings.sendRate == true) { 

				interval_error = (sec - proc.startStamp) * 1000 + (usec - proc.endStamp) * 1.0 / 1000;

				proc.rate += interval_error; 

				proc.startStamp = sec; 

				proc.endStamp = usec; 
			}

			if (TaskSettings.sendTime == true) { 
				if (TaskSettings.mode == 0) {
					clockRate = NetUtil.readBigEndianInt(seg.data, position + 4,
							4);
				}

				// Jitter sample: arrival gap minus RTP timestamp gap converted with lastKey; 20 ms
				// apart with timestamps 160 apart at 8000 gives |20 - 20| = 0, smoothed by 1/16 as
				// in updateStatsTs; outside mode 0 clockRate stays 0.
				time_error_rate = Math.abs(interval_error + (proc.lastTimestamp - clockRate) * 1000 / proc.lastKey)
						+ 15 * proc.sumX;
				proc.sumX = time_error_rate / 16.0;

				if (proc.sumY < proc.sumX) {
					proc.sumY = proc.sumX;
				}

				proc.lastTimestamp = clockRate;

			}
		}
	}

	public void dispatchPacket(ProbeState2 proc, long timestamp, int packet_size,
			int size, int position, byte[] data) {

		// packet_size here is the frame length and size the overhead, so both callees work on
		// packet_size - size payload bytes.
		if (TaskSettings.useMediaStream == true
				|| TaskSettings.deflateMode == true) {

			scanTsPackets(proc, packet_size, size, position, data);
		}
		if (TaskSettings.sendSequence == true) 
		{
			updateBitrate(proc, timestamp, packet_size, size);
		}
	}

	public void scanTsPackets(ProbeState2 proc, int packet_size, int size, int start,
			byte[] data) {
		// Walks the 188-byte transport-stream packets in the payload, locks onto the first PID
		// that carries a PCR (maxIndex) and times PCRs against packet counts.
		int PID = 0;
		int index_packet = start;
		int end_packet_index = 0;
		int PCR_flag = 0;
		long PCR = 0;
		long PCR_time = 0;

		// In mode 0 the 12-byte RTP header is skipped; the payload must then begin with sync byte
		// 0x47.
		if (TaskSettings.mode == 0) { 
			index_packet = index_packet + 12;
		}

		if (index_packet < 0 || index_packet >= data.length
				|| data[index_packet] != 0x47)
			return; 

		end_packet_index = index_packet + (packet_size - size); // Determine
																// the end of
																// the packet

		while (index_packet < end_packet_index
				&& index_packet + 12 <= data.length) { // Process packet until we
													// reach the end of valid
													// data
			proc.sampleCount += 1;

			// Masks the flag bits off byte 1 in the shared buffer itself, so the 16-bit read
			// yields the 13-bit PID; later readers of seg.data see the masked byte.
			data[index_packet + 1] = (byte) (data[index_packet + 1] & 0x1f);
			PID = (int) NetUtil.readBigEndianInt(data, index_packet + 1, 2);

			if (proc.maxIndex > -1 && PID != proc.maxIndex) { 
				index_packet = index_packet + 188;
				continue;
			}

			// Only packets with an adaptation field (0x20 in byte 3) can carry a PCR; the others
			// are skipped whole.
			if ((data[index_packet + 3] & 0x20) != 32) { 
				index_packet = index_packet + 188;
				continue;
			}

			// The index now points at the adaptation field length; a zero length or a clear PCR
			// flag (0x10) skips the remaining 184 bytes.
			index_packet = index_packet + 4; 

			if ((data[index_packet] & 0xff) == 0 || // Skip packets without a PCR
					(data[index_packet + 1] & 0x10) != 16) { 
				index_packet = index_packet + 184;
				continue;
			}

			proc.maxIndex = PID;

			PCR_flag = 0;

			// The 33-bit PCR base is the 32 bits at offset 2 doubled plus the top bit of byte 6;
			// masking byte 6 to its low bit, again in place, leaves the 9-bit extension in the
			// 16-bit read, and base * 300 + extension gives 27 MHz ticks.
			if ((data[index_packet + 6] & 0x80) != 0) { 
				PCR_flag = 1;
			}

			data[index_packet + 6] = (byte) (data[index_packet + 6] & 0x1); 

			PCR = NetUtil.readBigEndianInt(data, index_packet + 2, 4) & 0xFFFFFFFFL;
			PCR = PCR * 2 + PCR_flag;

			PCR_time = PCR * 300;

			PCR_time += NetUtil.readBigEndianInt(data, index_packet + 6, 2); // PCR
																			// time

			if (proc.closed == false) { 
				if (proc.lastTime != 0) {
					int packet_delta = 0;
					float tmpTimeOut = 0;

					// packet_delta counts TS packets since the previous PCR: 10 packets over
					// 270000 ticks give 10 * 40608000 / 270000 = 1504, in kbit/s; mode 0 feeds
					// setTimeout unless flag is set, and mode 1 feeds recordKey.
					packet_delta = proc.sampleCount - proc.windowIndex;

					// 188-byte packets * 8 bits * 27 MHz PCR clock / 1000
					if (TaskSettings.mode == 0 && proc.flag == false && PCR_time > proc.lastTime) { 
						tmpTimeOut = packet_delta * 4.0608E07F / (PCR_time - proc.lastTime);

						proc.setTimeout((int) tmpTimeOut);
					} else if (TaskSettings.mode == 1 && PCR_time > proc.lastTime) { 
						tmpTimeOut = packet_delta * 4.0608E07F / (PCR_time - proc.lastTime);

						proc.recordKey((int) tmpTimeOut);
					}

					// A PCR that did not move forward clears lastTime, so the next PCR only sets a
					// new baseline.
					if (PCR_time > proc.lastTime) { 

						proc.lastTime = PCR_time;
					} else {

						proc.lastTime = 0;
					}
				} else {

					proc.lastTime = PCR_time;
				}

				// windowIndex and flag are reset at each PCR so every sample covers exactly one
				// PCR interval.
				proc.windowIndex = proc.sampleCount; 

				proc.flag = false; 
			}

			// firstPcr is taken once, while it is still 0; lastPcr and its packet count follow
			// every PCR.
			if (proc.firstPcr == 0) { 

				proc.firstPcr = PCR_time; 
				proc.firstPcrIndex = proc.sampleCount; 

			}

			proc.lastPcr = PCR_time; 

			proc.lastPcrIndex = proc.sampleCount; 

			index_packet = index_packet + 184; 
		}
	}

	public void updateBitrate(ProbeState2 proc, long timestamp, int packet_size, int size) {
		int sample_size = 0;
		int value1 = 0;
		int value2 = 0;

		// sample_size is payload bits: (frame length - overhead) * 8.
		sample_size = (packet_size - size) << 3;

		// When portLimit and timeoutMs are both 0, only the running bit total grows. Otherwise
		// value1 is bits received minus timeoutMs bits per millisecond since startTime, and value2
		// the same after this packet; streak keeps the highest and minDelay the lowest. With
		// timeoutMs 1000, 20 ms elapsed and runLength 24000, value1 is 4000, and 10528 new bits
		// make value2 14528.
		if (TaskSettings.portLimit == 0 && proc.timeoutMs == 0) { 

			proc.runLength += sample_size; 
		} else {

			value1 = proc.runLength - (int) (proc.timeoutMs
					* (timestamp - proc.startTime)); 

			value2 = value1 + sample_size; 

			proc.runLength += sample_size; 

			if (proc.streak < value2) { 
				proc.streak = value2;
			}

			if (proc.minDelay > value1) { 
				proc.minDelay = value1;
			}
		}
	}
	
	public boolean arraysEqualPrefix(byte[] array1, byte[] array2, int length) {
		// Compares only the first length bytes; either array shorter than length throws
		// ArrayIndexOutOfBoundsException, and length 0 returns true.
		if (PetLogger.logger.isInfoEnabled() == true) // Only log if INFO level is
		// enabled
			PetLogger.logInfo(getLabel(), "public boolean compareArray"); // Indicate
																	// method
																	// begins

		for (int i = 0; i < length; i++) {
			if (array1[i] != array2[i])
				return false;
		}
		return true;
	}

	/*
	 * Used as label in log statements for this module.
	 */
	public String getLabel() {
		// Label passed to every log call in this class.
		return "ProcessReceiverCache"; // Return label for log statements
	}

}
