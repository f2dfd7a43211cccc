/*
 * Reads records sent by a TLS or SSL 3.0 server out of byte arrays and applies what they carry to
 * a shared CipherContext. readServerHandshakes is the entry point. It puts any bytes kept from an
 * earlier call in front of the new data, points recordBuffer and readPos at the result, and loops
 * over readRecord. For each record, readRecord parses the 5-byte header, decrypts the payload and
 * checks its MAC once a cipher exists, and returns the payload. Handshake messages fill in the
 * version, server random, session id, cipher suite parameters, certificate and key exchange data
 * in state, and a ChangeCipherSpec record creates decryptCipher. nextByte, readUint16, readBytes
 * and readRecord all move the one cursor readPos, so recordBuffer must be set before any of them
 * is called; finish drops the cipher and buffers.
 */
package telleRa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Hex;

/**
 * Holds one read cursor over a byte array plus the decryption and partial-record state that
 * persists between calls; state is the only object shared with other code.
 */
public class TlsMessageReader
{
    // =================================================================================================================
    // COMMON STATE
    // =================================================================================================================
    /**
     * ssl 状态信息
     */
    public CipherContext state;
    // =================================================================================================================
    // HANDSHAKE STATE
    // =================================================================================================================

    /**
     * used for decrypting handshake values
     */
    public Cipher decryptCipher = null;

    /**
     * 从table中获取数据进行解析
     */
    public byte[] recordBuffer;
    int pendingCount = 0;
    /**
     * 解析到的位置
     */
    int readPos = 0;
    /**
     * 记录上次读取的record的解析到的位置
     */
    byte[] recordPayload = null;
    /**
     * Index in recordPayload of the next byte readPayload has not yet handed out.
     */
    int payloadPos = 0;
    /**
     * Bytes of recordPayload still to hand out; while it is 0, the next readPayload call pulls a
     * fresh record.
     */
    int payloadRemaining = 0;
    // =================================================================================================================
    // message read state
    // =================================================================================================================
    /**
     * Record sequence number, reset when a ChangeCipherSpec is received.
     */
    public long sequenceNumber = 0;
    /**
     * Bytes of an incomplete record kept from a previous readServerHandshakes call, to be put in
     * front of the next input; null or empty means nothing is kept, and resetPending clears it.
     */
    public ByteArrayOutputStream pendingData = null;

    /**
     * Only stores the shared context; decryptCipher stays null until a ChangeCipherSpec record
     * arrives, so the first records are taken as plaintext.
     */
    public TlsMessageReader(CipherContext state)
    {
        this.state = state;
    }

    /**
     * Reads a single byte from the current record buffer.
     */
    public int readByte()
    {
        if (PetLogger.logger.isInfoEnabled())
        {
            PetLogger.logInfo(getLogTag(), "public int meth379()");
        }
        try
        {
            // readBytes copies exactly one byte and moves readPos on; at the end of recordBuffer
            // the array copy throws, and the catch below turns that into -1.
            byte[] resultBuffer = new byte[1];
            if (readBytes(resultBuffer) != 1)
            {
                return -1;
            }
            else
            {
                return resultBuffer[0];
            }
        }
        catch (Exception ex)
        {
            PetLogger.logErrorWithException(getLogTag(), "public int meth380()" + ex.getMessage(), ex);
        }
        // Reached only after an exception, such as reading past the end of recordBuffer.
        return -1;
    }

    /**
     * Gives out decrypted record data as a stream: copies at most maxLength bytes and never
     * crosses a record boundary in one call. For example, with a 10-byte payload and maxLength 4,
     * successive calls return 4, 4 and 2, and the fourth call reads a new record. Returns -1 when
     * no record can be read or an exception occurs.
     */
    public int readPayload(byte[] resultBuffer, int offset, int maxLength)
    {
        if (PetLogger.logger.isInfoEnabled())
        {
            PetLogger.logInfo(getLogTag(), "public int meth381(byte[], int, int)");
        }
        try
        {
            if (payloadRemaining == 0)
            {
                // readRecord parses from recordBuffer at readPos, so recordBuffer must already
                // hold the incoming data.
                recordPayload = readRecord(false);
                if (recordPayload == null)
                {
                    return -1;
                }
                payloadPos = 0;
                payloadRemaining = recordPayload.length;
            }
            // Copies what is left of the current payload when it is shorter than maxLength, so
            // numRead is never more than payloadRemaining.
            int numRead = Math.min(maxLength, payloadRemaining);
            System.arraycopy(recordPayload, payloadPos, resultBuffer, offset, numRead);
            payloadRemaining -= numRead;
            payloadPos += numRead;
            return numRead;
        }
        catch (Exception ex)
        {
            PetLogger.logErrorWithException(getLogTag(), "public int meth382(byte[], int, int)" + ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Has no bounds check: past the end of recordBuffer it throws ArrayIndexOutOfBoundsException,
     * which readRecord catches when reading the type byte and treats as end of data.
     */
    public byte nextByte()
    {
        byte b = recordBuffer[readPos];
        readPos++;
        return b;
    }

    /**
     * Combines bytes[0] through bytes[length-1] as a big-endian unsigned value, with
     * bytes[length-1] as the lowest byte. For example, {0x01, 0x02} with length 2 gives 0x0102 =
     * 258. If length is over 4, an error is logged and only bytes[length-4] through
     * bytes[length-1] are combined. A length of 0 throws on the index.
     */
    public int bytesToInt(byte[] bytes, int length)
    {
        if (length > 4)
            PetLogger.logError(getLogTag(), "bytesToInt'length can't large than 4");

        int result = 0;
        // The mask undoes sign extension: byte 0x80 casts to int as 0xFFFFFF80, and the mask
        // reduces it to 0x80.
        result |= (0x000000ff & ((int) bytes[length - 1]));
        if (length > 1)
            result |= (0x0000ff00 & (((int) bytes[length - 2]) << 8));
        if (length > 2)
            result |= (0x00ff0000 & (((int) bytes[length - 3]) << 16));
        if (length > 3)
            result |= (0xff000000 & (((int) bytes[length - 4]) << 24));
        return result;
    }

    /**
     * Reads the two bytes at readPos as a big-endian value and moves readPos on by 2; readRecord
     * uses it for the record length field, where bytes 0x00 0x30 give 48.
     */
    public int readUint16()
    {
        byte[] bytes = new byte[2];
        bytes[0] = recordBuffer[readPos];
        bytes[1] = recordBuffer[readPos + 1];
        readPos = readPos + bytes.length;
        return bytesToInt(bytes, bytes.length);
    }

    /**
     * Fills the whole buffer from readPos and moves readPos on by its length; if fewer bytes
     * remain, arraycopy throws, so any value it returns equals buffer.length.
     */
    public int readBytes(byte[] buffer)
    {
        System.arraycopy(recordBuffer, readPos, buffer, 0, buffer.length);
        readPos += buffer.length;
        return buffer.length;
    }

    /**
     * Reads one record and returns its payload. A ChangeCipherSpec record yields a single 0xFF byte.
     */
    public byte[] readRecord(boolean rawData)
    {
        if (PetLogger.logger.isInfoEnabled())
        {
            PetLogger.logInfo(getLogTag(), "public byte[] meth383()");
        }
        try
        {
            // The defaults matter only in raw mode, where no header is read: the data is then
            // taken as a handshake record (type 22).
            byte type = 22;
            int versionMajor = 0;
            int versionMinor = 0;
            int len = 0;
            // In header mode the 5-byte record header is consumed: type, two version bytes and a
            // 16-bit length. The version bytes are only logged here and never checked.
            if (rawData == false)
            {
                try
                {
                    // An exception here means no byte is left at readPos; the caller gets null and
                    // treats the data as incomplete.
                    type = (byte) nextByte();
                }
                catch (Exception eofException)
                {
                    PetLogger.sendFrameSimple(
                            1,
                            state.getKeyTag(),
                            new StringBuilder("EOFException when type ").append(eofException.getMessage()).toString().getBytes());
                    PetLogger.logErrorWithException(getLogTag(), getPeerTag() + "EOFException when type " + eofException.getMessage(), eofException);
                    return null;
                }
                versionMajor = (byte) nextByte();
                versionMinor = (byte) nextByte();
                len = readUint16();

                if (PetLogger.protocolVersion == 3)
                    PetLogger.logError(getLogTag(), "type=" + type + ", version=" + versionMajor + "." + versionMinor + ", length=" + len);
            }
            else
            {
                // In raw mode every byte left in recordBuffer counts as one payload.
                // readServerHandshakes uses this for further handshake messages inside a record
                // whose header it has already passed.
                len = recordBuffer.length - readPos;
            }
            // The record is not complete yet: for example, a header length of 300 with only 200
            // bytes left returns null. readPos is already past the header, so the caller has to
            // rewind it.
            if (len > (recordBuffer.length - readPos))
                return null;
            byte[] payload = new byte[len];
            readBytes(payload);
            // A ChangeCipherSpec switches to the negotiated cipher and returns a marker byte
            if (type == 20)
            {
                if (PetLogger.protocolVersion == 3)
                {
                    PetLogger.logError(getLogTag(), "receive ChangeCipherSpec");
                }
                // derive keys
                if (state.sessionResumed)
                {
                    // Only a resumed session derives the key block here, from the stored master
                    // secret and both randoms; otherwise the serverKey and serverIv already held
                    // in state are used as they are.
                    TlsUtil.deriveKeyBlock(state.version, state.useMd5, state.md5Digest, state.sha1Digest, state.masterSecret,
                                           state.clientRandom,
                                           state.serverRandom, state.macLength, state.keyLength, state.ivLength, state.exportable, state);
                }
                try
                {
                    // state.algorithm is the JCE transformation chosen from the ServerHello, such
                    // as "AES/CBC/NoPadding". Once decryptCipher is non-null, every later record
                    // goes through decrypt2 and the MAC check.
                    decryptCipher = Cipher.getInstance(state.algorithm);
                    state.initCipher(
                            decryptCipher,
                            state.serverKey,
                            state.serverIv,
                            false);
                }
                catch (Exception e)
                {
                    PetLogger.logErrorWithException(getLogTag(), "sendClientHandshakes():3:" + e.getMessage(), e);
                    // Any failure to build or initialise the cipher yields null, which
                    // readServerHandshakes handles as incomplete data.
                    return null;
                }
                // reset the read sequence number
                sequenceNumber = 0;
                // The single 0xFF byte is a marker, not message data: readServerHandshakes checks
                // recordBytes[0] == 0xFF while handshaking and skips the record. None of the
                // handshake types the switch handles uses 0xFF.
                byte[] result = new byte[1];
                result[0] = (byte) 0xFF;
                return result;
            }
            // Cipher isn't yet initialized in the beginning of the handshake protocol
            byte[] decryptedPayload = null;
            // The payload is used as received; no MAC is checked before the cipher exists.
            if (decryptCipher == null)
                decryptedPayload = payload;
            else
            {
                // Decrypts in place. decrypt2 returns the length left after padding is removed,
                // and 0 or a negative length rejects the record.
                if (decrypt2(payload, 0, len, payload) <= 0)
                    return null;
                // Under TLS 1.1 and later (version 2 or more, see the ServerHello mapping), a CBC
                // record begins with an explicit IV of one cipher block: 16 bytes for AES, 8 for
                // DES. "DESede" also contains "DES", so 3DES gets 8 as well. Those bytes are
                // skipped.
                int firstindex = 0;
                if (state.version >= 2 && state.algorithm.indexOf("CBC") >= 0)
                {
                    firstindex = 16;
                    if (state.algorithm.indexOf("DES") >= 0)
                        firstindex = 8;
                }
                // An encrypted handshake record is taken to hold just a Finished message: a 4-byte
                // header plus 36 bytes of hashes under SSL 3.0 (40 in all), or plus 12 bytes of
                // verify data under TLS (16 in all).
                int appDataLen = 40;
                if (type == 22)
                {
                    if (state.version >= 1)
                        appDataLen = 16;
                }
                // Data is application or alert payload
                else if (type == 23 | type == 21)
                {
                    // For a block cipher, the data length is the total less the explicit IV, MAC,
                    // padding bytes and padding-length byte. For example, an AES record under TLS
                    // 1.1 with len 64, a 20-byte MAC and last byte 7 gives 64 - 16 - 20 - 7 - 1 =
                    // 20. For a stream cipher only the MAC is removed: RC4-SHA with len 30 leaves
                    // 10.
                    if (state.blockSize > 0)
                    {
                        int padLen = payload[len - 1] & 0xFF;
                        appDataLen = len - firstindex - state.macLength - padLen - 1;
                    }
                    else
                    {
                        appDataLen = len - state.macLength;
                    }
                }
                // Copies the plaintext that follows any explicit IV; the MAC is expected at
                // payload[firstindex + appDataLen].
                decryptedPayload = new byte[appDataLen];
                System.arraycopy(payload, firstindex, decryptedPayload, 0, decryptedPayload.length);
                // the MAC that follows the data must be the server's for this record
                byte[] mac = state.version == 0
                        ? TlsUtil.computeRecordMac(state.useMd5, state.md5Digest, state.sha1Digest, type, payload, firstindex, appDataLen, state.serverMac, sequenceNumber)
                        : TlsUtil.computeTlsMac(state.version, state.useMd5, state.md5Digest, (state.version == 3 && state.keyBitLength != 128) ? MessageDigest.getInstance("SHA-256") : state.sha1Digest,
                                                type, payload, firstindex, appDataLen, state.serverMac, sequenceNumber, state.keyBitLength);
                // The MAC above uses the SSL 3.0 form for version 0 and the TLS form otherwise.
                // Under version 3, SHA-256 replaces state.sha1Digest when keyBitLength isn't 128;
                // the SHA256 suites set 256. The sequence number then advances, so record n after
                // ChangeCipherSpec is checked with n.
                sequenceNumber++;
                // Compares the computed MAC with the macLength bytes that follow the data; on a
                // mismatch the record is reported and null returned.
                if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(payload, firstindex + appDataLen, firstindex + appDataLen + state.macLength)))
                {
                    PetLogger.sendFrameSimple(1, state.getKeyTag(), "bad_record_mac".getBytes());
                    return null;
                }
            }
            // An alert payload is a level byte followed by a description byte.
            if (type == 21)
            {
                // Any description above 1 is reported with the first argument 0, and null is
                // returned. The switch only adds a name for the listed codes; for other codes the
                // text ends after "because ".
                if (decryptedPayload[1] > 1)
                {
                    StringBuilder alertStr = new StringBuilder(32);
                    alertStr.append("receive ALERT message, level=");
                    alertStr.append(decryptedPayload[0]);
                    alertStr.append(" code=");
                    alertStr.append(decryptedPayload[1]);
                    alertStr.append(";because ");
                    switch (decryptedPayload[1])
                    {
                        case 0: // close_notify
                            alertStr.append("close_notify");
                            break;
                        case 10: // unexpected_message
                            alertStr.append("unexpected_message");
                            ;
                            break;
                        case 20: // bad_record_mac
                            alertStr.append("bad_record_mac");
                            ;
                            break;
                        case 30: // decompression_failure
                            alertStr.append("decompression_failure");
                            break;
                        case 40: // handshake_failure
                            alertStr.append("handshake_failure");
                            break;
                        case 41: // no_certificate
                            alertStr.append("no_certificate");
                            break;
                        case 42: // bad_certificate
                            alertStr.append("bad_certificate");
                            break;
                        case 43: // unsupported_certificate
                            alertStr.append("unsupported_certificate");
                            break;
                        case 44: // certificate_revoked
                            alertStr.append("certificate_revoked");
                            break;
                        case 45: // certificate_expired
                            alertStr.append("certificate_expired");
                            break;
                        case 46: // certificate_unknown
                            alertStr.append("certificate_unknown");
                            break;
                    }
                    PetLogger.sendFrameSimple(
                            0,
                            state.getKeyTag(),
                            alertStr.toString().getBytes());
                    return null;
                }
                // Description 0 (close_notify) ends reading with null.
                if (decryptedPayload[1] == 0)
                {
                    PetLogger.sendFrameSimple(
                            1,
                            state.getKeyTag(),
                            "server connection closure; returning null".getBytes());
                    return null;
                }
                // Any other description (1, or a byte of 0x80 and up, which compares as negative)
                // is reported and skipped by reading the next record recursively from readPos.
                PetLogger.sendFrameSimple(
                        1,
                        state.getKeyTag(),
                        new StringBuilder("ALERT message, level=").append(decryptedPayload[0])
                                .append(" code=").append(decryptedPayload[1]).toString().getBytes());
                return readRecord(false);
            }
            else if (type == 22)
            {
                // A handshake payload is returned as it is; readServerHandshakes parses the
                // messages inside it.
                if (PetLogger.protocolVersion == 2)
                {
                    PetLogger.logError(getLogTag(), "receive a handshake");
                }
            }
            else if (type == 23)
            {
                if (PetLogger.protocolVersion == 3)
                {
                    PetLogger.logError(getLogTag(), "receive application");
                }
            }
            else if (type != 23)
            {
                // Any record type other than 20, 21, 22 or 23 is reported and null returned.
                PetLogger.sendFrameSimple(
                        1,
                        state.getKeyTag(),
                        new StringBuilder("unexpected record type=")
                                .append(type).toString().getBytes());
                return null;
            }
            if (PetLogger.protocolVersion == 3)
                PetLogger.logError(getLogTag(), "receive payload length=" + String.valueOf(decryptedPayload.length) + " byte");
            return decryptedPayload;
        }
        catch (Exception ex)
        {
            // Exceptions, such as indexing past a short decrypted record, are logged and give
            // null.
            PetLogger.logErrorWithException(getLogTag(), "public byte[] meth384()" + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Decrypts len bytes of buf into out at the same offset; readRecord passes the same array, so
     * the data is decrypted in place. Using update rather than doFinal keeps the cipher's state
     * (the RC4 keystream or CBC chaining) running from one record to the next.
     */
    int decrypt2(byte[] buf, int offset, int len, byte[] out)
    {
        if (PetLogger.logger.isInfoEnabled())
        {
            PetLogger.logInfo(getLogTag(), "int decrypt()");
        }
        try
        {
            int olen = decryptCipher.update(buf, offset, len, out, offset);
            // A provider that holds bytes back returns fewer than len. This is reported, and
            // processing goes on with the shorter length.
            if (olen != len)
            {
                PetLogger.sendFrameSimple(
                        1,
                        state.getKeyTag(),
                        "Cipher buffering error in JCE provider ".getBytes());
            }
            // Only block ciphers (blockSize nonzero) carry padding; stream suites return the
            // decrypted length unchanged.
            if (state.blockSize != 0)
            {
                olen = removePadding(out, offset, olen, state.blockSize);
            }
            return olen;
        }
        catch (Exception e)
        {
            PetLogger.logErrorWithException(getLogTag(), "int decrypt()" + e.getMessage(), e);
        }
        // An exception gives 0, which readRecord treats as a failed decryption.
        return 0;
    }

    /**
     * Remove padding using a block-cipher padlen specification.
     */
    public int removePadding(byte[] inarr, int inoff, int len, int blocksize)
    {
        // The last byte of the decrypted data states how many padding bytes come before it; the
        // returned length drops both those bytes and the length byte itself.
        if (PetLogger.logger.isInfoEnabled())
        {
            PetLogger.logInfo(getLogTag(), "public int meth385()");
        }
        // For example, inoff 0, len 32 and a last byte of 3 give offset 31, padlen 3 and newlen 32
        // - 4 = 28.
        int offset = inoff + len - 1;
        byte paddingLenByte = inarr[offset];
        int padlen = (int) paddingLenByte & 0xFF;
        int newlen = len - (padlen + 1);
        // A padding length larger than the data makes newlen negative. This is reported, and the
        // negative value returned still causes readRecord's check of the decrypt2 result to reject
        // the record.
        if (newlen < 0)
        {
            PetLogger.sendFrameSimple(
                    1,
                    state.getKeyTag(),
                    "Padding length invalid: ".getBytes());
        }
        // every padding byte must equal the padding length
        if (state.version >= 1)
        {
            // Under TLS, each of the padlen bytes before the length byte must equal padlen. ORing
            // the XOR differences over all of them leaves diffVector nonzero if any byte differs.
            // A mismatch is reported, and newlen is returned in either case.
            int diffVector = 0;
            for (int i = 1; i <= padlen; i++)
            {
                int padval = inarr[offset - i] & 0xFF;
                diffVector = diffVector | (padval ^ padlen);
            }
            if (diffVector != 0)
            {
                PetLogger.sendFrameSimple(
                        1,
                        state.getKeyTag(),
                        "Invalid PET121 padding: ".getBytes());
            }
        }
        else
        {
            // SSL 3.0 does not fix the padding contents, so the only check is that padlen is no
            // larger than one block.
            if (padlen > blocksize)
            {
                PetLogger.sendFrameSimple(
                        1,
                        state.getKeyTag(),
                        "Invalid SSLv3 padding: ".getBytes());
            }
        }
        return newlen;
    }

    /**
     * Parses the server's handshake and application records contained in the given data.
     */
    @SuppressWarnings("unused")
    public int readServerHandshakes(byte[] bbInactive, int tableStartPosition)
    {
        // Return values: -1 after a ServerHelloDone, a Finished, or application data that reaches
        // the end of the input; -5 when application data is followed by an alert record; readPos
        // when the input ends inside a record, with the tail kept in pendingData; 0 when handshake
        // data ends exactly at the end of the input or an exception occurs; and the input length
        // for an unknown handshake type.
        if (PetLogger.logger.isInfoEnabled())
        {
            PetLogger.logInfo(getLogTag(), "public int meth386()");
        }
        try
        {
            if (PetLogger.protocolVersion == 3)
                PetLogger.logError(getLogTag(), "receive Data:\r\n" + PetLogger.hexDump(bbInactive, tableStartPosition, bbInactive.length - tableStartPosition));

            byte[] bbActive;
            // Bytes kept from the previous call come first, so a record split across two calls is
            // read as a whole; pendingData then holds the whole combined array.
            if (pendingData != null && pendingData.size() > 0)
            {
                pendingData.write(bbInactive);
                bbActive = pendingData.toByteArray();
            }
            else
            {
                bbActive = bbInactive;
            }
            // From here on, readRecord and the read helpers work on bbActive through the shared
            // cursor.
            recordBuffer = bbActive;
            readPos = tableStartPosition;
            final int initialStart = tableStartPosition;
            byte[] recordBytes = null;
            // Offset, from tableStartPosition, of the end of the current handshake message. It
            // starts at 5 for the record header and grows by 4 plus each message's body length,
            // which locates several handshake messages packed into one record.
            int recordEndPosition = 5;
            // 0 means the next bytes start with a record header; 1 means the loop is walking
            // through further messages of a record already opened, read in raw mode.
            int currentState = 0;
            while (true)
            {
                // Kept so the cursor can be put back to the start of a record that turns out to be
                // incomplete.
                int recordStart = readPos;
                if (currentState == 0)
                {
                    recordEndPosition = 5;
                    recordBytes = readRecord(false);
                }
                else
                {
                    recordBytes = readRecord(true);
                }
                // empty application record: continue with the next record
                if (recordBytes != null && recordBytes.length == 0 && (bbActive[tableStartPosition] & 0xff) == 23)
                {
                    // The next record starts where this one ended.
                    tableStartPosition = readPos;
                    continue;
                }
                // incomplete record: keep the unread bytes for the next call
                if (recordBytes == null)
                {
                    // Rewinds to the record start so the incomplete record is read again, header
                    // included, on the next call.
                    readPos = recordStart;
                    // 没读到数据
                    if(readPos == 0)
                    {
                        // Nothing was consumed. The whole array is kept once; if pendingData
                        // already held data, it already contains all of bbActive because of the
                        // append above.
                        if(pendingData == null)
                        {
                            pendingData = new ByteArrayOutputStream();
                            pendingData.write(bbActive, 0, bbActive.length);
                        }
                        // Returns 0: no bytes were consumed.
                        return readPos;
                    }
                    // 读到部分数据
                    else
                    {
                        // Part of the input was consumed, so only the unread tail from readPos is
                        // kept. For example, with 100 bytes and complete records up to offset 70,
                        // 30 bytes are kept and 70 is returned. reset drops older bytes that the
                        // combined array has already used.
                        if (pendingData == null)
                        {
                            pendingData = new ByteArrayOutputStream();
                            pendingData.write(bbActive, readPos, bbActive.length - readPos);
                        }
                        else
                        {
                            pendingData.reset();
                            pendingData.write(bbActive, readPos, bbActive.length - readPos);
                        }
                    }
                    if (state.handshaking == false)
                    {
                        // Once the handshake is over, the application data gathered in
                        // state.buffer is moved to recordBuffer for the caller, and state.buffer
                        // is emptied.
                        recordBuffer = state.buffer.toByteArray();
                        state.buffer.reset();
                    }
                    return readPos;
                }
                // While handshaking, the ChangeCipherSpec marker is skipped; if it ends the input,
                // readPos (the input length) is returned.
                if ((state.handshaking) && (recordBytes[0] == (byte) (0xFF)))
                {
                    if (readPos == bbActive.length)
                    {
                        return readPos;
                    }
                    continue;
                }
                int len = 0;
                // A handshake message begins with a type byte and a 24-bit body length. For
                // example, 02 00 00 46 is a ServerHello of 70 bytes.
                if(recordBytes.length > 3)
                {
                    len = (recordBytes[1] & 0xff) << 16;
                    len |= (recordBytes[2] & 0xff) << 8;
                    len |= recordBytes[3] & 0xff;
                }
                // bbActive[tableStartPosition] is the type byte of the record now being read. For
                // a handshake record, the message end moves past its 4-byte header and body: a
                // 70-byte ServerHello moves it from 5 to 79.
                if ((bbActive[tableStartPosition] & 0xff) == 22)
                {
                    recordEndPosition = recordEndPosition + len + 4;
                }
                else
                {
                    // Records of other types are handled one at a time, so their end is simply
                    // where reading stopped.
                    recordEndPosition = readPos;
                }
                // During the handshake, each message read with a record header is appended to
                // state.buffer. A Finished message (first byte 20) is skipped unless the session
                // is resumed. Messages read in raw mode are not appended here.
                if ((currentState == 0) && (state.handshaking) &&
                        ((recordBytes[0] != (byte) 20) || ((state.sessionResumed) && (recordBytes[0] == (byte) 20))))
                {
                    state.buffer.write(recordBytes);
                }
                if ((bbActive[tableStartPosition] & 0xff) == 23)
                {
                    // The application data reaches the end of the input. The caller gets this
                    // payload alone in recordBuffer, or joined to the earlier payloads gathered in
                    // state.buffer.
                    if(readPos >= bbActive.length)
                    {
                        if (state.buffer.size() == 0)
                        {
                            recordBuffer = recordBytes;
                        }
                        else
                        {
                            state.buffer.write(recordBytes);
                            recordBuffer = state.buffer.toByteArray();
                            state.buffer.reset();
                        }
                        resetPending();
                        return -1;
                    }
                    // The next record starts with type 21 and major version 3, that is, an alert.
                    // The data so far is handed over in the same way and -5 returned, leaving the
                    // alert unread at readPos.
                    if(bbActive[readPos] == 21 && bbActive[readPos + 1] == 3)
                    {
                        if (state.buffer.size() == 0)
                        {
                            recordBuffer = recordBytes;
                        }
                        else
                        {
                            state.buffer.write(recordBytes);
                            recordBuffer = state.buffer.toByteArray();
                            state.buffer.reset();
                        }
                        resetPending();
                        return -5;
                    }
                    // More application records follow: this payload is gathered and the loop moves
                    // on to the next record.
                    state.buffer.write(recordBytes);
                    tableStartPosition = readPos;
                }
                else
                {
                    // The first payload byte is the handshake message type; fields of each message
                    // are read from offset 4, after its header.
                    switch (recordBytes[0])
                    {
                        case 13:
                        {
                            if (PetLogger.protocolVersion == 3)
                            {
                                PetLogger.logError(getLogTag(), "receive CertificateRequest");
                            }
                            // The CertificateRequest body is parsed by TransferConfig from offset
                            // 4, and the flag records that the server asked for a client
                            // certificate.
                            state.certificateRequested = true;
                            state.certRequest = new TransferConfig(
                                    recordBytes,
                                    4);
                            break;
                        }
                        case 14:
                        {
                            if (PetLogger.protocolVersion == 3)
                            {
                                PetLogger.logError(getLogTag(), "receive ServerHelloDone");
                            }
                            // ServerHelloDone ends the server's first flight, so no kept bytes are
                            // needed any more.
                            resetPending();
                            return -1;
                        }
                        case 2:
                        {
                            if (PetLogger.protocolVersion == 3)
                            {
                                PetLogger.logError(getLogTag(), "receive ServerHello");
                            }
                            // The ServerHello body starts at offset 4 with the two version bytes.
                            // 3.0 maps to 0 and 3.1 to 1; any other value keeps its minor byte, so
                            // 3.2 gives 2 and 3.3 gives 3. readRecord compares against these
                            // levels.
                            byte versionMajor = recordBytes[4];
                            byte versionMinor = recordBytes[5];
                            if ((versionMajor == 0x03) && (versionMinor == 0x00))
                            {
                                state.version = 0x00;
                            }
                            else if ((versionMajor == 0x03) && (versionMinor == 0x01))
                            {
                                state.version = 0x01;
                            }
                            else
                            {
                                state.version = versionMinor & 0xFF;
                            }
                            // The server random starts at offset 6; its length is taken from the
                            // array already held in state.
                            System.arraycopy(recordBytes, 6, state.serverRandom, 0, state.serverRandom.length);

                            // The cipher suite follows the session id. The byte at 6 + random
                            // length is the session id length L, and the suite's high and low
                            // bytes are at that offset + L + 1 and + 2. With a 32-byte random and
                            // L = 32, they are bytes 71 and 72.
                            short byte1 = (short) (recordBytes[(6 + state.serverRandom.length + recordBytes[6 + state.serverRandom.length]) + 1]);
                            short byte2 = (short) (recordBytes[(6 + state.serverRandom.length + recordBytes[6 + state.serverRandom.length]) + 2]);
                            // Offset 38 is 6 + 32, the session id length byte, which assumes a
                            // 32-byte server random.
                            int sessionIdlen = recordBytes[38] & 0xFF;
                            byte[] sessionId = new byte[sessionIdlen];
                            System.arraycopy(recordBytes, 38 + 1, sessionId, 0, sessionIdlen);
                            // The first ServerHello stores the id. On later ones, an id equal in
                            // length and in every byte to the stored one marks the session as
                            // resumed; otherwise the new id replaces the stored one.
                            if (state.sessionId == null)
                            {
                                state.sessionId = sessionId;
                            }
                            else
                            {
                                if (sessionId.length == state.sessionId.length)
                                {
                                    // compare byte-by-byte
                                    state.sessionResumed = true;
                                    for (int k = 0; k < sessionId.length; k++)
                                    {
                                        if (sessionId[k] != state.sessionId[k])
                                        {
                                            state.sessionResumed = false;
                                            break;
                                        }
                                    }
                                }
                                // session not resumed, so store the new session id
                                if (!state.sessionResumed)
                                {
                                    state.sessionId = null;
                                    state.sessionId = sessionId;
                                }
                            }
                            if (PetLogger.protocolVersion == 3)
                            {
                                PetLogger.logError(getLogTag(), "session:\r\n" + PetLogger.hexDump(state.sessionId, initialStart, state.sessionId.length));
                            }

                            // Each known suite sets the JCE transformation, the MAC hash and
                            // length, the key, expanded key and IV lengths, and the export flag;
                            // only the DHE and ECDHE suites also set keyExchange, so the other
                            // branches leave its earlier value in state.
                            if ((byte2 == 0x04) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_RSA_WITH_RC4_128_MD5
                           */
                                state.exportable = false;
                                state.algorithm = "RC4";
                                state.useMd5 = true;
                                state.macLength = 16;
                                state.keyLength = 16;
                                state.expandedKeyLength = 16;
                                state.ivLength = 0;
                                if (PetLogger.protocolVersion == 3)
                                {
                                    PetLogger.logError(getLogTag(), "using SSL_RSA_WITH_RC4_128_MD5");
                                }
                            }
                            else if ((byte2 == 0x05) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_RSA_WITH_RC4_128_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "RC4";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 16;
                                state.expandedKeyLength = 16;
                                state.ivLength = 0;
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using SSL_RSA_WITH_RC4_128_SHA");
                            }
                            else if ((byte2 == 0x03) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_RSA_EXPORT_WITH_RC4_40_MD5
                           */
                                state.exportable = true;
                                state.algorithm = "RC4";
                                state.useMd5 = true;
                                state.macLength = 16;
                                // The export suite uses a 5-byte secret key, expanded to the 16
                                // bytes RC4 runs with.
                                state.keyLength = 5;
                                state.expandedKeyLength = 16;
                                state.ivLength = 0;
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using SSL_RSA_EXPORT_WITH_RC4_40_MD5");
                            }
                            else if ((byte2 == 0x08) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_RSA_EXPORT_WITH_DES40_CBC_SHA
                           */
                                state.exportable = true;
                                // Under NoPadding the cipher does not strip padding; removePadding
                                // does that after decryption.
                                state.algorithm = "DES/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 5;
                                state.ivLength = 8;
                                state.expandedKeyLength = 8;
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
                            }
                            else if ((byte2 == 0x09) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_RSA_WITH_DES_CBC_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "DES/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 8;
                                state.expandedKeyLength = 8;
                                state.ivLength = 8;
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using SSL_RSA_WITH_DES_CBC_SHA");
                            }
                            else if ((byte2 == 0x0A) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_RSA_WITH_3DES_EDE_CBC_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "DESede/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 24;
                                state.expandedKeyLength = 24;
                                state.ivLength = 8;
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using SSL_RSA_WITH_3DES_EDE_CBC_SHA");
                            }
                            else if ((byte2 == 0x12) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_DHE_DSS_WITH_DES_CBC_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "DES/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 8;
                                state.expandedKeyLength = 8;
                                state.ivLength = 8;
                                state.keyExchange = "DHE_DSS";
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using SSL_DHE_DSS_WITH_DES_CBC_SHA");
                            }
                            else if ((byte2 == 0x13) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "DESede/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 24;
                                state.expandedKeyLength = 24;
                                state.ivLength = 8;
                                state.keyExchange = "DHE_DSS";
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
                            }
                            else if ((byte2 == 0x2F) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_RSA_WITH_AES_128_CBC_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "AES/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 16;
                                state.ivLength = 16;
                                state.expandedKeyLength = 16;
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using TLS_RSA_WITH_AES_128_CBC_SHA");
                            }
                            else if ((byte2 == 0x32) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_DHE_DSS_WITH_AES_128_CBC_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "AES/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 16;
                                state.ivLength = 16;
                                state.expandedKeyLength = 16;
                                state.keyExchange = "DHE_DSS";
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
                            }
                            else if ((byte2 == 0x33) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_DHE_RSA_WITH_AES_128_CBC_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "AES/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 16;
                                state.ivLength = 16;
                                state.expandedKeyLength = 16;
                                state.keyExchange = "DHE_RSA";
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
                            }
                            else if ((byte2 == 0x35) && (byte1 == 0x00))
                            {
                          /*
                           * SSL_RSA_WITH_AES_256_CBC_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "AES/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 32;
                                state.expandedKeyLength = 32;
                                state.ivLength = 16;
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using TLS_RSA_WITH_AES_256_CBC_SHA");
                            }
                            else if ((byte2 == 0x13) && (byte1 == 0xC0))
                            {
                          /*
                           * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA
                           */
                                state.exportable = false;
                                state.algorithm = "AES/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 20;
                                state.keyLength = 16;
                                state.expandedKeyLength = 16;
                                state.ivLength = 16;
                                state.keyExchange = "ECDHE_RSA";
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
                            }
                            else if ((byte2 == 0x3C) && (byte1 == 0x00))
                            {
                          /*
                           * RSA_WITH_AES_128_CBC_SHA256
                           */
                                state.exportable = false;
                                state.algorithm = "AES/CBC/NoPadding";
                                state.useMd5 = false;
                                // keyBitLength 256 marks the SHA-256 suites; under version 3,
                                // readRecord then computes the record MAC with SHA-256, which is
                                // why macLength is 32.
                                state.macLength = 32;
                                state.keyLength = 16;
                                state.expandedKeyLength = 16;
                                state.keyBitLength = 256;
                                state.ivLength = 16;
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using RSA_WITH_AES_128_CBC_SHA256");
                            }
                            else if ((byte2 == 0x40) && (byte1 == 0x00))
                            {
                          /*
                           * DHE_DSS with AES_128_CBC_SHA256
                           */
                                state.exportable = false;
                                state.algorithm = "AES/CBC/NoPadding";
                                state.useMd5 = false;
                                state.macLength = 32;
                                state.keyLength = 16;
                                state.expandedKeyLength = 16;
                                state.ivLength = 16;
                                state.keyExchange = "DHE_DSS";
                                state.keyBitLength = 256;
                                if (PetLogger.protocolVersion == 3)
                                    PetLogger.logError(getLogTag(), "using RSA_WITH_AES_128_CBC_SHA256");
                            }
                            else
                            {
                                // cipherSuite given not supported by SSL module
                                PetLogger.sendFrameSimple(
                                        0,
                                        state.getKeyTag(),
                                        new StringBuilder("server asked for PET191 = ")
                                                .append((byte1 << 8) | byte2).append(" but can't support").toString().getBytes());
                            }
                            // An unsupported suite is only reported; the ServerHello is still
                            // accepted and the loop goes on.
                            break;
                        }
                        case 11:
                        {
                            if (PetLogger.protocolVersion == 3)
                            {
                                PetLogger.logError(getLogTag(), "receive ServerCertificate");
                            }
                            // Certificate message: a 24-bit list length at offsets 4 to 6, then
                            // each entry's own 24-bit length followed by its DER bytes, so the
                            // first certificate's DER starts at offset 10.
                            int certListLen = (recordBytes[4] & 0xFF) << 16;
                            certListLen |= (recordBytes[5] & 0xFF) << 8;
                            certListLen |= recordBytes[6] & 0xFF;
                            X509CertificateStructure x509 = null;
                            int index = 0;
                            // only the first certificate of the chain is decoded
                            if (index < certListLen)
                            {
                                int certificateLen = (recordBytes[7 + index] & 0xFF) << 16;
                                certificateLen |= (recordBytes[7 + index + 1] & 0xFF) << 8;
                                certificateLen |= recordBytes[7 + index + 2] & 0xFF;
                                try
                                {
                                    // state.keyExchange must be non-null here. For DHE suites the
                                    // certificate is parsed into an X509Certificate through the
                                    // shared factory; for the others it is decoded with Bouncy
                                    // Castle's ASN.1 classes into a structure. A decoding error is
                                    // only logged.
                                    if (state.keyExchange.startsWith("DHE_"))
                                    {
                                        ByteArrayInputStream bais = new ByteArrayInputStream(recordBytes, (7 + index) + 3, certificateLen);

                                        state.certificate = (X509Certificate) TlsUtil.certFactory.generateCertificate(bais);
                                    }
                                    else
                                    {
                                        DERInputStream derInputStream =
                                                new DERInputStream(new ByteArrayInputStream(recordBytes, (7 + index) + 3, certificateLen));

                                        x509 = new X509CertificateStructure((ASN1Sequence) derInputStream
                                                .readObject());
                                    }
                                }
                                catch (Exception e)
                                {
                                    PetLogger.logError(getLogTag(), "decoding server certificate: " + e);
                                }
                                // The certificate details are logged only when the Bouncy Castle
                                // structure was built, that is, for suites other than DHE.
                                if (PetLogger.protocolVersion == 3 && state.keyExchange.startsWith("DHE_") == false)
                                {
                                    StringBuilder sb = new StringBuilder(160);
                                    sb.append("certificate info:\r\n");
                                    sb.append("Version:");
                                    sb.append(x509.getVersion());
                                    sb.append("\r\nSerial Number:");
                                    String serialnumber = x509.getSerialNumber().getValue().toString(16);
                                    sb.append(serialnumber);
                                    sb.append("\r\nSignature Algorithm:");
                                    String signature = x509.getSignatureAlgorithm().getObjectId().getId();
                                    sb.append(signature);
                                    sb.append("\r\nIssuer:");
                                    sb.append(x509.getIssuer());
                                    sb.append("\r\nStart Date:");
                                    sb.append(x509.getStartDate().getTime());
                                    sb.append("\r\nEnd Date:");
                                    sb.append(x509.getEndDate().getTime());
                                    sb.append("\r\nSubject:");
                                    sb.append(x509.getSubject());
                                    DERBitString ds = x509.getSignature();
                                    String signStr = new String(Hex.encode(ds.getBytes()));
                                    sb.append("\r\nSignature:");
                                    sb.append(signStr);

                                    SubjectPublicKeyInfo subjectPublicKeyInfo = x509.getSubjectPublicKeyInfo();
                                    String algorithmId = subjectPublicKeyInfo.getAlgorithmId().getObjectId().getId();
                                    sb.append("\r\nAlgorithmId:");
                                    sb.append(algorithmId);

                                    ds = subjectPublicKeyInfo.getPublicKeyData();
                                    byte[] comBytes = ds.getBytes();
                                    String pubkeyStr = new String(Hex.encode(comBytes));
                                    sb.append("\r\nPublicKey:");
                                    sb.append(pubkeyStr);
                                    PetLogger.logError(getLogTag(), sb.toString());
                                }
                                // For DHE suites x509 stays null, so certificateStructure is set
                                // to null and the certificate is held in state.certificate
                                // instead.
                                state.certificateStructure = x509;
                            }
                            break;
                        }
                        case 12:
                        {
                            if (PetLogger.protocolVersion == 3)
                                PetLogger.logError(getLogTag(), "receive ServerKeyExchange");
                            // The ServerKeyExchange body is parsed from offset 4; the key exchange
                            // name tells the parser which parameter layout to expect.
                            state.dhParams = new Pet118PublicKey(
                                    recordBytes,
                                    4,
                                    state.keyExchange);
                            break;
                        }
                        case 20:
                        {
                            if (PetLogger.protocolVersion == 3)
                                PetLogger.logError(getLogTag(), "receive Finished");
                            // In a full handshake, the server's Finished ends it: later records
                            // are handled as application data, and the gathered handshake bytes
                            // are dropped. For a resumed session, handshaking stays true.
                            if (!state.sessionResumed)
                            {
                                state.handshaking = false;
                                state.buffer.reset();
                            }
                            resetPending();
                            return -1;
                        }
                        default:
                        {
                            // An unknown handshake type is reported, and the whole input is taken
                            // as consumed.
                            PetLogger.sendFrameSimple(
                                    0,
                                    state.getKeyTag(),
                                    new StringBuilder("ssl unknown handshake of type ")
                                            .append(recordBytes[0]).toString().getBytes());
                            resetPending();
                            return bbActive.length;
                        }
                    }
                    // Reading stopped exactly at the end of the current message. At the end of the
                    // input, 0 is returned; otherwise the next record starts at readPos.
                    if (readPos == recordEndPosition + tableStartPosition)
                    {
                        if (readPos >= bbActive.length)
                        {
                            resetPending();
                            return 0;
                        }
                        tableStartPosition = readPos;
                    }
                    else if (readPos > recordEndPosition + tableStartPosition)
                    {
                        // The record held more messages than the one just handled. readPos is put
                        // back to the end of that message, and raw mode is chosen, so the next
                        // readRecord(true) returns the rest of the buffer with the next message at
                        // its front.
                        currentState = 1;
                        readPos = recordEndPosition + tableStartPosition;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception ends parsing with the fall-through return of 0, and pendingData is
            // left as it was.
            PetLogger.logErrorWithException(getLogTag(), "public boolean readServerHandshakes" + ex.getMessage(), ex);
        }
        return 0;
    }

    /**
     * Drops the kept bytes once a flight or message is complete. An empty pendingData stream is
     * left in place.
     */
    public void resetPending()
    {
        if(pendingData != null && pendingData.size() > 0)
        {
            try
            {
                // ByteArrayOutputStream.close has no effect; the reference is dropped in finally
                // whatever happens.
                pendingData.close();
            }
            catch(Exception e)
            {

            }
            finally
            {
                pendingData = null;
            }
        }
    }

    /**
     * Releases the cipher and buffers held here; the shared CipherContext is not touched.
     */
    public void finish()
    {
        try
        {
            decryptCipher = null;
            recordBuffer = null;
            recordPayload = null;
            if(pendingData != null)
            {
                pendingData.close();
                pendingData = null;
            }
        }
        catch (Exception ex)
        {
            PetLogger.logErrorWithException(getLogTag(), "public void finish" + ex.getMessage(), ex);
        }
    }

    /**
     * Log tag of a fixed prefix plus the peer tag, so lines from different connections can be told
     * apart.
     */
    public String getLogTag()
    {
        return "ReceiveSSL_TLSMessage" + getPeerTag();
    }

    /**
     * Built from the two names held in the shared state, in square brackets.
     */
    public String getPeerTag()
    {
        return "[" + state.nameA + "_" + state.nameB + "]";
    }

}
