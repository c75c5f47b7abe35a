package testutil;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/** Ports and fetches for servers the program starts on 127.0.0.1 (bounded waits of 5 s). */
public class Net {
	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Waits until something listens on 127.0.0.1:port (servers that bind on a worker thread). */
	public static void awaitPort(int port) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	/** GET on a connection of its own (the program's tunnels and proxies route per connection). */
	public static String get(String url) throws IOException {
		URLConnection c = new URL(url).openConnection();
		c.setRequestProperty("Connection", "close");
		InputStream in = c.getInputStream();
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}
}
