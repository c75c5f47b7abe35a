/*
 * Runs the shell "ps" command and scans its output line by line. For each line containing the
 * given text, it extracts the second space-separated column, the PID, into a list.
 */
package com.prisavo.wae.tvapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessManager {

	public ProcessManager() {
	}

	public List<String> getProcessPid(String name) {
		Process pro = null;
		Runtime r = Runtime.getRuntime();
		InputStream in = null;
		// Stays null if exec throws before the list is created; an empty list means ps ran but
		// nothing matched.
		List<String> pids = null;
		try {
			pro = r.exec("ps");
			in = pro.getInputStream();
			BufferedReader read = new BufferedReader(new InputStreamReader(in));
			pids = new ArrayList<String>();
			while (true) {
				String str = read.readLine();
				if (str == null) {
					in.close();
					break;
				} else {
					// This is a plain substring test over the whole line, so "app" also matches
					// "myapp2" or a user column containing it.
					if (str.contains(name)) {
						String pid = this.getPid(str);
						pids.add(pid);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return pids;
	}

	// returns the second whitespace-separated column of a ps line
	private String getPid(String str) {
		// Each byte is cast to a char separately, so only ASCII columns come through intact.
		byte[] data = str.getBytes();
		List<String> tmp1 = new ArrayList<String>();
		char tmp;
		int index = 0;
		String tmp2 = "";
		while (index < data.length) {
			tmp = (char) data[index];
			// Only the space character separates tokens; tabs stay inside a token. E.g. "u0_a12
			// 1234  100 ..." gives ["u0_a12","1234",...] and returns "1234".
			if (tmp != ' ') {
				tmp2 += tmp;
			} else {
				if (tmp2.length() > 0) {
					tmp1.add(tmp2);
					tmp2 = "";
				}
			}
			index++;
		}
		// Throws IndexOutOfBoundsException if the line has fewer than two space-terminated tokens.
		return tmp1.get(1);
	}

}
