package com.prisavo.exception;

public class CalledFromWrongThreadException extends Exception {
	private static final long serialVersionUID = 1L;

	public CalledFromWrongThreadException(String detailMessage) {
		super(detailMessage);
	}
}
