/*
 * Plays the server side on top of PortConnection: sending only counts requests, and the first
 * receive after a final send returns a canned HTTP reply instead of reading the connection.
 * requestCount decides which request gets a stall with no reply, a configured delay, an error
 * status or a redirect status. Later receives in the same exchange go to the base class, and each
 * non-null reply passes through the rate limiter.
 */
package telleRa;

import java.util.Random;

public class StreamWorker extends PortConnection{

	// True while the first packet is still to be built by buildPacket()
	boolean firstCall = true;

	public StreamWorker(int port, int channel, int thread, int iterations){
		super(port, channel, thread, iterations);
	}

	/**
	 * Nothing is sent. With more false, the next receiveBytes builds the canned reply; with more
	 * true, it reads through the base class. requestCount grows by one per call and is compared
	 * with the receive thresholds.
	 */
	@Override
	public boolean sendBytes(byte[] buffer, boolean more){

       if(PetLogger.logger.isInfoEnabled()){
		   PetLogger.logInfo(getLogTag(), "public boolean meth27()");
        }

        if(more){
            firstCall = false;
        }else{
            firstCall = true;
        }

		suppressed = false;

		try{
			requestCount++;
			return true;
		}
		catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public boolean meth28():" + e.getMessage(), e);
			_disconnect();
			return false;
		}
	}

	@Override
	public byte[] receiveBytes(int statusFlag, EncodedRecord sr){

		if(PetLogger.logger.isInfoEnabled()){
			PetLogger.logInfo(getLogTag(), "public byte[] meth29()");
        }

		long tickStart = 0;
		byte[] httpResponsePacket = null;

		// firstCall is cleared first, so another receive in the same exchange reads through the
		// base class.
		if(this.firstCall){
            this.firstCall = false;

		    try{

                // The over-time request sleeps statusFlag milliseconds and builds no packet, so
                // the caller gets null.
                if(requestCount == this.receiveOverTimeAt){
                    Thread.sleep(statusFlag);
                }
                else{
            		if(requestCount == this.receiveTimeAt){
            			// receiveTimeValue is one number or a low-high pair: 100-300 waits 100 to
            			// 299 ms, since nextInt excludes its bound. A high not above the low makes
            			// nextInt throw and lands in the catch.
            			int endIndex = receiveTimeValue.indexOf("-");

            			if(endIndex < 0){
            				// A single fixed wait time
            				int waitTime = Integer.valueOf(receiveTimeValue).intValue();
            				Thread.sleep(waitTime);
            			}
            			else{
                			String startStr = receiveTimeValue.substring(0,endIndex);
                			String endStr = receiveTimeValue.substring(endIndex + 1);
                			int startValue = Integer.valueOf(startStr).intValue();
                			int endValue = Integer.valueOf(endStr).intValue();

                			// Wait a random time between the two bounds in milliseconds
                			Random rand = new Random();
                			int time = rand.nextInt(endValue - startValue) + startValue;

                    		Thread.sleep(time);
            			}
            		}

                    StringBuilder httpSB = new StringBuilder(240);
                    httpSB.append("HTTP/1.1 ");

                    // The error check comes first, so a receiveErrorAt of 1 turns the first
                    // request into 500 instead of 302.
                    if(requestCount == this.receiveErrorAt){
                        httpSB.append("500 Error");
                    }
                    else if(requestCount == 1){
                        httpSB.append("302 OK");
                    }
                    else{
                        httpSB.append("200 OK");
                    }
                    httpSB.append("\r\nServer: Apache-Coyote/1.1\r\n");
                    httpSB.append("Accept-Ranges: bytes\r\nETag: W/\"862-1355989942546\"\r\n");
                    httpSB.append("Last-Modified: Thu, 20 Dec 2012 07:52:22 GMT\r\n");
                    httpSB.append("Content-Type: text/html\r\nContent-Length: 4\r\n");
                    // The body test is four bytes, matching Content-Length.
                    httpSB.append("Date: Wed, 10 Jun 2015 08:33:10 GMT\r\n\r\ntest");

                    httpResponsePacket = httpSB.toString().getBytes();
                }

    			// Reached after the stall as well as after a reply, so the connection drops in
    			// both cases.
    			this._disconnect();
			}
			catch(Exception e){
				// Returning here skips both the disconnect and the rate limiter.
				if(ConnectionRegistry.ignoreErrors){
					return null;
				}
				else if(connectionRetry && e.getMessage() != null && e.getMessage().indexOf("connection") > 0){
					long timeDiff = System.currentTimeMillis() - tickStart;
					if(timeDiff < 100L){
						suppressed = true;
					}
		        }
				else{
	    			PetLogger.logErrorWithException(getLogTag(), "public byte[] meth30():" + e.getMessage(), e);
				}
				this._disconnect();
			}
		}
		else{
			httpResponsePacket = super.receiveBytes(statusFlag, sr);
		}

		// Apply rate limiting to the outgoing data
		if(httpResponsePacket != null){
			RateLimiter.doLimit(httpResponsePacket.length, this.timings,this.packetInfo.startTime);
		}

		return httpResponsePacket;
	}

	@Override
	public String getLogTag() {
		return "PET99";
	}
}
