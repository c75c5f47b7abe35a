/*
 * Extends the plain relay so the outgoing side can use TLS while the local client speaks plain
 * TCP. createSocket opens either a plain socket or a TLS socket from a lazily built, per-instance
 * factory. processRequest uses it to connect each accepted connection to the destination set by
 * setDst or setSSLDst, then hands off to the inherited copy tasks. getNoSSLURL keeps a static map
 * with one relay per https host and port, numbered from 18278, and rewrites https URLs to http
 * URLs on 127.0.0.1. Subclasses reuse createSocket with their own per-request destinations.
 */
package com.talmefen.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.fs.utils.MLog;

public class TunnelServerSSL extends TunnelServerNoSSL {

	SocketFactory factory;
	boolean isSSL;
	static HashMap<String, TunnelServerSSL> server_map = null;
	/**
	 * Next local port given to a new relay by getNoSSLURL; it grows by one per new host and port
	 * and is never reused.
	 */
	static int sslport_start = 18278;

	public TunnelServerSSL(String host, int port) {
		super(host, port);
		isSSL = false;
		factory = null;
	}

	public TunnelServerSSL(int port) {
		super(port);
		isSSL = false;
		factory = null;
	}

	/**
	 * Resets isSSL, so a relay earlier given an https destination goes back to plain TCP.
	 */
	public void setDst(String host, int port) {
		dsthost = host;
		dstport = port;
		isSSL = false;
	}

	public void setSSLDst(String host, int port) {
		dsthost = host;
		dstport = port;
		isSSL = true;
	}

	Socket createSocket(String host, int port, boolean isSSL) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		debug((new StringBuilder()).append("CreateSock ").append(host).append(":").append(port).append(":ssl:").append(isSSL).toString());
		// A port of zero or less, such as the -1 that URL.getPort gives when none is written,
		// falls back to 443 for TLS or 80 otherwise.
		if (port <= 0) {
			if (isSSL) {
				port = 443;
			} else {
				port = 80;
			}
		}
		Socket socket;
		if (!isSSL) {
			socket = new Socket(host, port);
		} else {
			if (factory == null) {
				SSLContext sc = SSLContext.getInstance("SSL");
				// Null key and trust managers make the context use the platform defaults.
				sc.init(null, null, new SecureRandom());
				factory = sc.getSocketFactory();
			}
			SSLSocket sslsocket = (SSLSocket) factory.createSocket(host, port);
			SSLParameters params = sslsocket.getSSLParameters();
			// Setting endpoint identification to HTTPS makes the handshake check that the server
			// certificate matches host.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslsocket.setSSLParameters(params);
			socket = sslsocket;
		}
		return socket;
	}

	void processRequest(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			if (in == null || out == null) {
				safeClose(socket);
				return;
			}
			Socket rsocket;
			try {
				// Nothing is read from the client first; the destination is fixed per relay, so
				// the whole stream goes through processConnection.
				rsocket = createSocket(dsthost, dstport, isSSL);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				safeClose(socket);
				return;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				safeClose(socket);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				safeClose(socket);
				return;
			}
			rsocket.setSoTimeout(TIMEOUT);
			InputStream rin = rsocket.getInputStream();
			OutputStream rout = rsocket.getOutputStream();
			if (rin == null || rout == null) {
				safeClose(rsocket);
				safeClose(socket);
				return;
			}
			processConnection(in, out, rin, rout, socket, rsocket);
		} catch (IOException e) {
			e.printStackTrace();
			safeClose(socket);
		}
	}

	public static String getNoSSLURL(String ourl) {
		try {
			int port;
			URL murl = new URL(ourl);
			// http URLs and any scheme other than https come back unchanged; only https is
			// rewritten.
			if (murl.getProtocol().equalsIgnoreCase("http")) {
				return ourl;
			}
			if (!murl.getProtocol().equalsIgnoreCase("https")) {
				return ourl;
			}
			if (server_map == null) {
				server_map = new HashMap<String, TunnelServerSSL>();
			}
			String host = murl.getHost();
			int dstport = murl.getPort();
			if (dstport <= 0) {
				dstport = murl.getDefaultPort();
			}
			String key = host + ":" + dstport;
			if (!server_map.containsKey(key)) {
				TunnelServerSSL s = new TunnelServerSSL(sslport_start++);
				s.setSSLDst(murl.getHost(), dstport);
				try {
					s.start();
				} catch (IOException e) {
					e.printStackTrace();
					// Nothing is stored on a failed start, so a later call for the same host and
					// port tries again on the next port number.
					return ourl;
				}
				server_map.put(key, s);
			}
			port = ((TunnelServerSSL) server_map.get(key)).port;
			String u = (new StringBuilder("http://127.0.0.1:")).append(port).append(murl.getPath()).toString();
			if (murl.getQuery() == null) {
				return u;
			}
			return (new StringBuilder(String.valueOf(u))).append("?").append(murl.getQuery()).toString();
		} catch (MalformedURLException e) {
			return ourl;
		}
	}

	public static void main(String[] args) {
		System.out.println("Test Tunnel SSL Server!");
		String host1 = args.length > 0 ? args[0] : "media.example";
		String host2 = args.length > 0 ? args[0] : "203.0.113.10";
		// Each call starts its relay itself, so no start call is needed before the sleep below
		// keeps the daemon threads running.
		String nurl = getNoSSLURL("https://" + host1 + ":8279/cctv1s/playlist.m3u8");
		MLog.info((new StringBuilder()).append("new url : ").append(nurl).toString());
		nurl = getNoSSLURL("https://" + host2 + ":8279/cna/playlist.m3u8?tid=t000001&ssum=YOUR_SSUM");
		MLog.info((new StringBuilder()).append("new url : ").append(nurl).toString());
		try {
			Thread.sleep(0xf4240L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static class TrustAnyTrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	public static class TrustAnyHostnameVerifier implements HostnameVerifier {

		public boolean verify(String arg0, SSLSession arg1) {
			return true;
		}
	}

}
