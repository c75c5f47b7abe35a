package testutil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on 127.0.0.1 serving the bodies a test puts under paths; 404 for the rest. */
public class LocalServer implements HttpHandler {
	public final HttpServer server;
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** "METHOD /path?query" of each request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Request bodies, in order. */
	public final List<String> bodies = new CopyOnWriteArrayList<String>();

	public LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Serves on s instead: a fixed port, or an HttpsServer (see FixedPort). */
	public LocalServer(HttpServer s) {
		server = s;
		server.createContext("/", this);
		server.start();
	}

	public LocalServer put(String path, String body) {
		return put(path, body.getBytes(StandardCharsets.UTF_8));
	}

	public LocalServer put(String path, byte[] body) {
		files.put(path, body);
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query));
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		bodies.add(buf.toString("UTF-8"));
		byte[] body = files.get(ex.getRequestURI().getPath());
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
			OutputStream os = ex.getResponseBody();
			if (!"HEAD".equals(ex.getRequestMethod())) {
				os.write(body);
			}
			os.close();
		}
		ex.close();
	}
}
