/*
 * Lists process ids by running ps and taking the second space-separated column of each output line
 * whose text contains a given string.
 */
package com.prisavo.wae.cloud.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessManager {
    //ps -以内容列表的形式显示快照进程
    public List<String> getProcessPid(String process){
        // Stays null if ps cannot be started, so callers get null rather than an empty list.
        List<String> pids=null;
        try {
            Process pro = Runtime.getRuntime().exec("ps");
            InputStream in = pro.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            pids=new ArrayList<String>();
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                // The match is a substring test on the whole line, so text in any column,
                // including the header, can match.
                if (line.contains(process)) {
                    pids.add(getPid(line));
                }

            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pids;

    }

    // returns the second space-separated column of a ps line
    private String getPid(String line){
        byte[] byt=line.getBytes();
        StringBuilder result = new StringBuilder();
        List<String> res=new ArrayList<String>();

        // Only spaces split tokens, and a token is kept only when a space follows it. For example,
        // 'u0_a12   3456  1 x' gives u0_a12, 3456 and 1, and 3456 is returned. A line with fewer
        // than two such tokens makes res.get(1) throw.
        for(int j=0;j<byt.length;j++) {
            char c=(char)byt[j];
            if(c!=' ') {
                result.append(c);
            } else{
                if(result.length()>0){
                    res.add(result.toString());
                    result.delete(0,result.length());
                }
            }
        }

        return res.get(1);
    }

}
