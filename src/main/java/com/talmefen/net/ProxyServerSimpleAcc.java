/*
 * Proxies streaming requests by channel like ProxyServerSimple, but can send some segment requests
 * to a second, local destination held in acc_host and acc_port instead of the origin.
 * setDstInfoByURL registers a channel in the static DstAccHostInfo map and returns a local URL to
 * hand to a player. processRequest then reads the first client chunk and picks one of three paths.
 * Playlist requests go to processM3u8Request, which relays one response and stores its segment
 * lines in the channel's m3u8str; segment requests matched against that text go to
 * processACCRequest; the rest go to processCommonRequest. The playlist must be fetched before
 * matching can happen, and the map is shared by every instance.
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
import java.util.HashMap;
import java.util.concurrent.Executors;

import net.fs.client.FSClient;
import net.fs.utils.MLog;

public class ProxyServerSimpleAcc extends TunnelServerSSL {

	public ProxyServerSimpleAcc(String host, int port) {
		super(host, port);
	}

	public ProxyServerSimpleAcc(int port) {
		super(port);
	}

	public com.talmefen.net.ProxyServerSimpleAcc.DstAccHostInfo initDstInfo(String channame) {
		return com.talmefen.net.ProxyServerSimpleAcc.DstAccHostInfo.init(channame);
	}

	void processRequest(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			if (in == null || out == null) {
				safeClose(socket);
				return;
			}
			byte[] predata = new byte[1024];
			int len = in.read(predata);
			// Limit 5 yields method, channel, file name and more: "GET /chan/./seg5.ts HTTP/1.1"
			// gives "GET", "chan", ".", "seg5.ts" and the rest, and the "." case below moves on to
			// items[3].
			String[] items = (new String(predata)).split("[\\s\\/]+", 5);
			if (items.length < 3) {
				safeClose(socket);
				return;
			}
			String baseuri = items[2];
			if (baseuri.equals(".") && items.length > 3) {
				baseuri = items[3];
			}
			DstAccHostInfo dstinfo = com.talmefen.net.ProxyServerSimpleAcc.DstAccHostInfo.get(items[1]);
			if (dstinfo == null) {
				safeClose(socket);
				return;
			}
			// Any request naming a playlist is handled here first, whether or not the channel has
			// an acc destination.
			if (baseuri.contains(".m3u8")) {
				debug((new StringBuilder()).append("process m3u8 ").append(baseuri).toString());
				processM3u8Request(socket, dstinfo, in, out, predata, len);
				return;
			} else if (dstinfo.isACC && baseuri.contains(".ts")) {
				// With no playlist stored yet, every segment request of an acc channel goes to the
				// acc destination.
				if (dstinfo.m3u8str == null) {
					debug((new StringBuilder()).append("process m3u8 ").append(baseuri).append("  m3u8str is null ").toString());
					processACCRequest(socket, dstinfo, in, out, predata, len);
					return;
				}
				// segments listed in the last playlist go through the accelerator
				int pos = dstinfo.m3u8str.indexOf(baseuri);
				// The name must appear after the start of the text and be followed by at least its
				// own length of further text. With "s1.ts\ns2.ts\ns3.ts\n" (18 chars), "s2.ts" at
				// 6 gives 18-6-10+1 = 3 and goes to acc, while "s3.ts" at 12 gives -3 and "s1.ts"
				// at 0 fails, so both go to the origin.
				if (pos > 0 && dstinfo.m3u8str.length() - pos - baseuri.length() * 2 + 1 > 0) {
					processACCRequest(socket, dstinfo, in, out, predata, len);
					return;
				}
			}
			processCommonRequest(socket, dstinfo, in, out, predata, len);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		safeClose(socket);
	}

	void processM3u8Request(Socket socket, DstAccHostInfo dstinfo, InputStream in, OutputStream out, byte predata[], int predatalen) throws IOException {
		Socket rsocket;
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
		if (cachedThreadPool == null) {
			cachedThreadPool = Executors.newCachedThreadPool();
		}
		// The whole playlist exchange runs on the pool: a single read of at most 102400 bytes is
		// relayed, and a -1 at end of stream becomes 0, so nothing is written.
		cachedThreadPool.execute(new Runnable() {

			public void run() {
				byte buf[] = new byte[0x19000];
				try {
					rout.write(predata, 0, predatalen);
					int len = Math.max(rin.read(buf), 0);
					out.write(buf, 0, len);
					// Only lines containing ".ts" are kept, so m3u8str holds newline-separated
					// segment lines that processRequest later searches; each fetch replaces the
					// channel's earlier list.
					String lines[] = (new String(buf, 0, len)).split("\\n");
					StringBuffer cleanm3u8 = new StringBuffer();
					for (int i = 0; i < lines.length; i++) {
						if (lines[i].contains(".ts")) {
							cleanm3u8.append(lines[i]).append("\n");
						}
					}

					dstinfo.m3u8str = cleanm3u8.toString();
					in.close();
					out.close();
					rin.close();
					rout.close();
					safeClose(socket);
					safeClose(rsocket);
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
					safeClose(socket);
					safeClose(rsocket);
				}
			}
		});
	}

	void processCommonRequest(Socket socket, DstAccHostInfo dstinfo, InputStream in, OutputStream out, byte predata[], int len) throws IOException {
		Socket rsocket;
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
		} else {
			rout.write(predata, 0, len);
			processConnection(in, out, rin, rout, socket, rsocket);
			return;
		}
	}

	void processACCRequest(Socket socket, DstAccHostInfo dstinfo, InputStream in, OutputStream out, byte predata[], int len) throws IOException {
		Socket rsocket;
		try {
			// The acc destination is always reached over plain TCP, whatever the channel's own
			// isSSL is.
			rsocket = createSocket(dstinfo.acc_host, dstinfo.acc_port, false);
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
		} else {
			rout.write(predata, 0, len);
			processConnection(in, out, rin, rout, socket, rsocket);
			return;
		}
	}

	public String setDstInfoByURL(String url) {
		try {
			URL murl = new URL(url);
			// For the path "/chan/playlist.m3u8" the split gives "", "chan" and "playlist.m3u8",
			// so the channel is the first path segment.
			String chnname = murl.getPath().split("/")[1];
			String host = murl.getHost();
			// getPort returns -1 when the URL has no explicit port, which never matches 8278 or
			// 8279 and later becomes 80 or 443 in createSocket.
			int port = murl.getPort();
			boolean isSSL = murl.getProtocol().equalsIgnoreCase("https");
			MLog.info((new StringBuilder("chan name ")).append(chnname).append(" : ").append(host).append(" : isssl ").append(isSSL).toString());
			if (isSSL && port == 8279 || !isSSL && port == 8278) {
				int localport = FSClient.getAccelPort(host);
				if (localport <= 0) {
					localport = FSClient.initAccelClient(host);
				}
				// init replaces any earlier entry for this channel, so its stored playlist text
				// starts over as null.
				initDstInfo(chnname).setDSTInfo(host, port, isSSL).setACCInfo("127.0.0.1", localport);
			} else {
				initDstInfo(chnname).setDSTInfo(host, port, isSSL).setACCInfo(null, 0);
			}
			if (murl.getQuery() == null) {
				url = (new StringBuilder("http://127.0.0.1:")).append(this.port).append(murl.getPath()).toString();
			} else {
				url = (new StringBuilder("http://127.0.0.1:")).append(this.port).append(murl.getPath()).append("?").append(murl.getQuery()).toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	public static void main(String[] args) {
		System.out.println("Test Proxy Server!");
		String host1 = args.length > 0 ? args[0] : "media.example";
		String host2 = args.length > 0 ? args[0] : "203.0.113.10";
		com.talmefen.net.ProxyServerSimpleAcc s = new com.talmefen.net.ProxyServerSimpleAcc(18278);
		String nurl = s.setDstInfoByURL("https://" + host1 + ":8279/cctv1s/playlist.m3u8");
		MLog.info((new StringBuilder("new url is ")).append(nurl).toString());
		nurl = s.setDstInfoByURL("https://" + host2 + ":8279/cna/playlist.m3u8?add=123&ccc=334&ddddd==3334");
		MLog.info((new StringBuilder("new url is ")).append(nurl).toString());
		try {
			s.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(0xf4240L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static class DstAccHostInfo {

		/**
		 * Static and unsynchronized, so all proxy instances see the same channels; setDstInfoByURL
		 * writes it and processRequest reads it on the accept thread.
		 */
		public static HashMap<String, DstAccHostInfo> dstMap = new HashMap<String, DstAccHostInfo>();
		String host;
		int port;
		String acc_host;
		int acc_port;
		boolean isSSL;
		boolean isACC;
		/**
		 * Newline-separated segment lines from the latest playlist for this channel, or null until
		 * one has been fetched.
		 */
		String m3u8str;
		String channame;

		public static DstAccHostInfo get(String channame) {
			return (DstAccHostInfo) (!dstMap.containsKey(channame) ? null : dstMap.get(channame));
		}

		public DstAccHostInfo setDSTInfo(String host, int port, boolean isSSL) {
			this.host = host;
			this.port = port;
			this.isSSL = isSSL;
			return this;
		}

		public DstAccHostInfo setACCInfo(String host, int port) {
			acc_host = host;
			acc_port = port;
			// A null host marks the channel as having no acc destination, whatever port is given.
			isACC = true;
			if (acc_host == null) {
				isACC = false;
			}
			return this;
		}

		public static DstAccHostInfo init(String channame) {
			DstAccHostInfo dstinfo = new DstAccHostInfo();
			dstMap.put(channame, dstinfo);
			return dstinfo;
		}

		public DstAccHostInfo() {
			host = null;
			acc_host = null;
			m3u8str = null;
		}
	}

}
