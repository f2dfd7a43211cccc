package telleRa;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

//used to generate a more detail error info when do the request
public class DebugLog {

	public static byte[] messageBytes53 = new byte[] { 113, 117, 101, 114, 121, 32,
			91 };
	public static byte[] messageBytes52 = new byte[] { 93, 32, 102, 111, 114, 109, 32,
			100, 110, 115, 40, 98, 97, 108, 97, 110, 99, 101, 41 };
	public static byte[] messageBytes51 = new byte[] { 102, 97, 105, 108, 101, 100,
			32, 98, 101, 99, 97, 117, 115, 101, 32, 110, 111, 116, 32, 101,
			120, 101, 99, 117, 116, 101 };
	public static byte[] messageBytes50 = new byte[] { 114, 101, 99, 101, 105, 118,
			101, 32, 109, 101, 100, 105, 97, 46 };
	public static byte[] messageBytes49 = new byte[] { 99, 97, 110, 39, 116, 32, 103,
			101, 116, 32, 77, 101, 100, 105, 97 };
	public static byte[] messageBytes48 = new byte[] { 99, 97, 110, 39, 116, 32, 103,
			101, 116, 32, 68, 115, 116, 45, 77, 101, 100, 105, 97 };
	public static byte[] messageBytes47 = new byte[] { 109, 97, 107, 101, 32, 115,
			117, 114, 101, 32, 67, 105, 112, 104, 101, 114, 83, 117, 105, 116,
			101, 115, 32, 111, 114, 32, 118, 101, 114, 115, 105, 111, 110, 32,
			114, 105, 103, 104, 116, 33 };
	public static byte[] messageBytes46 = new byte[] { 109, 97, 107, 101, 32, 115,
			117, 114, 101, 32, 67, 105, 112, 104, 101, 114, 83, 117, 105, 116,
			101, 115, 32, 111, 114, 32, 118, 101, 114, 115, 105, 111, 110, 32,
			114, 105, 103, 104, 116, 33 };
	public static byte[] messageBytes45 = new byte[] { 114, 101, 99, 101, 105, 118,
			101, 32 };
	public static byte[] messageBytes44 = new byte[] { 32, 111, 118, 101, 114, 32,
			116, 105, 109, 101 };
	public static byte[] messageBytes43 = new byte[] { 32, 98, 117, 116, 32, 114, 101,
			99, 101, 105, 118, 101, 32 };
	public static String responseLeftAtMessage = "response data left at ";
	public static byte[] messageBytes41 = new byte[] { 32, 114, 101, 99, 101, 105,
			118, 101, 32, 109, 101, 115, 115, 97, 103, 101, 32, 110, 111, 116,
			32, 98, 101, 103, 105, 110, 32, 119, 105, 116, 104, 32, 39, 72, 84,
			84, 80, 47, 39 };
	public static byte[] messageBytes40 = new byte[] { 104, 111, 112, 101, 32 }; 
	public static byte[] messageBytes39 = new byte[] { 32, 98, 117, 116 };
	public static byte[] messageBytes38 = new byte[] { 32, 91, 104, 111, 112, 101, 32,
			116, 105, 109, 101, 32, 61, 32 }; 
	public static byte[] messageBytes37 = new byte[] { 32, 115, 101, 114, 118, 101,
			114, 32, 99, 108, 111, 115, 101, 32, 116, 99, 112 }; 
	public static byte[] messageBytes36 = new byte[] { 32, 119, 104, 101, 110, 32,
			114, 101, 99, 101, 105, 118, 105, 110, 103, 32, 98, 111, 100, 121 }; 
	public static String hopeText = new String(messageBytes40); 
	public static byte[] messageBytes34 = new byte[] { 99, 114, 101, 97, 116, 101, 32,
			99, 111, 110, 110, 101, 99, 116, 105, 111, 110, 32, 102, 97, 105,
			108, 101, 100, 32, 97, 116, 32, 102, 105, 114, 115, 116, 32, 114,
			101, 113, 117, 101, 115, 116 }; 
	public static byte[] messageBytes33 = new byte[] { 99, 114, 101, 97, 116, 101,
			32, 99, 111, 110, 110, 101, 99, 116, 105, 111, 110, 32, 102, 97,
			105, 108, 101, 100 }; 
	public static byte[] messageBytes32 = new byte[] { 115, 101, 110, 100, 32, 100,
			97, 116, 97, 32, 102, 97, 105, 108, 101, 100, 44, 32, 109, 97, 121,
			98, 101, 32, 110, 101, 116, 119, 111, 114, 107, 32, 100, 105, 115,
			99, 111, 110, 110, 101, 99, 116, 32, 111, 114, 32, 116, 99, 112,
			32, 99, 108, 111, 115, 101, 100, 40, 114, 101, 99, 101, 105, 118,
			101, 32, 102, 105, 110, 41 }; 
	public static byte[] messageBytes31 = new byte[] { 115, 101, 110, 100, 32, 85,
			68, 80, 32, 70, 97, 105, 108, 101, 100, 46, 32, 100, 101, 115,
			116, 105, 110, 97, 116, 105, 111, 110, 32, 73, 80, 32, 101, 114,
			114, 111, 114, 32, 111, 114, 32, 99, 97, 110, 39, 116, 32, 112,
			105, 110, 103, 32, 105, 116 }; 
	public static byte[] messageBytes30 = new byte[] { 103, 101, 116, 32, 105, 112,
			32, 102, 111, 114, 32 }; 
	public static byte[] messageBytes29 = new byte[] { 32, 102, 114, 111, 109, 32,
			100, 110, 115, 32, 102, 97, 105, 108, 101, 100 }; 
	public static byte[] messageBytes28 = new byte[] { 99, 114, 101, 97, 116, 101,
			32 }; 
	public static byte[] messageBytes27 = new byte[] { 32, 102, 97, 105, 108, 101,
			100 }; 
	public static byte[] messageBytes26 = new byte[] { 32, 98, 101, 99, 97, 117, 115,
			101, 32, 115, 115, 108, 32, 101, 114, 114, 111, 114, 32, 111, 114,
			32, 97, 108, 101, 114, 116 };
	public static byte[] messageBytes25 = new byte[] { 32, 98, 117, 116, 32, 104, 116,
			116, 112, 115, 32, 100, 101, 99, 111, 100, 101, 32, 101, 114, 114,
			111, 114, 32 }; 
	public static byte[] messageBytes24 = new byte[] { 101, 110, 99, 111, 100, 101,
			32, 100, 97, 116, 97, 32, 116, 111, 32, 115, 115, 108, 32, 102, 97,
			105, 108, 101, 100 };
	public static byte[] messageBytes23 = new byte[] { 99, 97, 110, 39, 116, 32, 102,
			105, 110, 100, 32 }; 
	public static byte[] messageBytes22 = new byte[] { 114, 101, 99, 101, 105, 118,
			101, 32, 116, 105, 109, 101, 111, 117, 116 }; 
	public static String firstReceiveText = new String(new byte[] { 102, 105, 114,
			115, 116, 32, 114, 101, 99, 101, 105, 118, 101 }); 
	public static byte[] callSendFailedNoDataBytes = "call TelleRaImpl failed when send. data = null"
			.getBytes();
	public static byte[] callReceiveFailedNoDataBytes = "call TelleRaImpl failed when receive. data = null"
			.getBytes();
	public static byte[] callWhenSendBytes = "call TelleRaImpl when send" 
			.getBytes();
	public static byte[] callWhenReceiveBytes = "call TelleRaImpl when receive" 
			.getBytes();
	public static byte[] contentDataPlaceholder = "{Content Data}".getBytes(); 
	public static String sslTag = "ssl";
	public static String dnsTag = "dns";
	public static String connectionFailedMessage = "connection failed";
	public static String tlsFailedMessage = "tls failed";
	public static String receiveFinMessage = "receive fin";
	public static String receivingBodyMessage = "receiving body";
	public static String overTimeMessage = "over time";
	public static String serverCloseTcpMessage = "server close tcp";
	public static String notHttp1Message = "not begin with 'HTTP/1'";
	public static String uploadFileFailedMessage = "uploadFile failed";
	public static String cantFindFileMessage = "can' find file";
	public static String encodingTag = "encoding"; 
	public static String readContentLengthMessage = "read content_length";
	public static String cantFindMessage = "can't find";
	public static String mediaLabel = "Media";

	public static void writeFlowgraphLog(ScanSettings[] treeArray, String strowName,
			byte[] rowContentBytes, ArrayList<Integer> protocolWeightArray, byte[] comeFrom,
			byte[] intLeftArray, boolean showAll, int rowType) {

		if (!PetLogger.logEnabled) {
			return;
		}

		StringBuilder weightBuffer = new StringBuilder(128);
		if (strowName != null)
			weightBuffer.append(strowName);
		weightBuffer.append("flowgraph:\n");
		if (protocolWeightArray != null) {
			int arrayLen = protocolWeightArray.size() - 1;
			for (int nodeIndex = 0; nodeIndex < arrayLen; nodeIndex++) {
				appendFlowNode(treeArray, weightBuffer, protocolWeightArray
						.get(nodeIndex));
				weightBuffer.append("-->");
			}
			appendFlowNode(treeArray, weightBuffer, protocolWeightArray
					.get(arrayLen));
		}
		if (comeFrom != null) {
			weightBuffer.append(". failed because:\r\n");
			try {
				ByteArrayOutputStream byteOs = new ByteArrayOutputStream(
						comeFrom.length
								+ (intLeftArray == null ? 0
										: intLeftArray.length));
				if (intLeftArray != null) {
					byteOs.write("------send\r\n".getBytes());
					// skip the 8-byte header of type 1 rows when alignment is enabled
					if((ConnectionRegistry.alignEnabled) && (rowType==1)){
						if(showAll)
							byteOs.write(intLeftArray,8,intLeftArray.length-8);
						else
							byteOs.write(PetLogger.hexDump(intLeftArray,8,intLeftArray.length-8).getBytes());						
					}else{
						if (showAll)
							byteOs.write(intLeftArray);
						else
							byteOs.write(PetLogger.hexDump(intLeftArray, 0,
							intLeftArray.length).getBytes());
					}
				}
				byteOs.write("------receive\r\n".getBytes());

				PetLogger.sendFrame(0, rowContentBytes,
						weightBuffer.toString().getBytes(), byteOs
								.toByteArray(), comeFrom);
				byteOs.close();
				byteOs = null;
			} catch (Exception e) {
			}
		} else {
			PetLogger.sendFrameSimple(0, rowContentBytes, weightBuffer.toString()
					.getBytes());
		}
	}

	public static void appendFlowNode(ScanSettings[] arrayNode,
			StringBuilder weightBuffer, int nodeIndex) {

		if ((arrayNode[nodeIndex].lookupTable.ratioValue == null)
				|| (arrayNode[nodeIndex].lookupTable.ratioValue.length() == 0)) {
			if (arrayNode[nodeIndex].label == null) {
				switch (arrayNode[nodeIndex].sizeCode) {
				case 1:
					weightBuffer.append("unexpected");
					break;
				case 2:
					weightBuffer.append("branch");
					break;
				case 3:
					weightBuffer.append("link");
					break;
				case 4:
					weightBuffer.append("success");
					break;
				case 5:
					weightBuffer.append("fail");
					break;
				case 6:
					weightBuffer.append("loop");
					break;
				case 7:
					weightBuffer.append("if");
					break;
				case 8:
					weightBuffer.append("timeout");
					break;
				case 9:
					weightBuffer.append("other");
					break;
				case 12:
					weightBuffer.append("processVar");
					break;
				case 13:
					weightBuffer.append("thinkTime");
					break;
				case 14:
					weightBuffer.append("start transaction");
					break;
				case 15:
					weightBuffer.append("end transaction");
					break;
				case 16:
					weightBuffer.append("statistic");
					break;
				case 17:
					weightBuffer.append("media");
					break;
				}
			} else
				weightBuffer.append(arrayNode[nodeIndex].label);
		} else {
			weightBuffer.append(arrayNode[nodeIndex].lookupTable.ratioValue);
		}

	}

	public static void writeLogWithTail(String strowName, byte[] rowContentBytes,
			byte[] messageContentBytes, byte[] comeFrom, String strUri, HashMap<String,String> byteConnectionSet,byte[] tailBytes) {

		if (!PetLogger.logEnabled) {
			return;
		}
		try {
			int intRowLen = (messageContentBytes == null ? 0 : messageContentBytes.length)
					+ (comeFrom == null ? 0 : comeFrom.length)
					+ strUri == null ? 0 : 60;
			ByteArrayOutputStream byteOs = new ByteArrayOutputStream(intRowLen);
			if (messageContentBytes != null)
				byteOs.write(messageContentBytes);
			if (comeFrom != null)
				byteOs.write(comeFrom);
			if (strUri != null) {
				byteOs.write(new byte[] { 32, 97, 116, 32 }); 
				byteOs.write(NetUtil.replaceFirstBrace(strUri, byteConnectionSet)
						.getBytes());
			}
			if(tailBytes!=null){
				byteOs.write((char)13);
				byteOs.write((char)10);
				byteOs.write(tailBytes);
			}
			PetLogger.sendFrame(0, rowContentBytes, strowName.getBytes(), byteOs
					.toByteArray(), null);
			byteOs.close();
			byteOs = null;
		} catch (Exception e) {
			PetLogger.logErrorWithException("CreateFailedLog",
					"public void meth482():" + e.getMessage(), e);
		}
	}

	public static void writeLog(String strowName, byte[] rowContentBytes,
			byte[] messageContentBytes, byte[] comeFrom, String strUri, HashMap<String,String> byteConnectionSet) {
		writeLogWithTail(strowName, rowContentBytes, messageContentBytes, comeFrom, strUri, byteConnectionSet,null);
	}
	public static void initialize() {
		return;
	}
}
