/*
 * Callbacks a client UI supplies for messages, speeds, node updates and login.
 */
package net.fs.client;

public interface ClientUII {
	public void setMessage(String message);
	public void updateUISpeed(int net_send_speed,int net_recv_speed,int net_connect);
	public boolean updateNode(boolean is_init);
	public boolean login();
}
