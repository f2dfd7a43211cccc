package telleRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DnsRecordTest {

    // question "a.cd" type A class IN, at offset 12
    static final String QUESTION = "0161026364000001 0001";
    // NS record for the question's name pointing at ns1.cd
    static final String AUTHORITY = "c00c 0002 0001 00000e10 0006 036e7331c00e";
    // glue for ns1: 192.0.2.53, then 2001:db8::35
    static final String GLUE = "c022 0001 0001 00000e10 0004 c0000235"
            + "c022 001c 0001 00000e10 0010 20010db8000000000000000000000035";

    static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    static DnsRecord parse(String hex) {
        ConnectionRegistry.extendedRecords = false;
        DnsRecord record = new DnsRecord();
        record.parseResponse(bytes(hex), 0);
        return record;
    }

    @Test
    public void theFirstAddressAnswerIsTaken() {
        DnsRecord record = parse("1234 8180 0001 0002 0000 0000" + QUESTION
                + "c00c 0005 0001 00000e10 0002 c00c" + "c00c 0001 0001 00000e10 0004 7f000001");
        assertArrayEquals(bytes("7f000001"), record.answerData);
    }

    @Test
    public void aReferralGivesTheFirstGlueAddress() {
        DnsRecord record = parse("1234 8100 0001 0000 0001 0002" + QUESTION + AUTHORITY + GLUE);
        assertArrayEquals(bytes("c0000235"), record.address);
    }

    @Test
    public void aRecursiveServerWithoutAnswersGivesNoAddress() {
        DnsRecord record = parse("1234 8180 0001 0000 0001 0002" + QUESTION + AUTHORITY + GLUE);
        assertNull(record.address);
        assertNull(record.answerData);
    }
}
