package com.quaratra.griffin;

/**
 * The errorCode is accepted but not stored.
 */
public class PlatformException extends java.lang.Exception {

	private static final long serialVersionUID = 1L;
	public PlatformException(int errorCode, String string) {
		super(string);
	}

	public PlatformException(int errorCode, String string, Throwable throwable) {
		super(string, throwable);
	}

}
