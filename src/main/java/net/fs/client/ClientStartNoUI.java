/*
 * Entry point whose main does nothing when run.
 */
package net.fs.client;

public class ClientStartNoUI {

	public static void main(String[] args)
	{
	}

}
