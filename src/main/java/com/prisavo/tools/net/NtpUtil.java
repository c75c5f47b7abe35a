/*
 * Reads the current time from NTP servers over UDP. The two public getters try each entry of
 * ntpServers in order and return the first non-zero result, so 0 means every server failed.
 * getNtpTimeInner resolves the host, sends an NtpMessage request and waits up to 10 seconds for a
 * reply, retrying after a timeout. It then asks the parsed reply for either zone-0 time or time in
 * the current zone, depending on isZoneOffset.
 */
package com.prisavo.tools.net;

import android.util.Log;

import com.prisavo.domain.NtpMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Date;

public class NtpUtil {

	/** Servers asked in turn, all on ntpPort; a caller may replace the list. */
	public static String[] ntpServers = { "pool.ntp.org",
			"133.100.9.2",
			"129.7.1.66",
			"64.236.96.53" };
	public static int ntpPort = 123;
	/**
	 * NTP time of zone 0, without the local time zone offset
	 */
	public static long getNtpTimeOfZone0()
	{
		long time0 = 0;
		// The loop stops at the first server that gives a non-zero value, so later servers are
		// contacted only after earlier ones fail.
		for (String ntpSeverIp : ntpServers) {
			 time0 = getNtpTimeInner(ntpSeverIp,false);
			if (time0 != 0) {
				
				return time0;
			}
		}

		// Reached only after every server returned 0, so this logs the epoch.
		Log.d("ntp_clock", "NTP time is : getNtpTimeOfZone0 --> " + new Date(time0).toGMTString());
		return time0;
	}

	/**
	 * add current zone
	 */
	public static long getNtpTimeOfCurZone(){
		// Same server loop as getNtpTimeOfZone0, but it asks for the time shifted into the current
		// zone and logs nothing.
		long time0 = 0;
		for (String ntpSeverIp : ntpServers) {
			time0 = getNtpTimeInner(ntpSeverIp, true);
			if (time0 != 0) {
				return time0;
			}
		}
		return time0;
	}
	/**
     * Gets the NTP time from a NTP server, connecting to it via UDP.
     * @return The current time, in milliseconds since the epoch, or 0 on failure
     */
    @SuppressWarnings("deprecation")
	private static long getNtpTimeInner(String curTimerServerIp, final boolean isZoneOffset)
    {
    	 	int port = ntpPort;
            // With retry set to 2, the loop below makes up to three attempts (i = 0, 1, 2) and
            // stops early once status becomes 1.
            final int retry = 2;//重试2次
            final int timeout = 10 * 1000; //10s
            
            NtpMessage ntpMsg = null;
            InetAddress ipv4Addr = null;
            try {
            	ipv4Addr = InetAddress.getByName(curTimerServerIp);
    		} catch (UnknownHostException e) {
    			e.printStackTrace();
    			// An unresolvable host returns 0, so the caller moves on to the next server.
    			return 0;
    		}
            // Send request
            DatagramSocket socket = null;
            int status = -1;
            try {
                // Create a UDP socket.
                socket = new DatagramSocket();

                // Set some options.
                // Prepare the NTP request.
                socket.setSoTimeout(timeout);
                for (int i = 0; i <=retry && status !=1; i++)
                {
                    try
                    {
                        // A fresh NtpMessage is serialized for each attempt, and the same array is
                        // reused as the receive buffer, so the reply is read into the request's
                        // length.
                        byte[] data = new NtpMessage().toByteArray();
                        DatagramPacket datagramPacket = new DatagramPacket(
                                data, data.length, ipv4Addr, port);
                        socket.send(datagramPacket);

                        // Get response
                        datagramPacket = new DatagramPacket(data, data.length);
                        socket.receive(datagramPacket);

                        ntpMsg = new NtpMessage(datagramPacket.getData());
                        status = 1;
                        
                    } 
                    catch (InterruptedIOException e)
                    {
                    	e.printStackTrace();
                    }

                }
            }
            catch (NoRouteToHostException e) {
                Log.w("ntp","No route to host exception for address: " + ipv4Addr);
                e.fillInStackTrace();
                return 0;
            }
            catch (ConnectException e) {
            	Log.w("ntp","Connection exception for address: " + ipv4Addr);
            	e.fillInStackTrace();
            	return 0;
            } 
            catch (IOException e)
            {
            	Log.w("ntp","IOException while polling address: " + ipv4Addr);
            	e.fillInStackTrace();
            	return 0;
			}
            finally
            {
                if (socket != null)
                {
                    // Close the port!
                    socket.close();
                }
            }
            // ntpMsg stays null when every attempt timed out, which makes the method return 0.
            if(ntpMsg != null && isZoneOffset){
                return  ntpMsg.getTimeByCurZone();
            }else if(ntpMsg != null && !isZoneOffset){
            	return ntpMsg.getTimeByZone0();
            }
            return 0;
    }

}
