package telleRa;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * Builds the NTLM messages of an authentication exchange:
 * the negotiate message and the response to a challenge message.
 * All messages are base 64 encoded.
 */
public class NtlmAuthenticator {

    /**
     * These flags are offered only in the negotiate message. The response takes its flags from the
     * server's challenge instead.
     */
    public static final int NTLM_FLAGS =
                             NtlmFlags.NTLMSSP_REQUEST_TARGET
                           | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
                           | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2
                           | NtlmFlags.NTLMSSP_NEGOTIATE_128
                           | NtlmFlags.NTLMSSP_NEGOTIATE_56;
    
    /**
     * Create the negotiate message. It contains the NTLM setup flags.
     * 
     * @return   base 64 encoded negotiate message
     */
	public String createNegotiateMessage(String domain, String host) throws Exception 	
	{
        Type1Message type1 = new Type1Message(NTLM_FLAGS, domain, host);
		return Base64.encode(type1.toByteArray());
    }      
	
	/**
	 * Create the response message for a base 64 encoded challenge message,
	 * using the challenge flags without the target type flags.
	 * 
	 * @return   base 64 encoded response message
	 */
	public String createAuthenticateMessage(String user, String password, String domain,
			String host, String msg) throws Exception 
    {
        Type2Message type2;
        try
        {
            type2 = new Type2Message(Base64.decode(msg));
        } 
        catch (IOException e)
        {
            throw new Exception("Invalid NTLM type 2 message", e);
        }
        // The target type flags describe the server in the challenge. They are cleared before the
        // remaining challenge flags go into the response.
        int flags = type2.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | 
                                         NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
        Type3Message type3;
        
        // The argument order is challenge, password, domain, user, host, flags, which differs from
        // this method's parameter order.
        type3 = new Type3Message(type2, password,  domain, user, host, flags);
        return Base64.encode(type3.toByteArray());
       
    }
}
