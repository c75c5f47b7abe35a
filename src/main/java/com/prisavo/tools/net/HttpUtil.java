/*
 * Performs a GET request and returns the whole response body as a string, with 10-second connect
 * and read timeouts. Every exception is swallowed and yields an empty string, including a
 * malformed URL or an HTTP error status that makes getInputStream throw. Callers therefore cannot
 * tell a failure from an empty body.
 */
package com.prisavo.tools.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class HttpUtil {

    public static String get(final String s_url)
    {
        String ret= "";
        InputStream ins = null;
        try {
            URL url = new URL(s_url);
            final HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setConnectTimeout(10000);
            ucon.setReadTimeout(10000);
            ucon.setRequestMethod("GET");
            ucon.connect();

            ins = ucon.getInputStream();
            // IOUtils.toString without a charset decodes with the platform default.
            ret = IOUtils.toString(ins);

        } catch (MalformedURLException e) {
        } catch (ProtocolException e) {
        } catch (IOException e) {
        } finally{
            // The stream is closed in finally, so it is released whether or not reading succeeded.
            if(ins != null){
                try {
                    ins.close();
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }
}
