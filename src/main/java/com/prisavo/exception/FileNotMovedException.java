/*
 * Checked exception for a failed file move. Its constructors pass the message and cause straight
 * to Exception, and printStackTrace only calls the inherited version.
 */
package com.prisavo.exception;

public class FileNotMovedException extends Exception {
	private static final long serialVersionUID = 1L;

	public FileNotMovedException() {
		super();
	}

	public FileNotMovedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FileNotMovedException(String detailMessage) {
		super(detailMessage);
	}

	public FileNotMovedException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public void printStackTrace() {
		super.printStackTrace();
	}
}
