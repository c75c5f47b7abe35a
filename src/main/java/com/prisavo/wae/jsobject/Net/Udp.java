/*
 * Wraps one DatagramSocket for script use: init(int) opens or reopens it, send and broadcast
 * transmit a string once, setBroadcastTimer resends one packet periodically on a Timer, and doRecv
 * starts a background thread that forwards each received datagram as a recv message. Every sending
 * and receiving call returns false while the socket is unopened or closed.
 */
package com.prisavo.wae.jsobject.Net;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class Udp extends WaeAbstractJsObject {
	DatagramSocket sock = null;
	Timer broadcastTimer = null;
	// id of the thread currently allowed to receive; -1 when none
	long recvThreadID = -1L;

	@Override
	protected void init() {
	}

	/**
	 * Leaves sock set but closed, which makes the other calls return false and makes a running
	 * timer task or receive loop stop on its next step.
	 */
	public boolean close() {
		if (sock != null) {
			sock.close();
		}
		return true;
	}

	/**
	 * Opens a new socket, bound to myPort, or to any free port when myPort is 0.
	 */
	public boolean init(int myPort) {
		try {
			// Closing the old socket first also ends any timer task and receive thread still bound
			// to it.
			if (sock != null) {
				sock.close();
			}
			if (myPort != 0) {
				sock = new DatagramSocket(myPort);
			} else {
				sock = new DatagramSocket();
			}
			return true;
		} catch (SocketException e) {
			return false;
		}
	}

	public boolean send(String host, int port, String data) {
		if (sock == null || sock.isClosed()) {
			return false;
		}
		// Encoded with the platform default charset; the host name is resolved on every send.
		byte[] d = data.getBytes();
		try {
			sock.send(new DatagramPacket(d, d.length, InetAddress.getByName(host), port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean broadcast(String castaddr, int port, String data) {
		if (sock == null || sock.isClosed()) {
			return false;
		}
		try {
			// Broadcast permission is switched on once and then stays on for later plain sends
			// too.
			if (!sock.getBroadcast()) {
				sock.setBroadcast(true);
			}
		} catch (SocketException e) {
			return false;
		}
		byte[] d = data.getBytes();
		try {
			sock.send(new DatagramPacket(d, d.length, InetAddress.getByName(castaddr), port));
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public void cancelBroadcastTimer() {
		if (broadcastTimer != null) {
			broadcastTimer.cancel();
		}
	}

	public boolean setBroadcastTimer(int ms, String castaddr, int port, String data) {
		if (this.sock == null || this.sock.isClosed()) {
			return false;
		}
		// Any previous schedule is cancelled before ms is checked, so a call with ms of 0 or less
		// still stops the running broadcast.
		if (broadcastTimer == null) {
			broadcastTimer = new Timer();
		} else {
			broadcastTimer.cancel();
			broadcastTimer = new Timer();
		}
		if (ms <= 0) {
			return false;
		}
		final DatagramPacket p;
		try {
			byte[] d = data.getBytes();
			// The packet is built once and the same bytes are resent on every tick.
			p = new DatagramPacket(d, d.length, InetAddress.getByName(castaddr), port);
		} catch (UnknownHostException e) {
			return false;
		}
		// Captures the current socket, so reopening via init leaves the task on the old, closed
		// socket, where it cancels itself.
		final DatagramSocket sock = this.sock;
		broadcastTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (sock == null || sock.isClosed()) {
					cancel();
					return;
				}
				try {
					sock.send(p);
				} catch (IOException e) {
					cancel();
				}
			}
		}, ms / 2, ms);
		return true;
	}

	public void cancelRecv() {
		// The receive thread sees this only after its blocking receive returns, that is after the
		// next datagram arrives or the socket is closed.
		recvThreadID = -1L;
	}

	public boolean doRecv() {
		// A value other than -1 means a receive thread is already running, so only one runs at a
		// time.
		if (this.sock == null || this.sock.isClosed() || recvThreadID != -1L) {
			return false;
		}
		final DatagramSocket sock = this.sock;
		Thread rth = new Thread() {
			@Override
			public void run() {
				// Datagrams longer than 2048 bytes are cut to the buffer size.
				byte[] buffer = new byte[2048];
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				while (getId() == recvThreadID) {
					try {
						sock.receive(p);
						String data = new String(p.getData(), 0, p.getLength());
						recvievedData(data);
						// receive shrinks the packet length to the last datagram's size; resetting
						// it keeps a later, longer datagram from being cut to that size.
						p.setLength(buffer.length);
					} catch (IOException e) {
						break;
					}
				}
				// Clears the id only if it is still this thread's, so a newer thread started after
				// cancelRecv keeps its claim.
				if (getId() == recvThreadID) {
					recvThreadID = -1L;
				}
			}
		};
		// Set before start so the loop condition already holds when run begins.
		recvThreadID = rth.getId();
		rth.start();
		return true;
	}

	protected void recvievedData(String data) {
		MessageManager.sendMessage(view, objectId, "recv", data);
	}
}
