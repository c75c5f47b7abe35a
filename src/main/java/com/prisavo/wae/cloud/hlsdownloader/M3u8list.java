/*
 * Parses an HLS media playlist into a target duration, a media sequence and an ordered list of
 * segments, and writes it back out in the same tag form. Segments are numbered from the media
 * sequence in the order of their #EXTINF tags. append merges a refetched playlist by sequence
 * number, so one object can follow a growing live list.
 */
package com.prisavo.wae.cloud.hlsdownloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3u8list {
	static Pattern digitsPattern = null;

	/**
	 * Returns the first run of digits and dots, e.g. '10.0' from '#EXTINF:10.0,title'.
	 */
	static String getdigits(String str) {
		if (digitsPattern == null) {
			digitsPattern = Pattern.compile("([\\d\\.]+)");
		}
		Matcher m = digitsPattern.matcher(str);
		m.find();
		return m.group(1);
	}

	/**
	 * Stays -1 until an #EXT-X-MEDIA-SEQUENCE tag is read, so segments that come before that tag
	 * are numbered from -1.
	 */
	long seq = -1;
	float duration = 0.0f;
	ArrayList<M3u8seg> list = new ArrayList<M3u8seg>();

	public static class M3u8seg {
		long seq;
		String url;
		float duration;

	}

	/**
	 * 
	 * @param url
	 *            input url
	 * @param timeout
	 *            sec
	 * @return parsed playlist
	 * @throws HC.HCException
	 */
	public static M3u8list get(String url, int timeout) throws HC.HCException {
		try {
			InputStream is = HC.connect(url, timeout);
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line = rd.readLine();
			M3u8seg cseg = null;
			M3u8list mlist = new M3u8list();
			int count = 0;
			while (line != null) {
				if (line.startsWith("#EXT-X-TARGETDURATION:")) {
					mlist.duration = Float.parseFloat(getdigits(line));
				} else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
					mlist.seq = Long.parseLong(getdigits(line));
				} else if (line.startsWith("#EXTINF:")) {
					if (cseg != null) {
						mlist.list.add(cseg);
					}
					cseg = new M3u8seg();
					cseg.seq = (mlist.seq + count);
					count++;
					cseg.duration = Float.parseFloat(getdigits(line));
				} else if (!line.startsWith("#")) {
					if (cseg != null) {
						cseg.url = line;
					}
				}
				line = rd.readLine();
			}
			if (cseg != null) {
				mlist.list.add(cseg);
			}
			rd.close();
			is.close();
			return mlist;
		} catch (IOException e) {
			e.printStackTrace();
			throw new HC.HCException(-1,
					"Exception :" + e.getLocalizedMessage());
		}
	}

	public static M3u8list get(String url) throws HC.HCException {
		return get(url, 10);
	}

	/**
	 * Returns null on any fetch failure, which update treats as nothing to merge.
	 */
	public static M3u8list sget(String url) {
		M3u8list m3u8list = null;
		try {
			m3u8list = get(url);
		} catch (HC.HCException e) {
		}
		return m3u8list;
	}

	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append("#EXTM3U");
		res.append("\n");
		res.append("#EXT-X-VERSION:3");
		res.append("\n");
		// The cast truncates, e.g. 9.8 is written as 9.
		res.append("#EXT-X-TARGETDURATION:").append((int) this.duration);
		res.append("\n");
		res.append("#EXT-X-MEDIA-SEQUENCE:").append(this.seq);
		res.append("\n");
		for (int i = 0; i < this.list.size(); i++) {
			M3u8seg cseg = this.list.get(i);
			res.append("#EXTINF:");
			res.append(cseg.duration);
			res.append(",");
			res.append("\n");
			res.append(cseg.url);
			res.append("\n");
		}
		return res.toString();
	}

	/**
	 * Adds only segments numbered after the last kept one, so overlapping live windows add just
	 * the new segments; a segment numbered below this list's media sequence is also added and
	 * becomes the new reference point.
	 */
	public M3u8list append(M3u8list newlist) {
		if (list.isEmpty()) {
			list.addAll(newlist.list);
			return this;
		}
		M3u8seg last = this.list.get(this.list.size() - 1);
		for (int i = 0; i < newlist.list.size(); i++) {
			M3u8seg cseg = newlist.list.get(i);
			if (cseg.seq < this.seq) {
				last = cseg;
				this.list.add(cseg);
				continue;
			}
			if (cseg.seq > last.seq) {
				last = cseg;
				this.list.add(cseg);
				continue;
			}
		}
		return this;
	}
}
