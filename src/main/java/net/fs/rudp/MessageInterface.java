/*
 * Declares how a message exposes its datagram packet, type and version.
 */
package net.fs.rudp;

import java.net.DatagramPacket;

public interface MessageInterface {
    DatagramPacket getDatagramPacket();

    public int getSType();
    public int getVer();

}
