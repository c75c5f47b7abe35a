/*
 * Records a live HLS stream for a fixed time by polling its playlist and appending new segments.
 * downloadLoop drives the work: start fetches the first playlist, and then on every cycle update
 * merges a refetched playlist, download writes the next new segment and rewrites playlist.m3u8,
 * and down.status receives the elapsed seconds. In TS mode, the default, each segment is appended
 * to a single v.ts file and lastSeq holds the highest sequence appended. Another thread may set
 * stop_flag to end the loop.
 */
package com.prisavo.wae.cloud.hlsdownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;

public class M3u8down {
	String url;
	String real_url;
	String save_path;
	M3u8list mlist = null;
	boolean TSMODE = true;
	public boolean stop_flag = false;
	URI ruri = null;
	int interval = 5;
	/**
	 * Lower than any segment number that parsing produces, so the first segment is accepted in TS
	 * mode.
	 */
	long lastSeq = Long.MIN_VALUE;

	/**
	 * 
	 * @param url
	 *            input url
	 * @param save_path
	 *            directory the segments are written to
	 */
	public M3u8down(String url, String save_path) {
		this.url = url;
		this.real_url = url;
		this.save_path = save_path;
	}

	public boolean start() {
		try {
			mlist = M3u8list.get(real_url);
		} catch (HC.HCException e) {
			e.printStackTrace();
			if (e.code == 300) {
				String nloc = e.data;
				if (nloc.toLowerCase().startsWith("http://")) {
					real_url = nloc;
					return start();
				}
				try {
					URI ouri = new URI(real_url);
					URI nuri = ouri.resolve(nloc);
					real_url = nuri.toString();
					return start();
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
		return true;
	}

	public boolean update() {
		M3u8list nlist = M3u8list.sget(real_url);
		// Needs start to have succeeded; a failed refetch leaves mlist untouched.
		if (nlist == null || mlist == null) {
			return false;
		}
		mlist.append(nlist);
		return true;
	}

	public boolean download1(M3u8list.M3u8seg cseg) {
		String url = cseg.url;
		// Relative segment URLs are resolved against real_url, whose parsed URI is cached in ruri
		// on first use.
		if (!url.toLowerCase().startsWith("http://")) {
			if (this.ruri == null) {
				try {
					ruri = new URI(real_url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					return false;
				}
			}
			URI nuri = ruri.resolve(url);
			url = nuri.toString();
		}
		int p = url.lastIndexOf("/");
		String name = url.substring(p + 1);
		String fullpath = this.save_path + "/" + name;
		if (TSMODE) {
			// all segments are appended to a single file
			fullpath = this.save_path + "/v.ts";
		}
		fullpath = fullpath.replaceFirst("//", "/");
		HC.log("try to download seq::: " + cseg.seq + ", " + url + " : "
				+ fullpath);
		File f = new File(fullpath);
		// An existing file, or in TS mode a sequence already appended, counts as done.
		if (!TSMODE && f.exists() || TSMODE && cseg.seq <= lastSeq) {
			HC.log("try to download seq::: " + cseg.seq + ", has : " + fullpath);
			return false;
		}
		// Records the length before appending, so a failed transfer can be cut back and v.ts keeps
		// only whole segments.
		long before = f.length();
		try {
			if (TSMODE) {
				HC.downloadAppend(url, fullpath);
				lastSeq = cseg.seq;
			} else {
				HC.download(url, fullpath);
			}
		} catch (HC.HCException e) {
			e.printStackTrace();
			if (TSMODE && f.length() > before) {
				try {
					RandomAccessFile raf = new RandomAccessFile(f, "rw");
					raf.setLength(before);
					raf.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			return false;
		}
		return true;
	}

	public void savelist() {
		String listpath = this.save_path + "/playlist.m3u8";
		listpath = listpath.replaceFirst("//", "/");
		String endtag = "#EXT-X-ENDLIST\n";
		try {
			FileOutputStream out = new FileOutputStream(listpath);
			out.write(mlist.toString().getBytes());
			out.write(endtag.getBytes());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the list in order and stops after the first segment actually written, so at most one
	 * segment is fetched per call; each attempt refetches the playlist, which can lengthen the
	 * list being walked.
	 */
	public void download() {
		if (mlist == null) {
			return;
		}
		if ((mlist.list.size() == 0)) {
			return;
		}
		for (int i = 0; i < mlist.list.size(); i++) {
			M3u8list.M3u8seg cseg = mlist.list.get(i);
			boolean r = download1(cseg);
			update();
			if (r) {
				break;
			}
		}
		savelist();
	}

	/**
	 * Returns false at once if down.status already exists, so a directory is never recorded twice.
	 * Because each cycle sleeps interval seconds, maxseconds 600 with interval 5 allows at most
	 * 120 cycles.
	 */
	public boolean downloadLoop(int maxseconds) {
		String fullpath = this.save_path + "/down.status";
		fullpath = fullpath.replaceFirst("//", "/");
		File status_file = new File(fullpath);
		if (status_file.exists()) {
			return false;
		}
		long start = System.currentTimeMillis();
		start();
		long now = start;
		FileOutputStream status_fout;
		while (now - start < maxseconds * 1000) {
			if (stop_flag) {
				return false;
			}
			try {
				// record elapsed seconds in the status file
				long s = (now - start) / 1000;
				status_fout = new FileOutputStream(status_file);
				status_fout.write((Long.toString(s)).getBytes());
				status_fout.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mlist == null) {
				start();
			}
			update();
			download();
			try {
				Thread.sleep(interval * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			now = System.currentTimeMillis();
		}
		// This final write runs only after the time limit; stopping through stop_flag returns
		// earlier and keeps the last count written.
		try {
			long s = (now - start) / 1000;
			status_fout = new FileOutputStream(status_file);
			status_fout.write((Long.toString(s)).getBytes());
			status_fout.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 
	 * @return seconds recorded in the status file, -1 on error
	 */
	public int readRate() {
		String fullpath = this.save_path + "/down.status";
		fullpath = fullpath.replaceFirst("//", "/");
		try {
			FileInputStream status_fout = new FileInputStream(fullpath);
			byte[] buf = new byte[1024];
			int len = status_fout.read(buf);
			String str = new String(buf, 0, len);
			return Integer.parseInt(str);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

}
