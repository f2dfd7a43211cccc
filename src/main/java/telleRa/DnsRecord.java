package telleRa;

import java.io.ByteArrayOutputStream;

/**
 * Builds a single-question DNS query and reads an answer or address out of a response.
 */
public class DnsRecord {
    public int recordType;
    byte[] encoded = null;
    public byte[] answerData = null;
    public byte[] address = null;

    public void buildQuery(int displayID, String sdomainName, boolean tcpMode) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getRecordName(), "public byte[] externalize()");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(64);
        try {
            // In TCP mode eight zero bytes come before the ID, making encoded eight bytes longer.
            if (tcpMode) {
                outputStream.write(0);
                outputStream.write(0);
                outputStream.write(0);
                outputStream.write(0);
                outputStream.write(0);
                outputStream.write(0);
                outputStream.write(0);
                outputStream.write(0);
            }
            byte[] domainBytes = sdomainName.getBytes();
            byte[] dotBytes = {46};
            byte[] idBytes = new byte[2];
            // The ID takes two bytes, e.g. 258 gives 01 02.
            NetUtil.writeLongBigEndian(displayID, 2, idBytes, 0);
            outputStream.write(idBytes);
            // header flags and record counts: one question, nothing else
            outputStream.write(1);
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(1);
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0);
            // domain name as length-prefixed labels
            int startIndex = 0;
            int nextDotIndex = NetUtil.indexOfBytes(domainBytes, 0, domainBytes.length, dotBytes, 0, 1, 0);
            while (nextDotIndex > 0) {
                int labelLength = nextDotIndex - startIndex;
                outputStream.write(labelLength);
                outputStream.write(domainBytes, startIndex, labelLength);
                startIndex = nextDotIndex + 1;
                nextDotIndex = NetUtil.indexOfBytes(domainBytes, 0, domainBytes.length, dotBytes, 0, 1, startIndex);
            }
            // An empty name or a trailing dot yields a zero-length last label.
            int lastLabelLength = domainBytes.length - startIndex;
            outputStream.write(lastLabelLength);
            outputStream.write(domainBytes, startIndex, lastLabelLength);
            outputStream.write(0);
            // query type
            if (ConnectionRegistry.extendedRecords) {
                if (Settings.mode == 38) {
                    outputStream.write(0);
                    outputStream.write(38);
                } else {
                    outputStream.write(0);
                    outputStream.write(28);
                }
            } else {
                outputStream.write(0);
                outputStream.write(1);
            }
            // query class
            outputStream.write(0);
            outputStream.write(1);
            // Set only when encoding succeeds. After an exception encoded keeps its previous
            // value.
            this.encoded = outputStream.toByteArray();
            outputStream.close();
        } catch (Exception e) {
            PetLogger.logErrorWithException(getRecordName(), "public byte[] externalize():" + e.getMessage(), e);
        }
    }

    public void parseResponse(byte[] responseBuffer, int offset) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getRecordName(), "public void internalize()");
        }
        try {
            // The first two header bytes, the ID, go into recordType.
            this.recordType = NetUtil.readBigEndianInt(responseBuffer, offset, 2);
            // Low four bits of byte 3 are RCODE. 3 is a name error, which clears answerData but
            // leaves address untouched.
            int responseCode = responseBuffer[offset + 3] & 15;
            if (responseCode == 3) {
                this.answerData = null;
                return;
            }
            int numQuestions = NetUtil.readBigEndianInt(responseBuffer, offset + 4, 2);
            int numAnswers = NetUtil.readBigEndianInt(responseBuffer, offset + 6, 2);
            // No answers and RA (bit 0x80 of byte 3) clear: the address is read from the end of
            // the buffer.
            if (numAnswers == 0 && (responseBuffer[offset + 3] & 128) == 0) {
                if (ConnectionRegistry.extendedRecords) {
                    this.address = new byte[16];
                    System.arraycopy(responseBuffer, responseBuffer.length - 16, this.address, 0, 16);
                    return;
                }
                // For an A record at the end, length-5 is the low RDLENGTH byte (4) and length-13
                // is the low TYPE byte (1).
                if (responseBuffer[responseBuffer.length - 5] == 4 && responseBuffer[responseBuffer.length - 13] == 1) {
                    this.address = new byte[4];
                    System.arraycopy(responseBuffer, responseBuffer.length - 4, this.address, 0, 4);
                    return;
                }
            }
            int numAuthority = NetUtil.readBigEndianInt(responseBuffer, offset + 8, 2);
            int numAdditional = NetUtil.readBigEndianInt(responseBuffer, offset + 10, 2);
            // Sections start after the 12-byte header.
            int offset2 = offset + 12;
            // skip the question section: name, type and class
            while (numQuestions > 0) {
                // Bytes are consumed up to the zero that ends the name, then 4 more skip type and
                // class.
                if (responseBuffer[offset2++] == 0) {
                    numQuestions--;
                    offset2 += 4;
                }
            }
            // Answers are read only when RCODE is 0.
            if (numAnswers > 0 && responseCode == 0) {
                while (numAnswers > 0) {
                    // a name is either a compression pointer or a zero-terminated label list
                    if ((responseBuffer[offset2++] & 255) > 127) {
                        // A pointer is two bytes; the first was consumed by the test above.
                        offset2++;
                    } else {
                        while (responseBuffer[offset2++] != 0) {
                        }
                    }
                    // offset2+8 skips type, class and TTL to RDLENGTH. RDLENGTH 4 puts the next
                    // record at lengthOffset+6.
                    int responseDataType = NetUtil.readBigEndianInt(responseBuffer, offset2, 2);
                    if (responseDataType != 1 && responseDataType != 28 && responseDataType != 38) {
                        int lengthOffset = offset2 + 8;
                        offset2 = lengthOffset + 2 + NetUtil.readBigEndianInt(responseBuffer, lengthOffset, 2);
                        numAnswers--;
                        continue;
                    }
                    int lengthOffset = offset2 + 8;
                    int dataLength = NetUtil.readBigEndianInt(responseBuffer, lengthOffset, 2);
                    // The first answer of type 1, 28 or 38 wins; the rest are ignored.
                    this.answerData = new byte[dataLength];
                    System.arraycopy(responseBuffer, lengthOffset + 2, this.answerData, 0, dataLength);
                    break;
                }
                // With no usable answer, the same end-of-buffer fallback as above applies, without
                // the length and type check.
                if (this.answerData == null) {
                    if (ConnectionRegistry.extendedRecords) {
                        this.address = new byte[16];
                        System.arraycopy(responseBuffer, responseBuffer.length - 16, this.address, 0, 16);
                        return;
                    }
                    this.address = new byte[4];
                    System.arraycopy(responseBuffer, responseBuffer.length - 4, this.address, 0, 4);
                    return;
                }
                return;
            }
            if (numAnswers == 0 && (responseBuffer[offset + 3] & 128) == 0) {
                if (numAuthority > 0) {
                    // Authority records are skipped whatever their type.
                    while (numAuthority > 0) {
                        if ((responseBuffer[offset2++] & 255) > 127) {
                            offset2++;
                        } else {
                            while (responseBuffer[offset2++] != 0) {
                            }
                        }
                        int lengthOffset = offset2 + 8;
                        offset2 = lengthOffset + 2 + NetUtil.readBigEndianInt(responseBuffer, lengthOffset, 2);
                        numAuthority--;
                    }
                }
                if (numAdditional > 0) {
                    while (numAdditional > 0) {
                        if ((responseBuffer[offset2++] & 255) > 127) {
                            offset2++;
                        } else {
                            while (responseBuffer[offset2++] != 0) {
                            }
                        }
                        int responseDataType2 = NetUtil.readBigEndianInt(responseBuffer, offset2, 2);
                        if (responseDataType2 != 1 && responseDataType2 != 28 && responseDataType2 != 38) {
                            int lengthOffset = offset2 + 8;
                            offset2 = lengthOffset + 2 + NetUtil.readBigEndianInt(responseBuffer, lengthOffset, 2);
                            numAdditional--;
                            continue;
                        }
                        int lengthOffset = offset2 + 8;
                        int dataLength2 = NetUtil.readBigEndianInt(responseBuffer, lengthOffset, 2);
                        // The first additional record of type 1, 28 or 38 becomes address.
                        this.address = new byte[dataLength2];
                        System.arraycopy(responseBuffer, lengthOffset + 2, this.address, 0, dataLength2);
                        return;
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // Any parse error, e.g. reading past the buffer, clears answerData. address keeps
            // anything already set.
            PetLogger.logErrorWithException(getRecordName(), "public void internalize():" + e.getMessage(), e);
            this.answerData = null;
        }
    }

    public String getRecordName() {
        return "PET137";
    }
}
