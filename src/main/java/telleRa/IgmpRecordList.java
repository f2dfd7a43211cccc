/*
 * Collects record entries in insertion order and turns them into bytes or text. addEntry wraps its
 * arguments in an inner entry object. externalize either joins the fields of each entry into one
 * byte array or returns only the first entry's data. getRecordsList maps each entry's type to a
 * label line through describeType. Serialization failures are logged and give a null result.
 */
package telleRa;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class IgmpRecordList {
	public ArrayList<IGMPRecordEntry> entries = null;
	
	public IgmpRecordList(){
		entries = new ArrayList<IGMPRecordEntry>();
	}
	
    public boolean isEmpty(){
    	return entries.isEmpty();
    }
    
    /**
     * Returns true at the first entry with type 6, the block-old-sources code in describeType; an
     * empty list gives false.
     */
    public boolean hasBlockOldSources(){
    	int count = entries.size();
    	for(int index = 0; index<count; index++){
    		if(entries.get(index).type == 6){
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    
	/**
	 * The argument order differs from the entry constructor: sub_header becomes data, addrSource
	 * becomes address, payload becomes extra and subType becomes sources, so length is the byte
	 * count of subType.
	 */
	public void addEntry(byte type, byte[] sub_header, byte[] addrSource,byte[] payload, byte[] subType){
		IGMPRecordEntry source = new IGMPRecordEntry(type , sub_header,addrSource, payload, subType);
		
		entries.add(source);	
	}

	
	/**
	 * With includeHeader, each entry is written in list order as one type byte, one length byte,
	 * address, data, then extra and sources only when set; a 4-byte address, 4-byte data and
	 * 2-byte sources add 1+1+4+4+2 = 12 bytes. An empty list gives an empty array, and any
	 * exception, such as a null address, is logged and gives null.
	 */
	public byte[] externalize(boolean includeHeader){
		PetLogger.logInfo(getLogTag(), "public byte[] externalize()");
		
		try{
			if(includeHeader){
				ByteArrayOutputStream out = new ByteArrayOutputStream(32);
			   	int count = entries.size();
			   	for(int index = 0; index<count; index++){
			   		IGMPRecordEntry source = entries.get(index);
			   		out.write(source.type);
			   		out.write(source.length);
			   		out.write(source.address);
			   		out.write(source.data);
			   		
			   		if(source.extra != null){
			   			out.write(source.extra);
			   		}
			   		
			   		if(source.sources != null){
			   			out.write(source.sources);
			   		}
			   		
			   	}

				byte[] packet = out.toByteArray();
				out.close();
				return packet;
			}
			else{
				// Only the first entry's data is returned; with an empty list get(0) throws, which
				// is logged and gives null.
				try{
				   	IGMPRecordEntry source = entries.get(0);
				   	if(source.data == null)
						return null;
				   	
					return source.data;
				}
				catch(Exception ex){
					PetLogger.logErrorWithException(getLogTag(), "public byte[] externalize():" + ex.getMessage(), ex);
					return null;
				}
			}
		}
		catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public byte[] externalize():" + e.getMessage(), e);
			return null;
		}
	}
	
	public void clearRecords(){
		PetLogger.logInfo(getLogTag(), "public void clearRecords()");
		entries.clear();
	}
	
	/**
	 * Appends one describeType line per entry, then one extra CRLF, so an empty list yields just
	 * that CRLF.
	 */
	public String getRecordsList(){
		PetLogger.logInfo(getLogTag(), "public String getRecordsList()");
		StringBuffer sb = new StringBuffer();
	   	int count = entries.size();
	   	
	   	for(int index = 0; index<count; index++){
	   		IGMPRecordEntry source = entries.get(index);
	   		
	   		sb.append(this.describeType(source.type));
	   	}
	   	
	   	sb.append("\r\n");
	   	
		return sb.toString();
	
	}
	
	
	/**
	 * Only codes 1 to 6 get a label; any other byte, including zero or a negative value, gives the
	 * unknown line.
	 */
	public String describeType(byte type){
		PetLogger.logInfo(getLogTag(), "public String getDesByMessageType()");
		
		if (type == 0x1) {
			return "Record Type: INCLUDE (1)\r\n";
		} else if (type == 0x2) {
			return "Record Type: EXCLUDE (2)\r\n";
		} else if (type == 0x3) {
			return "Record Type: CHANGE TO INCLUDE MODE (3)\r\n";
		} else if (type == 0x4) {
			return "Record Type: CHANGE TO EXCLUDE MODE (4)\r\n";
		} else if (type == 0x5) {
			return "Record Type: Allow New Sources (5)\r\n";
		} else if (type == 0x6) {
			return "Record Type: BLOCK OLD SOURCES (6)\r\n";
		} else {
			return "unkown\r\n";
		}
	}
	
    public String getLogTag(){
    	return "IGMPRecords";
    }
    
    /** orderly entry of Multicast Address record */
    class IGMPRecordEntry {

    	// 8bit for the record type
        protected byte type;

        // Length of the sources array
        protected byte length;

    	// the address of some group
        protected byte[] address;

        // Defaults to four 0xFF bytes when not given
        protected byte[] data;

        protected byte[] extra;
        
        protected byte[] sources;
        
        /**
         * With null sources, both sources and length stay unset, so length is 0 and externalize
         * skips sources. Length is a byte cast, so a 200-byte sources array stores -56.
         */
        public IGMPRecordEntry(byte type, byte[] data,byte[] address,byte[] extra, byte[] sources){
        	this.type = type;
        	this.address = address;
        	
        	if(sources != null){
        		this.sources = sources;
        		this.length = (byte) sources.length;
        	}
        	
        	if(extra != null)
        		this.extra = extra;
        	
        	if(data == null)
        		this.data = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
        	else
        	    this.data = data;
        }
    }
}
