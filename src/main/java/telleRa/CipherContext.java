/*
 * Holds the state of one TLS/SSL connection. This includes the two 32-byte randoms, the session
 * id, the derived keys, IVs and MAC secrets, the negotiated cipher parameters, the handshake flags
 * and the certificate material. The constructor creates a handshake sender and a message reader,
 * and passes this context to both. It also creates a Random and the MD5 and SHA-1 digests.
 * initCipher turns key bytes into a key for the algorithm's name and records the resulting block
 * size. reset clears only the buffer and both ciphers, while finish releases everything and leaves
 * the context unusable.
 */
package telleRa;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * TCP SSL连接状态信息
 */
public class CipherContext {

  public byte[] clientRandom = new byte[32];

  public byte[] serverRandom = new byte[32];

  public byte[] sessionId = null;

  public byte[] clientKey;
  public byte[] serverKey;
  public byte[] clientIv;
  public byte[] serverIv;
  public byte[] clientMac;
  public byte[] serverMac;

  public byte[] masterSecret;

  public String algorithm;

  /**
   * A value of 0 marks a cipher without blocks: initCipher stores the cipher's block size and
   * turns a size of 1 into 0.
   */
  public int blockSize = 0;
  public int keyLength = 0;
  public boolean useMd5 = true;
  public int keyBitLength = 128;
  public int macLength = 16;
  public int ivLength = 0;
  public int expandedKeyLength = 0;
  public boolean exportable = false;

  public int readSequence;
  public int writeSequence;
  public TlsHandshakeSender handshakeSender;
  public TlsMessageReader messageReader;
  public int handshakeLength;
  public boolean finishedFlag = false;
  public boolean handshaking = false;
  public boolean sessionResumed = false;
  public ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public Random random;
  public MessageDigest md5Digest;
  public MessageDigest sha1Digest;

  public boolean compressed = false;
  public X509CertificateStructure certificateStructure = null;
  public String keyExchange = "RSA";
  public Pet118PublicKey dhParams = null;
  public CertificateChainEncoder clientCertChain = null;
  public TransferConfig certRequest = null;
  public boolean certificateRequested = false;
  public X509Certificate certificate = null;
  public boolean verifyEnabled = true;

  public boolean connected = false;
  
  String nameA = null;
  String nameB = null;
  int majorVersion = 0;
  int version = 0;

  /**
   * The exception is dropped, so a digest stays null if its algorithm is unavailable. The two
   * version numbers stored here are what getKeyTag reads.
   */
  public CipherContext(String firstName, String secondName, int major, int minor) {
    handshakeSender = new TlsHandshakeSender(this);
    messageReader = new TlsMessageReader(this);

    random = new Random();
    try {
      md5Digest = MessageDigest.getInstance("MD5");
      sha1Digest = MessageDigest.getInstance("SHA");
    } catch (Exception e) {

    }
    
    nameA = firstName;
    nameB = secondName;  
    majorVersion = major;
    version = minor;
  }

  /**
   * Keys, randoms, sessionId and masterSecret are kept here, unlike in finish.
   */
  public void reset() {
    if (PetLogger.logger.isInfoEnabled()) {
      PetLogger.logInfo(getName(), "public void meth290()");
    }

    buffer.reset();
    connected = false;
    handshakeSender.cipher = null;
    messageReader.decryptCipher = null;
  }

  /**
   * Call this last. It nulls handshakeSender and messageReader, so a later reset throws
   * NullPointerException. One try covers every step, so an exception from close or finish skips
   * the remaining clears and is only logged.
   */
  public void finish() {
    try {
      handshakeSender.close();
      handshakeSender = null;
      messageReader.finish();
      messageReader = null;
      clientRandom = null;
      serverRandom = null;
      sessionId = null;
      clientKey = null;
      serverKey = null;
      clientIv = null;
      serverIv = null;
      clientMac = null;
      serverMac = null;
      masterSecret = null;
      algorithm = null;
      if (buffer != null) {
        buffer.close();
        buffer = null;
      }
      random = null;
      md5Digest = null;
      sha1Digest = null;
      certificateStructure = null;
      dhParams = null;
      clientCertChain = null;
      certRequest = null;
      certificate = null;
    } catch (Exception ex) {
      PetLogger.logErrorWithException(getName(), "public void finish" + ex.getMessage(), ex);
    }

  }

  /**
   * On an exception the error is logged, the cipher stays uninitialized and blockSize keeps its
   * previous value.
   */
  public void initCipher(Cipher cipher, byte[] key, byte[] iv, boolean encrypt) {
    if (PetLogger.logger.isInfoEnabled()) {
      PetLogger.logInfo(getName(), "public void meth291()");
    }

    try {
      // the key algorithm is the part of the transformation before '/'
      int slashIndex = this.algorithm.indexOf(47);
      // Without a slash the whole string names the key algorithm: "RC4" gives "RC4", while
      // "DES/CBC/NoPadding" gives "DES".
      if (slashIndex == -1) {
        slashIndex = this.algorithm.length();
      }

      String algName = this.algorithm.substring(0, slashIndex);
      SecretKeySpec keySpec = new SecretKeySpec(key, algName);
      IvParameterSpec ivSpec = null;
      // A null iv passes null parameters, as for a cipher that takes no IV.
      if (iv != null) {
        ivSpec = new IvParameterSpec(iv);
      }

      // The values 1 and 2 are Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
      cipher.init((byte)(encrypt ? 1 : 2), keySpec, ivSpec);
      this.blockSize = cipher.getBlockSize();
      if (this.blockSize == 1) {
        this.blockSize = 0;
      }
    } catch (Exception ex) {
      PetLogger.logErrorWithException(getName(), "public void meth292()" + ex.getMessage(), ex);
      PetLogger.logError(getName(), "maybe key Illegal,replace \'jre/lib/security\'");
    }

  }
  
  byte[] keyTagCache = null;
  
  /**
   * Builds the text "(major+1)&(minor+1)" in the platform charset on the first call and caches it.
   * For example, major 3 and minor 1 give "4&2". Later changes to majorVersion or version are not
   * reflected.
   */
  public byte[] getKeyTag(){
    if(keyTagCache==null) keyTagCache = String.valueOf((majorVersion+1)+"&"+(version+1)).getBytes();
    return keyTagCache;
  }
  
  /**
   * This constant tag is passed to every PetLogger call in this class.
   */
  public String getName(){
    return "PET120";
  }
}
