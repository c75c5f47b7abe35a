/*
 * Runs a local TCP relay. start binds a server socket and runs an accept loop on a daemon thread,
 * and each accepted connection is joined to a fixed destination set by setDst. processConnection
 * starts two pool tasks that copy bytes in each direction until end of stream or an error, and the
 * task reading from the remote side closes both sockets when it finishes. Subclasses override
 * processRequest to choose a destination per request while keeping the loop and the copy tasks.
 * getHiddenURL builds one such relay per http host and port and rewrites URLs to point at it.
 */
package com.talmefen.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TunnelServerNoSSL {

	/**
	 * Read timeout in milliseconds, set on accepted and outgoing sockets; a read that waits longer
	 * throws and ends that copy direction.
	 */
	public static int TIMEOUT = 5000;
	int port;
	String host;
	String dsthost;
	int dstport;
	ServerSocket mServerSocket;
	/**
	 * Created on first use by processConnection, so each instance has its own pool.
	 */
	ExecutorService cachedThreadPool;
	static HashMap<String, TunnelServerNoSSL> hostport_map = null;
	static int port_start = 29278;

	public TunnelServerNoSSL(int port) {
		host = null;
		mServerSocket = null;
		cachedThreadPool = null;
		this.port = port;
	}

	public TunnelServerNoSSL(String host, int port) {
		this.host = null;
		mServerSocket = null;
		cachedThreadPool = null;
		this.host = host;
		this.port = port;
	}

	public void start() throws IOException {
		mServerSocket = new ServerSocket();
		// With no host given, the socket listens on all local addresses.
		mServerSocket.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
		Thread serverloop = new Thread(new Runnable() {

			public void run() {
				runloop();
			}
		});
		serverloop.setDaemon(true);
		serverloop.setName("TunnelServer");
		serverloop.start();
	}

	public void runloop() {
		do {
			if (mServerSocket.isClosed()) {
				break;
			}
			try {
				Socket socket = mServerSocket.accept();
				socket.setSoTimeout(TIMEOUT);
				// processRequest runs on the accept thread, so a slow connect delays the next
				// accept; only the copying moves to the pool.
				processRequest(socket);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (true);
	}

	public void setDst(String host, int port) {
		dsthost = host;
		dstport = port;
	}

	/**
	 * Null is allowed and close errors are swallowed, so every cleanup path can call this without
	 * further checks.
	 */
	protected static final void safeClose(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioexception) {
			}
		}
	}

	static final void debug(String msg) {
		System.out.println(msg);
	}

	void processRequest(Socket socket) {
		if (dstport < 0 || dstport > 65535) {
			return;
		}
		Socket rsocket = null;
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			if (in == null || out == null) {
				safeClose(socket);
				return;
			}
			rsocket = new Socket(dsthost, dstport);
			rsocket.setSoTimeout(TIMEOUT);
			InputStream rin = rsocket.getInputStream();
			OutputStream rout = rsocket.getOutputStream();
			if (rin == null || rout == null) {
				safeClose(rsocket);
				safeClose(socket);
				return;
			}
			processConnection(in, out, rin, rout, socket, rsocket);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			if (rsocket != null) {
				safeClose(rsocket);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		safeClose(socket);
	}

	void processConnection(final InputStream in, final OutputStream out, final InputStream rin, final OutputStream rout, final Socket socket, final Socket rsocket) {
		if (cachedThreadPool == null) {
			cachedThreadPool = Executors.newCachedThreadPool();
		}
		cachedThreadPool.execute(new Runnable() {

			public void run() {
				// 0x19000 gives a 102400-byte copy buffer for each direction.
				byte buf[] = new byte[0x19000];
				try {
					int len = in.read(buf);
					do {
						if (len <= 0) {
							break;
						}
						rout.write(buf, 0, len);
						len = in.read(buf);
					} while (true);
					in.close();
					rout.close();
				} catch (IOException ioexception) {
				}
			}
		});
		cachedThreadPool.execute(new Runnable() {

			public void run() {
				byte buf[] = new byte[0x19000];
				try {
					int len = rin.read(buf);
					do {
						if (len <= 0) {
							break;
						}
						out.write(buf, 0, len);
						len = rin.read(buf);
					} while (true);
					rin.close();
					out.close();
				} catch (IOException ioexception) {
				}
				// Both sockets are closed only from this direction, so the connection ends when
				// the remote side stops sending or its read times out.
				safeClose(socket);
				safeClose(rsocket);
			}
		});
	}

	/**
	 * Gives each distinct http host and port its own local tunnel, on ports counting up from 29278.
	 * The map and counter are static and not synchronized; a failed start returns the URL as is.
	 */
	public static String getHiddenURL(String ourl) {
		String u;
		try {
			int port;
			URL murl = new URL(ourl);
			if (!murl.getProtocol().equalsIgnoreCase("http")) {
				return ourl;
			}
			if (hostport_map == null) {
				hostport_map = new HashMap<String, TunnelServerNoSSL>();
			}
			String host = murl.getHost();
			int dstport = murl.getPort();
			if (dstport <= 0) {
				dstport = murl.getDefaultPort();
			}
			String key = host + ":" + dstport;
			if (!hostport_map.containsKey(key)) {
				TunnelServerNoSSL s = new TunnelServerNoSSL(port_start++);
				s.setDst(murl.getHost(), dstport);
				try {
					s.start();
				} catch (IOException e) {
					e.printStackTrace();
					return ourl;
				}
				hostport_map.put(key, s);
			}
			port = ((TunnelServerNoSSL) hostport_map.get(key)).port;
			u = (new StringBuilder("http://127.0.0.1:")).append(port).append(murl.getPath()).toString();
			if (murl.getQuery() == null) {
				return u;
			}
			u = (new StringBuilder(String.valueOf(u))).append("?").append(murl.getQuery()).toString();
			return u;
		} catch (MalformedURLException e) {
			return ourl;
		}
	}

	public static void main(String[] args) {
		System.out.println("Test Tunnel Server!");
		TunnelServerNoSSL s = new TunnelServerNoSSL(18278);
		s.setDst(args.length > 0 ? args[0] : "media.example", 8278);
		try {
			s.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Keeps main alive for 1,000,000 ms, since the accept thread is a daemon.
			Thread.sleep(0xf4240L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
