package telleRa;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * Each kind of extraction rule MessageParser applies to a response: regex, xml@, xpath@ and json@
 * rules, binary rules, and the RTSP and SIP header names.
 */
public class MessageParserExtractionTest {

    HashMap<String, String> variables = new HashMap<String, String>();

    ScenarioRunner runner = new ScenarioRunner() {
        public void connect() {
        }

        public boolean executeStep(ScanSettings step, byte[] payload) {
            return true;
        }

        public int processStep(ScanSettings step, byte[] response, String responseText, boolean alreadyCounted) {
            return 0;
        }

        public String getLogTag() {
            return "test";
        }
    };

    ScanSettings step = new ScanSettings();

    static ArrayList<String> rules(String... rules) {
        return new ArrayList<String>(Arrays.asList(rules));
    }

    @Test
    public void textRulesFillTheVariables() {
        String response = "HTTP/1.1 200 OK\r\nSet-Cookie: sid=42\r\n\r\n"
                + "<root><user><name>bob</name></user><city>Paris</city></root>";
        MessageParser.extractFields(variables, response, rules("cookie:Set-Cookie:`1`2`null`1`'crlf'",
                "xml@name:root/user/name`1", "xpath@city:/root/city`1"), null, step, runner);
        assertEquals("sid=42", variables.get("cookie"));
        assertEquals("bob", variables.get("name"));
        assertEquals("Paris", variables.get("city"));
        // a list rule whose child lies outside its parent finds nothing
        MessageParser.extractFields(variables, "HTTP/1.1 200 OK\r\n\r\n<a>x</a><b>out</b>", rules("xml@v:a/b`0"), null, step, runner);
        assertEquals(null, variables.get("v_1"));

        MessageParser.extractFields(variables, "HTTP/1.1 200 OK\r\n\r\n{\"user\":{\"id\":\"7\",\"tags\":[\"a\",\"b\"]}}",
                rules("json@id:/user/id`1", "json@tag:/user/tags[1]`1"), null, step, runner);
        assertEquals("7", variables.get("id"));
        assertEquals("b", variables.get("tag"));
    }

    @Test
    public void aRuleThatFindsNothingDoesNotStopTheNextOnes() {
        String failed = HttpMessageUtil.extractVariables(variables, "HTTP/1.1 200 OK\r\n\r\nsid=42",
                rules("gone:nothing`1`0", "sid:sid=\\d+`1`0"), null, step, false, runner);
        assertEquals("gone", failed);
        assertEquals("sid=42", variables.get("sid"));
    }

    @Test
    public void binaryRulesTakeBytes() {
        byte[] data = { 9, 1, 2, 'a', 'b', 3, 'c', 'd', 'e' };
        MessageParser.extractBinaryFields(variables, data,
                rules("bin@between:0x0102`0x03`0", "count:0x03`2`1", "tail:3`1`3"), null, step, runner);
        assertEquals("ab", variables.get("between"));
        assertEquals("cd", variables.get("count"));
        assertEquals("ab\u0003cd", variables.get("tail"));
    }

    @Test
    public void headerNamesAreReadFromRtspAndSip() {
        MessageParser.extractHeaders(variables, "RTSP/1.0 200 OK\r\nCSeq: 3\r\nSession: 12345678;timeout=60\r\n\r\n",
                rules(HeaderNames.CSEQ, HeaderNames.SESSION), 2, null, step, runner);
        assertEquals("3", variables.get("CSeq"));
        assertEquals("12345678;timeout=60", variables.get("Session"));

        String sip = "SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK776;rport\r\n"
                + "From: <sip:a@127.0.0.1>;tag=111\r\nTo: <sip:b@127.0.0.1>;tag=222\r\nCall-ID: abc@127.0.0.1\r\n"
                + "CSeq: 102 INVITE\r\nContact: <sip:b@127.0.0.1:5070>\r\nContent-Length: 0\r\n\r\n";
        MessageParser.extractHeaders(variables, sip, rules(HeaderNames.CSEQ, HeaderNames.CALL_ID, HeaderNames.FROM_TAG,
                HeaderNames.TO_TAG, HeaderNames.BRANCH, HeaderNames.URI), 3, null, step, runner);
        assertEquals("102", variables.get("CSeq"));
        assertEquals("abc@127.0.0.1", variables.get(ProtocolConstants.CALL_ID));
        assertEquals("111", variables.get("From-Tag"));
        assertEquals("222", variables.get("To-Tag"));
        assertEquals("z9hG4bK776", variables.get("Branch"));
        assertEquals("sip:b@127.0.0.1:5070", variables.get("Contact-URI"));
    }
}
