/*
 * Builds the client side of an SSLv3/TLS handshake as raw record bytes: ClientHello, an optional
 * client Certificate, ClientKeyExchange, an optional CertificateVerify, ChangeCipherSpec and
 * Finished. Every handshake message goes through writeHandshake, which frames it, appends it to
 * the transcript in state.buffer and passes it to writeRecord. writeRecord appends a record to the
 * local buffer and encrypts it with a MAC once cipher has been set. The code needs sendClientHello
 * first and sendFinished only after the server's values (randoms, certificate or DH parameters,
 * algorithm) are in the shared CipherContext. Each of the two returns, and clears, every byte
 * produced since the last drainBuffer call.
 */
package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class TlsHandshakeSender {
	/**
	 * Shared handshake context holding the version, randoms, negotiated algorithm, key material,
	 * digests and the transcript in state.buffer; every send method reads and writes it.
	 */
	public CipherContext state;
	/**
	 * Stays null until sendFinished sets it after ChangeCipherSpec. writeRecord treats null as
	 * plaintext with no MAC, so ClientHello, ClientKeyExchange and ChangeCipherSpec go out in
	 * clear and Finished is the first encrypted record.
	 */
	Cipher cipher = null;
	/**
	 * Collects finished record bytes until drainBuffer hands them out; unlike state.buffer, it
	 * holds whole records and not just handshake messages.
	 */
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Record counter fed into the MAC; incremented once per writeRecord call and reset to 0 right
	 * after ChangeCipherSpec, so the first encrypted record uses 0.
	 */
	public long sequenceNumber = 0;
	
	public TlsHandshakeSender(CipherContext state){
		this.state=state;
	}
	/**
	 * Returns everything written since the last drain and empties the buffer, so each send
	 * method's result holds only the records built since then.
	 */
	public byte[] drainBuffer() {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getTag(), "public byte[] meth366()");
		}
		byte[] data = buffer.toByteArray();
		buffer.reset();
		return data;
	}
	
	 /**
     * Sends the ClientHello handshake
     */
	public byte[] sendClientHello(int minorVersion,byte[] cipherSuite) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getTag(), "public void meth367()");
		}
		try{
			if (PetLogger.protocolVersion==3){
				PetLogger.logError(getTag(), "version is " +(minorVersion == 0 ? "SSLv3" : "TLSv1"));
			}
			state.handshaking = true;
           // Body layout is 2 version bytes, the client random, the session id with a 1-byte
           // length, the cipher suites with a 2-byte length, then one compression method.
           ByteArrayOutputStream stream = new ByteArrayOutputStream();
           
           stream.write( 3 ); // SSL 3 major version number
           stream.write( minorVersion ); // for SSLv3 pass 0, for TLSv1 pass 1

           // Stored so the record header, the RSA premaster version bytes and the MAC and PRF
           // choices all use the offered minor version.
           state.version = minorVersion;

           // initialize key exchange
           // must generate random client values
           int time = (int)(System.currentTimeMillis()/1000L); // seconds since 1/1/1970
           // The whole client random is filled from state.random, then its first 4 bytes are
           // overwritten with the time, most significant byte first; the same array later goes
           // into the master secret seed.
           state.random.nextBytes( state.clientRandom );
           // put in the first 4 bytes of the client random
           encodeBigEndian(time, state.clientRandom, 0, 4);

           byte[] randomBytes = state.clientRandom;
           stream.write(randomBytes);

           // A non-null sessionId offers resumption; its length is written as one byte, so only
           // the low 8 bits of the length are kept.
           if( state.sessionId == null )
              stream.write( 0 ); // no sessionId
           else {
               stream.write( state.sessionId.length);
              stream.write( state.sessionId );
           }

           // cipher suite section
           byte[] suiteBytes = cipherSuite;
           // The cipherSuite bytes are copied unchanged and the prefix counts bytes, not suites:
           // two 2-byte suites give length 4, written as 0x00 0x04.
           byte[] suiteLengthBytes = new byte[2];
           encodeBigEndian(suiteBytes.length, suiteLengthBytes, 0, 2);
           stream.write( suiteLengthBytes );
           stream.write(suiteBytes);
           // compression methods
           stream.write( 1 ); // length
           stream.write(0);  // 0 => no compression

           // write out the client hello handshake
           writeHandshake( 1, stream.toByteArray() );
           if (PetLogger.protocolVersion==3){
        	   PetLogger.logError(getTag(), "send ClientHello");       
        	   PetLogger.logError(getTag(), "send ClientHello data:\r\n" +  PetLogger.hexDump(stream.toByteArray(), 0, stream.size()));
           }
		stream =  null;
    
      }catch(Exception e) {
		// Failures are only logged; the method still returns whatever the buffer holds, which may
		// be nothing.
		PetLogger.logErrorWithException(getTag(), "public void meth368():" + e.getMessage(), e);
	  }
	    return drainBuffer();
	}
	
	/**
     * Sends a single <code>byte</code> of data.
     *
     * @param b  The <code>int</code> containing the <code>byte</code> in its low order bits. The
     *      other 24 bits are unused.
     * @throws IOException  If an I/O error occurs.
     * @see #writeApplicationData(byte[],int,int)
     */
	public void writeByte(int b) throws IOException{
		this.writeApplicationData( new byte[] { (byte) b }, 0, 1 );
	}
	
	 /**
     * Sends one or more bytes of application data.
     *
     * @param data       An array containing the actual bytes to be sent.
     * @param off        The index within <code>data</code> where the bytes to send begin.
     * @param len        The number of bytes in <code>data</code> to send.
     * @throws IOException  If an I/O error occurs.
     */
	 public void writeApplicationData( byte[] data, int off, int len ) throws IOException{
	        // Content type 23 marks application data; it takes the same MAC and encryption path as
	        // handshake records once cipher is set.
	        this.writeRecord( data, off, len,(byte) 23, true );
	    }

	/**
	 * Writes the low length bytes of value into dest[offset, offset+length), most significant
	 * first: 0x1234 with length 2 gives 0x12 then 0x34. Higher bytes are dropped, so 0x10000 in 2
	 * bytes becomes 00 00.
	 */
	public void encodeBigEndian( long value, byte[] dest, int offset, int length){

		       for( int i = 0; i < length; i++ ){
		          dest[ offset + (length - i - 1) ] = (byte) ((value & (0xffL << (8*i))) >> (8*i) );
		       }

	}
	
	// used to send any kind of record
	public void writeRecord( byte[] data, int offset, int len, byte contentType, boolean flag ) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getTag(), "public void meth369()");
		}
		try{
			// Record header is the content type, major version 3 and then the minor version; each
			// branch below ends up writing state.version as that single byte.
			buffer.write( contentType);
			buffer.write(3);
		 if( state.version == 0 ){
				buffer.write(0);
			} else if( state.version == 1 ){
				buffer.write( 1);
			} else {
				buffer.write(state.version);   
			}

          // encrypt the data when needed and append the MAC
          if( cipher == null ) {  // no encryption or MAC sent

                // Plaintext record: a 2-byte length and then the fragment, with no MAC.
                byte[] tmpLength = new byte[2];
                encodeBigEndian( len, tmpLength, 0, 2 );
                buffer.write(tmpLength);
                buffer.write(data,offset,len);
             } else {  // encrypted record
                //compute the MAC
            	 byte[] mac = null;
            	 // The MAC function is chosen by minor version. Version 0 uses computeRecordMac.
            	 // Version 3 uses computeTlsMac with SHA-1 when keyBitLength is 128 and a fresh
            	 // SHA-256 digest otherwise. Versions 1 and 2 use computeTlsMac with SHA-1. Each
            	 // MAC covers the plaintext fragment and this.sequenceNumber.
            	 if(state.version==0){
            		 mac = TlsUtil.computeRecordMac( state.useMd5,state.md5Digest, state.sha1Digest, contentType, data, offset, len, state.clientMac, this.sequenceNumber );
            	 }else if(state.version==3){
            		 int keyBitLength = state.keyBitLength;
        			 mac = TlsUtil.computeTlsMac( state.version, state.useMd5, state.md5Digest,(keyBitLength==128) ? state.sha1Digest:MessageDigest.getInstance("SHA-256"),
        			     		  contentType, data, offset, len, state.clientMac, this.sequenceNumber, keyBitLength );
            	 }else if(state.version>=1){
            		 //TLS version 1
            		 mac = TlsUtil.computeTlsMac( state.version, state.useMd5, state.md5Digest, state.sha1Digest,contentType, data, offset, len, state.clientMac, this.sequenceNumber, state.keyBitLength );
            	 }

                //get the block padding
                int blockPadding = 0;
                // A blockSize of 0 means no padding. Otherwise blockPadding brings data plus MAC
                // up to the next block boundary and is a full block when they are already aligned:
                // len 20 with MAC 20 and block 16 gives 40 % 16 = 8 and blockPadding 8; len 12
                // with MAC 20 gives 0 and blockPadding 16.
                if( state.blockSize != 0 ) {
                   int macLen = mac.length;
                   int partial = ( len + macLen ) % state.blockSize;
                   blockPadding = state.blockSize - partial;
                }

                int extra = 0;
                // For minor version 2 or higher with a CBC algorithm, a random explicit IV is put
                // in front of the fragment: 16 bytes, or 8 when the algorithm name contains DES.
                if( state.version >= 2 && state.algorithm.indexOf( "CBC" ) >= 0 ) {
                    extra = 16;
                    if (state.algorithm.indexOf( "DES" ) >=0)
                    	extra = 8;
                }
                //now encrypt the fragment
                byte[] ciphertext = new byte[ extra + mac.length + len + blockPadding ];
                // Holds the encrypted fragment, IV + data + MAC + padding, whose size is also the
                // length written in the record header.
                ByteArrayOutputStream tmp = new ByteArrayOutputStream( ciphertext.length );

                // if using TLS 1.1, we need to explicitly add an IV.
                if( extra > 0 ) {
                   byte[] explicitIv = new byte[ extra ];
                   state.random.nextBytes( explicitIv );
                   tmp.write( explicitIv );
                }

                tmp.write( data, offset, len );
                tmp.write( mac );
                // These zero bytes only reserve room; addPadding inside encrypt2 overwrites them
                // with the real padding values.
                for( int i = 0; i < blockPadding; i++ )
                    tmp.write(0);
                if ((PetLogger.protocolVersion==3)&&flag){
                	//debug it
                	byte[] dataToBeSent = tmp.toByteArray();
                	PetLogger.logError(getTag(), "Finish Payload:\r\n" + PetLogger.hexDump(dataToBeSent, 0, dataToBeSent.length));
                }
                
                // The padding is left out of the length passed here because encrypt2 adds it again
                // with addPadding. With no IV and 40 bytes of data and MAC, addPadding returns 48,
                // matching the 48-byte ciphertext; with a 16-byte IV it is 56, padded to 64, again
                // matching.
                encrypt2(tmp.toByteArray(), 0, tmp.size()-blockPadding, ciphertext);
                tmp = null;
                byte[] tmpLength = new byte[2];
                encodeBigEndian( ciphertext.length, tmpLength, 0, 2 );

                buffer.write( tmpLength );
                buffer.write(ciphertext);

        }//end encrypt
          // Runs for plaintext and encrypted records alike, so handshake records before
          // ChangeCipherSpec also advance the counter until sendFinished resets it.
          sequenceNumber ++;
		}catch(Exception e) {
			// Failures are logged and swallowed, so the buffer may then hold only part of a
			// record.
			PetLogger.logErrorWithException(getTag(), "public void meth370():" + e.getMessage(), e);
		}
        
	}
	
	/**
	 * Pads in place, then encrypts len bytes starting at offset into out at that same offset. It
	 * returns the cipher's output count, or 0 if an exception was caught.
	 */
	int encrypt2( byte[] data, int offset, int len, byte[] out) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getTag(), "public void meth371()");
		}
	   //via .update()
		int outlen=0;
		try{
  		  //padding data
	        if( state.blockSize != 0 )
	           len = addPadding( data, offset, len, state.blockSize );

	        // the provider must not buffer any of the given bytes
	        int ret = cipher.update( data, offset, len,out, offset );
	        outlen=ret;
	        // A count different from the padded length means the provider held bytes back. This is
	        // only reported, and writeRecord still writes the full ciphertext array.
	        if( ret != len ){
	      	  PetLogger.sendFrameSimple(1,state.getKeyTag(), "Cipher buffering error in JCE provider ".getBytes());
	        }
		}catch(Exception e) {
			PetLogger.logErrorWithException(getTag(), "int encrypt():" + e.getMessage(), e);
		  }
		return outlen;
	}
	
	/**
	 * Appends CBC padding in place after data[offset+length] and returns the padded length, always
	 * at least one more than length. Each padding byte holds the pad count minus one: length 20
	 * with block 16 becomes 21, rounded up to 32, so 12 bytes of value 11; length 15 becomes
	 * exactly 16, so one byte of value 0.
	 */
	public int addPadding( byte[] data, int offset, int length, int blockSize) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getTag(), "public int meth372()");
		}
		int paddedLength = length + 1;
        if( (paddedLength % blockSize) != 0 ) {
            int q = paddedLength + (blockSize - 1);
            int w = q % blockSize;
            paddedLength = q - w;
        }
        byte padding_byte = (byte)(paddedLength - length);

        // The caller must leave room for up to blockSize bytes after the data; writeRecord does so
        // with its reserved zero bytes.
        if( data.length < (offset + paddedLength) )
 	      PetLogger.sendFrameSimple(1,state.getKeyTag(), "no space to pad buffer".getBytes());

        int pos = offset + length;
        for( int i = 0; i < padding_byte; i++ )
           data[ pos++ ] = (byte)( padding_byte - 1 );

	      return paddedLength;
    }
	
	/**
	 * Frames a handshake message as a 1-byte type and a 3-byte body length, copies it into the
	 * state.buffer transcript, then sends it as a type 22 record. The transcript keeps send order,
	 * which the Finished and CertificateVerify hashes rely on.
	 */
	public void writeHandshake( int handshakeType, byte[] body) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getTag(), "public void meth373()");
		}
		try{
			// client key exchange in TLS carries an extra 2-byte length prefix
			if( handshakeType == 16 && state.version >= 1 ) {
		          // Layout for type 16 is the type, a 3-byte length of body+2, a 2-byte body
		          // length, then the body: a 256-byte body gives 00 01 02, then 01 00.
		          byte[] buf = new byte[ body.length + 6 ];
		          System.arraycopy( body, 0, buf, 6, body.length );
		          buf[0] = (byte)( handshakeType & 0xff );
		          encodeBigEndian( body.length, buf, 4, 2 );
		          encodeBigEndian( body.length+2, buf, 1, 3 );
		          state.buffer.write( buf );
		          this.writeRecord(buf, 0, buf.length,(byte)22, true );
		       } else {
		          byte[] buf = new byte[ body.length + 4 ];
		          System.arraycopy( body, 0, buf, 4, body.length );
		          buf[0] = (byte)( handshakeType & 0xff );
		          encodeBigEndian( body.length, buf, 1, 3 );
		          state.buffer.write( buf );
		          this.writeRecord(buf, 0, buf.length,(byte)22, true );
		       }
		}catch(Exception e) {
			PetLogger.logErrorWithException(getTag(), "public void meth374():" + e.getMessage(), e);
		}
		
	}
	/**
	 * Completes the client flight: the key exchange messages unless the session is resumed, then
	 * ChangeCipherSpec, then the encrypted Finished. It returns all records built since the last
	 * drain. Key derivation inside sendClientKeyExchange must run before the cipher setup, because
	 * initCipher reads state.clientKey and state.clientIv.
	 */
	public byte[] sendFinished() {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getTag(), "public byte[] meth375()");
		}
		try{
			 // On resumption this step is skipped, so state.masterSecret and the key fields must
			 // already be set.
			 if( !state.sessionResumed ){
               // send the key exchange message
                sendClientKeyExchange();

           }

           // send the change cipher spec
		   this.writeRecord( new byte[] { 1 } ,0, 1,(byte) 20, true);
           if(PetLogger.protocolVersion==3){
        	   PetLogger.logError(getTag(), "send ChangeCipherSpec");
           }
           
           // The ChangeCipherSpec record above went out with the old counter and no cipher; the
           // new client write state counts from 0.
           this.sequenceNumber = 0;

            // setup the encryption cipher
            try {
                // The cipher is created from state.algorithm and set up to encrypt with the client
                // write key and IV. A failure is only logged, and the method still goes on to
                // Finished.
                this.cipher = Cipher.getInstance( state.algorithm );
                state.initCipher( this.cipher,state.clientKey, state.clientIv, true );

            }catch( Exception e ) {
            	PetLogger.logErrorWithException(getTag(),"sendClientHandshakes():2:" + e.getMessage(), e);
            }

            //Send FINISHED message here
            byte[] finished = null;
           // Minor versions below 3 use computeFinishedData over the transcript. Version 3 hashes
           // the transcript with SHA-256 and uses the hash as the seed of the SHA-256 PRF, with
           // the fixed label bytes below, taking 12 bytes. The transcript is read before this
           // Finished message is added to it.
           if(state.version<3){
             finished = TlsUtil.computeFinishedData( state.md5Digest, state.sha1Digest,state.version, state.masterSecret,state.buffer.toByteArray(), true);
           }else{
        	   	byte[] hs_messages = state.buffer.toByteArray();
    			MessageDigest hash = MessageDigest.getInstance("SHA-256");
    			hash.update(hs_messages);
    			byte[] verify_data_seed = hash.digest();
                byte[] tmp = {(byte)0x63,(byte)0x6c,(byte)0x69,(byte)0x65,
    					(byte)0x6e,(byte)0x74,(byte)0x20,(byte)0x66,
    					(byte)0x69,(byte)0x6e,(byte)0x69,(byte)0x73,
    					(byte)0x68,(byte)0x65,(byte)0x64};
             finished = TlsUtil.pseudoRandomFunction(state.masterSecret, tmp, verify_data_seed, 12,"SHA-256",32,64 );
           }
            this.writeHandshake(20,finished);
            if(PetLogger.protocolVersion==3){
         	   PetLogger.logError(getTag(), "send Finished");       
         	   
            }

            //Reset the buffer if resumed connection
            if( state.sessionResumed ) {
                // After a resumed handshake, the transcript is cleared and handshaking ends here;
                // a full handshake leaves both as they are.
                state.handshaking = false;
                state.buffer.reset();
            }
		}catch(Exception e) {
			PetLogger.logErrorWithException(getTag(), "public byte[] meth376()4:" + e.getMessage(), e);
		  }
		return drainBuffer();
	}
	
	/**
	 * Sends the client Certificate if one was requested, then ClientKeyExchange, then
	 * CertificateVerify when certificates were sent, and derives the master secret and key block
	 * into state. Its records stay in buffer until sendFinished drains them. It reads
	 * state.serverRandom, state.keyExchange and the server's certificate or DH parameters, which
	 * must be set beforehand.
	 */
	public void sendClientKeyExchange(){
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getTag(), "public void meth377()");
		}
		try{
			 // send the certificate here if there was a request

            PrivateKey clientKey = null;

           if( state.certificateRequested && state.certRequest != null ){
 	    		// Without a key manager, an empty certificate chain is still sent, and
 	    		// clientCertChain is not set in this branch.
 	    		if (TlsUtil.x509KeyManager==null){
 	    			  PetLogger.sendFrameSimple(0,state.getKeyTag(), "can't get client Certificate,make sure add Certificate!".getBytes());
 	    			  this.writeHandshake( 11, new CertificateChainEncoder( null ).encode() );
 	    		}else{
 	    	    	X509Certificate[] certs = null;
	    		 	String alias = TlsUtil.x509KeyManager.chooseClientAlias(state.certRequest.getKeyTypes(), state.certRequest.issuers, null);
	    		 	if(alias!=null){
	    		 		certs = TlsUtil.x509KeyManager.getCertificateChain(alias);
	    		 		clientKey = TlsUtil.x509KeyManager.getPrivateKey(alias);
	    		 	}
	    		 	// With no alias or no chain, a message is reported, but the encoder is still
	    		 	// built with null certs. The Certificate message is still sent, and the null
	    		 	// certs keep CertificateVerify from being sent below.
	    		 	if(certs==null){
	    		 		PetLogger.sendFrameSimple(0,state.getKeyTag(), "can't get client Certificate,make sure Certificate right or server trust Certificate!".getBytes());
	    		 	}
	    		 	state.clientCertChain =new CertificateChainEncoder( certs );
		             // send the client certificate chain
   	                  this.writeHandshake( 11, state.clientCertChain.encode() );
                 	  if(PetLogger.protocolVersion==3){
                    	   PetLogger.logError(getTag(), "send ClientCertificate");       
                 	  }
 	    		 }
           }

           // now we generate the premaster secret
            byte[] premaster = null;
            // RSA premaster is 48 bytes: the version bytes 3 and the minor version, then 46 random
            // bytes from EntropySeeder. For DH, the premaster comes from the key agreement
            // instead.
            if (state.keyExchange.startsWith( "RSA" )){
            	premaster = new byte[48];
            	premaster[0] = (byte)3;
            	if( state.version == 0 ){
            		premaster[1] = (byte)0;
            	}else if( state.version == 1 ){
            		premaster[1] = (byte)1;
            	}else{
            		premaster[1] = (byte)state.version;   
            	}

            	EntropySeeder.fillRandom( premaster, 2, premaster.length - 2 );
            }

            try {
               // generate the key exchange message
               byte[] exchangeKeys = null;
               if (state.keyExchange.startsWith( "RSA" ) ){
                   // Modulus and exponent are read from the server certificate's
                   // SubjectPublicKeyInfo. The premaster is then encrypted with Bouncy Castle's
                   // PKCS#1 encoding, and the result is the whole ClientKeyExchange body.
                   SubjectPublicKeyInfo sInfo = state.certificateStructure.getSubjectPublicKeyInfo();
                   RSAPublicKeyStructure keys = new RSAPublicKeyStructure((ASN1Sequence) sInfo.getPublicKey());

                   // we have the key now encrypt the premaster

                   BigInteger modulus = keys.getModulus();
                   BigInteger publicExponent = keys.getPublicExponent();
                   AsymmetricBlockCipher cipher = new PKCS1Encoding( new RSAEngine() );
                   cipher.init( true, new RSAKeyParameters( false, modulus, publicExponent ) );
                   exchangeKeys = cipher.processBlock( premaster, 0, premaster.length );
                   
                   if(PetLogger.protocolVersion==3){
                       PetLogger.logError(getTag(), "encrypted_pre_master_secret=\r\n" + PetLogger.hexDump( exchangeKeys, 0, exchangeKeys.length ));
                      }
 
               }else {//Diffie Hellman
            	   try{

            		  // Each lookup tries the name DH first and falls back to DiffieHellman when
            		  // the provider does not know it.
            		  KeyFactory factory;
            		  try {
            	            factory   = KeyFactory.getInstance("DH");
            	      }catch(NoSuchAlgorithmException e) {
            	            factory   = KeyFactory.getInstance("DiffieHellman");
            	      }

            		  KeyAgreement agree;
    	        	   try {
      	                agree = KeyAgreement.getInstance("DH");
      	          }catch(NoSuchAlgorithmException e) {
      	        	    agree  = KeyAgreement.getInstance("DiffieHellman");
      	          }
             	      PublicKey publicKey = null;
                      DHParameterSpec params = null;
                      // Use the supplied Diffie-Hellman parameters
                       if( state.dhParams != null ){
                                    publicKey = factory.generatePublic(new DHPublicKeySpec( state.dhParams.publicValue ,state.dhParams.prime,state.dhParams.generator));
                                    params = new DHParameterSpec(  state.dhParams.prime,state.dhParams.generator );
                       } else {
                                    publicKey = state.certificate.getPublicKey();
                                 params = ((DHPublicKey)publicKey).getParams();
                       }

                     // Generate keypair for clientKeyExchange message
                     KeyPairGenerator generator = null;
          	          try {
        	                    generator = KeyPairGenerator.getInstance("DH");
        	              }catch(NoSuchAlgorithmException e) {
            	                generator = KeyPairGenerator.getInstance("DiffieHellman");
            	          }
                          // The client key pair is generated in the server key's group, which the
                          // agreement below needs.
                          generator.initialize( params);
                          KeyPair keyPair = generator.generateKeyPair();
                          byte[] yc = ((DHPublicKey) keyPair.getPublic()).getY().toByteArray();

                          // BigInteger.toByteArray adds a leading 0x00 when the top bit is set, so
                          // a 1024-bit Y comes out as 129 bytes; that byte is removed so Yc is
                          // sent unsigned.
                          if( yc[0] == 0 ) {
                                 byte[] ycc = new byte[yc.length - 1];
                                 System.arraycopy( yc, 1, ycc, 0, ycc.length);
                                 yc = ycc;
                          }

                          exchangeKeys = yc;

                          // Generate premaster secret
                          agree.init(keyPair.getPrivate());
                          agree.doPhase(publicKey, true);
                          // Extract premaster secret
                          premaster = agree.generateSecret();
            	   }catch( Exception e ){
              	             PetLogger.logErrorWithException( getTag(),"Unexpected exception" + e.getMessage(), e);
                   }


               }
               // Type 16 framing; for minor version 1 and up, writeHandshake adds the 2-byte
               // length prefix to RSA and DH bodies alike.
               this.writeHandshake(16, exchangeKeys );
            	   if(PetLogger.protocolVersion==3){
            		   PetLogger.logError(getTag(), "send ClientKeyExchange");       
            	   }
               

            }catch ( Exception e ){
            	PetLogger.logErrorWithException(getTag(),"sendClientHandshakes():exception encrypting premaster secret:" + e.getMessage(), e);
            } 

            // send CertificateVerify when a client certificate was sent
            if( state.clientCertChain != null && state.clientCertChain.certs != null ){
            	    // Signs hashes of the transcript so far, which does not yet include this
            	    // message. RSA and DHE_RSA give MD5 and SHA-1 hashes, DHE_DSS gives only
            	    // SHA-1, and other exchanges pass no hash to the builder.
            	    CertificateVerifyBuilder verifyBuilder = new CertificateVerifyBuilder(state.keyExchange);
   	                verifyBuilder.setPrivateKey( clientKey);
 	                if (state.keyExchange.startsWith( "RSA" ) || state.keyExchange.startsWith( "DHE_RSA" )) {
 	                    	byte[] handshakeMessages = state.buffer.toByteArray();
                			// digest() also resets the shared state digests, so they hold no data
                			// afterwards.
                			state.md5Digest.update(handshakeMessages);
                			verifyBuilder.setMd5Hash( state.md5Digest.digest());
                			state.sha1Digest.update(handshakeMessages);
                			verifyBuilder.setSha1Hash(state.sha1Digest.digest());
 	                }else if(state.keyExchange.startsWith( "DHE_DSS" )) {
                			byte[] handshakeMessages = state.buffer.toByteArray();
                    		state.sha1Digest.update(handshakeMessages);
                    		verifyBuilder.setSha1Hash(state.sha1Digest.digest());
 	                }

                     // send the certificate verify message
                     byte[] buf = new byte[2];
                     // The signed body gets its own 2-byte length in buf before writeHandshake
                     // adds the type 15 header.
                     byte[] body = verifyBuilder.build();
                     ByteArrayOutputStream stream = new ByteArrayOutputStream( 3 + body.length );
                     NetUtil.writeLongBigEndian( body.length, 2, buf , 0);
                     stream.write( buf );
                     stream.write( body );
                     
                     body = stream.toByteArray();
                     stream.close();
                     stream = null;
                 
                     this.writeHandshake(15, body );
                    if(PetLogger.protocolVersion==3){
                	   PetLogger.logError(getTag(), "send CertificateVerify");       
                    }
            
          }

           // now we generate the master secret
           if(state.version== 3){
            	  // master_secret = PRF(pre_master_secret, "master secret", client_random + server_random)
                  byte[] tmp = {(byte)0x6D,(byte)0x61,(byte)0x73,(byte)0x74,(byte)0x65,(byte)0x72,(byte)0x20,(byte)0x73,(byte)0x65,(byte)0x63,(byte)0x72,(byte)0x65,(byte)0x74};
            	   // The seed is the client random followed by the server random. The PRF over the
            	   // premaster with the label bytes above gives a 48-byte master secret, then
            	   // deriveKeyBlockSha256 fills the MAC, key and IV fields of state using the
            	   // given lengths.
            	   byte[] seed = new byte[state.clientRandom.length + state.serverRandom.length];
                   System.arraycopy( state.clientRandom, 0, seed, 0, state.clientRandom.length );
                   System.arraycopy(state.serverRandom, 0, seed, state.clientRandom.length, state.serverRandom.length );
                   state.masterSecret = TlsUtil.pseudoRandomFunction( premaster, tmp, seed, 48,"SHA-256",32,64 );
                   TlsUtil.deriveKeyBlockSha256( state.version,state.masterSecret, state.clientRandom,state.serverRandom, state.macLength,state.keyLength,state. ivLength, state);
           }else{
		    	    // Minor versions other than 3 derive the master secret with masterSecretSsl
		    	    // and the key block with deriveKeyBlock, which also takes state.exportable.
		    	    state.masterSecret = TlsUtil.masterSecretSsl(state.version,state.md5Digest,state.sha1Digest, premaster,state.clientRandom,state.serverRandom );
			    TlsUtil.deriveKeyBlock( state.version,state.useMd5,state.md5Digest,state.sha1Digest,state.masterSecret, state.clientRandom,
			                      state.serverRandom, state.macLength,state.keyLength, state.ivLength, state.exportable, state);
           }
           // Debug dump only when protocolVersion is 3. The two randoms travel in clear in the
           // hello messages, so they are hex dumped in full.
           if (PetLogger.protocolVersion==3){
			// secret material is logged by length only
			StringBuilder _sbString = new StringBuilder(320);
			_sbString.append("pre_master_secret:\r\n");
			_sbString.append(premaster.length).append(" bytes");
			_sbString.append("\r\nmaster_secret:\r\n");
			_sbString.append(state.masterSecret.length).append(" bytes");
			_sbString.append("\r\nclient_random:\r\n");
			_sbString.append(PetLogger.hexDump(state.clientRandom,
					0, state.clientRandom.length));
			_sbString.append("\r\nserver_random:\r\n");
			_sbString.append(PetLogger.hexDump(state.serverRandom,
					0, state.serverRandom.length));
			_sbString.append("\r\nclient_write_MAC_secret:\r\n");
			_sbString.append(state.clientMac.length).append(" bytes");
			_sbString.append("\r\nserver_write_MAC_secret:\r\n");
			_sbString.append(state.serverMac.length).append(" bytes");
			_sbString.append("\r\nclient_write_key:\r\n");
			_sbString.append(state.clientKey.length).append(" bytes");
			_sbString.append("\r\nserver_write_key:\r\n");
			_sbString.append(state.serverKey.length).append(" bytes");
			// IV fields may be null, so each IV is logged only when present.
			if (state.clientIv != null) {
			_sbString.append("\r\nclient_write_Iv:\r\n");
			_sbString.append(state.clientIv.length).append(" bytes");
			}
			if (state.serverIv != null) {
				
				_sbString.append("\r\nserver_write_Iv:\r\n");
				_sbString.append(state.serverIv.length).append(" bytes");
				
			}
			
			PetLogger.logError(getTag(), _sbString.toString());
		}
        
		}catch(Exception e) {
			PetLogger.logErrorWithException(getTag(), "public void meth378()4:" + e.getMessage(), e);
		}
	}
	/**
	 * Drops the cipher, then closes and nulls the output buffer, so drainBuffer and the send
	 * methods must not be called on this instance afterwards.
	 */
	public void close() {
		try{
			 cipher = null;
			 this.buffer.close();
			 this.buffer = null;
		}catch(Exception e) {
			PetLogger.logErrorWithException(getTag(), "public void finish" + e.getMessage(), e);
		}
	}
	/**
	 * Fixed tag passed to every PetLogger call from this class.
	 */
	public String getTag(){
		return "PET117";
	}
	/**
	 * Label built from the two names in state: nameA x and nameB y give [x_y].
	 */
	public String describe(){
		return "[" + state.nameA + "_" + this.state.nameB + "]";
	}
}
