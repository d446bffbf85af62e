/*
 * Checks TLS host names by handing each call to another verifier.
 */
package it.drarivo.riahelper.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier implements HostnameVerifier {

	/**
	 * Read once at class load, before any instance can exist, so installing an instance as the
	 * default later cannot make it call itself.
	 */
	private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session) {
    	    	
        return(platformVerifier.verify(hostname, session));		    		
	}    
}
