/*
 * Parses and rewrites raw HTTP traffic for a scenario runner. It decodes chunked and compressed
 * bodies, classifies messages and content types, reads headers, cookies and charsets, resolves
 * relative URLs, and pulls named values out of response bodies into a shared dataMap.
 * extractVariables sends each rule to an xml, xpath, json, soap or generic reader and logs hits in
 * protocol version 3. buildRequestPair turns a linked URL into a request and response ScanSettings
 * pair, reusing cookies cached in dataMap and addresses cached in NetUtil.addressCache.
 * loadResourceContentTypes and loadHeaderNames fill shared static strings, and lookups see those
 * values only after the loaders have run.
 */
package telleRa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class HttpMessageUtil {

    /**
     * Both link patterns are compiled once from HttpPatterns constants and are case-insensitive.
     * extractEmbeddedUrls takes group 1 of the first as the value that replaces or extends
     * baseUrl. From the second it takes, as the link target, the first non-null group numbered 4
     * or higher.
     */
    public static Pattern baseHrefPattern = Pattern.compile(new String(HttpPatterns.HTML_LINK_PATTERN_BYTES), Pattern.CASE_INSENSITIVE);
    public static Pattern linkAttrPattern = Pattern.compile(HttpPatterns.HTML_RESOURCE_PATTERN, Pattern.CASE_INSENSITIVE);
    /**
     * Matched with find, so any of the three words anywhere in a Content-Type that already starts
     * with text/ qualifies.
     */
    public static Pattern textTypePattern = Pattern.compile("html|css|plain", Pattern.CASE_INSENSITIVE);

    /**
     * Comma-joined list that contentTypeAllowed searches with indexOf, so a content type that is
     * any substring of it, such as application/x-jp, counts as a resource.
     * loadResourceContentTypes appends to it at run time.
     */
    public static String resourceContentTypes = "application/x-shockwave-flash,application/octet-stream,application/x-img,application/x-jpe,application/x-jpg,application/x-png,application/pdf,application/x-font-woff";

    /**
     * Byte keys searched in raw message bytes with NetUtil.indexOfBytes; the closing head tag is
     * matched only in these two exact casings.
     */
    static byte[] multipartFormData = "multipart/form-data".getBytes();
    public static byte[] headCloseTag = "/head>".getBytes();
    public static byte[] headCloseTagUpper = "/HEAD>".getBytes();
    public static byte[] charsetKey = "charset=".getBytes();

    /**
     * Appends the tokens of the optional file workspace/conf/contentTypeIsResource to
     * resourceContentTypes. A missing file leaves the list unchanged, and any read error is
     * swallowed. Each call appends again, so a second call repeats every entry; the indexOf
     * lookups still work with the repeats.
     */
    public static void loadResourceContentTypes() {
        File f;
        String fileData;
        int i;
        StringTokenizer stz;

        f = new File("workspace/conf/contentTypeIsResource");
        if (!f.exists()) {
            return;
        }
        try {
            fileData = new String(NetUtil.getDataFromFile(f.getAbsolutePath(), 0));
            // A leading '#' line is dropped up to its line end, the whole text when it has none.
            if (fileData.trim().startsWith("#")) {
                i = fileData.indexOf("\n", fileData.indexOf("#"));
                fileData = i < 0 ? "" : fileData.substring(i + 1);
            }
            // Commas, semicolons, line breaks and spaces all separate entries, so a file holding
            // "a/b; c/d\nx/y" adds three types.
            stz = new StringTokenizer(fileData, ",;\r\n ");
            while (stz.hasMoreTokens()) {
                resourceContentTypes += ("," + stz.nextToken());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the data of Transfer-Encoding chunked pieces from one received buffer into databaos
     * and tells the caller how to read the next buffer. A positive result is the count of
     * chunk-data bytes still owed, to be passed back as imoreleft; -1 means the zero-size last
     * chunk was seen; 0 covers everything else, including a logged parse error. lloc is where a
     * size line starts when no chunk is open. A size line split across buffers is left in claos,
     * when one is given, for the caller to prepend.
     */
    public static int writeChunkedBody(byte[] databuf, int lloc, ByteArrayOutputStream databaos, int imoreleft, ByteArrayOutputStream claos) {
        int chlen;
        int chloc;
        int chst = 0;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public int meth672()");
        }
        try {
            chloc = lloc;
            // A chunk begun in an earlier buffer comes first: its remaining data opens this
            // buffer, followed by its two-byte CRLF and then the next size line.
            if (imoreleft > 0) {
                // Example: 100 bytes owed and a 60-byte buffer copies all 60 bytes and returns 40.
                if (databuf.length <= imoreleft) {
                    databaos.write(databuf, 0, databuf.length);
                    if (PetLogger.logger.isInfoEnabled()) {
                        PetLogger.logWarn(logTag(), "chunked more psh left " + imoreleft);
                    }
                    if (PetLogger.logger.isInfoEnabled()) {
                        PetLogger.logWarn(logTag(), "all packet less than left");
                    }
                    return imoreleft - databuf.length;
                }
                databaos.write(databuf, 0, imoreleft);
                // The next size line starts after the owed data and its trailing CRLF.
                chloc = imoreleft + 2;
                chst = NetUtil.indexOfBytes(databuf, 0, databuf.length, HttpPatterns.CRLF_BYTES, 0, HttpPatterns.CRLF_BYTES.length, chloc);
                // No CRLF after that point means the size line is incomplete, so the whole tail
                // from the end of the owed data, CRLF included, is kept in claos.
                if (chst < 0 && claos != null) {
                    claos.write(databuf, imoreleft, databuf.length - imoreleft);
                }
                if (PetLogger.logger.isInfoEnabled()) {
                    PetLogger.logWarn(logTag(), "chunked more psh left " + imoreleft);
                }
                if (PetLogger.logger.isInfoEnabled()) {
                    PetLogger.logWarn(logTag(), "next chunked loc " + chloc + " " + chst);
                }
            } else {
                chst = NetUtil.indexOfBytes(databuf, 0, databuf.length, HttpPatterns.CRLF_BYTES, 0, HttpPatterns.CRLF_BYTES.length, chloc);
            }
            // Each pass reads one size line, from chloc to the CRLF at chst, and copies that
            // chunk. Example for "5\r\nhello\r\n0\r\n\r\n" with lloc 0: chst is 1 and the size is
            // 5, so hello is copied. chloc then becomes 1+4+5 = 10, the next CRLF is at 11, and
            // the size 0 there returns -1.
            while (chst >= 0) {
                if (chst > chloc) {
                    // The size is parsed as hex after trimming. A size line holding anything else,
                    // such as a chunk extension, throws into the catch, and the call returns 0.
                    chlen = Integer.valueOf(new String(databuf, chloc, chst - chloc).trim(), 16);
                    // When the chunk is longer than the rest of the buffer, whatever is there is
                    // copied and the shortfall is returned. Example: size 0x10 with 5 data bytes
                    // left after the size line returns 16-5 = 11.
                    if (chlen > databuf.length - chst - 2 && chlen != 0) {
                        databaos.write(databuf, chst + 2, databuf.length - chst - 2);
                        return chlen - databuf.length + chst + 2;
                    } else if (chlen <= 0) {
                        return -1;
                    }
                    databaos.write(databuf, chst + 2, chlen);
                } else {
                    // A CRLF right at chloc is an empty line; -2 makes the next chloc equal
                    // chst+2, just past it.
                    chlen = -2;
                }
                // Skips the size line's CRLF, the chunk data and the CRLF that ends the chunk.
                chloc = chst + 4 + chlen;
                chst = NetUtil.indexOfBytes(databuf, 0, databuf.length, HttpPatterns.CRLF_BYTES, 0, HttpPatterns.CRLF_BYTES.length, chloc);
                // Leftover bytes that hold no complete size line go to claos.
                if (chst < 0 && claos != null && chloc < databuf.length) {
                    claos.write(databuf, chloc, databuf.length - chloc);
                }
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public int meth673():" + ex.getMessage(), ex);
        }
        return 0;
    }

    /**
     * Decodes the collected body according to iContentEncoding: 1 is gzip, 2 is raw deflate
     * without a zlib header, and 3 goes through CustomInflaterInputStream. An empty buffer, any
     * other code or an exception gives null.
     */
    public static byte[] decompressBody(ByteArrayOutputStream databaos, int iContentEncoding, boolean found_600) {
        int bufLen;
        byte[] buf;
        byte[] outbuf;
        ByteArrayInputStream bais;
        ByteArrayOutputStream baos;
        GZIPInputStream gzi;
        Inflater df;
        CustomInflaterInputStream cii;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public byte[] meth674()");
        }
        try {
            if (databaos.size() == 0) {
                return null;
            } else if (iContentEncoding == 1) {
                baos = new ByteArrayOutputStream();
                bais = new ByteArrayInputStream(databaos.toByteArray());
                gzi = new GZIPInputStream(bais);
                try {
                    buf = new byte[2048];
                    while ((bufLen = gzi.read(buf, 0, buf.length)) != -1) {
                        baos.write(buf, 0, bufLen);
                    }
                } catch (EOFException ee) {
                    if (!found_600) {
                        return null;
                    }
                } finally {
                    gzi.close();
                    bais.close();
                }
                outbuf = baos.toByteArray();
                baos.close();
                return outbuf;
            } else if (iContentEncoding == 2) {
                // nowrap true means the input carries no zlib header or checksum.
                df = new Inflater(true);
                df.setInput(databaos.toByteArray());
                baos = new ByteArrayOutputStream();
                buf = new byte[2048];
                bufLen = 0;
                try {
                    // inflate returns 0 once it finishes or runs out of input, so a truncated
                    // stream just yields the bytes inflated so far. end() frees the native
                    // inflater either way.
                    while ((bufLen = df.inflate(buf)) > 0) {
                        baos.write(buf, 0, bufLen);
                    }
                } finally {
                    df.end();
                }
                outbuf = baos.toByteArray();
                baos.close();
                return outbuf;
            } else if (iContentEncoding == 3) {
                bais = new ByteArrayInputStream(databaos.toByteArray());
                baos = new ByteArrayOutputStream();
                cii = new CustomInflaterInputStream(bais);
                buf = new byte[2048];
                try {
                    while ((bufLen = cii.read(buf, 0, buf.length)) != -1) {
                        baos.write(buf, 0, bufLen);
                    }
                } finally {
                    cii.close();
                }
                outbuf = baos.toByteArray();
                baos.flush();
                baos.close();
                bais.close();
                return outbuf;
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public byte[] meth675():" + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Compresses data from loc to the end and returns the bytes written to baos. Flag 1 uses gzip,
     * 2 uses DeflaterOutputStream with its default zlib-wrapped format, and 3 uses
     * CustomDeflaterOutputStream. Any other flag returns an empty array. On an exception the error
     * is logged and whatever baos already holds is returned.
     */
    public static byte[] compressBody(byte[] data, int loc, int encodeFlag) {
        ByteArrayOutputStream baos;
        GZIPOutputStream gZIPOutputStream;
        DeflaterOutputStream dos;
        CustomDeflaterOutputStream dos1;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public byte[] meth676()");
        }
        baos = new ByteArrayOutputStream();
        try {
            if (encodeFlag == 1) {
                gZIPOutputStream = new GZIPOutputStream(baos);
                gZIPOutputStream.write(data, loc, data.length - loc);
                // finish writes the gzip trailer, and the output is complete only after it.
                gZIPOutputStream.finish();
                gZIPOutputStream.flush();
                gZIPOutputStream.close();
            } else if (encodeFlag == 2) {
                dos = new DeflaterOutputStream(baos);
                dos.write(data, loc, data.length - loc);
                dos.finish();
                dos.flush();
                dos.close();
            } else if (encodeFlag == 3) {
                dos1 = new CustomDeflaterOutputStream(baos);
                dos1.write(data, loc, data.length - loc);
                dos1.finish();
                dos1.flush();
                dos1.close();
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public byte[] meth677():" + ex.getMessage(), ex);
        }
        return baos.toByteArray();
    }

    public static boolean hasResourceExtensionInMap(String url, HashMap<String, Boolean> resourceMap) {
        int i, k;
        String type;
        boolean found;
        found = false;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth678()");
        }
        try {
            i = url.indexOf("?");
            k = 0;
            if (i < 0) {
                k = url.lastIndexOf(".");
            } else {
                k = url.lastIndexOf(".", i);
            }
            type = null;
            // k > 0 rules out both a dot at index 0 and no dot at all. i > k holds whenever a '?'
            // exists, because the dot is searched for before it.
            if (k > 0) {
                if (i > k) {
                    type = url.substring(k + 1, i).toLowerCase();
                } else {
                    type = url.substring(k + 1, url.length()).toLowerCase();
                }
                if (resourceMap.get(type) != null) {
                    found = true;
                } else if (type.indexOf("qualitylevels(") > 0) {
                    found = true;
                }
            }
            return found;
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth679():" + ex.getMessage(), ex);
        }
        return found;
    }

    /**
     * Uses the same extension rule as hasResourceExtensionInMap, without the QualityLevels case;
     * buildRequestPair calls it with HttpPatterns.TYPE_FLAGS.
     */
    public static boolean hasKnownExtensionInMap(String url, HashMap<String, Integer> extMap) {
        int i, k;
        String type;
        boolean found = false;

        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth680()");
        }
        try {
            i = url.indexOf("?");
            k = 0;
            if (i < 0) {
                k = url.lastIndexOf(".");
            } else {
                k = url.lastIndexOf(".", i);
            }
            type = null;
            if (k > 0) {
                if (i > k) {
                    type = url.substring(k + 1, i).toLowerCase();
                } else {
                    type = url.substring(k + 1, url.length()).toLowerCase();
                }

                if (extMap.get(type) != null) {
                    found = true;
                }
            }
            return found;
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth681():" + ex.getMessage(), ex);
        }
        return found;
    }

    /**
     * Maps the URL's extension, taken as in hasResourceExtensionInMap, to its code in
     * HttpPatterns.TYPE_FLAGS. No extension, an unknown extension and any exception all give 2.
     */
    public static int getContentTypeCodeByExtension(String url) {
        int i, k;
        String type;
        Integer typeFlag;

        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public int meth682()");
        }
        try {
            i = url.indexOf("?");
            k = 0;
            if (i < 0) {
                k = url.lastIndexOf(".");
            } else {
                k = url.lastIndexOf(".", i);
            }
            type = null;
            if (k <= 0) {
                return 2;
            } else {
                if (i > k) {
                    type = url.substring(k + 1, i).toLowerCase();
                } else {
                    type = url.substring(k + 1, url.length()).toLowerCase();
                }
                typeFlag = HttpPatterns.TYPE_FLAGS.get(type);
                if (typeFlag == null) {
                    return 2;
                }
            }
            return typeFlag;
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public int meth683():" + ex.getMessage(), ex);
        }
        return 2;
    }

    /**
     * Evaluates the XPath written before the backtick in readNameTag against the parsed document.
     * Unless the tag ends with `1, the trimmed text of every selected node is stored as
     * randName_1, randName_2 and so on through storeIndexedValue, and the first one is returned.
     * With `1, only the first match is read and nothing is stored. No match, a null document or a
     * selected node that is not an Element gives "".
     */
    public static String readXpathValue(Document dom4jDoc, String docData, String randName, String readNameTag, HashMap<String, String> dataMap, ScanSettings js, ScenarioRunner mnm_hand) {

        String ret;
        String regExp;
        List nodeList;
        Element node;
        boolean valueAsList;
        int nodeSize;

        // This runs before the try, so a tag without a backtick throws
        // StringIndexOutOfBoundsException to the caller.
        regExp = readNameTag.substring(0, readNameTag.indexOf("`"));
        valueAsList = !readNameTag.endsWith("`1");
        ret = null;
        try {
            if (valueAsList) {
                nodeList = dom4jDoc.selectNodes(regExp);
                if (nodeList != null && nodeList.size() > 0) {
                    nodeSize = nodeList.size();
                    ret = "";
                    for (int i = 0; i < nodeSize; i++) {
                        node = (Element) nodeList.get(i);
                        if (i == 0) {
                            ret = node.getTextTrim();
                        }
                        storeIndexedValue(randName, i + 1, node.getTextTrim(), dataMap, js, mnm_hand);
                    }
                } else {
                    return "";
                }
            } else {
                node = (Element) dom4jDoc.selectSingleNode(regExp);
                if (node == null) {
                    return "";
                }
                ret = node.getTextTrim();
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth684():" + ex.getMessage(), ex);
            ret = "";
        }
        return ret;
    }

    /**
     * Finds a slash-separated tag path such as r/i by plain text search, without parsing. The flag
     * after the backtick works as in readXpathValue, with one difference. In list mode with a path
     * of two or more tags, every sibling of the last tag inside its parent is stored as
     * randName_1, _2 and so on, and the last one found is returned. With `1 the first value is
     * returned and nothing is stored. No path match gives "".
     */
    public static String readXmlValue(String docData, String randName, String readNameTag, HashMap<String, String> dataMap, ScanSettings js, ScenarioRunner mnm_hand) {
        int i, k, xmldataSize;
        String rec;
        int[] toks;
        String curToken;
        int tokenLeftIndex;
        int curi;
        int realOccuNum;
        boolean valueAsList;

        String ret = "";
        String regExp = readNameTag.substring(0, readNameTag.indexOf("`"));
        valueAsList = !readNameTag.endsWith("`1");
        StringBuilder sb;

        tokenLeftIndex = 0;
        StringTokenizer stz = new StringTokenizer(regExp, "/");
        rec = null;
        xmldataSize = (int) stz.countTokens();
        toks = new int[xmldataSize];
        curToken = null;
        i = 0;
        // each tag of the path must be found after the previous one and close within its parent
        while (stz.hasMoreTokens() && tokenLeftIndex >= 0) {
            rec = stz.nextToken();
            sb = new StringBuilder();
            sb.append("<").append(rec);
            curToken = sb.toString();
            // A tag at offset 0 is found but not stepped past, so tokenLeftIndex stays 0; a result
            // of -1 ends the loop.
            tokenLeftIndex = docData.indexOf(curToken, tokenLeftIndex);

            if (tokenLeftIndex > 0) {
                tokenLeftIndex += curToken.length();
            }
            // toks[i] is where the tag's closing form starts. A child whose close lies after its
            // parent's close, or that opens after the parent closes, fails the whole path.
            toks[i] = docData.indexOf("</" + rec, tokenLeftIndex);
            if (i > 0 && (toks[i] > toks[i - 1] || tokenLeftIndex > toks[i - 1])) {
                tokenLeftIndex = -1;
                break;
            }
            i++;
        }
        // Example: docData <r><i>1</i><i>2</i></r> with r/i`0. The r close is at 19 and the first
        // i close is at 7, so the text between the '>' at 5 and offset 7 is 1, stored as _1. The
        // next <i is at 11, before 19, so 2 is stored as _2. No further <i exists, and 2 is
        // returned.
        if (valueAsList && xmldataSize > 1 && tokenLeftIndex >= 0) {
            k = docData.indexOf(">", tokenLeftIndex);
            if (k > 0 && toks[xmldataSize - 1] > k) {
                ret = docData.substring(k + 1, toks[xmldataSize - 1]);
                storeIndexedValue(randName, 1, ret, dataMap, js, mnm_hand);
            }
            realOccuNum = 2;
            // The next opening tag is searched from just past the '</' and name of the current
            // closing tag.
            k = docData.indexOf(curToken, toks[xmldataSize - 1] + rec.length() + 2);
            // The search stops at the parent's close, so siblings inside later parent elements are
            // not collected.
            while (k > 0 && k < toks[xmldataSize - 2]) {
                i = docData.indexOf(">", k + rec.length() + 1);
                curi = docData.indexOf("</" + rec, i);
                if (i > 0 && curi > i) {
                    ret = docData.substring(i + 1, curi);
                    storeIndexedValue(randName, realOccuNum++, ret, dataMap, js, mnm_hand);
                } else {
                    break;
                }
                k = docData.indexOf(curToken, curi + rec.length() + 2);
            }
        } else if (tokenLeftIndex > 0) {
            k = docData.indexOf(">", tokenLeftIndex);
            if (k > 0 && toks[xmldataSize - 1] > k) {
                ret = docData.substring(k + 1, toks[xmldataSize - 1]);
                if (valueAsList) {
                    storeIndexedValue(randName, 1, ret, dataMap, js, mnm_hand);
                }
            }
        }
        return ret;
    }

    /**
     * Puts the value under randName + "_" + index in dataMap. In PetLogger.protocolVersion 3 it
     * also logs name_N=value, through mnm_hand.writeRecord when the runner has a logSink and
     * through PetLogger.sendFrame otherwise, so mnm_hand must be non-null in that mode.
     */
    public static void storeIndexedValue(String randName, int realOccuNum, String ret, HashMap<String, String> dataMap, ScanSettings js, ScenarioRunner mnm_hand) {

        StringBuilder sb;
        sb = new StringBuilder();
        sb.append(randName).append("_").append(String.valueOf(realOccuNum));
        dataMap.put(sb.toString(), ret);
        if (PetLogger.protocolVersion == 3) {
            if (mnm_hand.logSink != null) {
                sb.append("=").append(ret);
                byte[] recBytes = sb.toString().getBytes();
                mnm_hand.writeRecord(recBytes, 0, recBytes.length, true, js, 2, mnm_hand.scenario.encoding);
            } else {
                PetLogger.sendFrame(2, null, sb.toString().getBytes(), "=".getBytes(), ret.getBytes());
            }
        }
    }

    /**
     * Reads one value from JSON text using a slash path written before the backtick. The last
     * segment names the field, the segments before it walk down through objects, and name[n] steps
     * into element n of the array field name. Parsed JSON is cached in jsonsession, so rules that
     * share one jsonsession parse the body only once. A missing key, a bad index or a type
     * mismatch is logged and gives "".
     */
    public static String readJsonValue(JsonPayload jsonsession, String docData, String randName, String readNameTag) {
        int i;
        String ret;
        JSONObject jo;
        StringTokenizer regTZ;
        String arrName;
        int dataIdx;
        String curToken;
        String rawPath, dataPath, arrayPath;
        int k;

        try {
            ret = readNameTag.substring(0, readNameTag.indexOf("`"));

            i = ret.lastIndexOf("/");
            arrName = null;
            // A path with no '/' after index 0 is a single field name; a lone leading slash stays
            // part of that name.
            if (i > 0) {
                rawPath = ret.substring(i + 1);
                dataPath = ret.substring(0, i);
            } else {
                rawPath = ret;
                dataPath = "";
            }
            jo = null;
            // A top-level array needs an index first. [n] alone returns element n as a string;
            // otherwise the first segment's [n] picks the object to walk. Example:
            // [{"a":"x"},{"a":"y"}] with [1]/a`0 splits into field a and data path [1], selects
            // element 1 and returns y.
            if (docData.startsWith("[")) {
                // Without [n], the first element is used.
                dataIdx = 0;
                if (dataPath.length() == 0) {
                    i = rawPath.indexOf("[");
                    if (i >= 0) {
                        dataIdx = Integer.valueOf(rawPath.substring(i + 1, rawPath.indexOf("]", i)));
                    }
                    if (jsonsession.jsonArray == null) {
                        jsonsession.jsonArray = JSONArray.fromObject(docData);
                    }
                    return jsonsession.jsonArray.getString(dataIdx);
                } else {
                    i = 0;
                    if (dataPath.startsWith("/")) {
                        i = 1;
                    }
                    // Splits off the first segment, skipping one leading slash, and uses it as the
                    // array selector; the rest of the path is walked below.
                    k = dataPath.indexOf("/", i + 1);
                    if (k > 0) {
                        arrayPath = dataPath.substring(0, k);
                        dataPath = dataPath.substring(k);
                    } else {
                        arrayPath = dataPath;
                        dataPath = "";
                    }
                    i = arrayPath.indexOf("[");
                    if (i >= 0) {
                        dataIdx = Integer.valueOf(arrayPath.substring(i + 1, arrayPath.indexOf("]", i)));
                    }
                    if (jsonsession.jsonArray == null) {
                        jsonsession.jsonArray = JSONArray.fromObject(docData);
                    }
                    jo = jsonsession.jsonArray.getJSONObject(dataIdx);
                }
            } else {
                if (jsonsession.jsonObject == null) {
                    jsonsession.jsonObject = JSONObject.fromObject(docData);
                }
                jo = jsonsession.jsonObject;
            }

            // Example: {"d":{"items":[{"id":"7"}]}} with d/items[0]/id`0 walks into d, then
            // items[0], then reads id and returns 7.
            if (dataPath.length() > 0) {
                regTZ = new StringTokenizer(dataPath, "/");
                while (regTZ.hasMoreTokens()) {
                    curToken = regTZ.nextToken();
                    i = curToken.indexOf("[");
                    // A bracket counts only when it follows a name; a segment that starts with [
                    // is treated as a plain key.
                    if (i > 0) {
                        arrName = curToken.substring(0, i);
                        dataIdx = Integer.valueOf(curToken.substring(i + 1, curToken.indexOf("]", i)));
                        jo = jo.getJSONArray(arrName).getJSONObject(dataIdx);
                    } else {
                        jo = jo.getJSONObject(curToken);
                    }
                }
            }
            arrName = null;
            i = rawPath.indexOf("[");
            if (i > 0) {
                arrName = rawPath.substring(0, i);
                dataIdx = Integer.valueOf(rawPath.substring(i + 1, rawPath.indexOf("]", i)));
                // The array element is cast to String, so a number or object here throws and the
                // method returns "".
                return (String) jo.getJSONArray(arrName).get(dataIdx);
            } else {
                return jo.getString(rawPath);
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth685():" + ex.getMessage(), ex);
        }
        return "";
    }

    /**
     * Applies each extraction rule to the message text and stores every non-empty result in
     * dataMap under the rule's name. Rules take one of five forms: a rule starting with soap whose
     * name begins at the sixth character, xml@name:tag, xpath@name:tag, json@name:tag, or
     * name:tag, which goes to MessageParser.extractRuleValue. The method returns the names of
     * rules that gave null or "", comma-joined in rule order, or null when none failed. An
     * exception stops the loop and returns the failures collected so far.
     */
    public static String extractVariables(HashMap<String, String> dataMap, String docData, ArrayList<String> extractRules, AbstractSocketSession cs, ScanSettings js, boolean markFailure, ScenarioRunner mnm_hand) {

        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public void meth686()");
        }
        String failedRule = null;
        try {
            // Both are built on the first rule that needs them. A document that fails to parse
            // stays null and is parsed again for each later xpath rule, and each such rule gives
            // "".
            Document dom4jDoc = null;
            JsonPayload jsonsession = null;
            int rulelen = extractRules.size();
            for (int k = 0; k < rulelen; k++) {
                String rule = extractRules.get(k);
                String randName = rule;
                String readNameTag;
                int randNameIndex;
                String ret = "";
                Pattern pt;
                Matcher matcher;
                randNameIndex = rule.indexOf(":");
                // A rule without a colon is read only if it starts with soap. Any other rule
                // without a colon gives "" and is reported as failed under its full text.
                if (randNameIndex < 0) {
                    if (rule.startsWith("soap")) {
                        // The element name starts after the first five characters.
                        readNameTag = rule.substring(5);
                        randName = readNameTag;
                        // The name goes into the regex unquoted, so regex metacharacters in it act
                        // as pattern syntax. Group 1 is any prefix on the opening tag and group 3
                        // the prefix on the closing tag; the value is taken only when the opening
                        // prefix is empty or the two match. Example: <ns:Token>abc</ns:Token> with
                        // Token gives abc.
                        pt = Pattern.compile("<([^<]*?)" + randName + ".*?>(.+?)</([^>]*?)" + randName + ">");
                        matcher = pt.matcher(docData);
                        if (matcher.find()) {
                            readNameTag = matcher.group(1).trim();
                            if (readNameTag == null || readNameTag.length() == 0 || readNameTag.equals(matcher.group(3).trim())) {
                                ret = matcher.group(2);
                            }
                        }
                    }
                } else {
                    if (rule.startsWith("xml@")) {
                        readNameTag = rule.substring(randNameIndex + 1);
                        // The name sits between the prefix and the first colon: xml@id:a/b`0 gives
                        // name id and tag a/b`0.
                        randName = rule.substring(4, randNameIndex);
                        ret = readXmlValue(docData, randName, readNameTag, dataMap, js, mnm_hand);
                    } else if (rule.startsWith("xpath@")) {
                        readNameTag = rule.substring(randNameIndex + 1);
                        randName = rule.substring(6, randNameIndex);
                        if (dom4jDoc == null) {
                            try {
                                // external entities and DTDs are not resolved
                                SAXReader reader = new SAXReader();
                                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                dom4jDoc = reader.read(new StringReader(docData));
                            } catch (Exception ex) {
                            }
                        }
                        ret = readXpathValue(dom4jDoc, docData, randName, readNameTag, dataMap, js, mnm_hand);
                    } else if (rule.startsWith("json@")) {
                        readNameTag = rule.substring(randNameIndex + 1);
                        randName = rule.substring(5, randNameIndex);
                        if (jsonsession == null) {
                            jsonsession = new JsonPayload();
                        }
                        ret = readJsonValue(jsonsession, docData, randName, readNameTag);
                    } else {
                        readNameTag = rule.substring(randNameIndex + 1);
                        randName = rule.substring(0, randNameIndex);
                        ret = MessageParser.extractRuleValue(docData, readNameTag, randName, dataMap, cs, js, markFailure, mnm_hand);
                        // With markFailure false, the sentinel lEft from extractRuleValue skips
                        // the rule, which is neither stored nor reported as failed.
                        if (!markFailure && "lEft".equals(ret)) {
                            continue;
                        }
                    }
                }
                // Failed names accumulate, for example "a,b", and no dataMap entry under randName
                // is written for them here.
                if (ret == null || ret.length() == 0) {
                    if (failedRule == null) {
                        failedRule = randName;
                    } else {
                        failedRule += "," + randName;
                    }
                } else {
                    // In protocol version 3 each hit is logged as name=value. It goes through the
                    // runner's logSink when it has one; otherwise it is sent as a frame tagged
                    // with cs's log key, or with null when cs is null.
                    if (PetLogger.protocolVersion == 3) {
                        if (mnm_hand.logSink != null) {
                            StringBuilder stringBuilder = new StringBuilder(randName.length() + ret.length() + 4);
                            stringBuilder.append(randName).append("=").append(ret);
                            final byte[] recBytes = stringBuilder.toString().getBytes();
                            mnm_hand.writeRecord(recBytes, 0, recBytes.length, true, js, 2, mnm_hand.scenario.encoding);
                        } else {
                            PetLogger.sendFrame(2, (cs == null ? null : cs.getLogKey()),
                                    randName.getBytes(), "=".getBytes(), ret.getBytes());
                        }
                    }
                    // The value is stored after logging, so later rules and later messages can
                    // read it from dataMap.
                    dataMap.put(randName, ret);
                }
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public void getVarFromMessage_HTTP:" + ex.getMessage(), ex);
        }
        return failedRule;
    }

    /**
     * Returns the jsessionid value from the first occurrence of HttpPatterns.COOKIE_HEADER_SUFFIX,
     * searched from index 17, whose characters at offsets -3 and -2 are 't' and '-'. The value
     * runs to the first ';', ',' or space, and the name match ignores case. No such occurrence, no
     * line end after it, or no jsessionid gives "".
     */
    public static String extractJsessionId(String var) {
        int l;
        Matcher ma;
        Pattern pt;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth687()");
        }
        try {
            pt = Pattern.compile("jsessionid=([^;, ]+)", Pattern.CASE_INSENSITIVE);
            ma = null;
            l = var.indexOf(HttpPatterns.COOKIE_HEADER_SUFFIX, 17);
            while (l > 0) {
                // Occurrences without that prefix are stepped over by the suffix length, so the
                // loop ends at the first matching one or at -1.
                if (!(var.charAt(l - 2) == '-' && var.charAt(l - 3) == 't')) {
                    l = var.indexOf(HttpPatterns.COOKIE_HEADER_SUFFIX, l + HttpPatterns.COOKIE_HEADER_SUFFIX.length());
                } else {
                    break;
                }
            }
            if (l < 0) {
                return "";
            }
            int n = var.indexOf("\r\n", l);
            if (n < 0) {
                n = var.indexOf("\n", l);
            }
            // Matching starts one character past the suffix and stops at the line end.
            ma = pt.matcher(var.substring(l + HttpPatterns.COOKIE_HEADER_SUFFIX.length() + 1, n));
            if (ma.find()) {
                return ma.group(1);
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth688():" + ex.getMessage(), ex);
        }
        return "";
    }

    /**
     * Stores the cookies of a response's Set-Cookie value, one per '\n'-separated line, in a
     * CookieJar, and records the request domain's cookie paths in cookieJar.domainSets. If hps has
     * no cookieStore, the call does nothing unless hps.expectBody is set. In that case a new
     * CookieJar(true) becomes hps.cookieStore and is used instead of the argument. In protocol
     * version 3 all cookies are logged as one "get Cookie: " line, or "get Cookie failed!" is
     * logged when none was parsed.
     */
    public static void parseSetCookies(HashMap<String, String> messageHeader, CookieJar cookieJar, ScenarioRunner hps, HashMap<String, String> dataMap, String domainName, String pathName, AbstractSocketSession temp_sock, ScanSettings js) {

        StringTokenizer stz;
        StringBuilder sb;
        HashSet<String> cookieSetPath;
        String coos, cook, domain, cookName, pathName_1;
        String value;
        int lastToken;
        int i, j, k;

        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth689()");
        }
        sb = null;
        try {
            coos = messageHeader.get(HttpPatterns.SET_COOKIE_HEADER);
            if (coos == null) {
                return;
            }
            if (hps.cookieStore == null) {
                if (!hps.expectBody) {
                    return;
                }
                hps.cookieStore = new CookieJar(true);
                cookieJar = hps.cookieStore;
            }
            if (PetLogger.protocolVersion == 3) {
                sb = new StringBuilder("get Cookie: ");
            }
            stz = new StringTokenizer(coos, "\n");
            while (stz.hasMoreElements()) {
                cook = stz.nextToken();
                domain = domainName;
                cookName = null;
                value = null;
                pathName_1 = null;
                // A line whose first '=' is missing or sits at index 0 is skipped entirely.
                k = cook.indexOf("=");
                if (k > 0) {
                    cookName = cook.substring(0, k);
                    // The value runs to the first ';', and attributes are looked for only after
                    // it. A line with no ';' keeps the request domain and gets no path.
                    lastToken = cook.indexOf(";", k);
                    if (lastToken < 0) {
                        value = cook.substring(k + 1).trim();
                    } else {
                        value = cook.substring(k + 1, lastToken).trim();
                        // Searching for omain finds both Domain and domain, and i+6 skips omain
                        // and its '='. Example: "a=1; Domain=.h.com; Path=/x" gives domain .h.com
                        // and path /x.
                        i = cook.indexOf("omain", lastToken);
                        if (i > 0) {
                            j = cook.indexOf(";", i);
                            if (j < 0) {
                                domain = cook.substring(i + 6).trim();
                            } else {
                                domain = cook.substring(i + 6, j).trim();
                            }
                        }
                        // ath likewise matches Path or path, and i+4 skips ath and its '='.
                        i = cook.indexOf("ath", lastToken);
                        if (i > 0) {
                            try {
                                pathName_1 = null;
                                j = cook.indexOf(";", i);
                                if (j < 0) {
                                    pathName_1 = cook.substring(i + 4).trim();
                                } else {
                                    pathName_1 = cook.substring(i + 4, j).trim();
                                }
                                // An empty path or "/" becomes null, which is recorded as the
                                // root. A relative path is joined to the request path, stripped of
                                // its query and given a trailing slash: request /app/login?x=1
                                // with Path=sub gives /app/login/sub. pathName keeps that trimmed
                                // form for the later lines.
                                if (pathName_1 != null && pathName_1.length() > 0 && !pathName_1.equals("/")) {
                                    if (!pathName_1.startsWith("/")) {
                                        i = pathName.indexOf("?");
                                        if (i > 0) {
                                            pathName = pathName.substring(0, i);
                                        }
                                        if (!pathName.endsWith("/")) {
                                            pathName += "/";
                                        }
                                        pathName_1 = pathName + pathName_1;
                                    }
                                } else {
                                    pathName_1 = null;
                                }
                            } catch (Exception ex) {
                                pathName_1 = null;
                            }
                        }
                    }
                    if (PetLogger.protocolVersion == 3) {
                        // 12 is the length of "get Cookie: ", so separators start from the second
                        // cookie.
                        if (sb.length() > 12) {
                            sb.append("; ");
                        }
                        sb.append(cookName);
                        sb.append("=");
                        sb.append(value);
                        if (domain != null && !domain.equals(domainName)) {
                            sb.append(", domain=");
                            sb.append(domain);
                        }
                        if (pathName_1 != null) {
                            sb.append(", path=");
                            sb.append(pathName_1);
                        }
                    }
                    if (SessionConfig.jSessionIdUsed) {
                        // When SessionConfig.jSessionIdUsed is set, a cookie named jsessionid, in
                        // any case, is also kept in dataMap as JSessionID.
                        if (cookName.toLowerCase().equals("jsessionid")) {
                            dataMap.put("JSessionID", value);
                        }
                    }
                    // domainSets is keyed by the request's domainName, even when the cookie's
                    // Domain attribute names another domain.
                    cookieSetPath = cookieJar.domainSets.get(domainName);
                    if (cookieSetPath == null) {
                        cookieSetPath = new HashSet<String>(4);
                        cookieJar.domainSets.put(domainName, cookieSetPath);
                    }
                    if (pathName_1 == null) {
                        cookieSetPath.add("/");
                    } else {
                        cookieSetPath.add(pathName_1);
                    }
                    // Each cookie is added and its domain marked; removeMarked runs once with
                    // dataMap after all lines are processed.
                    cookieJar.addCookie(cookName, value, domain, pathName_1);
                    cookieJar.markForRemoval(domain);
                }
            }
            cookieJar.removeMarked(dataMap);
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth690():" + ex.getMessage(), ex);
        }
        if (PetLogger.protocolVersion == 3) {
            // More than 13 characters means at least one name=value pair was appended. The failure
            // text is recorded with code 100 when a logSink exists, and it is sent through
            // sendFrameSimple in every case.
            if (sb.length() > 13) {
                if (hps.logSink != null) {
                    final byte[] recBytes = sb.toString().getBytes();
                    hps.writeRecord(recBytes, 0, recBytes.length, true, js, 2, hps.scenario.encoding);
                } else {
                    PetLogger.sendFrameSimple(2, null, sb.toString().getBytes());
                }
            } else {
                if (hps.logSink != null) {
                    final byte[] recBytes = "get Cookie failed!".getBytes();
                    hps.writeRecord(recBytes, 0, recBytes.length, true, js, 100, hps.scenario.encoding);
                }
                PetLogger.sendFrameSimple(0, (temp_sock == null ? null : temp_sock.getLogKey()), "get Cookie failed!".getBytes());
            }
        }
    }

    public static void parseLocationHeaderUnused(String statusLine, String messageHeader, byte[] pbuf, int bodyStartOffset) {
        int i;
        String locationPath;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public void meth691()");
        }
        try {
            if (!statusLine.startsWith("2") || messageHeader == null) {
                return;
            }
            locationPath = "";
            if (messageHeader.startsWith("http") || messageHeader.startsWith("HTTP")) {
                i = messageHeader.indexOf("/", 10);
                if (i > 0) {
                    locationPath = messageHeader.substring(i);
                } else {
                    i = messageHeader.indexOf("\\", 10);
                    if (i > 0) {
                        locationPath = messageHeader.substring(i);
                    }
                }
            } else {
                locationPath = messageHeader;
            }
            if (locationPath.length() == 0 || locationPath.length() == 1) {
                locationPath = "root.html";
            } else {
                i = locationPath.lastIndexOf("?");
                if (i > 0) {
                    locationPath = locationPath.substring(0, i);
                }
            }
            if (locationPath.startsWith("/") || locationPath.startsWith("\\")) {
                locationPath = locationPath.substring(1);
            }
            saveFile(locationPath, pbuf, bodyStartOffset);
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public void meth692():" + ex.getMessage(), ex);
        }
    }

    /**
     * Writes body from bodyOffset to NetUtil.rootDir plus relativePath, with every '/' turned into
     * '\\'. A path ending in a separator gets root.html. A path that resolves outside the root is
     * logged and not written. Missing parent directories are created, and an existing file is
     * overwritten after a log line. Errors are logged, not thrown.
     */
    public static void saveFile(String relativePath, byte[] body, int bodyOffset) {
        FileOutputStream fos;
        File dir, file;
        int k;
        String path;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public void meth693()");
        }
        try {
            path = (NetUtil.rootDir + relativePath).replace("/", "\\");
            if (path.endsWith("\\")) {
                path = path + "root.html";
            }
            file = new File(path);
            if (!isInsideRootDir(file)) {
                PetLogger.logError(logTag(), "filename [" + path + "] is outside the root directory, it was not written.");
                return;
            }
            k = path.lastIndexOf("\\");
            if (k > 0) {
                dir = new File(path.substring(0, k + 1));
                if (!dir.exists()) {
                    dir.getAbsoluteFile().mkdirs();
                }
            }
            if (file.exists()) {
                PetLogger.logError(logTag(), "filename [" + path + "] exist,it was overwrite.");
            }
            fos = new FileOutputStream(file);
            fos.write(body, bodyOffset, body.length - bodyOffset);
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public void meth694():" + ex.getMessage(), ex);
        }
    }

    /**
     * Takes as base the canonical parent of rootDir plus root.html, and checks that the file's
     * canonical path starts with that base. Canonical paths resolve .. and links, so a path that
     * climbs out with .. ends outside the base and is rejected. The added separator keeps a
     * sibling such as root2 from passing as inside root.
     */
    private static boolean isInsideRootDir(File file) throws IOException {
        File baseDir = new File((NetUtil.rootDir + "root.html").replace("/", "\\")).getAbsoluteFile().getCanonicalFile().getParentFile();
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getAbsoluteFile().getCanonicalPath().startsWith(basePath);
    }

    /**
     * Collects the absolute URLs of resources linked from a document, resolved against baseUrl or
     * a value found in the document by baseHrefPattern. The URLs are the map's keys, and every
     * value is null. An empty result is returned as null. An exception stops the scan and returns
     * what was found so far.
     */
    public static HashMap<String, Boolean> extractEmbeddedUrls(String docData, String baseUrl) {
        int i, k, j;
        String vs, baseUrl_full, curEmbbedUrl;

        HashMap<String, Boolean> embeddedMap;
        Matcher ml;

        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public HashMap<String,Boolean> meth695()");
        }
        embeddedMap = new HashMap<String, Boolean>(64);
        try {
            Matcher ma = baseHrefPattern.matcher(docData);
            // Only the first match is used. A value ending in a quote loses its first and last
            // characters. A value starting with _ is ignored, one starting with http replaces
            // baseUrl, and any other value is appended to it.
            if (ma.find()) {
                vs = ma.group(1);
                if (vs.endsWith("\"") || vs.endsWith("'")) {
                    vs = vs.substring(1, vs.length() - 1);
                }
                if (!vs.startsWith("_")) {
                    if (vs.startsWith("http")) {
                        baseUrl = vs;
                    } else {
                        baseUrl = baseUrl + vs;
                    }
                }
            }
            j = baseUrl.indexOf("?");
            if (j > 0) {
                baseUrl = baseUrl.substring(0, j);
            }

            if (!baseUrl.endsWith("/")) {
                i = baseUrl.lastIndexOf("/");
                baseUrl = baseUrl.substring(0, i + 1);
            }
            vs = null;
            ml = linkAttrPattern.matcher(docData);

            while (ml.find()) {
                vs = null;
                // The first non-null group numbered 4 or higher holds the link.
                for (int cn = 4; cn <= ml.groupCount(); cn++) {
                    vs = ml.group(cn);
                    if (vs != null) {
                        break;
                    }
                }
                if (vs == null || vs.startsWith("#") || vs.equals("about:blank")) {
                    continue;
                }
                // Each pass strips one character from both ends, and passes repeat while either
                // end carries a quote.
                while (vs.endsWith("\"") || vs.endsWith("'") || vs.startsWith("\"") || vs.startsWith("'")) {
                    vs = vs.substring(1, vs.length() - 1);
                }
                // Turns the escaped form \/ into a plain slash.
                vs = vs.replace("\\/", "/");
                if (vs.startsWith("http:") || vs.startsWith("https:")) {
                    embeddedMap.put(vs, null);
                } else {
                    // Relative values containing + are skipped.
                    if (vs.indexOf("+") >= 0) {
                        continue;
                    }
                    baseUrl_full = baseUrl;
                    while (vs.startsWith("../")) {
                        k = baseUrl_full.lastIndexOf("/", baseUrl_full.length() - 2);
                        if (k > 0) {
                            vs = vs.substring(3);
                            baseUrl_full = baseUrl_full.substring(0, k + 1);
                        } else {
                            vs = null;
                            break;
                        }
                    }
                    if (vs == null) {
                        continue;
                    }
                    if (vs.startsWith("//")) {
                        j = baseUrl.indexOf("/", 0);
                        if (j > 0) {
                            curEmbbedUrl = baseUrl.substring(0, j) + vs;
                            embeddedMap.put(curEmbbedUrl, null);
                        } else {
                            embeddedMap.put(baseUrl_full + vs, null);
                        }
                    } else if (vs.startsWith("/")) {
                        j = baseUrl.indexOf("/", 8);
                        if (j > 0) {
                            curEmbbedUrl = baseUrl.substring(0, j) + vs;
                            embeddedMap.put(curEmbbedUrl, null);
                        } else {
                            embeddedMap.put(baseUrl_full + vs, null);
                        }
                    } else {
                        embeddedMap.put(baseUrl_full + vs, null);
                    }
                }
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public HashMap<String,Boolean> meth696():" + ex.getMessage(), ex);
        }

        if (embeddedMap.size() == 0) {
            embeddedMap = null;
        }
        return embeddedMap;
    }

    public static String resolveLocationHeader(HashMap<String, String> messageHeader, String baseUrl) {
        int i, j;
        String locationUrl = null;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth697()");
        }
        try {
            locationUrl = messageHeader.get(HttpPatterns.LOCATION_HEADER);
            if (locationUrl == null) {
                return locationUrl;
            }
            if (baseUrl != null && !locationUrl.startsWith("http")) {
                if (locationUrl.startsWith("/")) {
                    j = baseUrl.indexOf("/", 8);
                    locationUrl = (j > 0 ? baseUrl.substring(0, j) : baseUrl) + locationUrl;
                } else {
                    // The query is dropped before cutting at the last '/', so a '/' inside the
                    // query is not taken as a directory.
                    j = baseUrl.indexOf("?");
                    if (j > 0) {
                        baseUrl = baseUrl.substring(0, j);
                    }
                    if (!baseUrl.endsWith("/")) {
                        i = baseUrl.lastIndexOf("/");
                        baseUrl = baseUrl.substring(0, i + 1);
                    }
                    locationUrl = baseUrl + locationUrl;
                }
            }
        } catch (Exception ex) {
            locationUrl = null;
            PetLogger.logErrorWithException(logTag(), "public String meth698():" + ex.getMessage(), ex);
        }

        return locationUrl;
    }

    /**
     * Makes locationUrl absolute against baseUrl, taking the URL directly rather than from a
     * header. The base is cut at its last '/' first and only then at its first '?'. A null
     * locationUrl, or a null baseUrl with a relative locationUrl, ends in the catch and returns
     * null.
     */
    public static String resolveUrl(String locationUrl, String baseUrl) {
        int i, j;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo("", "public String meth699()");
        }
        try {
            if (!locationUrl.startsWith("http")) {
                if (locationUrl.startsWith("/")) {
                    j = baseUrl.indexOf("/", 8);
                    locationUrl = (j > 0 ? baseUrl.substring(0, j) : baseUrl) + locationUrl;
                } else {
                    if (baseUrl != null) {
                        if (!baseUrl.endsWith("/")) {
                            i = baseUrl.lastIndexOf("/");
                            baseUrl = baseUrl.substring(0, i + 1);
                        }
                    }
                    j = baseUrl.indexOf("?");
                    if (j > 0) {
                        baseUrl = baseUrl.substring(0, j);
                    }
                    locationUrl = baseUrl + locationUrl;
                }
            }
        } catch (Exception ex) {
            locationUrl = null;
            PetLogger.logErrorWithException("", "public String meth700():" + ex.getMessage(), ex);
        }
        return locationUrl;
    }

    /**
     * Reads the last Location: line from raw header text, up to its CRLF and trimmed, and resolves
     * it against baseUrl the same way resolveLocationHeader does. The name match is
     * case-sensitive. A match at offset 0, or one without a following CRLF, gives null, and a null
     * baseUrl leaves the value as found.
     */
    public static String parseLocationHeader(String docData, String baseUrl) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public HashMap<String,Boolean> meth701()");
        }
        String locationUrl = null;
        try {
            int i = docData.lastIndexOf("Location:");
            int j, k;
            if (i > 0) {
                i += "Location:".length();
                k = docData.indexOf("\r\n", i);
                if (k > 0) {
                    locationUrl = docData.substring(i, k).trim();
                    if (baseUrl != null) {
                        if (!locationUrl.startsWith("http")) {
                            if (locationUrl.startsWith("/")) {
                                j = baseUrl.indexOf("/", 8);
                                locationUrl = (j > 0 ? baseUrl.substring(0, j) : baseUrl) + locationUrl;
                            } else {
                                j = baseUrl.indexOf("?");
                                if (j > 0) {
                                    baseUrl = baseUrl.substring(0, j);
                                }
                                if (!baseUrl.endsWith("/")) {
                                    j = baseUrl.lastIndexOf("/");
                                    baseUrl = baseUrl.substring(0, j + 1);
                                }
                                locationUrl = baseUrl + locationUrl;
                            }
                        }

                    }

                }
            }
        } catch (Exception ex) {
            locationUrl = null;
            PetLogger.logErrorWithException(logTag(), "public HashMap<String,Boolean> meth702():" + ex.getMessage(), ex);
        }
        return locationUrl;
    }

    /**
     * True only for a Content-Type that starts with text/ in lower case and contains html, css or
     * plain in any case, such as text/html; charset=utf-8. A missing header gives false.
     */
    public static boolean isTextContent(HashMap<String, String> messageHeader) {
        String ctt = messageHeader.get(HttpPatterns.CONTENT_TYPE_HEADER);
        if (ctt == null) {
            return false;
        }
        if (ctt.startsWith("text/")) {
            if (textTypePattern.matcher(ctt).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a URL, optionally preceded by one "Range: ...\r\n" line, into a ScanSettings pair:
     * element 0 describes the GET request and element 1 its response. The request gets host and
     * path, port, target address, a header block with Referer, Range, Cookie and extraHeaders, and
     * the full URL in styleName. Any exception returns null, including the one raised by a URL
     * with no '/' at index 10 or later.
     */
    public static ScanSettings[] buildRequestPair(String docData, String beginName, byte[] v6_beginChar,
            String referer, String endName, HashMap<String, String> dataMap, CookieJar cj,
            String extraHeaders, int leftOnload, byte[] targetAddress, int port) {
        int i, k;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public PET178[] meth703()");
        }
        try {
            String rangeHeader = null;
            // The Range line is moved out of docData and added back among the headers, CRLF
            // included.
            if (docData.startsWith("Range: ")) {
                i = docData.indexOf("\r\n");
                rangeHeader = docData.substring(0, i + 2);
                docData = docData.substring(i + 2);
            }
            ScanSettings js401;
            String hostName = null;
            String ipv6Host;
            ScanSettings[] ret = new ScanSettings[2];
            js401 = new ScanSettings();
            js401.firstIndex = -2;
            js401.sizeCode = 10;
            js401.label = "GET";
            js401.lockedFlag = false;
            js401.visibleFlag = false;
            i = docData.indexOf(":", 4);
            k = docData.indexOf("/", 10);
            if (i > 0 && k > i) {
                js401.authorName = docData.substring(i + 3, k);
                js401.description = docData.substring(k);
            }
            boolean isHttps = false;
            // The port defaults to 443 for https and 80 otherwise, and expandedFlag marks https.
            if (docData.startsWith("https")) {
                isHttps = true;
                js401.expandedFlag = true;
                js401.lastIndex = 443;
            } else {
                js401.lastIndex = 80;
            }
            // When beginName and the URL's host[:port] agree, the preset address v6_beginChar is
            // used and the host is not looked up. They agree when they are equal or when one is a
            // prefix of the other followed by a non-alphanumeric character, such as the ':' of a
            // port. Example: beginName h.com matches h.com:8080 but not h.com2.
            if (beginName.startsWith(js401.authorName)) {
                if (beginName.length() != js401.authorName.length()) {
                    if (!Character.isLetterOrDigit(beginName.charAt(js401.authorName.length()))) {
                        js401.dataBytes = v6_beginChar;
                    }
                } else {
                    js401.dataBytes = v6_beginChar;
                }
            } else if (js401.authorName.startsWith(beginName)) {
                if (beginName.length() != js401.authorName.length()) {
                    if (!Character.isLetterOrDigit(js401.authorName.charAt(beginName.length()))) {
                        js401.dataBytes = v6_beginChar;
                    }
                } else {
                    js401.dataBytes = v6_beginChar;
                }
            }
            // Splits host and port at the last ':'. With IPv6 enabled, a ']' before that colon
            // means [addr]:port, and a ']' after it means a bracketed address with no port.
            // Example: [::1]:8080 gives the address expanded from ::1 and port 8080, while [::1]
            // keeps the default port. When v6_beginChar was already chosen, ownerName becomes
            // endName instead of the host.
            k = js401.authorName.lastIndexOf(":");
            if (k > 0) {
                if (Config.ipv6Enabled) {
                    i = js401.authorName.lastIndexOf("]");
                    if (i > 0 && i < k) {
                        if (js401.dataBytes == null) {
                            ipv6Host = NetUtil.expandIpv6(js401.authorName.substring(1, i));
                            js401.ownerName = ipv6Host;
                            js401.dataBytes = NetUtil.ipv6ToBytes(ipv6Host);
                        } else {
                            js401.ownerName = endName;
                        }
                        js401.lastIndex = Integer.valueOf(js401.authorName.substring(k + 1));
                    } else if (i > k) {
                        if (js401.dataBytes == null) {
                            ipv6Host = NetUtil.expandIpv6(js401.authorName.substring(1, i));
                            js401.ownerName = ipv6Host;
                            js401.dataBytes = NetUtil.ipv6ToBytes(ipv6Host);
                        } else {
                            js401.ownerName = endName;
                        }
                    } else {
                        js401.lastIndex = Integer.valueOf(js401.authorName.substring(k + 1));
                        if (js401.dataBytes == null) {
                            hostName = js401.authorName.substring(0, k);
                            js401.ownerName = hostName;
                        } else {
                            js401.ownerName = endName;
                        }
                    }
                } else {
                    js401.lastIndex = Integer.valueOf(js401.authorName.substring(k + 1));
                    if (js401.dataBytes == null) {
                        hostName = js401.authorName.substring(0, k);
                        js401.ownerName = hostName;
                    } else {
                        js401.ownerName = endName;
                    }
                }
            } else {
                if (js401.dataBytes == null) {
                    hostName = js401.authorName;
                    js401.ownerName = hostName;
                } else {
                    // Without a colon, ownerName is the host itself in both branches.
                    js401.ownerName = js401.authorName;
                }
            }

            // An explicit targetAddress overrides both address and port. Otherwise an IPv4 literal
            // is converted directly and a cached address is reused. Any other name is resolved by
            // DNS, falling back to v6_beginChar when that fails, and the result or the fallback is
            // cached per host name in NetUtil.addressCache.
            if (targetAddress != null) {
                js401.dataBytes = targetAddress;
                js401.lastIndex = port;
            } else if (js401.dataBytes == null) {
                if (NetUtil.isValidIpv4(hostName)) {
                    js401.dataBytes = NetUtil.ipv4ToBytes(hostName);
                } else if (NetUtil.addressCache.get(hostName) != null) {
                    js401.dataBytes = NetUtil.addressCache.get(hostName);
                } else {
                    try {
                        js401.dataBytes = InetAddress.getByName(hostName).getAddress();
                    } catch (Exception ex) {
                        js401.dataBytes = v6_beginChar;
                    }
                    NetUtil.addressCache.put(hostName, js401.dataBytes);
                }
            }
            StringBuilder sb;
            sb = new StringBuilder(150);
            sb.append("Referer: ");
            sb.append(referer);
            sb.append("\r\n");
            // Paths containing .swf after index 0 get an extra x-flash-version header.
            if (js401.description.lastIndexOf(".swf") > 0) {
                sb.append("x-flash-version: 10,0,43,34\r\n");
            }
            if (rangeHeader != null) {
                sb.append(rangeHeader);
            }
            // A cookie header cached in dataMap under ownerName plus "Cookie" wins. Otherwise one
            // is built from cj and cached there for later requests to the same host.
            String cookieKey = js401.ownerName + "Cookie";
            String cook = dataMap.get(cookieKey);
            if (cook == null) {
                if (cj != null && cj.isCookieDomain(js401.ownerName)) {
                    cook = cj.buildCookieHeader(js401.ownerName, js401.description);
                    sb.append("Cookie: ");
                    sb.append(cook).append("\r\n");
                    dataMap.put(cookieKey, cook);
                }
            } else {
                sb.append("Cookie: ");
                sb.append(cook).append("\r\n");
            }
            if (extraHeaders != null) {
                sb.append(extraHeaders);
            }
            js401.sourceName = sb.toString();
            // styleName is the full URL, with the scheme prefix chosen by expandedFlag.
            if (js401.expandedFlag) {
                sb = new StringBuilder(ProtocolConstants.HTTPS_PREFIX);
            } else {
                sb = new StringBuilder(ProtocolConstants.HTTP_PREFIX);
            }
            sb.append(js401.authorName);
            sb.append(js401.description);
            js401.styleName = sb.toString();
            if (targetAddress != null) {
                js401.description = "http://" + js401.authorName + js401.description;
            }
            ScanSettings jss = new ScanSettings();
            jss.firstIndex = -2;
            jss.sizeCode = 11;
            jss.label = "";
            // The response's kind is leftOnload when it exceeds 20, and 20 otherwise.
            if (leftOnload > 0 && leftOnload > 20) {
                jss.kind = leftOnload;
            } else {
                jss.kind = 20;
            }
            if (isHttps) {
                jss.expandedFlag = true;
            }
            // A path extension found in TYPE_FLAGS marks both the request and the response
            // readonly.
            if (hasKnownExtensionInMap(js401.description, HttpPatterns.TYPE_FLAGS)) {
                js401.readonlyFlag = true;
                jss.readonlyFlag = true;
            }

            ret[0] = js401;
            ret[1] = jss;
            return ret;
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public PET178[] meth704():" + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Returns 1 when the response has no Content-Type or contentTypeAllowed classes it as a
     * resource, and -1 otherwise.
     */
    public static int getContentTypeFlag(HashMap<String, String> messageHeader) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public int meth705()");
        }
        String contentTypeHeader = messageHeader.get(HttpPatterns.CONTENT_TYPE_HEADER);
        if (contentTypeHeader != null) {
            return contentTypeAllowed(contentTypeHeader, 1);
        }
        return 1;
    }

    /**
     * Reads the Content-Type value from raw header text and classifies it with contentTypeAllowed,
     * passing the offset of the header line's CRLF as the resource result. A positive return is
     * therefore that offset; 0 means no Content-Type after index 10. -1 means not a resource, no
     * CRLF after the value, or an exception. Example: a value image/png whose line ends at offset
     * 120 gives 120.
     */
    public static int getContentTypeFlagFromHeaders(String headerDataStr) {
        int j, k;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public int meth706()");
        }
        String ret = null;
        try {
            j = headerDataStr.indexOf("Content-Type", 10);
            if (j <= 0) {
                return 0;
            } else {
                // 13 skips Content-Type and its colon, and the value is trimmed, so any spacing
                // after the colon works.
                j += 13;
            }
            k = headerDataStr.indexOf("\r\n", j);
            if (k <= 0) {
                return -1;
            }
            ret = headerDataStr.substring(j, k).trim();
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public int meth707():" + ex.getMessage(), ex);
            return -1;
        }
        return contentTypeAllowed(ret, k);
    }

    /**
     * Classifies a content type by substring tests in a fixed order, returning failedFlag for
     * resource types and -1 for the rest. The order matters: javascript is tested before script,
     * so application/javascript gives -1 while text/vbscript gives failedFlag. Text is tested only
     * after image, audio, video and script.
     */
    public static int contentTypeAllowed(String contentType, int failedFlag) {
        int k;

        if (contentType.indexOf("image") >= 0) {
            return failedFlag;
        } else if (contentType.indexOf("javascript") >= 0) {
            return -1;
        } else if (contentType.indexOf("mpegurl") >= 0) {
            return -1;
        } else if (contentType.indexOf("audio") >= 0) {
            return failedFlag;
        } else if (contentType.indexOf("video") >= 0) {
            return failedFlag;
        } else if (contentType.indexOf("script") >= 0) {
            return failedFlag;
        } else if (contentType.indexOf("text") >= 0) {
            return -1;
        } else if (contentType.indexOf("ms") >= 0) {
            return failedFlag;
        } else if (contentType.indexOf("vnd.") >= 0) {
            return failedFlag;
        }
        // Anything still unmatched is cut at its parameters and looked up in resourceContentTypes
        // by substring: application/pdf; q=1 gives failedFlag, and application/json gives -1.
        k = contentType.indexOf(";");
        if (k > 0) {
            contentType = contentType.substring(0, k);
        }
        if (resourceContentTypes.indexOf(contentType) >= 0) {
            return failedFlag;
        }

        return -1;
    }

    /**
     * Scans raw message bytes from index 10. If any of HttpPatterns.TEXT_HTML_BYTES,
     * TEXT_CSS_BYTES or TEXT_PLAIN_BYTES appears, it returns -1. Otherwise it returns the index of
     * HttpPatterns.HEADER_END_BYTES, or the array length when that is absent.
     */
    public static int findBodyLength(byte[] extractedBodyData, boolean boo) {
        int contentTypeIndex = 0;
        contentTypeIndex = NetUtil.indexOfBytes(extractedBodyData, 0, extractedBodyData.length, HttpPatterns.TEXT_HTML_BYTES, 0, HttpPatterns.TEXT_HTML_BYTES.length, 10);
        if (contentTypeIndex > 0) {
            return -1;
        }
        contentTypeIndex = NetUtil.indexOfBytes(extractedBodyData, 0, extractedBodyData.length, HttpPatterns.TEXT_CSS_BYTES, 0, HttpPatterns.TEXT_CSS_BYTES.length, 10);
        if (contentTypeIndex > 0) {
            return -1;
        }
        contentTypeIndex = NetUtil.indexOfBytes(extractedBodyData, 0, extractedBodyData.length, HttpPatterns.TEXT_PLAIN_BYTES, 0, HttpPatterns.TEXT_PLAIN_BYTES.length, 10);
        if (contentTypeIndex > 0) {
            return -1;
        }
        contentTypeIndex = NetUtil.indexOfBytes(extractedBodyData, 0, extractedBodyData.length, HttpPatterns.HEADER_END_BYTES, 0, HttpPatterns.HEADER_END_BYTES.length, 10);
        if (contentTypeIndex > 0) {
            return contentTypeIndex;
        }
        return extractedBodyData.length;
    }

    /**
     * String form of a similar test: true when text/html, text/css or text/plain occurs at index
     * 10 or later. The match is case-sensitive and may fall in the body.
     */
    public static boolean hasTextContentType(String headerData) {
        if (headerData.indexOf("text/html", 10) <= 0 && headerData.indexOf("text/css", 10) <= 0 && headerData.indexOf("text/plain", 10) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Also requires HTTP_VERSION_PREFIX_BYTES after offset 5. An empty array gives false.
     */
    public static boolean isHttpRequest(byte[] data) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public boolean meth708()");
        }
        try {
            // first byte must lie between 'C' and 'T'
            if (data[0] <= 66 || data[0] >= 85 || NetUtil.indexOfBytes(data, 0, data.length, HttpPatterns.HTTP_VERSION_PREFIX_BYTES, 0,
                    HttpPatterns.HTTP_VERSION_PREFIX_BYTES.length, 5) <= 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public boolean meth709():" + ex.getMessage(), ex);
            return false;
        }
    }

    // true when the data starts with "HTTP/" in either case
    public static boolean isHttpResponse(byte[] data) {
        // Needs more than five bytes, so a buffer holding only the five-byte prefix gives false.
        if (data.length > 5 && (data[0] == 72 || data[0] == 104) && (data[1] == 84 || data[1] == 116)
                && (data[2] == 84 || data[2] == 116) && (data[3] == 80 || data[3] == 112) && data[4] == 47) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the text between the last '.' and the last '?', or the end, in
     * HttpPatterns.STREAM_MANIFEST_TYPES, case-sensitively. Example: /v/index.m3u8?t=1 looks up
     * m3u8. A URL without a dot gives false.
     */
    public static boolean hasResourceExtension(String url) {
        int i = url.lastIndexOf("?");
        if (i < 0) {
            i = url.length();
        }
        int j = url.lastIndexOf(".", i);
        if (j < 0) {
            return false;
        }
        String s = url.substring(j + 1, i);
        if (HttpPatterns.STREAM_MANIFEST_TYPES.get(s) != null) {
            return true;
        }
        return false;
    }

    /**
     * Same extension rule as hasResourceExtension, checked against resourceMap instead.
     */
    public static boolean hasResourceExtensionInMapUnused(String url,
            HashMap<String, Boolean> resourceMap) {
        int i = url.lastIndexOf("?");
        if (i < 0) {
            i = url.length();
        }
        int j = url.lastIndexOf(".", i);
        if (j < 0) {
            return false;
        }
        String s = url.substring(j + 1, i);
        if (resourceMap.get(s) != null) {
            return true;
        }
        return false;
    }

    /**
     * Classifies a raw request. It returns 0 unless the first byte is 80. It returns 1 when
     * HttpPatterns.CONTENT_ENCODING_TAIL_BYTES occurs after index 10 with byte 116 three positions
     * before it, and 2 when multipart/form-data occurs after index 10; otherwise 0. The first
     * check wins when both hold.
     */
    public static int detectPostBodyType(byte[] extractedBodyData) {
        int i;
        int k;
        if (extractedBodyData[0] != 80) {
            return 0;
        }
        i = NetUtil.indexOfBytes(extractedBodyData, 0, extractedBodyData.length, HttpPatterns.CONTENT_ENCODING_TAIL_BYTES, 0, HttpPatterns.CONTENT_ENCODING_TAIL_BYTES.length, 10);
        if (i > 0 && extractedBodyData[i - 3] == 116) {
            return 1;
        }
        k = NetUtil.indexOfBytes(extractedBodyData, 0, extractedBodyData.length, multipartFormData, 0, multipartFormData.length, 10);
        if (k > 0) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Classifies a body from the Content-Type header in its raw bytes: 2 for multipart/form-data,
     * 1 for binary, and 0 for textual. Here messageHeader serves as a table from bare content type
     * to a kind string: an entry starting with b means binary, and any other entry means textual.
     * Without an entry, text, message and form-urlencoded types, and types containing json,
     * script, xml or x-amf after index 0, give 0. Everything else gives 1, such as
     * application/octet-stream.
     */
    public static int getBodyContentKind(byte[] headerDataBytes, HashMap<String, String> messageHeader) {

        String contentType;
        int k = 0;

        try {
            k = NetUtil.indexOfBytes(headerDataBytes, 0, headerDataBytes.length, HttpPatterns.CONTENT_TYPE_TAIL_BYTES, 0, HttpPatterns.CONTENT_TYPE_TAIL_BYTES.length, 10);
            // Only an occurrence whose bytes at offsets -3 and -2 are 't' and '-' is accepted;
            // other occurrences are skipped.
            while (k > 0) {
                if (!(headerDataBytes[k - 2] == '-' && headerDataBytes[k - 3] == 't')) {
                    k = NetUtil.indexOfBytes(headerDataBytes, 0, headerDataBytes.length, HttpPatterns.CONTENT_TYPE_TAIL_BYTES, 0, HttpPatterns.CONTENT_TYPE_TAIL_BYTES.length, k + HttpPatterns.CONTENT_TYPE_TAIL_BYTES.length);
                } else {
                    break;
                }
            }
            if (k <= 0) {
                return 0;
            }
            k = k + HttpPatterns.CONTENT_TYPE_TAIL_BYTES.length;
            // No CRLF after the value gives 0.
            int l = NetUtil.indexOfBytes(headerDataBytes, 0, headerDataBytes.length, HttpPatterns.CRLF_BYTES, 0, HttpPatterns.CRLF_BYTES.length, k);
            if (l <= 0) {
                return 0;
            }
            contentType = new String(headerDataBytes, k, l - k).trim();
            if (contentType.startsWith("multipart/form-data")) {
                return 2;
            }
            int i = contentType.indexOf(";");
            if (i > 0) {
                contentType = contentType.substring(0, i);
            }
            String s = messageHeader.get(contentType);
            if (s == null) {
                if (contentType.startsWith("text")) {
                    return 0;
                } else if (contentType.startsWith("message")) {
                    return 0;
                } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                    return 0;
                } else {
                    if (contentType.indexOf("json") > 0) {
                        return 0;
                    } else if (contentType.indexOf("script") > 0) {
                        return 0;
                    } else if (contentType.indexOf("xml") > 0) {
                        return 0;
                    } else if (contentType.indexOf("x-amf") > 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            } else if (s.startsWith("b")) {
                return 1;
            }
            return 0;

        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public int meth710():" + ex.getMessage(), ex);
        }
        return 0;
    }

    /**
     * Returns the second space-separated field of the first line: the target of a request, or the
     * status code of a response. With withHost and a target not starting with http, the Host value
     * is placed between ProtocolConstants.HTTPS_PREFIX or HTTP_PREFIX, chosen by boo, and the
     * target. Example: GET /a HTTP/1.1 with Host: h.com gives the prefix followed by h.com/a. A
     * line without a second space gives null.
     */
    public static String getRequestUrl(String msg, boolean boo, boolean withHost) {
        int k, ns;
        String ret = null;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth711()");
        }
        try {
            k = msg.indexOf(" ");
            if (k <= 0) {
                return ret;
            }
            k += 1;
            ns = msg.indexOf(" ", k);
            if (ns <= 0) {
                return ret;
            } else {
                ret = msg.substring(k, ns);
            }
            if (!withHost) {
                return ret;
            } else if (!ret.startsWith("http")) {
                // Host: must start at least 10 characters after the space that ends the target.
                k = msg.indexOf("Host:", ns + 10);
                if (k > 0) {
                    ns = k + 5;
                    k = msg.indexOf("\r\n", ns);
                    if (k < 0) {
                        k = msg.indexOf("\n", ns);
                    }
                    if (k > 0) {
                        if (boo) {
                            ret = ProtocolConstants.HTTPS_PREFIX + msg.substring(ns, k).trim() + ret;
                        } else {
                            ret = ProtocolConstants.HTTP_PREFIX + msg.substring(ns, k).trim() + ret;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth712():" + ex.getMessage(), ex);
        }
        return ret;
    }

    /**
     * Returns the trimmed value of the first Referer: header; 8 skips the name and colon. The name
     * match is case-sensitive. A missing header, or one with no line end after it, gives null.
     */
    public static String getReferer(String msg) {
        int k, ns;
        String ret;

        ret = null;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth713()");
        }
        try {
            k = msg.indexOf("Referer:");
            if (k < 0) {
                return null;
            }
            ns = msg.indexOf("\r\n", k);
            if (ns < 0) {
                ns = msg.indexOf("\n", k);
            }
            if (ns > 0) {
                ret = msg.substring(k + 8, ns).trim();
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth714():" + ex.getMessage(), ex);
        }
        return ret;
    }

    /**
     * Same as getReferer for the first Host: header; 5 skips the name and colon.
     */
    public static String getHost(String msg) {
        int k, ns;
        String ret;

        ret = null;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth715()");
        }
        try {
            k = msg.indexOf("Host:");
            if (k < 0) {
                return null;
            }
            ns = msg.indexOf("\r\n", k);
            if (ns < 0) {
                ns = msg.indexOf("\n", k);
            }
            if (ns > 0) {
                ret = msg.substring(k + 5, ns).trim();
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth716():" + ex.getMessage(), ex);
        }
        return ret;
    }

    /**
     * Returns the URL with every space, before or after the '?', replaced by %20, but only when
     * the part from the first '?' contains a space. Otherwise it returns null, meaning there is
     * nothing to change. Example: /a b?q=c d gives /a%20b?q=c%20d, and /a b?q=c gives null.
     */
    public static String encodeSpaces(String url) {
        int ql, ns;

        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth717()");
        }
        try {
            ql = url.indexOf("?");
            if (ql > 0) {
                ns = url.indexOf(" ", ql);
                if (ns > 0) {
                    return url.replaceAll(" ", "%20");
                }
            }
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth718():" + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Builds a key from a response's status code. 304 becomes 304_200. 200 becomes 200_304 when a
     * Last-Modified: or Etag: header is present, with case-sensitive names. Codes starting with 4
     * or 5 become 200_302_ plus the code, and others stay as they are. A response without a
     * readable status field gives any.
     */
    public static String getStatusKey(String responseData) {
        String url;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth719()");
        }
        try {
            url = getRequestUrl(responseData, false, false);
            if (url.equals("304")) {
                url += "_200";
            } else if (url.equals("200")) {
                if (responseData.indexOf("Last-Modified:") > 0) {
                    url += "_304";
                } else if (responseData.indexOf("Etag:") > 0) {
                    url += "_304";
                }
            } else if (url.startsWith("4") || url.startsWith("5")) {
                url = "200_302_" + url;
            }
            return url;
        } catch (Exception ex) {
            PetLogger.logErrorWithException(logTag(), "public String meth720():" + ex.getMessage(), ex);
        }
        return "any";
    }

    /**
     * Searches the whole array for the Content-Length value.
     */
    public static int getContentLength(byte[] powToken) {
        return parseContentLength(powToken, powToken.length);
    }

    /**
     * Parses the decimal value that follows HttpPatterns.CONTENT_LENGTH_TAIL_BYTES, which is
     * looked for from index 15 within the first segAckLastLen bytes. The value runs up to the next
     * CRLF anywhere in data, searched from two bytes past the key. A missing key, a missing CRLF
     * or an unparsable value all give 0, so 0 does not separate an empty body from an absent
     * header.
     */
    public static int parseContentLength(byte[] data, int segAckLastLen) {
        int vi, k;
        vi = 0;
        k = NetUtil.indexOfBytes(data, 0, segAckLastLen, HttpPatterns.CONTENT_LENGTH_TAIL_BYTES, 0, HttpPatterns.CONTENT_LENGTH_TAIL_BYTES.length, 15);
        if (k > 0) {
            int j = NetUtil.indexOfBytes(data, 0, data.length, HttpPatterns.CRLF_BYTES, 0, HttpPatterns.CRLF_BYTES.length, k + HttpPatterns.CONTENT_LENGTH_TAIL_BYTES.length + 2);
            if (j > 0) {
                try {
                    int l = HttpPatterns.CONTENT_LENGTH_TAIL_BYTES.length;
                    vi = Integer.valueOf(new String(data, k + l, j - k - l).trim());
                } catch (Exception ex) {
                    vi = 0;
                }
            }
        } else {
            vi = 0;
        }
        return vi;
    }

    /**
     * Returns the offset 4 bytes past the first HttpPatterns.HEADER_END_BYTES at or after
     * minOffset. Without a match it returns the array length.
     */
    public static int findHeaderEndOffset(byte[] decodedResponseBytes, int minOffset) {
        int k;
        k = NetUtil.indexOfBytes(decodedResponseBytes, 0, decodedResponseBytes.length, HttpPatterns.HEADER_END_BYTES, 0, HttpPatterns.HEADER_END_BYTES.length, minOffset);
        if (k == -1) {
            return decodedResponseBytes.length;
        }
        return k + 4;
    }

    /**
     * For each of the eight method names, reads a file named exactly after that method from the
     * working directory. It appends the header names found in that file, each followed by a comma,
     * to the HttpPatterns.EMPTY_STRINGS entry with the same index. Missing or unreadable files are
     * skipped silently.
     */
    public static void loadHeaderNames() {
        String curHeader;
        String[] headerStr;
        byte[] headerFileData;
        String headerData;
        int i, j, k;

        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(logTag(), "public String meth721()");
        }
        try {
            headerStr = new String[]{
                "GET",
                "POST",
                "PUT",
                "CONNECT",
                "OPTIONS",
                "HEAD",
                "DELETE",
                "TRACE"
            };
            for (i = 0; i < headerStr.length; i++) {

                headerFileData = null;
                try {
                    FileInputStream fis = new FileInputStream(headerStr[i]);
                    // available() is taken as the file size, and a single read fills the buffer.
                    headerFileData = new byte[(int) fis.available()];
                    fis.read(headerFileData);
                    fis.close();
                    fis = null;
                } catch (Exception ex) {
                }
                if (headerFileData != null) {
                    curHeader = null;
                    headerData = new String(headerFileData);
                    j = headerData.indexOf("\r\n");
                    k = -1;
                    // Each name runs from the CRLF before it up to the next ':', so it keeps the
                    // leading CRLF. Example: a file "GET / HTTP/1.1\r\nHost: x\r\nAccept: y\r\n"
                    // adds \r\nHost, and \r\nAccept,; the scan then finds no further ':' and
                    // stops.
                    while (j > 0) {
                        k = headerData.indexOf(":", j);
                        if (k > 0) {
                            curHeader = headerData.substring(j, k);
                            HttpPatterns.EMPTY_STRINGS[i] += (curHeader + ",");
                            j = headerData.indexOf("\r\n", k);
                        } else {
                            break;
                        }
                    }
                    headerData = null;

                }
            }
        } catch (Exception e) {
            PetLogger.logErrorWithException(logTag(), "public String meth722():" + e.getMessage(), e);
        }

    }

    /**
     * Maps GET, POST, PUT, CONNECT, OPTIONS and DELETE to 0 through 5 by exact, case-sensitive
     * match. HEAD, TRACE and any other string give 7.
     */
    public static int getMethodCode(String method) {
        if (method.equals("GET")) {
            return 0;
        } else if (method.equals("POST")) {
            return 1;
        } else if (method.equals("PUT")) {
            return 2;
        } else if (method.equals("CONNECT")) {
            return 3;
        } else if (method.equals("OPTIONS")) {
            return 4;
        } else if (method.equals("DELETE")) {
            return 5;
        } else if (method.equals("GET")) {
            return 6;
        }
        return 7;
    }

    /**
     * Returns the charset parameter of the Content-Type in messageHeader, lowercased, or the given
     * default when there is none. i+8 skips charset=, and the value runs to the next ';'. Example:
     * text/html; Charset=UTF-8 gives utf-8. When the header has no charset but starts with
     * text/html, htmlFlag[0] is set to true, if an array was passed.
     */
    public static String getCharsetFromMap(HashMap<String, String> messageHeader, String charset, boolean[] htmlFlag) {
        int i, k;
        String contentTypeHeader = messageHeader.get(HttpPatterns.CONTENT_TYPE_HEADER);
        if (contentTypeHeader != null) {
            contentTypeHeader = contentTypeHeader.toLowerCase();
            i = contentTypeHeader.indexOf("charset");
            if (i > 0) {
                k = contentTypeHeader.indexOf(";", i + "charset".length() + 1);
                if (k > 0) {
                    charset = contentTypeHeader.substring(i + 8, k).trim();
                } else {
                    charset = contentTypeHeader.substring(i + 8).trim();
                }
            } else {
                if (htmlFlag != null) {
                    if (contentTypeHeader.startsWith("text/html")) {
                        htmlFlag[0] = true;
                    }
                }
            }
        }
        return charset;
    }

    /**
     * Same extraction on raw response text from minOffset. i+14 assumes Content-Type followed by
     * ':' and one space. charset is found in any case, but the value keeps its case. Example:
     * Content-Type: text/html; charset=GBK gives GBK.
     */
    public static String getCharsetFromContentType(String decodedResponseBytes, int minOffset, String charset) {
        int i, k, valueStart;
        i = decodedResponseBytes.indexOf("Content-Type", minOffset);
        if (i > 0) {
            valueStart = i + 14;
            k = decodedResponseBytes.indexOf("\r\n", valueStart);
            if (k > i) {
                String contentTypeHeader = decodedResponseBytes.substring(valueStart, k).trim();
                i = contentTypeHeader.toLowerCase().indexOf("charset");
                if (i > 0) {
                    k = contentTypeHeader.indexOf(";", i + "charset".length() + 1);
                    if (k > 0) {
                        charset = contentTypeHeader.substring(i + 8, k).trim();
                    } else {
                        charset = contentTypeHeader.substring(i + 8).trim();
                    }
                }
            }
        }
        return charset;
    }

    /**
     * Looks for a charset declared before the end of the document head. It finds the first /head>,
     * or failing that /HEAD>, at or after minOffset, and reads charset= only between minOffset and
     * that point. Mixed-case closing tags and documents without one leave the given charset.
     */
    public static String findCharset(byte[] decodedResponseBytes, int minOffset, String charset) {
        int i;
        i = NetUtil.indexOfBytes(decodedResponseBytes, 0, decodedResponseBytes.length, headCloseTag, 0, headCloseTag.length, minOffset);
        if (i > 0) {
            charset = parseCharsetParam(decodedResponseBytes, minOffset, i, charset);
        } else {
            i = NetUtil.indexOfBytes(decodedResponseBytes, 0, decodedResponseBytes.length, headCloseTagUpper, 0, headCloseTagUpper.length, minOffset);
            if (i > 0) {
                charset = parseCharsetParam(decodedResponseBytes, minOffset, i, charset);
            }
        }
        return charset;
    }

    /**
     * Reads the value from the 12 bytes after charset=. A quoted value runs up to its closing
     * quote; an unquoted one runs up to the first quote from index 2, as inside a meta content
     * attribute. Example: content="text/html; charset=utf-8"> gives utf-8, and charset="gbk">
     * gives gbk. With no closing quote in those bytes the given charset is kept. Fewer than 12
     * bytes after the key makes the String constructor throw.
     */
    public static String parseCharsetParam(byte[] decodedResponseBytes, int minOffset, int i, String charset) {
        int k, n;
        k = NetUtil.indexOfBytes(decodedResponseBytes, 0, i, charsetKey, 0, charsetKey.length, minOffset);
        if (k > 0) {
            n = k;
            String s = new String(decodedResponseBytes, n + charsetKey.length, 12).trim();
            if (s.startsWith("=")) {
                s = s.substring(1).trim();
            }
            if (s.startsWith("\"")) {
                i = s.indexOf("\"", 2);
                if (i > 0) {
                    charset = s.substring(1, i);
                }
            } else if (s.startsWith("'")) {
                i = s.indexOf("'", 2);
                if (i > 0) {
                    charset = s.substring(1, i);
                }
            } else {
                i = s.indexOf("\"", 2);
                if (i > 0) {
                    charset = s.substring(0, i);
                } else {
                    i = s.indexOf("'", 2);
                    if (i > 0) {
                        charset = s.substring(0, i);
                    }
                }
            }
        }
        return charset;
    }

    /**
     * Fixed tag passed to every log call in this class except those in resolveUrl, which use an
     * empty tag.
     */
    public static String logTag() {
        return "PET51";
    }

}
