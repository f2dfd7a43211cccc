package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Byte and text helpers: searching and numbers in byte arrays, files, IP address forms, and the
 * {name} variables of scripts and request templates.
 */
public class NetUtil {

	/**
	 * Resolved host addresses by host name.
	 */
	public static ConcurrentHashMap<String, byte[]> addressCache = new ConcurrentHashMap<String, byte[]>();

	/**
	 * Folder that saved response bodies go under; the start sets it, "" is the working folder.
	 */
	public static String rootDir = "";

	/**
	 * Index of target (targetOffset, targetCount) in source (sourceOffset, sourceCount) at or after
	 * fromIndex, counted from sourceOffset; -1 when absent.
	 */
	public static int indexOfBytes(byte[] source, int sourceOffset, int sourceCount, byte[] target, int targetOffset,
			int targetCount, int fromIndex) {
		if (fromIndex < 0)
			fromIndex = 0;
		for (int i = fromIndex; i <= sourceCount - targetCount; i++) {
			if (matchesAt(source, sourceOffset + i, target, targetOffset, targetCount))
				return i;
		}
		return -1;
	}

	/**
	 * Last index of target in source at or before fromIndex, counted as in indexOfBytes.
	 */
	public static int lastIndexOfBytes(byte[] source, int sourceOffset, int sourceCount, byte[] target,
			int targetOffset, int targetCount, int fromIndex) {
		for (int i = Math.min(fromIndex, sourceCount - targetCount); i >= 0; i--) {
			if (matchesAt(source, sourceOffset + i, target, targetOffset, targetCount))
				return i;
		}
		return -1;
	}

	static boolean matchesAt(byte[] source, int at, byte[] target, int targetOffset, int targetCount) {
		for (int j = 0; j < targetCount; j++) {
			if (source[at + j] != target[targetOffset + j])
				return false;
		}
		return true;
	}

	public static int readBigEndianInt(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}

	public static int readLittleEndianInt(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}

	/**
	 * Writes the low length bytes of value at offset, most significant first.
	 */
	public static void writeLongBigEndian(long value, int length, byte[] buffer, int offset) {
		for (int i = length - 1; i >= 0; i--) {
			buffer[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	/**
	 * The file's bytes from offset to its end.
	 */
	public static byte[] getDataFromFile(String path, int offset) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			in.skip(offset);
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * The whole file, or null when there is no such file.
	 */
	public static byte[] readFileBytes(String path) throws IOException {
		if (!new File(path).isFile())
			return null;
		return getDataFromFile(path, 0);
	}

	/**
	 * "0x0d0a" or "0d0a" to its bytes.
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	public static boolean isValidIpv4(String host) {
		if (host == null)
			return false;
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3)
				return false;
			for (int i = 0; i < part.length(); i++) {
				if (!Character.isDigit(part.charAt(i)))
					return false;
			}
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}

	public static boolean isValidIpv6(String host) {
		return host != null && host.indexOf(':') >= 0 && expandIpv6(host) != null;
	}

	public static byte[] ipv4ToBytes(String host) {
		String[] parts = host.split("\\.");
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++)
			bytes[i] = (byte) Integer.parseInt(parts[i]);
		return bytes;
	}

	/**
	 * Bytes of an address in expandIpv6's form.
	 */
	public static byte[] ipv6ToBytes(String host) {
		String[] groups = host.split(":");
		byte[] bytes = new byte[16];
		for (int i = 0; i < 8; i++)
			writeLongBigEndian(Integer.parseInt(groups[i], 16), 2, bytes, i * 2);
		return bytes;
	}

	/**
	 * Eight groups of four lower-case hex digits, e.g. "::1" gives
	 * "0000:0000:0000:0000:0000:0000:0000:0001"; null when host is no IPv6 address.
	 */
	public static String expandIpv6(String host) {
		int gap = host.indexOf("::");
		if (gap != host.lastIndexOf("::"))
			return null;
		String[] head = gap < 0 ? host.split(":", -1) : splitGroups(host.substring(0, gap));
		String[] tail = gap < 0 ? new String[0] : splitGroups(host.substring(gap + 2));
		int missing = 8 - head.length - tail.length;
		if (gap < 0 ? missing != 0 : missing < 1)
			return null;
		StringBuilder sb = new StringBuilder(39);
		for (int i = 0; i < 8; i++) {
			String group = i < head.length ? head[i] : i < head.length + missing ? "0" : tail[i - head.length - missing];
			if (group.length() == 0 || group.length() > 4)
				return null;
			for (int j = 0; j < group.length(); j++) {
				if (Character.digit(group.charAt(j), 16) < 0)
					return null;
			}
			if (i > 0)
				sb.append(':');
			sb.append("0000", group.length(), 4).append(group.toLowerCase());
		}
		return sb.toString();
	}

	static String[] splitGroups(String part) {
		return part.length() == 0 ? new String[0] : part.split(":", -1);
	}

	/**
	 * The short form: leading zeros dropped and the longest run of two or more zero groups written
	 * "::". Text without ':' is returned as it is.
	 */
	public static String compressIpv6(String host) {
		if (host.indexOf(':') < 0)
			return host;
		String[] groups = expandIpv6(host).split(":");
		int bestStart = -1, bestLength = 1;
		for (int i = 0; i < 8; i++) {
			int j = i;
			while (j < 8 && Integer.parseInt(groups[j], 16) == 0)
				j++;
			if (j - i > bestLength) {
				bestStart = i;
				bestLength = j - i;
			}
			i = Math.max(i, j);
		}
		StringBuilder sb = new StringBuilder(39);
		for (int i = 0; i < 8; i++) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLength - 1;
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':')
				sb.append(':');
			sb.append(Integer.toHexString(Integer.parseInt(groups[i], 16)));
		}
		return sb.toString();
	}

	/**
	 * The four bytes at offset in dotted form.
	 */
	public static String ipv4BytesAtToString(byte[] data, int offset) {
		return (data[offset] & 0xFF) + "." + (data[offset + 1] & 0xFF) + "." + (data[offset + 2] & 0xFF) + "."
				+ (data[offset + 3] & 0xFF);
	}

	/**
	 * The sixteen bytes at offset in expandIpv6's form.
	 */
	public static String ipv6BytesToString(byte[] data, int offset) {
		StringBuilder sb = new StringBuilder(39);
		for (int i = 0; i < 8; i++) {
			if (i > 0)
				sb.append(':');
			sb.append(String.format("%04x", readBigEndianInt(data, offset + i * 2, 2)));
		}
		return sb.toString();
	}

	/**
	 * Each {name} of text whose name has a value in variables is replaced by the value; others
	 * stay. A null text gives null.
	 */
	public static String replaceAllBraces(String text, HashMap<String, String> variables) {
		return replaceBraces(text, variables, true);
	}

	/**
	 * As replaceAllBraces, for the first {name} that has a value only.
	 */
	public static String replaceFirstBrace(String text, HashMap<String, String> variables) {
		return replaceBraces(text, variables, false);
	}

	static String replaceBraces(String text, HashMap<String, String> variables, boolean all) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text);
		int close = sb.indexOf("}");
		while (close >= 0) {
			// the innermost '{' before the '}', so "{{a}" names "a"
			int open = sb.lastIndexOf("{", close);
			String value = open < 0 ? null : variables.get(sb.substring(open + 1, close));
			if (value != null) {
				sb.replace(open, close + 1, value);
				if (!all)
					break;
				close = open + value.length() - 1;
			}
			close = sb.indexOf("}", close + 1);
		}
		return sb.toString();
	}

	/**
	 * Puts the session's addresses and ports into variables: localIp, localPort, remoteIp,
	 * remotePort. An address not known yet (null) is left out.
	 */
	public static void setAddressVariables(HashMap<String, String> variables, byte[] localAddress, int localPort,
			byte[] remoteAddress, int remotePort) {
		try {
			if (localAddress != null)
				variables.put("localIp", InetAddress.getByAddress(localAddress).getHostAddress());
			variables.put("localPort", String.valueOf(localPort));
			if (remoteAddress != null)
				variables.put("remoteIp", InetAddress.getByAddress(remoteAddress).getHostAddress());
			variables.put("remotePort", String.valueOf(remotePort));
		} catch (Exception e) {
			PetLogger.logErrorWithException("NetUtil", "setAddressVariables: " + e.getMessage(), e);
		}
	}

	/**
	 * Puts the numbers that tell this virtual user apart into variables: addressSeed, pathIndex
	 * and retryCount, the session's fields of the same names; then the user's line of the
	 * scenario's parameters list ("name=value;name=value", user retryCount takes line retryCount
	 * modulo their number).
	 */
	public static void setScenarioVariables(HashMap<String, String> variables, int addressSeed, int pathIndex,
			int retryCount, TestConfig scenario) {
		variables.put("addressSeed", String.valueOf(addressSeed));
		variables.put("pathIndex", String.valueOf(pathIndex));
		variables.put("retryCount", String.valueOf(retryCount));
		if (scenario.parameters != null && !scenario.parameters.isEmpty()) {
			for (String pair : scenario.parameters.get(retryCount % scenario.parameters.size()).split(";")) {
				int k = pair.indexOf('=');
				if (k > 0)
					variables.put(pair.substring(0, k).trim(), pair.substring(k + 1).trim());
			}
		}
	}

	/**
	 * The request of template number index with its variables filled in. The slots are the
	 * ('{', '}') offset pairs that HttpRequestTemplater stored in scenario.weightGroups[index], or,
	 * when it stored none, every innermost {name} of the template;
	 * a pair whose '}' offset is not after its '{' (the Content-Length mark, the zero fill) is no
	 * slot. A variable without a value keeps its {name}, but {Content-Length} takes the length of
	 * what follows the blank line once the variables are filled in. Values are encoded in charset. The
	 * message, the session, the step id and the two arguments the caller gives as null are not read.
	 */
	public static byte[] substituteRequestBytes(HashMap<String, String> variables, byte[] template, int index,
			Object unused, TestConfig scenario, ChannelMessage message, String charset, AbstractSocketSession session,
			Object unused2, int stepId) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(template.length + 64);
		int[] slots = scenario.weightGroups == null ? null : scenario.weightGroups[index];
		if (slots == null || slots.length < 2 || slots[1] <= slots[0]) {
			// no slot recorded: each innermost {name} of the template is one
			ArrayList<Integer> found = new ArrayList<Integer>();
			for (int i = 0, open = -1; i < template.length; i++) {
				if (template[i] == '{')
					open = i;
				else if (template[i] == '}' && open >= 0) {
					found.add(open);
					found.add(i);
					open = -1;
				}
			}
			slots = new int[found.size()];
			for (int i = 0; i < slots.length; i++)
				slots[i] = found.get(i);
		}
		int copied = 0, mark = -1;
		for (int i = 0; slots != null && i + 1 < slots.length; i += 2) {
			int open = slots[i], close = slots[i + 1];
			if (close <= open || open < copied || close >= template.length)
				continue;
			String name = new String(template, open + 1, close - open - 1, "iso-8859-1");
			String value = variables.get(name);
			if (value == null && !name.equals("Content-Length"))
				continue;
			out.write(template, copied, open - copied);
			if (value == null)
				mark = out.size();
			else
				out.write(charset == null ? value.getBytes() : value.getBytes(charset));
			copied = close + 1;
		}
		out.write(template, copied, template.length - copied);
		byte[] request = out.toByteArray();
		if (mark < 0)
			return request;
		// the {Content-Length} mark takes the length of what follows the blank line
		int body = indexOfBytes(request, 0, request.length, HttpPatterns.HEADER_END_BYTES, 0, HttpPatterns.HEADER_END_BYTES.length, mark);
		out.reset();
		out.write(request, 0, mark);
		out.write(String.valueOf(request.length - body - HttpPatterns.HEADER_END_BYTES.length).getBytes());
		out.write(request, mark, request.length - mark);
		return out.toByteArray();
	}
}
