package testutil;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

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

	public static String get(String url) throws IOException {
		return IOUtils.toString(new URL(url), "UTF-8");
	}
}
