package testutil;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Servers on fixed ports of 127.0.0.1 (for code that names its ports): plain HTTP, and HTTPS with
 * a certificate for 127.0.0.1 that the JDK's keytool makes once per JVM and that this JVM then
 * trusts (javax.net.ssl.trustStore), so the program's default TLS checks pass.
 */
public class FixedPort {
	static final String PASS = "localtest";
	static File store;

	public static LocalServer http(int port) throws Exception {
		return new LocalServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
	}

	public static LocalServer https(int port) throws Exception {
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(context()));
		return new LocalServer(s);
	}

	/** Server-side TLS context with the certificate for 127.0.0.1. */
	public static synchronized SSLContext context() throws Exception {
		if (store == null) {
			store = File.createTempFile("local", ".p12");
			store.delete();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			store.deleteOnExit();
			System.setProperty("javax.net.ssl.trustStore", store.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASS);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(store);
		ks.load(in, PASS.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
