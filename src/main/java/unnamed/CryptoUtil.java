/*
 * Signs outgoing requests with an MD5 digest and provides the Base64, AES and device checks that
 * signing relies on. initKey decrypts the ciphertext in encryptedKey in place, so getKey,
 * signString and signUrl see the recovered key only after initKey has run. signUrl adds nonce and
 * session parameters, sets a socket factory that trusts one certificate from a raw resource, and
 * stores the digest as "ath". Emulators and debuggable builds get no parameters at all.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Base64;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class CryptoUtil {
	private static final String TAG = CryptoUtil.class.getSimpleName();
	private static SSLSocketFactory sslSocketFactory = null;
    /**
     * Holds Base64 ciphertext until initKey succeeds. A second initKey call cannot decrypt the
     * plaintext, so it logs and leaves the value unchanged.
     */
    private static String encryptedKey = "MIMi9RNHp0e+pEAd8sFwOkQssbqjcBbc3fQQix/2xckJ+Dy19vSrg705tICCftaj";

    public static String encodeBase64(String msg) {
		if(!TextUtils.isEmpty(msg)){
			try {
				// Base64.DEFAULT wraps long output and ends it with a newline. Null, empty or
				// unencodable input is returned as given.
				msg = Base64.encodeToString(msg.getBytes("UTF-8"), Base64.DEFAULT);
			} catch (UnsupportedEncodingException e) {
				DebugLog.logWarningTagWithError(TAG, "failed to encode string", e);
			}
		}
		
		return msg;
	}

	public static String decodeBase64(String msg) {
		if(!TextUtils.isEmpty(msg)){
			try {
				// Malformed Base64 throws IllegalArgumentException, which this catch does not
				// handle.
				byte[] encMsg = Base64.decode(msg, Base64.DEFAULT);
				msg = new String(encMsg, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return msg;
	}

    public static String encodeBytesToBase64(byte[] msg) {
        String encoded;
        try {
            encoded = Base64.encodeToString(msg, Base64.DEFAULT);
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(TAG, "failed to encode string", e);
            return null;
        }

        return encoded;
    }

    public static byte[] decodeBase64ToBytes(String msg) {
        if(!TextUtils.isEmpty(msg)){
            try {
                // Null, empty or malformed input yields null, and decryptAes then rejects that
                // null with an exception.
                return Base64.decode(msg, Base64.DEFAULT);
            } catch (Exception e) {
                DebugLog.logWarningTagWithError(TAG, "failed to decode string", e);
            }
        }
        return null;
    }

	public static byte[] encryptAes(byte[] key, byte[] input) throws Exception {

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher c;

		// Bare "AES" uses the provider's default mode and padding and passes no IV. Data therefore
		// round-trips only through decryptAes with the same key bytes, and a key length that AES
		// does not accept makes init throw.
		c = Cipher.getInstance("AES");
		c.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = c.doFinal(input);
		return encrypted;
	}

	public static byte[] decryptAes(byte[] key, byte[] encrypted) throws Exception {

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = c.doFinal(encrypted);

		return decrypted;
	}

    public static String getKey() {
        return encryptedKey;
    }

    public static void initKey() {
        try {
            // The key is the bytes of an md5Hex digest, derived the same way as in
            // getSslSocketFactory.
            encryptedKey = new String(decryptAes(ObbenoUtils.md5Hex("2147483647").getBytes(),
                    decodeBase64ToBytes(encryptedKey)));
        } catch (Exception ex) {
            DebugLog.logWarningTagWithError(TAG, "failed in recovering attributes: " + ex.toString(), ex);
        }
    }
	public static  String signUrl(AsyncHttpClient httpClient, RequestParams params, String url) {
		return signUrl(httpClient, params, url, null);
	}
	public static  String signUrl(AsyncHttpClient httpClient, RequestParams params, String url, String ticketToken) {
        String signUrlParams = "";
		try {
			// Returns before touching the client, so these requests carry no nonce, session id or
			// signature.
			if(isEmulator() || isDebuggable()){
				return signUrlParams;
			}
			try {
				// A failure here is only logged, and signing goes on with the client's existing
				// socket factory.
				httpClient.setSSLSocketFactory(getSslSocketFactory());
			} catch (Exception e1) {
				DebugLog.logDebugTag(TAG, "failed to set sfactory");
			}
			
			String sessionId = ObbenoPrime.getInstance().getSessionId();
			long sessionNonce = ObbenoPrime.getInstance().getConfiguration().getTimeAtServer();
			
			if(params != null){
				params.put("nonce", "" + sessionNonce);
				params.put("appsessid", sessionId);	
			}else{
				// Without params, url is extended only to build the hash input below.
				// signUrlParams collects the same pairs, e.g. "nonce=123&appsessid=abc&ath=...",
				// for the caller to append. appsessid is skipped when url already has one.
				url += "&nonce=" + sessionNonce;
	            signUrlParams += "nonce=" + sessionNonce;
	            if (url.indexOf("&appsessid=") == -1){
					url += "&appsessid=" + sessionId;	        			
					signUrlParams += "&appsessid=" + sessionId;	        			
	            }	
			}

			// the signature covers the path and query only, without scheme and host
			String path = AsyncHttpClient.getUrlWithQueryString(httpClient.isUrlEncodingEnabled(), url, params);
			int pos = path.indexOf("://");
			if (pos >= 0) {
				path = path.substring(pos + 3);
				pos = path.indexOf('/');
				path = path.substring(pos);
			}
			
			String sessionIdHash = ObbenoUtils.md5Hex(ObbenoPrime.getInstance().getSessionId());
			String retval;

			// The digest input is key + md5Hex(session id) + path, plus the trimmed ticket when
			// one is given.
			if (ticketToken == null)
				retval = ObbenoUtils.md5Hex(getKey() + sessionIdHash + path);
			else {
				ticketToken = ticketToken.trim();
				retval = ObbenoUtils.md5Hex(getKey() + sessionIdHash + path + ticketToken);
			}

			if(params != null){
				params.put("ath", retval);
			}else{
				url += "&ath=" + retval;
				signUrlParams += "&ath=" + retval;	        			
			}
			DebugLog.logWarningTag("jdoe","signed URL=" + AsyncHttpClient.getUrlWithQueryString(httpClient.isUrlEncodingEnabled(),url,params));
			return signUrlParams;
		} catch (Exception ex) {
			DebugLog.logWarningTagWithError(TAG, "computeSign failed: " + ex.toString(), ex);
		}
		
		return signUrlParams;
	}

	public static void storeRandomHeaders(Header[] headers) {
		
		// The name match is exact and case-sensitive. If several headers match, the last value is
		// kept.
		for(Header h: headers){
			if("X-VPRIME-RANDOM".equals(h.getName())){
				ObbenoPrime.getInstance().setRnd(h.getValue());
			}
		}
	}

	public static final String signString(String message) {
		return ObbenoUtils.md5Hex(getKey() + message);
	}
	
	public static SSLSocketFactory getSslSocketFactory() throws Exception{
		// Built once from the encrypted raw resource and then cached. There is no synchronization,
		// so concurrent first calls may each build a factory.
		if(sslSocketFactory != null){
			
			return sslSocketFactory;
			
		}else{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate ca;
			String base64ProtectedData =
					StorageUtil.readStreamAsString(ObbenoPrime.getInstance().getResources().openRawResource(R.raw.data));
			String certificate = new String(decryptAes(ObbenoUtils.md5Hex("2147483647").getBytes(), decodeBase64ToBytes(base64ProtectedData)));

			InputStream is = new ByteArrayInputStream(certificate.getBytes());
			try {
				ca = cf.generateCertificate(is);
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}

			// Create a KeyStore containing our trusted CAs
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			sslSocketFactory = new SSLSocketFactory(keyStore);
		
		}
		return sslSocketFactory;
	}

	
	public static boolean isEmulator() {
	    boolean ret = false;
	    
	    String model = Build.MODEL;
	    String product = Build.PRODUCT;
	    // Only Build.PRODUCT is tested: it matches "sdk", anything containing "_sdk" or "sdk_"
	    // (e.g. "google_sdk"), or "vbox86p".
	    if (product !=null && ( "sdk".equals(product)||(product.indexOf("_sdk")!=-1)||(product.indexOf("sdk_")!=-1)||"vbox86p".equals(product)))
	    	ret = true;
	    return ret;   
	}
	
	public static boolean isDebuggable() {
	    boolean isDebuggable=false;
	    
	    try {
	        // True when the debuggable manifest flag is set or a debugger is attached. Any
	        // exception leaves the result false.
	        if ((ObbenoPrime.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
	        	isDebuggable=true;
	        if(!isDebuggable)
	        	isDebuggable= Debug.isDebuggerConnected();
			
	    } catch (Exception ex) {
	        
	    }
	    return isDebuggable;
	}
}
