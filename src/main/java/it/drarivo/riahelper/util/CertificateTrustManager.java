/*
 * Wraps an X509TrustManager and adds one shortcut for servers: a presented chain whose leaf equals
 * the first certificate of a stored chain is accepted with no further checks. Every other check,
 * client checks included, goes to the wrapped manager, and with no wrapped manager it fails with
 * CertificateException.
 */
package it.drarivo.riahelper.util;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CertificateTrustManager implements X509TrustManager {
	private X509TrustManager trustManager = null;
	private Certificate[] chain = null;

	public CertificateTrustManager(X509TrustManager trustManager, Certificate[] chain ) {
		this.trustManager = trustManager;
		this.chain = chain;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (trustManager == null) {
			throw new CertificateException("No trust manager available for client certificates");
		}
		trustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Example: stored chain {A, B} and presented chain {A, C} pass here, because only index 0
		// is compared.
		if (matchesKnownChain(chain)) {
			return;
		}
		if (trustManager == null) {
			throw new CertificateException("Server certificate is not trusted");
		}
		trustManager.checkServerTrusted(chain, authType);
	}

	private boolean matchesKnownChain(X509Certificate[] presented) {
		if ((this.chain == null) || (this.chain.length == 0) || (presented == null) || (presented.length == 0)) {
			return false;
		}
		// A null stored leaf or an empty array on either side means no match; Certificate.equals
		// compares the encoded forms.
		return this.chain[0] != null && this.chain[0].equals(presented[0]);
	}

	public X509Certificate[] getAcceptedIssuers() {
				
		if (trustManager != null) {
			return trustManager.getAcceptedIssuers();
		}
		
		// Reached only with no wrapped manager; each stored certificate is cast to
		// X509Certificate, so a non-X.509 entry throws ClassCastException.
		if (chain != null) {
			
			X509Certificate issuers[] = new X509Certificate[chain.length];
			
			for (int i = 0; i < issuers.length; i++) {
				issuers[i] = (X509Certificate) chain[i];
			}
		
			return(issuers);
		}
		
		return(null);
	}
}
