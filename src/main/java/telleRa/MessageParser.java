/*
 * Pulls named values out of received text or binary messages and stores them in the shared
 * globalMap. extractFields, extractHeaders and extractBinaryFields walk a list of "name:rule"
 * entries and send each one to a reader. The reader is an XML, XPath or JSON reader, a header
 * getter, extractRuleValue or extractBytesField. Each non-empty result goes into globalMap and is
 * echoed through writeField, while misses are reported through writeLine and PetLogger.
 * extractRuleValue finds an anchor by marker pair or regex and can hand the match span to
 * extractBetween for offset-based slicing. The header getters scan by literal header name past the
 * start line and return an empty string on a miss, and the MD5 helpers build digest-authentication
 * responses.
 */
package telleRa;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

public class MessageParser {
	public static  boolean verbose = false;
	
	public static void initialize(){	
		
	}
	
	/**
	 * Cuts a substring of data relative to a regex match spanning nodeId (start) to threadId
	 * (end). An optional direction literal first moves the anchor: category 1 looks for it inside
	 * the match, 2 after the match end, 3 at or before the match start, and the text "null" skips
	 * this step. startPattern and endPattern are then either quoted literals, which are searched
	 * for, or decimal numbers, used as offset and length. A bound outside the allowed window
	 * returns null, and exceptions are logged and also yield null.
	 */
	public static  String extractBetween(String data, String direction, String startPattern, String endPattern, int category, int nodeId, int threadId){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth164(2)");
		try {	
			// Keeps the original match start, because category 3 later checks that neither the
			// start nor the end of the value runs past it.
			int nodeId1 = nodeId;
			if(!direction.equals("null")){
				if(category == 1){
					// Category 1: nodeId becomes the index just after the direction text, which
					// must begin no later than the match end.
					nodeId  = data.indexOf(direction, nodeId);
					if(nodeId < 0 || nodeId > threadId)
						return null;					
					nodeId += direction.length();
				} else if(category == 2){
					// Category 2: nodeId is where the direction text starts and threadId where it
					// ends, so numeric start offsets count from the end of that text.
					nodeId  = data.indexOf(direction,threadId);				
					threadId = nodeId + direction.length();
					if(nodeId < 0)
						return null;
				} else if(category == 3){
					// Category 3: searches backwards from the match start; nodeId stays equal to
					// nodeId1 when the direction text begins exactly at the match start.
					nodeId  = data.lastIndexOf(direction, nodeId);		
					threadId = nodeId + direction.length();
					if(nodeId < 0)
						return null;
				} 
			}	
			int offsetPosition = -1;
			int secondnodeId = -1;		
			// Any non-digit character marks the pattern as a literal, so "12" is an offset while a
			// quoted text is searched for; a leading minus sign also counts as a literal.
			Pattern pattern = Pattern.compile("\\D");
			Matcher matcher = pattern.matcher(startPattern);
			if(matcher.find()){					
				// The word crlf inside a literal stands for a CR LF pair; it is replaced before
				// the quotes are stripped, so the lengths used below are those of the replaced
				// text.
				if(startPattern.indexOf("crlf") >= 0)
					startPattern = startPattern.replaceAll("crlf", "\r\n");
				
				if(category == 1){			
					// substring(1, length-1) drops the first and last characters, the quote marks
					// around the literal.
					offsetPosition = data.indexOf(startPattern.substring(1,startPattern.length()-1), nodeId);				
					if(offsetPosition < 0 || offsetPosition > threadId)
						return null;
				} else if(category == 2){	
					offsetPosition = data.indexOf(startPattern.substring(1,startPattern.length()-1), nodeId);						
					if(offsetPosition < 0)
						return null;
				} else if(category == 3){	
					// If the direction text lay before the match start, search forward from it;
					// otherwise search backwards from the match start. Either way the literal must
					// not begin after the match start.
					if(nodeId < nodeId1)
						offsetPosition = data.indexOf(startPattern.substring(1,startPattern.length()-1), nodeId);
					else
						offsetPosition = data.lastIndexOf(startPattern.substring(1,startPattern.length()-1), nodeId);	
					if(offsetPosition < 0 || offsetPosition > nodeId1)
						return null;
				} 
				// A single-quoted start literal is left out of the result by moving past it
				// (length minus the two quotes); a literal quoted any other way becomes the first
				// characters of the result.
				if(startPattern.startsWith("'"))
					offsetPosition += startPattern.length()- 2;			
			} else {
				try {	
					// A numeric start is an offset: for category 1 with direction "null" and a
					// match starting at 10, start "3" gives offset 13. A value that fails to
					// parse, such as an empty string, leaves offsetPosition at -1, so the final
					// substring throws and the outer handler returns null.
					offsetPosition = Integer.valueOf(startPattern);
					
					if(category == 1){
						offsetPosition = nodeId + offsetPosition;
					} else if(category == 2){
						offsetPosition = threadId + offsetPosition;
					} else if(category == 3){
						// Category 3 numeric offsets run forward from the end of the direction
						// text when it lay before the match start, otherwise backwards from the
						// match start; for a match at 40, start "5" gives 35.
						if(nodeId < nodeId1)
							offsetPosition += threadId;
						else 
							offsetPosition = nodeId - offsetPosition;	
						if(offsetPosition < 0 || offsetPosition > nodeId1)
							return null;
					} 
				} catch (Exception e){			
				}		
			}
			matcher = pattern.matcher(endPattern);
			if(matcher.find()){					
				if(endPattern.indexOf("crlf") >= 0)
					endPattern = endPattern.replaceAll("crlf", "\r\n");
				
				if(category == 1){	
					// The end literal is always searched from the start position, so it is never
					// found before the value begins; categories 1 and 3 also cap it at the match
					// end and at the match start.
					secondnodeId = data.indexOf(endPattern.substring(1,endPattern.length()-1), offsetPosition);						
					if(secondnodeId < 0 || secondnodeId > threadId)
						return null;
				} else if(category == 2){	
					secondnodeId = data.indexOf(endPattern.substring(1,endPattern.length()-1), offsetPosition);						
					if(secondnodeId < 0 )
						return null;
				} else if(category == 3){	
					secondnodeId = data.indexOf(endPattern.substring(1,endPattern.length()-1), offsetPosition);						
					if(secondnodeId < 0 || secondnodeId > nodeId1 )
						return null;
				} 
				// A double-quoted end literal is kept in the result by moving the end past it,
				// while a single-quoted one ends the result just before it. For data "id=42;" with
				// start "'id='" and end "';'", the start lands at 3 and the end at 5, giving "42".
				if(endPattern.startsWith("\""))
					secondnodeId += endPattern.length()- 2;			
			} else{
				try {	
					// A numeric end is a length counted from the start position: start 13 and end
					// "4" give characters 13 to 16.
					secondnodeId = Integer.valueOf(endPattern);
					if(category == 1){			
						secondnodeId += offsetPosition; 
						if(secondnodeId > threadId)
							return null;
						
					} else if(category == 2){
						secondnodeId += offsetPosition; 
					} else if(category == 3){
						secondnodeId += offsetPosition; 
						if(offsetPosition < 0 || secondnodeId > nodeId1)
							return null;
					} 
				} catch (Exception e){
				}	
			}
			
			// An out-of-range pair of positions throws here and is logged, giving null.
			return data.substring(offsetPosition,secondnodeId);
			
		} catch (Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth165(2): " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Reads one value from a text message according to a backtick-separated rule. With needEncode
	 * set, a two-part rule is a marker and terminator pair; without it, a two-part rule runs the
	 * multi-variable regex configured in info and returns the sentinel "lEft". A rule of three or
	 * more parts names a regex, which occurrence of it to use and a method number. Method 0
	 * returns the match itself, and other values pass the match span and three further parts to
	 * extractBetween.
	 */
	public static  String extractRuleValue(String message, String rule, String keyName, HashMap<String, String> globalMap, AbstractSocketSession msg, ScanSettings info, boolean needEncode, ScenarioRunner globalCall){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth166(1)");
		
		try {
			StringTokenizer st = new StringTokenizer(rule, "`");
			// Fewer than two parts cannot name both ends of a value, so null is returned.
			if(st.countTokens() < 2)
				return null;
			if(st.countTokens() == 2){
				if(needEncode){
					String marker = st.nextToken();
					if(marker.indexOf("crlf") >= 0)
						marker = marker.replaceAll("crlf", "\r\n");
					// The marker is the text right before the value; the value starts where the
					// marker ends.
					int nodeId = message.indexOf(marker);
					if(nodeId < 0)
						return null;
					boolean flag = false;
					String tag = st.nextToken();
					// A terminator ending in ?? asks for every occurrence rather than only the
					// first.
					if(tag.endsWith("??")){
						tag = tag.substring(0, tag.length()-2);
						flag = true;
					}
					
					if(tag.indexOf("crlf") >= 0)
						tag = tag.replaceAll("crlf", "\r\n");
										
					int secondnodeId = nodeId + marker.length();	
					
					nodeId = message.indexOf(tag,secondnodeId);					
										
					if(flag){
						String value=null;
						int i = 1;
						// Each pass stores the value under keyName with a 1-based index, then
						// looks for the next marker after the current terminator. For message
						// "a=1;a=2;" and rule "a=`;??" this stores 1 as index 1 and 2 as index 2
						// and returns "2", the last value found.
						while(nodeId > 0){										
							value = message.substring(secondnodeId, nodeId);
							
							HttpMessageUtil.storeIndexedValue(keyName, i,value, globalMap, info, globalCall);
																				
							nodeId = message.indexOf(marker,nodeId + tag.length());
							if(nodeId < 0)
								break;							
							secondnodeId = nodeId + marker.length();	
							nodeId = message.indexOf(tag,secondnodeId);								
							i++;
						}
						return value;
					} else {
						if(nodeId < 0){						
							return null;
						}else
							return message.substring(secondnodeId,nodeId);
					}	
				} else{
					// In this branch the two rule parts are not read; info.unitName is the regex,
					// and group i feeds the variable in resultList entry i-1. tmpHashMap counts
					// how many values each variable has received.
					HashMap<String, Integer> tmpHashMap = new HashMap();
					int countLeft = info.resultList.size();					
					Pattern pattern = Pattern.compile(info.unitName);
					Matcher matcher = pattern.matcher(message);
					ConnectionSettings tmpDataTable;
					Integer cnt;
					while (matcher.find()) {
						// Only the first non-null group of each match is used, because of the
						// break at the end of this loop body.
						for(int i=1; i<=countLeft; i++){
							String value = matcher.group(i);							
							if(value == null)
								continue;
							
							tmpDataTable = info.resultList.get(i-1);
							cnt = tmpHashMap.get(tmpDataTable.userName);
							if(cnt == null)
								cnt = Integer.valueOf(1);
							else {
								cnt = Integer.valueOf(cnt.intValue() + 1);
							}
					
							tmpHashMap.put(tmpDataTable.userName, cnt);
							
							// Variables flagged enabled get every occurrence stored with its index
							// and the first one also as the plain value; the others keep only
							// their first value.
							if(tmpDataTable.enabled){
								if(cnt.intValue() == 1){
									globalMap.put(tmpDataTable.userName, value);
									writeField(tmpDataTable.userName, value,globalCall, info);
								}
								HttpMessageUtil.storeIndexedValue(tmpDataTable.userName, cnt.intValue(),value, globalMap, info, globalCall);																	
							} else if(cnt.intValue() == 1){
								globalMap.put(tmpDataTable.userName, value);
								writeField(tmpDataTable.userName, value,globalCall, info);
							}
							break;
						}
						//only get 1st match
						if(!info.enabledFlag){	
							// Without info.enabledFlag, scanning stops as soon as each variable
							// has received one value.
							if(tmpHashMap.size() == countLeft)
								break;
						}
					}
					
					//CHECK unmatched units
					StringBuilder output = new StringBuilder();
					// Every variable that never matched is listed after the message text in one
					// report. The report goes to the log sink when one is set and always to
					// PetLogger.
					for(int i=0; i<countLeft; i++){
						tmpDataTable = info.resultList.get(i);
						if(tmpHashMap.get(tmpDataTable.userName) == null){
							if(output.length() ==0){
								output.append(message);
								output.append("\nthe following var can't get its value:\n");
							}
							output.append(tmpDataTable.userName);
							output.append(", ");							
						}
					}				
					
					if(output.length() > 0){
						String outputStr = output.toString();						
						if(globalCall.logSink != null)
							writeLine(outputStr, globalCall, info);
							
						PetLogger.sendFrameSimple(0,msg == null? null:msg.getLogKey(), outputStr.getBytes());
						PetLogger.markSeen("can't get ");
					}
					
					tmpHashMap.clear();
					
					// Values are already stored and reported at this point, so callers treat this
					// sentinel as done and skip their own storing and reporting.
					return "lEft";					
				}
			} else {			
				String marker = st.nextToken();		
				// The second part is the 1-based occurrence of the regex to use; zero or a
				// negative count never reaches zero in the loop below, so the result is null.
				int i = Integer.valueOf(st.nextToken());
				int methodId = Integer.valueOf(st.nextToken());
		
				Pattern pattern = Pattern.compile(marker);
				Matcher matcher = pattern.matcher(message);
				int nodeId = -1;
				int secondnodeId = -1;
				while (matcher.find()) {
					i--;
					if(i == 0){
						nodeId = matcher.start();
						secondnodeId = matcher.end();
						break;
					}
				}
				
				if(nodeId == -1)
					return null;

				// Method 0 returns the matched text, so rule "\\d+`2`0" on "a1b22" gives "22".
				// Other methods need three more parts; a missing one makes nextToken throw, which
				// is logged and gives null.
				if(methodId == 0)
					return message.substring(nodeId, secondnodeId);
				else {
					String direction, startPattern, endPattern;
					direction = st.nextToken();
					startPattern = st.nextToken();
					endPattern = st.nextToken();
			
					return extractBetween(message, direction, startPattern, endPattern, methodId, nodeId, secondnodeId);
				}
						
			}
			
		} catch (Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth167(1): " + e.getMessage(), e);
		}	
			
		return null;
	
	}
	
	/**
	 * For each "name:rule" entry in nameList, extracts a value from recv_data. A non-empty value
	 * is echoed through writeField and put into globalMap, and an empty or missing one is reported
	 * instead. The prefixes xml@, xpath@ and json@ choose a structured reader, and any other entry
	 * goes through extractRuleValue.
	 */
	public static  void extractFields(HashMap<String, String> globalMap, String recv_data, ArrayList<String> nameList, AbstractSocketSession msg, ScanSettings info, ScenarioRunner globalCall){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public void meth168()");
		
		try {			
			
			Document document=null;
			JsonPayload payloadObj=null;
			
			String fieldName = null;
			String fieldDefine,value=null;
			int i;
			
			int totalFields = nameList.size();
			
			for(i=0; i<totalFields; i++){
				fieldName = nameList.get(i);
				
				// The first colon splits name from rule, and the prefix length (4, 6 or 5) is cut
				// from the name. An entry without a colon makes substring throw, and the outer
				// catch then ends the whole loop.
				int pos = fieldName.indexOf(":");
				
				if(fieldName.startsWith("xml@")){
					fieldDefine = fieldName.substring(pos+1);
					fieldName = fieldName.substring(4,pos);
					value = HttpMessageUtil.readXmlValue(recv_data, fieldName, fieldDefine, globalMap,  info, globalCall);
				} else if(fieldName.startsWith("xpath@")){
					fieldDefine = fieldName.substring(pos+1);
					fieldName = fieldName.substring(6,pos);					
					// The XML document is parsed once and reused for later xpath entries. If
					// parsing fails and the data does not begin with '<', the text before the
					// first '<' is dropped and parsing is tried once more; the document may still
					// stay null.
					if(document == null){
						try {
							document = parseXmlText(recv_data);
						} catch (Exception e){
							if(!recv_data.startsWith("<")){
								pos = recv_data.indexOf("<");
								if(pos>0){									
									// recv_data itself is shortened here, so every later entry, of
									// any kind, sees the trimmed text.
									recv_data = recv_data.substring(pos);
									try {
										document = parseXmlText(recv_data);
									} catch (Exception e1){
									}
								}
							}
						}	
					}
					value = HttpMessageUtil.readXpathValue(document, recv_data, fieldName, fieldDefine, globalMap,  info, globalCall);
				} else if(fieldName.startsWith("json@")){
					fieldDefine = fieldName.substring(pos+1);
					fieldName = fieldName.substring(5,pos);					
					if(payloadObj == null)
						payloadObj = new JsonPayload();

					// Text before the first '{' or '[' is dropped by reassigning recv_data, which
					// again affects the entries that follow.
					if(!recv_data.startsWith("{") && !recv_data.startsWith("[")){
						for(pos=0; pos<recv_data.length(); pos++){
							char c = recv_data.charAt(pos);
							if(c == '{' || c == '['){
								recv_data = recv_data.substring(pos);
								break;
							}
						}
					}
					
					value = HttpMessageUtil.readJsonValue(payloadObj, recv_data, fieldName, fieldDefine);
				} else {	                      		
					fieldDefine = fieldName.substring(pos+1);
					fieldName = fieldName.substring(0,pos);					
					value = extractRuleValue(recv_data,fieldDefine,fieldName, globalMap, msg, info, false, globalCall);
					
					if("lEft".equals(value))
						continue;
				}
				
				// A null or empty value is sent as a "can't get" frame with the full received
				// data; the log sink, if any, gets only the name.
				if(value == null || value.length() == 0){
					if(globalCall.logSink != null)
						writeLine("can't get "+ fieldName, globalCall, info);
					PetLogger.sendFrameSimple(0,msg == null? null:msg.getLogKey(), ("can't get " + fieldName+"\r\n"+recv_data).getBytes());
					PetLogger.markSeen("can't get ");
				} else {
					writeField(fieldName, value,globalCall, info);
					
					globalMap.put(fieldName, value);
				}
			}
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth169():ERROR: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Binary counterpart of extractFields: each entry, after an optional "prefix@" is cut off, is
	 * "name:rule" for extractBytesField. Found values go into globalMap as ISO-8859-1 text, one
	 * character per byte, and misses are reported with the raw data attached.
	 */
	public static  void extractBinaryFields(HashMap<String, String> globalMap, byte[]data, ArrayList<String> nameList ,AbstractSocketSession msg, ScanSettings info, ScenarioRunner globalCall){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public void meth170()");
		
		try {			
			
			String fieldName = null;
			String value;
			int i;
			
			int totalFields = nameList.size();

			int pos;
			String str;
			
			for(i=0; i<totalFields; i++){
				fieldName = nameList.get(i);
				
				// Only a prefix before a '@' at index 1 or later is removed; a name beginning with
				// '@' keeps it.
				pos = fieldName.indexOf("@");
				if(pos > 0){					
					fieldName = fieldName.substring(pos+1);					
				}				
				
				pos = fieldName.indexOf(":");
                value = extractBytesField(data, fieldName.substring(pos+1));
                
				// A name without a colon passes the whole name as the rule and then throws at
				// substring(0, -1), so the outer catch ends the loop.
				if(value == null) {
					if(globalCall.logSink != null)
						writeLine("can't get "+ fieldName.substring(0, pos), globalCall, info);
					PetLogger.sendFrame(0,msg == null? null:msg.getLogKey(), ("can't get "+ fieldName.substring(0, pos)+ "\r\n").getBytes(), data, null);
					PetLogger.markSeen("can't get ");
				} else {
					// Under protocol version 3 the echoed value is a hex dump of the bytes, while
					// globalMap receives the raw text. Encoding back with ISO-8859-1 restores the
					// original bytes, so value.length() equals the byte count.
					if(PetLogger.protocolVersion == 3){
						str = PetLogger.hexDump(value.getBytes("iso-8859-1"), 0, value.length());
						writeField(fieldName.substring(0, pos), str, globalCall, info);
					}
					globalMap.put(fieldName.substring(0, pos), value);
				}
				
			}
			
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth171():ERROR: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Extracts a byte range from data using a rule "start`end`method" and returns it as ISO-8859-1
	 * text. It returns null when the range is not found or the rule cannot be parsed. Methods 0
	 * and 1 locate a start marker; method 0 ends at an end marker and method 1 after a fixed
	 * length. Methods 2 and 3 take start as a byte offset; method 2 reads a length and method 3
	 * drops a number of trailing bytes. Other method numbers give null.
	 */
	public static  String extractBytesField(byte[]data, final String ruleString){
		try {
			StringTokenizer st = new StringTokenizer(ruleString, "`");
			             //start pattern `end pattern`method
			String s = st.nextToken();
			String s2 = st.nextToken();	
			int methodId = Integer.valueOf(st.nextToken());
			
			if(methodId == 0 || methodId == 1 ){
				
				byte[] starray = null, endarray = null;
				// A 0x prefix marks a hex string for NetUtil.hexStringToBytes; other markers are
				// encoded with the platform default charset.
				if(s.startsWith("0x"))
					starray = NetUtil.hexStringToBytes(s);
				else
					starray = s.getBytes(); 
				// Method 1 uses the second part as a length, so only method 0 builds an end
				// marker.
				if(methodId == 0){
					if(s2.startsWith("0x"))
						endarray = NetUtil.hexStringToBytes(s2);
					else
						endarray = s2.getBytes(); 
				} 
				int pos = NetUtil.indexOfBytes(data, 0, data.length, starray,0, starray.length, 0);
				if(pos < 0)
					return null;
				
				// The value begins right after the start marker, which is not part of the result.
				int startpos = pos + starray.length;
				int endpos = 0;
				if(methodId == 0){
					// The end marker is searched from startpos, so bytes of the start marker are
					// never taken as the end; a result below startpos returns null.
					endpos = NetUtil.indexOfBytes(data, 0, data.length, endarray,0, endarray.length, startpos);
					if(endpos < startpos)
						return null;
				} else {
					// A fixed length running past the data is cut to the data end: with a 10-byte
					// buffer, a marker ending at 6 and length 8, the value is bytes 6 to 9.
					endpos = startpos + Integer.valueOf(s2).intValue();
					if(endpos > data.length)
						endpos = data.length;
				}
	
				return new String(data,startpos, endpos-startpos, "iso-8859-1");
			} else if(methodId == 2 || methodId == 3){
				// A start offset at or past the data end gives null; a negative one makes the
				// String constructor throw, which is logged and gives null.
				int startpos = Integer.valueOf(s).intValue();
				if(startpos >= data.length)
					return null;
				int endpos = 0;
				if(methodId == 2){
					endpos = startpos + Integer.valueOf(s2).intValue();
					if(endpos > data.length)
						endpos = data.length;
				} else {
					// Method 3 example: with 20 bytes and rule "4`2`3" the value is bytes 4
					// through 17, leaving out the last two.
					endpos = data.length - Integer.valueOf(s2).intValue();
					if(endpos < startpos)
						return null;
				}	
				
				return new String(data,startpos, endpos-startpos, "iso-8859-1");
				
			}	
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth172():ERROR: " + e.getMessage(), e);
		}
		return null;
	}
	
	public static  String getHTTPCookie(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public boolean meth173()");
		try {
			Pattern pattern = Pattern.compile("([^;, ]+)=([^;, ]+)", 2);
			StringBuilder stringbuffer = null;
			
			// Looks for a Set-Cookie header from index 17 onwards; an empty string is returned
			// when it is absent or has no line end after it.
			int callId = s.indexOf("Set-Cookie:", 17);
			int secondnodeId = s.indexOf("\r\n",callId); 
				
			if(callId>0 && secondnodeId>callId){	
					stringbuffer = new StringBuilder(secondnodeId-callId);
			} else 
				return "";
		
			return stringbuffer.toString();
			
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void getHTTPCookie:"+e.getMessage(), e);
			return "";			
		}	
		
	}
	
	/**
	 * Same loop as extractFields, but for protocol 2 (RTSP) and 3 (SIP) well-known header names
	 * are read by the dedicated getters first. Names not recognised there fall through to the
	 * generic xml@, xpath@, json@ or rule handling. Non-empty values are echoed and stored in
	 * globalMap under the field name.
	 */
	public static  void extractHeaders(HashMap<String, String> globalMap, String recv_data, ArrayList<String> nameList, int protocol, AbstractSocketSession msg, ScanSettings info, ScenarioRunner globalCall){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public void meth174(byte[] recv_data,ArrayList var)");
		
		try {					
			
			
			Document document=null;
			JsonPayload payloadObj=null;
			
			String fieldName = null;
			String fieldDefine,value;
			int pos;
			int i;
			int totalFields = nameList.size();
		
			for(i=0; i<totalFields; i++){
				fieldName = nameList.get(i);
				boolean flag = true;
				value = "";
				
				if(protocol == 2){//rtsp
					if(fieldName.equals(HeaderNames.CSEQ)){
						value = getCSeq(recv_data);
					} else if(fieldName.equals(HeaderNames.SESSION)){
						value = getRtspSession(recv_data);
					} else
						flag = false;
				} else if(protocol == 3){	//sip
					if(fieldName.equals(HeaderNames.CSEQ)){
						value = getCSeqNumber(recv_data);
					} else if(fieldName.equals("Via")){
						value = getVia(recv_data);						
					} else if(fieldName.equals("From")){
						value = getFrom(recv_data);						
					} else if(fieldName.equals("To")){
						value = getTo(recv_data);						
					} else if(fieldName.equals(HeaderNames.CALL_ID)){
						value = getCallId(recv_data);						
					} else if(fieldName.equals(HeaderNames.FROM_TAG)){
						value = getFromTag(recv_data);						
					} else if(fieldName.equals(HeaderNames.TO_TAG)){
						value = getToTag(recv_data);						
					} else if(fieldName.equals(HeaderNames.BRANCH)){
						value = getBranch(recv_data);						
					} else if(fieldName.equals(HeaderNames.URI)){
						// The contact URI is also stored under the fixed key Contact-URI, in
						// addition to the field name at the end of the loop.
						value = getContactUri(recv_data);						
						if(value != null && value.length() > 0)
							globalMap.put("Contact-URI",value);		
					} else if(fieldName.equals("realm")){
						// Searching from index 20 skips the start line. The offset of 7 skips
						// realm=" or nonce=" (opaque=" needs 8), and the value ends at the next
						// double quote. A missing quote makes substring throw, and the outer catch
						// ends the loop.
						pos = recv_data.indexOf(fieldName,20);
						if(pos > 0)
							value  = recv_data.substring(pos+7, recv_data.indexOf("\"",pos+7));
					} else if(fieldName.equals("nonce")){
						pos = recv_data.indexOf(fieldName,20);
						if(pos > 0)
							value  = recv_data.substring(pos+7, recv_data.indexOf("\"",pos+7));
					} else if(fieldName.equals("opaque")){
						pos = recv_data.indexOf(fieldName,20);
						if(pos > 0)
							value  = recv_data.substring(pos+8, recv_data.indexOf("\"",pos+8));
					}	else if(fieldName.equals("Route")){
						// the route set is the reversed Record-Route list
						value = getRecordRoute(recv_data);
					} else if(fieldName.equals("Record-Route")){
						// Record-Route is answered by getRoute, which joins Route values with any
						// Record-Route values not yet present.
						value = getRoute(recv_data);	
					} else if(fieldName.equals("SDP-IP") || fieldName.equals("SDP-AudioPort") || fieldName.equals("SDP-VideoPort"))	{
						// The three SDP names are filled together by parseSdp, and only when
						// SDP-IP is not yet in globalMap. The continue skips the generic reporting
						// and storing, so a missing SDP value is not reported.
						value = globalMap.get("SDP-IP");	
						if(value == null)
							parseSdp(recv_data, globalMap);
						continue;
					} else if(fieldName.equals("RSeq")){						
						// The value runs from after "RSeq: " to the end of that line.
						pos = recv_data.indexOf("RSeq: ",20);
						if(pos > 0)
							value = recv_data.substring(pos+6, recv_data.indexOf("\r\n",pos));
					} else
						flag = false;		
				} else
					flag = false;		
				
				if(!flag){
					pos = fieldName.indexOf(":");
					
					if(fieldName.startsWith("xml@")){
						fieldDefine = fieldName.substring(pos+1);
						fieldName = fieldName.substring(4,pos);
						value = HttpMessageUtil.readXmlValue(recv_data, fieldName, fieldDefine, globalMap,  info, globalCall);
					} else if(fieldName.startsWith("xpath@")){
						fieldDefine = fieldName.substring(pos+1);
						fieldName = fieldName.substring(6,pos);					
						if(document == null){
							// Here the XML body is taken after the first blank line, which ends
							// the headers; without one the document stays null.
							pos = recv_data.indexOf("\r\n\r\n");
							if(pos > 0)
								try {
									document = parseXmlText(recv_data.substring(pos+4));
								} catch (Exception e){

								}
						}
						value = HttpMessageUtil.readXpathValue(document, recv_data, fieldName, fieldDefine, globalMap,  info, globalCall);
					} else if(fieldName.startsWith("json@")){
						fieldDefine = fieldName.substring(pos+1);
						fieldName = fieldName.substring(5,pos);					
						// The headers are cut off once, at the first json entry, and recv_data
						// keeps only the body for the later entries of the loop.
						if(payloadObj == null){
							payloadObj = new JsonPayload();
							pos = recv_data.indexOf("\r\n\r\n");
							if(pos > 0)
								recv_data = recv_data.substring(pos+4);
						}
						value = HttpMessageUtil.readJsonValue(payloadObj, recv_data, fieldName, fieldDefine);
					} else {	                      		
						fieldDefine = fieldName.substring(pos+1);
						fieldName = fieldName.substring(0,pos);					
						value = extractRuleValue(recv_data,fieldDefine,fieldName, globalMap, msg, info, false, globalCall);
						
						if("lEft".equals(value))
							continue;
					}
				}
				
				// Empty values, including the "" that a getter returns on a miss, are reported and
				// skipped.
				if(value == null || value.length() == 0){     	
					if(globalCall.logSink != null)
						writeLine("can't get "+ fieldName, globalCall, info);
					PetLogger.sendFrameSimple(0,msg == null? null:msg.getLogKey(), ("can't get " + fieldName+"\r\n" + recv_data).getBytes());
					PetLogger.markSeen("can't get ");
					continue;
				}
						
				writeField(fieldName, value, globalCall, info);
				globalMap.put(fieldName, value);
			}
							
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth175():ERROR: " + e.getMessage(), e);
		}
	}
	
	public static  String getCallId(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth176()");
		try {
			// Starts at index 16 to pass the start line, skips the 8 characters of Call-ID: and
			// trims the rest of the line. Returns "" when the header or its line end is missing.
			int callId = s.indexOf("Call-ID:",16);
			if(callId > 0){
				int secondnodeId = s.indexOf("\r\n",callId);
				if(secondnodeId >= 0)
					return s.substring(callId+8, secondnodeId).trim(); 
				else
					return "";
			} else	 
				return "";
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public String getSIPCallID:"+e.getMessage(), e);
			return "";
		}
	}
	
	public static  String getRtspSession(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth177()");
		
		try {			
			
			// Returns the whole rest of the Session line, trimmed, so any parameters after the
			// identifier stay in the value.
			int pos = s.indexOf("Session:",14);
			if(pos > 0){
				int secondnodeId = s.indexOf("\r\n", pos);
				
				if(secondnodeId >= 0)
					return s.substring(pos+8, secondnodeId).trim();
				else
					return "";
			} else
				return "";
			
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public String getRTSPSession:"+e.getMessage(), e);
			return "";
		}
	}
	
	public static  String getFromTag(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public void meth178()");
		
		String value = "";
		try {		
			
			int nodeId = 0;	    
			int routeindex = 0;
				
				// Takes everything after tag= up to the end of the From line, but only when tag=
				// occurs before that line end and at least one character follows it; otherwise "".
				// Parameters after the tag stay in the value.
				nodeId = s.indexOf("From:",16);
				if(nodeId > 0){					
					routeindex = s.indexOf("tag=",nodeId+2);
					int secondnodeId = s.indexOf("\r\n",nodeId+2);
					if(routeindex > 0 && routeindex<secondnodeId && secondnodeId > routeindex+4)
						value = s.substring(routeindex+4, secondnodeId);
				}
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth179():ERROR: " + e.getMessage(), e);
		}
		
		return value;
		
	}
	
	public static  String getToTag(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public void meth180()");
		String value = "";
		try {		
			
			int nodeId = 0;	    
			int routeindex = 0;
				
				// Same steps as getFromTag for the To line; here the search text includes the
				// space after the colon.
				nodeId = s.indexOf("To: ",16);
				if(nodeId > 0){					
					routeindex = s.indexOf("tag=",nodeId+2);
					int secondnodeId = s.indexOf("\r\n",nodeId+2);
					if(routeindex>0 && routeindex+4 < secondnodeId)
						value = s.substring(routeindex+4, secondnodeId);
				}
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth181():ERROR: " + e.getMessage(), e);
		}
		
		return value;	
	}
	
	public static  String getBranch(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth182()");
		try {
			
			// The search starts at index 40, past the start line. The value ends at the next ';'
			// when that comes before the line end, otherwise at the line end: "branch=abc;rport"
			// gives "abc". An empty value gives "".
			int callId = s.indexOf("branch=",40);
			String value = "";
			if(callId>0) {
				int secondnodeId = s.indexOf("\r\n",callId+2);
				int destnodeId = s.indexOf(";",callId+2);
				if(destnodeId>0 && destnodeId < secondnodeId){
					if(destnodeId>callId+7)
						value = s.substring(callId+7, destnodeId);
				} else
					if(secondnodeId>callId+7)
						value = s.substring(callId+7, secondnodeId);
			}
			return value;
				
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth183():ERROR: " + e.getMessage(), e);
			return "";
		}	
	}
	
	public static  String getCSeqNumber(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth184()");
		try {			
			
			// Returns only the sequence number: "CSeq: 314 INVITE" gives "314". A missing header
			// gives "0" and an empty number gives "".
			int pos = s.indexOf("CSeq: ",16);
			String value = "0";
			if(pos > 0){
				int secondnodeId = s.indexOf(" ", pos+6);
				if(secondnodeId > pos+6)
					value = s.substring(pos+6, secondnodeId);
				else
					value = "";
			}
			return value;
			
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth185():ERROR: " + e.getMessage(), e);
			return "";
		}
	}
	
	public static  String getCSeq(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth186()");
		try {			
			
			// Unlike getCSeqNumber, keeps the whole value of the line, so "CSeq: 2" gives "2" and
			// "CSeq: 314 INVITE" gives "314 INVITE"; a missing header gives "0".
			int pos = s.indexOf("CSeq: ",16);
			String value = "0";
			if(pos > 0){
				int secondnodeId = s.indexOf("\r\n", pos+6);
				if(secondnodeId > pos+6)
					value = s.substring(pos+6, secondnodeId);
				else
					value = "";
			}
			return value;
			
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth187():ERROR: " + e.getMessage(), e);
			return "";
		}
	}
	
	public static  String getVia(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth188()");
		try {			
			
			// Collects the values of all Via lines in message order, trims them and joins them
			// with commas; the trailing comma is dropped before returning.
			int nodeId = s.indexOf("Via:",16);
			if(nodeId < 0)
				return "";
			int secondnodeId = s.indexOf("\r\n",nodeId);
			StringBuilder value = new StringBuilder(secondnodeId-nodeId);
			while(nodeId >= 0){
				if(secondnodeId>0)
					value.append(s.substring(nodeId+4,secondnodeId).trim()).append(",");
				nodeId = s.indexOf("Via:",nodeId+4);
				secondnodeId = s.indexOf("\r\n",nodeId);
			}
			
			if(value.length()<1)
				return "";
			else
				return value.substring(0, value.length()-1);
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth189():ERROR: " + e.getMessage(), e);
			return "";
		}	
	}
	
	public static  String getFrom(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth190()");
		try{
			// Returns the trimmed value after the 5-character header name, or "" when the header
			// or its line end is missing.
			int callId = s.indexOf("From:",16);
			if(callId > 0){
				int secondnodeId = s.indexOf("\r\n",callId);
				if(secondnodeId >= 0)
					return s.substring(callId+5, secondnodeId).trim();
				else
					return "";
			} else
				return "";
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth191():ERROR: " + e.getMessage(), e);
			return "";
		}
	}
	
	public static  String getTo(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth192()");
		try{
			// Same steps as getFrom with the 3-character name To:.
			int callId = s.indexOf("To:",16);
			if(callId > 0){
				int secondnodeId = s.indexOf("\r\n",callId);
				if(secondnodeId >= 0)
					return s.substring(callId+3, secondnodeId).trim();
				else
					return "";
			} else
				return "";
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth193():ERROR: " + e.getMessage(), e);
			return "";
		}
	}
	
	public static  String getContactUri(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth194()");
		try {			
			
			// Takes the text between the first '<' and '>' after Contact:, and only when both lie
			// on that line: "Contact: <uri>;expires=60" gives "uri". Otherwise the result is "".
			int callId = s.indexOf("Contact:",16);
			if(callId > 0){
				int secondnodeId = s.indexOf("\r\n",callId);
				
				int startnodeId = s.indexOf("<", callId);
				int destnodeId = s.indexOf(">", callId);
				if( destnodeId > 0 && startnodeId > 0 && startnodeId < destnodeId && destnodeId < secondnodeId)
					return s.substring(startnodeId+1, destnodeId);
				else
					return "";
			} else
				return "";
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth195():ERROR: " + e.getMessage(), e);
			return "";
		}
	}
	
	public static  String getRecordRoute(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth196()");
		try {			
			
			// Gathers every Record-Route value in message order, then reverses the comma-separated
			// entries. Lines "A" and "B,C" give "A,B,C," and then "C,B,A"; entries are split at
			// every comma, so several entries on one line are reversed as well.
			int pos = s.indexOf("Record-Route:",16);
			if(pos < 0)
				return "";
			int secondnodeId = s.indexOf("\r\n",pos);
			StringBuilder str = new StringBuilder(secondnodeId-pos);
			while(pos >= 0){
				if(secondnodeId>0)
					str.append(s.substring(pos+13,secondnodeId).trim()).append(",");
				pos = s.indexOf("Record-Route:",pos+13);
				secondnodeId = s.indexOf("\r\n",pos);
			}
			
			if(str.length()<1)
				return "";
			else {
				// reverse the order of the entries
				StringBuilder value = new StringBuilder(str.length());
				StringTokenizer st = new StringTokenizer(str.toString(), ",");
				while (st.hasMoreElements()) {
					value.insert(0,st.nextToken()+",");
				}
				return value.substring(0, value.length()-1);
			}
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth197():ERROR: " + e.getMessage(), e);
			return "";
		}
	}
	
	public static  String getRoute(String s){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public String meth198()");
		
		try {		
			
			// Joins the values of every Route line with commas, then appends each Record-Route
			// value that is not already contained as a substring of the result, so repeats are
			// skipped.
			int pos = s.indexOf("Route:",16);
			if(pos < 0)
				return "";
			int secondnodeId = s.indexOf("\r\n",pos);
			StringBuilder str = new StringBuilder(secondnodeId-pos);
			
			while(pos >= 0){
				if(secondnodeId>0){
					if(str.length() > 0)
						str.append(",");
					str.append(s.substring(pos+6,secondnodeId).trim());
				}
				pos = s.indexOf("Route:",pos+6);
				secondnodeId = s.indexOf("\r\n",pos);
			}
			
			//append RECORD-ROUTE
			pos = s.indexOf("Record-Route:");
			
			while(pos >= 0){
				secondnodeId = s.indexOf("\r\n",pos);
				if(secondnodeId>0){
					String routeValue = s.substring(pos+13,secondnodeId).trim();
					if(str.indexOf(routeValue) < 0){
						if(str.length() > 0)
							str.append(",");
						str.append(routeValue);
					}
				}
				pos = s.indexOf("Record-Route:",pos+13);
			}
	
			return str.toString();
			
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth199():ERROR: " + e.getMessage(), e);
			return "";
		}
	}
	
	public static  void parseSdp(String s, HashMap<String, String> globalMap){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public void meth200()");
		
		try {			
			
			// Uses the last v=0, so with several SDP bodies the final one is read. A miss from
			// indexOf gives -1 plus the offset, which the checks below catch: 8 for c=IN IP and 7
			// for the m= lines.
			int pos = s.lastIndexOf("v=0");
			if(pos < 0)
				return;
			// Adding 9 skips "c=IN IP4 " including the address-type digit and the space; the
			// address runs to the line end, and without a line end nothing is stored.
			int pos1 = s.indexOf("c=IN IP",pos)+9;
			if(pos1 <= 9)
				return;
			int endPos = s.indexOf("\r\n",pos1);
			if(endPos <= 0)
				return;
			
			globalMap.put("SDP-IP", s.substring(pos1,endPos));	
	
			// Adding 8 skips "m=audio " so the port runs to the next space; the video line below
			// is read the same way.
			pos1 = s.indexOf("m=audio",pos)+8;
			if(pos1 > 9){
				endPos = s.indexOf(" ",pos1);
				if(endPos > 0)  
					globalMap.put("SDP-AudioPort", s.substring(pos1,endPos));
			}
			
			pos1 = s.indexOf("m=video",pos)+8;
			if(pos1 > 9){
				endPos = s.indexOf(" ",pos1);
				if(endPos > 0)  
					globalMap.put("SDP-VideoPort", s.substring(pos1,endPos));
			}
					
		} catch (Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public void meth201():"+e.getMessage(), e);
		}
	}
	
	/**
	 * Computes the digest-access response without qop: the MD5 of HA1, nonce and HA2, where HA1
	 * hashes name:realm:password and HA2 hashes method:uri.
	 */
	public static  String computeDigest(String method, String uri, String realm, String nonce, String password, String name){
		
		String HA1 = md5Hex(name + ":" + realm + ":" + password);
		String HA2 = md5Hex(method + ":" + uri);
		String Response = md5Hex(HA1 + ":" + nonce + ":" + HA2);
		
		return Response;		
	}
	
	public static  String md5Hex(String s) {
		try {		
			
	        // The string is hashed in the platform default charset. Adding 0x100 forces three hex
	        // digits and substring(1,3) keeps the low two, so byte 0x0A becomes "10a" and then
	        // "0a"; the result is 32 lower-case digits.
	        byte[] bytes = MessageDigest.getInstance("MD5").digest(s.getBytes());
	        StringBuilder str = new StringBuilder();
	        for (int n = 0; n < bytes.length; n++) 
	            str.append(Integer.toHexString(
	                    0x0100 + (bytes[n] & 0x00FF)).substring(1, 3));
	        return str.toString();
		    
		} catch (NoSuchAlgorithmException e) {
			// A runtime without MD5 yields a single space instead of throwing.
			return " ";
	    }
	}
	
	/**
	 * Variant for qop=auth: nc, cnonce and the word auth are inserted between nonce and HA2 in the
	 * final hash.
	 */
	public static  String computeDigestAuth(String method, String uri, String realm, String nonce, String password, String name,String nc, String cnonce){
		
		String HA1 = md5Hex(name + ":" + realm + ":" + password);
		String HA2 = md5Hex(method + ":" + uri);
		String Response = md5Hex(HA1 + ":" + nonce +":" + nc + ":"+ cnonce +":auth:" + HA2);
		
		return Response;		
	}
	
	public static  boolean bytesStartWith(byte[]pdata, int pos, String klse){
		if(PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo(getLogTag(), "public boolean meth202()");
		
		try {
			// Decodes klse.length() bytes at pos with the default charset; a range past the array
			// end throws and is logged, giving false.
			if(new String(pdata,pos,klse.length()).equals(klse))
				return true;
		} catch(Exception e){
			PetLogger.logErrorWithException(getLogTag(), "public boolean meth203():"+e.getMessage(), e);
		}
		
		return false;
	}
	
	/**
	 * Echoes name=value only under protocol version 3. When a log sink is set, the record goes to
	 * the scenario's sink with the value 2 passed; otherwise it goes out as a PetLogger frame of
	 * name, "=" and value.
	 */
	public static  void writeField(String fieldName, String value, ScenarioRunner globalCall, ScanSettings info){
		
		if(PetLogger.protocolVersion != 3) return;
		
		if(globalCall.logSink != null){
			StringBuilder output = new StringBuilder(fieldName.length()+value.length()+4);
			output.append(fieldName).append("=").append(value);
			
			byte[] b = output.toString().getBytes();
			globalCall.writeRecord(b, 0, b.length, true, info,2, globalCall.scenario.encoding);
		} else 
			PetLogger.sendFrame(2,null,fieldName.getBytes(),"=".getBytes(),value.getBytes());

	}

	public static  void writeLine(String value, ScenarioRunner globalCall, ScanSettings info) throws Exception{
		// scenario.encoding serves as the charset name. An unknown name throws to the caller.
		byte[] b = value.getBytes(globalCall.scenario.encoding);
		// Writes to the same sink as writeField, but passes 100 and runs under any protocol
		// version; every caller here checks first that logSink is set.
		globalCall.writeRecord(b, 0, b.length, true, info,100, globalCall.scenario.encoding);
	}
	
	/**
	 * Constant tag passed to each logInfo and logErrorWithException call in this class.
	 */
	public static  String getLogTag(){
		return "PET68";
	}
	
	/**
	 * Parses the text with dom4j; external general and parameter entities are not resolved and
	 * external DTDs are not loaded. Parse errors propagate to the callers, which catch them and
	 * leave the document null.
	 */
	private static Document parseXmlText(String text) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(text));
	}
	
	
}
