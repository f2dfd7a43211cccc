/*
 * Scans a file of length-prefixed binary records and, for one message type, builds in memory a
 * list of request id and latency pairs that callers fetch gzip-compressed. The constructor opens
 * the file and sizes the buffer, run drives readRecords and then closes the input, and
 * getCompressedBytes compresses what the buffer holds. Latency comes from walking each record's
 * 24-byte sub-entries and combining their times by kind, filtered by a pass flag or a resource
 * URL.
 */
package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPOutputStream;

public class RecordDecoder extends BaseWorker{
	ByteArrayOutputStream buffer = null;
	/**
	 * Scratch space for each 4-byte value written out, reused for every record.
	 */
	byte[] tmp = new byte[4];
	boolean includeAll = false;
	public boolean successOnly = true;
	String key;
	String filterValue = null;
	int fileIndex = -1;
	String fileName = null;
	String baseName = null;
	/**
	 * Parsed from the text after the last underscore in fileName; it stays 0 when there is no
	 * underscore past position 0.
	 */
	int messageType = 0;
	UserSettings context;
	
	/**
	 * A missing file, a non-numeric suffix or a negative maxBytes leaves the method before the
	 * stream opens. The buffer reserves eight bytes per unit of maxBytes, capped at 2,000,000
	 * units: maxBytes 500 reserves 4000 bytes.
	 */
	public RecordDecoder(String key,String fileName, String baseName, long maxBytes, boolean successOnly,String filterValue,boolean includeAll,UserSettings context){
		try {
			File targetFile = new File("logs/"+baseName + "/" + baseName);
			if (!targetFile.exists())
				return;

			this.key = key;
		    this.baseName = baseName;
			this.successOnly = successOnly;
			this.filterValue = filterValue;
			this.includeAll = includeAll;
			this.context = context;

			this.fileName = fileName; 
			int pos = fileName.lastIndexOf("_");
			if(pos > 0)
				messageType =Integer.valueOf(fileName.substring(pos+1));
			
			int fakeSize = -1;
			
			if (maxBytes > 2000000) {
				fakeSize = 2000000;
			} else {
				fakeSize = (int) maxBytes;
			}

			buffer = new ByteArrayOutputStream(fakeSize * 8);
			input = new FileInputStream( targetFile);
			this.fileLength = targetFile.length();
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "", e);
		}
	}

	@Override
	public void run() {
		if (input == null)
			return;

		readRecords();

		// Release the buffer when reading was stopped or failed.
		if (this.finished) {
			try {
				if(buffer != null){
					buffer.close();
				}
			} catch (Exception e) {
			}

			// With no buffer, getCompressedBytes returns null, so a stopped or failed scan gives
			// no partial result.
			buffer = null;
		}
		this.closeInput();
        this.finished = true;
	}

	/**
	 * On failure the result is the exception message after a colon, in UTF-8, not gzip data.
	 */
	public byte[] getCompressedBytes() {

		byte[] compressed = null;

		try {
			if(buffer != null){
				compressed = buffer.toByteArray();
				byte[] zipped = gzip(compressed);
				compressed = zipped;
				buffer.close();
			}
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "public void meth742(): ", e);

			try{
				compressed = (":" + e.getLocalizedMessage()).getBytes("utf-8");
			}catch(Exception e1){
			}
		}

		return compressed;
	}

	/**
	 * close must come before toByteArray because it writes the final deflate block and gzip
	 * trailer.
	 */
	public static byte[] gzip(byte[] uncompressed) throws Exception {
		
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    GZIPOutputStream gos = new GZIPOutputStream(baos); 
	    gos.write(uncompressed); 
	    gos.close();
	    byte[] compressed = baos.toByteArray();
	    baos.close();
	    return compressed;
	}

	public void readRecords() {
		try{
			byte[] header = new byte[4]; 
            while(position < this.fileLength && !this.finished){ 
            	int number =  this.input.read(header);
            	if(number < 4){
            		break;
            	}
            	
            	// The first byte of the length prefix is ignored
            	header[0] = 0;
            	
            	// Only the last three bytes count, so a header of 0x7F 0x00 0x01 0x00 gives a
            	// length of 256.
            	int msgLen = NetUtil.readBigEndianInt(header, 0, 4); 
            	byte[] data = new byte[msgLen];
            	if (this.input.readNBytes(data, 0, msgLen) < msgLen) {
            		break;
            	}

            	// Skipped records still move position toward fileLength.
            	position += 4 + msgLen;
            	int requestMessageType = data[1] & 0xFF;
            	if(requestMessageType != messageType){
            		continue;
            	}

            	int requestId = NetUtil.readBigEndianInt(data, 2,  4);

                int pos = 27;
        		
        		// Without includeAll or a URL filter, byte 22 equal to zero marks a passed
        		// request; successOnly keeps those, otherwise only failed ones are kept.
        		if(!includeAll && filterValue == null ){
        			boolean passed = (data[22] == 0);
            		if(successOnly && !passed){
                    	continue;
            		}
            		else if(!successOnly && passed){
                    	continue;
            		} 
            	}
        		
                long start = -1;
                long end = 0;
                long idle = 0;
                boolean matched = false;
				
				while(pos < data.length){
				   SessionSettings con = RecordParser.parseRecord(pos, data, false);
				   	
				   	// pos advances before the kind checks, so the continue below moves on to the
				   	// next sub-entry.
				   	pos +=  24;
					
					// readTimeout serves as the kind: kinds 0, 10 and 1 set the first start and
					// the latest end, kind 4 adds idle time, and kind 3 is read only with a URL
					// filter.
					if(con.readTimeout == 0){
			            if (start == -1)
			        	    start = con.startOffset;

					    if (con.startTime > 0 && con.startTime  > end) 
			                end = con.startTime;
					    else if(end < con.chunkSize ){
					    	end = con.chunkSize;
					    }
					}
				    else if(con.readTimeout == 3 && filterValue != null){
				    	
				    	if(context.roomResources.get(this.key) == null){
					    	UrlIndexLoader worker = new UrlIndexLoader(this.key, fileName, baseName, null,context); 
					    	worker.loadUrlIndex(); 
				    	}

				    	String url = context.roomResources.get(this.key).get(con.attemptCount).url;
				    	if(!url.equals(filterValue)){
				    		continue;
				    	}
				    	boolean selected = true;
						if(!includeAll){
				    		if(successOnly && con.threadCount > 0){
				    			selected = false;
				    		}
				    		else if(!successOnly && con.threadCount == 0){
				    			selected = false;
				    		}
				    	}
				    	
				    	// A selected URL entry replaces all times gathered so far; selected or
				    	// not, the break ignores the remaining sub-entries.
				    	if(selected){
						   end = con.startTime;
						   start =  con.endTime;
						   idle = 0;
						   matched = true;
				    	}
						break;

				    }
					else if(con.readTimeout == 4 ){
						idle += (con.startTime - con.chunkSize);
					}
					else if(con.readTimeout == 10){
				        if (start == -1)
				        	start = con.startOffset;
				        
					    if (end < con.chunkSize) 
			                end = con.chunkSize;
					}
					else if(con.readTimeout == 1 ){
				            if (start == -1)
				        	    start = con.endTime;
				            
						    if (end < con.startTime) 
				                  end = con.startTime;
					}
			    }
				 
				if(filterValue != null){
    				if(!matched){
	            		continue;
            		}
				}
				
				// A kind-0 entry giving start 100 and end 350, plus a kind-4 entry adding idle 30,
				// gives 220.
				long totalLatency =  end - start - idle;
				
				// With includeAll, only latencies above context.timeout are written. tmp is
				// written whole each time, so each kept record adds 8 bytes: the id, then the
				// latency.
				if(!includeAll || (includeAll && totalLatency > this.context.timeout)){
					NetUtil.writeLongBigEndian(requestId,  4,tmp,0);
					buffer.write(tmp);
					
					NetUtil.writeLongBigEndian( totalLatency, 4, tmp, 0);
					buffer.write(tmp);
				}
			}
			
		}
		catch(Exception e){
			// Any failure ends the scan and sets finished, which makes run discard the buffer.
			PetLogger.logErrorWithException(getLogTag(), "", e);
			this.finished = true;
		}
 	}

	public void closeInput() {
		try {
			if (input != null) {
				input.close();
			}

		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "", e);
		}
	}

	public String getLogTag() {
		return "PET11";
	}
}
