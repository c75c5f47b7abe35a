/*
 * Redirects plain HTTP URLs through a local accelerating client. For each host, getAccURL fetches
 * a list of remote ports from the host's acc_port.txt, picks one round-robin, and starts a
 * ClientUI configured by two JSON strings. It then rewrites the URL to loopback on a local port
 * handed out in sequence. All state is static: clients cached by host, port lists cached by host,
 * the next local port and the round-robin counter. resetAccURL drops a host's client so the next
 * getAccURL builds a new one.
 */
package net.fs.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

import net.fs.utils.MLog;

public class FSClient {
	/**
	 * Next local listen port. Each new host takes it and bumps it, and ports are never handed
	 * back, even after resetAccURL.
	 */
	public static int localport_start = 28278;
	/**
	 * Created lazily by initAccelClient and null until then, so readers check for null first.
	 */
	public static HashMap<String,ClientUI> cache_client_map = null;
	/**
	 * Raw acc_port.txt body per host. An empty string records a failed fetch, so that host is not
	 * fetched again.
	 */
	public static HashMap<String, String> portlist_map =  new HashMap<String, String>();
	/**
	 * Round-robin counter shared across all hosts when choosing a remote port.
	 */
	public static int acc_count = 0;
	
	public static String getServerConfigString(String fhostip,int fport)
	{
		// Host and port are inserted as given; every other value in the JSON is fixed.
		String client_config = "{\"auto_start\":false,\"download_speed\":976625,\"protocal\":\"udp\","
		+ "\"recent_address_list\":[\"\"],\"server_address\":\""+fhostip+
		"\",\"server_port\":"+fport+
		",\"socks5_port\":1083,\"upload_speed\":119156}";
		return client_config;
	}
	
	public static String getPortMapString(int dstport,int localport)
	{
		// Maps the listen port on this machine to dstport on the remote side. For example, (8080,
		// 28278) yields one map_list entry with dst_port 8080 and listen_port 28278.
		String port_map = "{\"map_list\":[{\"dst_port\":"+dstport+",\"listen_port\":"+localport+",\"name\":\"hls2\"}]}";
		return port_map;
	}

	public static int initAccelClient(String fhostip,int fport,int dstport)
	{
		int localport = 0;
		if (cache_client_map == null)
		{
			cache_client_map = new HashMap<String,ClientUI>();
		}
		// A cached host returns its existing port and ignores fport and dstport, so calling again
		// with other ports does not reconfigure it.
		if (cache_client_map.containsKey(fhostip))
		{
			ClientUI client = cache_client_map.get(fhostip);
			localport = client.client_port;
		}
		else
		{
			// The first new host gets 28278, the next 28279, and so on.
			localport = localport_start;
			localport_start = localport_start + 1;
			String rule_list = getPortMapString(dstport,localport);
			String client_config = getServerConfigString(fhostip,fport);
			ClientUI client = new ClientUI(client_config,rule_list);
			client.client_port = localport;
			cache_client_map.put(fhostip, client);
		}
		return localport;
	}
	public static int initAccelClient(String fhostip)
	{
		return initAccelClient(fhostip,8279,8278);
	}
	
	public static int getAccelPort(String fhostip)
	{
		// -1 means no client yet; getAccURL treats any value of 0 or less as missing.
		int localPort = -1;
		if (cache_client_map != null && cache_client_map.containsKey(fhostip))
		{
			ClientUI client = cache_client_map.get(fhostip);
			localPort = client.client_port;
		}
		return localPort;
	}
	public static ClientUI getClient(String fhostip)
	{
		if(cache_client_map == null || !cache_client_map.containsKey(fhostip)) {
			return null;
		}
		return cache_client_map.get(fhostip);
	}
	
	/**
	 * Returns the body of a 200 response; returns null for any other status or on a URL or I/O
	 * error. getAccURL caches a null result as an empty list.
	 */
	static String httpget(String url)
	{
		int time_out_ms = 10000;
		try {
			URL murl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) murl.openConnection();
			conn.setConnectTimeout(time_out_ms);
			conn.setReadTimeout(time_out_ms);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if(code != 200)
			{
				return null;
			}
			InputStream stream = conn.getInputStream();
			if(stream == null)
			{
				return "";
			}
			byte[] buf = new byte[1024*100];
			int len = stream.read(buf);
			// an empty body yields -1
			if (len < 0)
			{
				len = 0;
			}
			// Bytes are decoded with the platform default charset.
			String s = new String(buf,0,len);
			stream.close();
			conn.disconnect();
			return s;
		} catch (MalformedURLException e) {
		} catch (ProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}
	
	public static void resetAccURL(String ourl)
	{
		try {
			URL murl = new URL(ourl);
			String protocol = murl.getProtocol();			
			// Non-http URLs and unknown hosts are ignored. The cached port list is kept, so the
			// next getAccURL reuses it but gets a fresh local port.
			if (protocol.equalsIgnoreCase("http"))
			{
				String host = murl.getHost();
				if (cache_client_map != null && cache_client_map.containsKey(host))
				{
					ClientUI client = cache_client_map.get(host);
					client.reset();
					cache_client_map.remove(host);
				}
			}			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}		
		return;
	}

	public static String getAccURL(String ourl)
	{
		// The input comes back unchanged for non-http or malformed URLs, a failed port list fetch,
		// or a port entry that does not parse.
		String u = ourl;
		try {
			URL murl = new URL(ourl);
			String protocol = murl.getProtocol();			
			if (protocol.equalsIgnoreCase("http"))
			{
				String host = murl.getHost();
				int localport = getAccelPort(host);
				if (localport <= 0)
				{
					// The origin server's port, 80 when the URL gives none; it becomes dstport for
					// the tunnel.
					int port = murl.getPort() > 0 ? murl.getPort() : murl.getDefaultPort();
					if (! portlist_map.containsKey(host))
					{
						String portlist_url = "http://"+murl.getHost()+":"+port+"/acc_port.txt";
						String data = httpget(portlist_url);
						if (data == null)
						{
							portlist_map.put(host, "");
							return u;
						}
						portlist_map.put(host, data);
					}
					String accport_liststr = portlist_map.get(host);
					// An empty cached body splits into one empty token, so parseInt throws and the
					// catch returns the URL unchanged.
					String[] ports = accport_liststr.trim().split("\\s+");
					if (ports.length <= 0)
					{
						return u;
					}
					// With list "9000 9001", the first call picks 9000, the second 9001, the third
					// 9000 again; the counter is shared across hosts.
					int r = acc_count % ports.length;
					acc_count ++;
					int accport = Integer.parseInt(ports[r]);
					// The chosen remote port is the tunnel server port, and the origin port is the
					// destination.
					localport = FSClient.initAccelClient(host,accport,port);
				}
				u = "http://127.0.0.1:"+localport+murl.getPath();
				if(murl.getQuery() != null)
				{
					u = u+"?"+murl.getQuery();
				}
			}
			
		} catch (MalformedURLException e) {
		}
		catch (NumberFormatException e) {
		}
		return u;
	}
	
	
	public static void main(String[] args)
	{
		// Given an argument, both hosts are the same, so the second call returns the cached port.
		// Without one, the two defaults get consecutive ports, such as 28278 and 28279.
		String host1 = args.length > 0 ? args[0] : "203.0.113.10";
		String host2 = args.length > 0 ? args[0] : "stream.example";
		int port = FSClient.initAccelClient(host1);
		MLog.info("init "+host1+" in "+port);
		port = FSClient.initAccelClient(host2);
		MLog.info("init "+host2+" in "+port);
		
	}
}
