/*
 * Routes each accepted connection to an upstream server chosen by the first path segment of the
 * client's request line, using a per-instance table filled by setDSTInfo. The accept loop
 * inherited from TunnelServerSSL calls processRequest. That method reads the first chunk the
 * client sends, looks up the channel and opens a plain or TLS socket through createSocket. It then
 * replays that chunk upstream and hands both sockets to processConnection for two-way copying.
 * Channels must be registered before traffic arrives, since an unknown channel just closes the
 * client.
 */
package com.talmefen.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class ProxyServerSimple extends TunnelServerSSL {
	HashMap<String, DstHostInfo> dstMap = new HashMap<String, DstHostInfo>();

	public ProxyServerSimple(String host, int port) {
		super(host, port);
	}

	public ProxyServerSimple(int port) {
		super(port);
	}

	/**
	 * A second call with the same channel name replaces the earlier entry.
	 */
	public void setDSTInfo(String channame, String host, int port, boolean isSSL) {
		com.talmefen.net.ProxyServerSimple.DstHostInfo dstinfo = new com.talmefen.net.ProxyServerSimple.DstHostInfo();
		dstinfo.host = host;
		dstinfo.port = port;
		dstinfo.isSSL = isSSL;
		dstMap.put(channame, dstinfo);
	}

	public DstHostInfo getDSTInfo(String channame) {
		if (!dstMap.containsKey(channame)) {
			return null;
		} else {
			return (DstHostInfo) dstMap.get(channame);
		}
	}

	public static void main(String[] args) {
		System.out.println("Test Tunnel SSL Server!");
		com.talmefen.net.ProxyServerSimple s = new com.talmefen.net.ProxyServerSimple(18278);
		String host = args.length > 0 ? args[0] : "media.example";
		s.setDSTInfo("cctv1hd", host, 8278, false);
		s.setDSTInfo("cctv1s", host, 8279, true);
		try {
			s.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Sleeps 1,000,000 ms because the accept thread started by start is a daemon and would
			// end when main returns.
			Thread.sleep(0xf4240L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	void processRequest(Socket socket) {
		Socket rsocket = null;
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			if (in == null || out == null) {
				safeClose(socket);
				return;
			}
			byte[] buf = new byte[1024];
			int len = in.read(buf);
			// Splitting on whitespace and slashes with limit 3 turns "GET /chan/index.m3u8
			// HTTP/1.1" into "GET", "chan" and the rest, so items[1] is the channel key.
			String[] items = (new String(buf)).split("[\\s\\/]+", 3);
			if (items.length < 2) {
				safeClose(socket);
				return;
			}
			DstHostInfo dstinfo = getDSTInfo(items[1]);
			if (dstinfo == null) {
				safeClose(socket);
				return;
			}
			try {
				rsocket = createSocket(dstinfo.host, dstinfo.port, dstinfo.isSSL);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				safeClose(socket);
				return;
			} catch (NoSuchAlgorithmException e) {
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
			// The bytes already taken from the client are sent upstream before the copy tasks
			// start, so the server receives the request from its first byte.
			rout.write(buf, 0, len);
			processConnection(in, out, rin, rout, socket, rsocket);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			if (rsocket != null) {
				safeClose(rsocket);
			}
		}
		safeClose(socket);
	}

	public static class DstHostInfo {

		String host;
		boolean isSSL;
		int port;
	}

}
