/*
 * Stand-in for net.fs.client.ClientUI, the UDP accelerator client (outside code that cannot be
 * had), with the members FSClient calls. A plain TCP relay: it listens on 127.0.0.1:listen_port of
 * the port map before the constructor returns and carries each connection to
 * server_address (client configuration) : dst_port (port map); reset() closes it.
 */
package net.fs.client;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUI {
	int client_port;
	private String dstHost;
	private int dstPort;
	private ServerSocket listener;
	private boolean closed;
	private final List<Socket> sockets = new ArrayList<Socket>();

	public ClientUI(String clientConfig, String portMap) {
		try {
			JSONObject map = new JSONObject(portMap).getJSONArray("map_list").getJSONObject(0);
			dstHost = new JSONObject(clientConfig).getString("server_address");
			dstPort = map.getInt("dst_port");
			listener = new ServerSocket(map.getInt("listen_port"), 50, InetAddress.getByName("127.0.0.1"));
		} catch (JSONException e) {
			Log.d("FSD", "ClientUI bad config: " + e.getMessage());
			return;
		} catch (IOException e) {
			Log.d("FSD", "ClientUI cannot listen: " + e.getMessage());
			return;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "ClientUI");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (true) {
			try {
				Socket c = listener.accept();
				if (!keep(c)) {
					return;
				}
				Socket r;
				try {
					r = new Socket(dstHost, dstPort);
				} catch (IOException e) {
					close(c);
					continue;
				}
				if (!keep(r)) {
					close(c);
					return;
				}
				pipe(c, r, false);
				pipe(r, c, true);
			} catch (IOException e) {
				return;
			}
		}
	}

	// keeps s for reset(), or closes it when reset() has run
	private boolean keep(Socket s) {
		synchronized (sockets) {
			if (!closed) {
				sockets.add(s);
				return true;
			}
		}
		close(s);
		return false;
	}

	// copies one direction; the reply direction closes both sockets when the server is done
	private void pipe(final Socket from, final Socket to, final boolean last) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					for (int n = in.read(buf); n > 0; n = in.read(buf)) {
						out.write(buf, 0, n);
					}
					if (!last) {
						to.shutdownOutput();
						return;
					}
				} catch (IOException e) {
				}
				close(from);
				close(to);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
		synchronized (sockets) {
			sockets.remove(s);
		}
	}

	public void reset() {
		synchronized (sockets) {
			closed = true;
		}
		try {
			if (listener != null) {
				listener.close();
			}
		} catch (IOException e) {
		}
		synchronized (sockets) {
			for (Socket s : new ArrayList<Socket>(sockets)) {
				close(s);
			}
		}
	}
}
