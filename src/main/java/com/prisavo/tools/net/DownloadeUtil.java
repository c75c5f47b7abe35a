package com.prisavo.tools.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadeUtil {
    String mUrl;
    String mPath;
    /**
     * A null or empty key means bytes are written unchanged.
     */
    byte[] key = null;
    /**
     * Stays -1 until a response is read, and stays negative if the server sends no length.
     */
    long contentLength = -1;
    long writeCount = 0;
    long startTime = 0;

    /**
     * Returns false without touching the file only when overwrite is false and the file already
     * exists.
     */
    public static boolean download(Context context,String downloadUrl,String dirName, String fileName,Boolean overwrite) throws IOException {
        Log.d("Downloader","Downloading " + downloadUrl +" into " + dirName +"/" + fileName);

        File dir = new File(dirName);
        if (!dir.exists()) {
            Log.d("Downloader","directory " + dirName + " created");
            dir.mkdirs();
        }
        boolean result = false;
        File file = new File(dirName, fileName);
        if (!overwrite && file.exists()) {
            Log.d("DownloaderPlugin","File already exist,we don't overwrite it!");
            return result;
        }
        // Opening the stream here truncates any existing file before the source has been opened.
        final FileOutputStream fos = new FileOutputStream(file);

        InputStream ins = null;

        if (downloadUrl.startsWith("file:///android_asset/")) {
            String tempUrl = downloadUrl.substring("file:///android_asset/".length());
            ins = context.getAssets().open(tempUrl);
            try {
                IOUtils.copy(ins, fos);
            } finally {
                fos.close();
                if(ins!= null) ins.close();
            }
            result = true;
        } else if (downloadUrl.startsWith("file://")) {
            ins = new FileInputStream(new File(URI.create(downloadUrl)));
            try {
                IOUtils.copy(ins, fos);
            } finally {
                fos.close();
                if(ins!= null) ins.close();
            }
            result = true;
        } else {
            HttpGet httpgets = new HttpGet(downloadUrl);
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpgets);
            HttpEntity entity = response.getEntity();
            if(entity != null) {
                InputStream instreams = entity.getContent();
                try {
                    IOUtils.copy(instreams, fos);
                    // Aborting after the full copy releases the connection held by the request.
                    httpgets.abort();
                } finally {
                    if(instreams != null) instreams.close();
                    fos.close();
                }
                result = true;
            } else {
                // With no entity the file stays empty and the method returns false.
                fos.close();
            }
        }
        return result;
    }

    public DownloadeUtil(String down_url, String save_filepath)
    {
        mUrl = down_url;
        mPath = save_filepath;
    }

    public void setKey(byte[] k)
    {
        key = k;
    }
    public long getContentLength()
    {
        return contentLength;
    }
    public long getWriteCount()
    {
        return writeCount;
    }
    public long getStartTime()
    {
        return startTime;
    }
    public double getDownloadSpeed()
    {
        // Bytes per second since the copy began: for example, 2,048,000 bytes over 4000 ms gives
        // 512000.0.
        long t = System.currentTimeMillis() - startTime;
        return writeCount * 1000.0 / t;
    }
    public double getDownloadRate()
    {
        // Returns the fraction done, from 0 to 1, for example 512000 of 2048000 gives 0.25.
        // Returns -1 while the length is unknown or zero.
        if(contentLength <= 0)
            return -1;

        return writeCount * 1.0 / contentLength;
    }

    public boolean start1()
    {
        // Any earlier file at the path is deleted first, so a failed run leaves either no file or
        // a partial one.
        File file = new File(mPath);
        if(file.exists()) {
            file.delete();
        }

        Log.d("Downloader", " start download [" + mUrl +"]");

        try {
            URL url = new URL(mUrl);
            final HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setRequestMethod("GET");
            ucon.setDoOutput(false);
            ucon.connect();

            int code = ucon.getResponseCode();
            Log.d("Downloader", "Download start , getResponseCode is " + code);
            // Any status of 300 or more returns false before the output file is created.
            if(code >= 300) {
                return false;
            }

            InputStream in = ucon.getInputStream();
            // HttpURLConnection reports -1 when no length header is sent, which getDownloadRate
            // turns into -1.
            contentLength = ucon.getContentLength();

            FileOutputStream out = new FileOutputStream(mPath);

            writeCount = 0;
            startTime = System.currentTimeMillis();

            byte[] buffer = new byte[100*1024];
            int len = in.read(buffer);
            while (len>=0) {
                if(key != null && key.length > 0){
                    for(int i = 0; i < len; i++) {
                        // The key index comes from the absolute stream offset rather than the
                        // buffer index, so the pattern carries on across reads. For example, with
                        // a 4-byte key and writeCount 102400, buffer[0] uses key[0] and buffer[1]
                        // uses key[1].
                        byte keyByte = key[(int) ((writeCount + i) % key.length)];
                        buffer[i] = (byte)(buffer[i] ^ keyByte);
                    }
                }

                out.write(buffer,0,len);
                // writeCount is advanced only after the XOR pass, so the next chunk's key offsets
                // follow on from this one.
                writeCount += len;
                len = in.read(buffer);
            }
            out.close();
            in.close();

            return true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Same deletion, key and progress handling as start1, but through HttpClient. Location headers
     * are only logged, and a response without an entity falls through to false.
     */
    public boolean start()
    {
        File file = new File(mPath);
        if(file.exists()) {
            file.delete();
        }

        Log.d("Download"," start download 111 "+mUrl);

        HttpGet httpgets = new HttpGet(mUrl);
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(httpgets);
            Log.d("Download"," check download "+response.getHeaders("Location").length);
            for(Header header: response.getHeaders("Location")){
                String redirectURL = header.getValue();
                Log.d("Downloader", "redirectURL: " + redirectURL);
            }

            StatusLine sline = response.getStatusLine();
            if(sline == null) {
                return false;
            }

            int code = sline.getStatusCode();
            // A status of 300 or more returns false before the output file is opened.
            if(code >= 300) {
                return false;
            }

            HttpEntity entity = response.getEntity();
            if(entity != null) {
                // HttpEntity reports a negative length when the size is unknown, which makes
                // getDownloadRate return -1.
                contentLength = entity.getContentLength();
                InputStream in = entity.getContent();

                FileOutputStream out = new FileOutputStream(mPath);

                writeCount = 0;
                startTime = System.currentTimeMillis();

                byte[] buffer = new byte[100*1024];
                int len = in.read(buffer);
                while (len>=0) {
                    if(key != null && key.length > 0){
                        for(int i=0; i < len; i++) {
                            byte keyByte = key[(int) ((writeCount + i) % key.length)];
                            buffer[i] = (byte)(buffer[i] ^ keyByte);
                        }
                    }

                    out.write(buffer,0,len);
                    writeCount += len;
                    len = in.read(buffer);
                }
                out.close();
                in.close();

                return true;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}
