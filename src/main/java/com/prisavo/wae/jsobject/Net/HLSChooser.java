/*
 * Sends HTTP GETs to a list of candidate URLs in parallel and reports the first body containing
 * "#EXTINF" as "Response", with its URL, list index, elapsed milliseconds and body. If every
 * candidate answers without a match it reports "Error","Over", and if no match has arrived within
 * timeout seconds it reports "Error","Timeout". The script calls clear, then add for each
 * candidate, then choose. Results from pool threads are sent to the script on the UI thread, and
 * endTime, responseCount and timeout_runnable coordinate the racing tasks.
 */
package com.prisavo.wae.jsobject.Net;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class HLSChooser extends WaeAbstractJsObject {

    /**
     * Shared by all instances. It has no core threads, no upper bound and a SynchronousQueue, so
     * each task gets its own thread at once, and idle threads end after 60 seconds.
     */
    static ThreadPoolExecutor hcThrPool = null;

    /**
     * Emptying the list makes in-flight tasks for the old URLs ignore their results through the
     * contains check. Nulling timeout_runnable keeps a pending timeout from an earlier choose from
     * firing, because that task compares itself with this field.
     */
    public void clear() {
        urllist.clear();
        endTime = -1L;
        responseCount = 0;
        if (timeout_runnable != null) {
            timeout_runnable = null;
        }
    }

    public void add(String u) {
        urllist.add(u);
    }

    /**
     * The whole choose has this many seconds to find a match, while each single GET uses
     * connectTimeout and readTimeout, also in seconds.
     */
    int timeout = 5;
    long startTime = -1;
    /**
     * -1 means no match yet. The first matching task sets it, which both marks the winner and
     * fixes the elapsed time it reports.
     */
    long endTime = -1;
    int responseCount = 0;
    Runnable timeout_runnable = null;
    ArrayList<String> urllist = new ArrayList<>();

    /**
     * Returns the body only for status 200; any other status or any caught exception gives null.
     */
    public String httpget(String url) {
        try {
            URL urlObj = new URL(url);
            Log.d("StreamHelper", "URL-->" + url + " : " + urlObj.getHost());
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

            conn.setConnectTimeout(connectTimeout * 1000);
            conn.setReadTimeout(readTimeout * 1000);
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() == 200) {
                InputStream inputStream = conn.getInputStream();
                if (inputStream == null) {
                    return null;
                }
                String s = IOUtils.toString(inputStream);
                inputStream.close();
                return s;
            } else {
                return null;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    int connectTimeout = 3;
    int readTimeout = 1;

    public int getVersion() {
        return 181022;
    }

    @Override
    protected void init() {

    }

    public void choose() {
        if (hcThrPool == null) {
            hcThrPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());
        }
        startTime = System.currentTimeMillis();
        endTime = -1;
        responseCount = 0;
        for (int i = 0; i < urllist.size(); i++) {
            final String url = urllist.get(i);
            final int index = i;
            hcThrPool.execute(new Runnable() {
                public void run() {
                    Log.d("HLSChooser","multi relay start choose : for " +url);
                    final String res = httpget(url);
                    Log.d("HLSChooser","multi relay start choose : return " +res);
                    // Results for URLs removed by clear in the meantime are dropped without
                    // counting.
                    if (urllist.contains(url)) {
                        responseCount++;
                        // The tag must appear after the first character, so a body starting with
                        // "#EXTINF" is not counted as a match.
                        if ((res != null) && (res.indexOf("#EXTINF") > 0)) {
                            if (endTime == -1) {
                                endTime = System.currentTimeMillis();
                                view.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        MessageManager.sendMessage(view, objectId, "Response", url, index, (int) (endTime - startTime), res);
                                    }
                                });
                            }
                        } else if (responseCount == urllist.size() && endTime == -1) {
                            view.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    MessageManager.sendMessage(view, objectId, "Error", "Over");
                                }
                            });
                        }
                    }
                }
            });
        }
        // Runs on the same pool and sleeps the whole timeout, 5 seconds by default, before
        // checking for a match.
        this.timeout_runnable = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(timeout * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The identity check ignores timers from an earlier choose or one cancelled by
                // clear, because those calls replace or null the field.
                if ((endTime <= 0) && (timeout_runnable == this)) {

                    view.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            MessageManager.sendMessage(view, objectId, "Error", "Timeout");
                        }
                    });
                }
            }
        };
        hcThrPool.execute(this.timeout_runnable);
    }
}
