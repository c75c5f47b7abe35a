package com.prisavo.domain;

import java.util.TimeZone;

/**
 * One NTP (version 3) packet: a client request, or a server's reply read from its 48 bytes.
 */
public class NtpMessage {

	/** Seconds from 1900-01-01 (NTP era) to 1970-01-01 (Java epoch). */
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	/** Transmit time of the packet, in milliseconds since 1970 (UTC). */
	private long transmitTimeMs;

	/** A client request stamped with the local time. */
	public NtpMessage() {
		transmitTimeMs = System.currentTimeMillis();
	}

	/** Reads a server's reply. */
	public NtpMessage(byte[] array) {
		transmitTimeMs = readTimestamp(array, 40);
	}

	public byte[] toByteArray() {
		byte[] p = new byte[48];
		p[0] = (byte) ((0 << 6) | (3 << 3) | 3); // leap indicator 0, version 3, mode 3 (client)
		writeTimestamp(p, 40, transmitTimeMs);
		return p;
	}

	/** The server's time in milliseconds since 1970, UTC. */
	public long getTimeByZone0() {
		return transmitTimeMs;
	}

	/** The server's time with the offset of the current time zone added. */
	public long getTimeByCurZone() {
		return transmitTimeMs + TimeZone.getDefault().getOffset(transmitTimeMs);
	}

	private static long readTimestamp(byte[] array, int pointer) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (array[pointer + i] & 0xff);
			fraction = (fraction << 8) | (array[pointer + 4 + i] & 0xff);
		}
		return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000 >>> 32);
	}

	private static void writeTimestamp(byte[] array, int pointer, long timeMs) {
		long seconds = timeMs / 1000 + SECONDS_1900_TO_1970;
		long fraction = ((timeMs % 1000) << 32) / 1000;
		for (int i = 3; i >= 0; i--) {
			array[pointer + i] = (byte) (seconds & 0xff);
			array[pointer + 4 + i] = (byte) (fraction & 0xff);
			seconds >>>= 8;
			fraction >>>= 8;
		}
	}
}
