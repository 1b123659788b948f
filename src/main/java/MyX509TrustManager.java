import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Trusts every certificate: installed when the manager is not set up for trusted certificates (HighSecurity off)
public class MyX509TrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
