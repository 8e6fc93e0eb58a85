/*
 * A checked exception built from a message with an optional cause; serialVersionUID is fixed at 1.
 */
package com.quaratra.griffin;

public class PlatformException extends java.lang.Exception {

	private static final long serialVersionUID = 1L;
	public PlatformException(int errorCode, String message) {
		super(message);
	}

	public PlatformException(int errorCode, String message, Throwable cause) {
		super(message, cause);
	}

}
