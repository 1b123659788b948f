/*
 * A hostname verifier whose two verify methods both return true for every input.
 */
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class MyHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}

	public boolean verify(String hostname, String certHostname) {
		return true;
	}
}
