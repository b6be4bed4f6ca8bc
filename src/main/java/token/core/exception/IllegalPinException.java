/*
 * Signals rejected PIN input, with an int code that ErrorCodeMessageMap maps to a PIN message.
 */
package token.core.exception;

public class IllegalPinException extends TokenException {

	private static final long serialVersionUID = 1L;
	public static final int ERROR_PIN_EMPTY = 1;
	public static final int ERROR_PIN_LENGTH = 3;
	/**
	 * This code has no entry in ErrorCodeMessageMap, so its text comes from the detail message or
	 * the generic unexpected-error string.
	 */
	public static final int ERROR_ILLEGAL_PIN = 5;
	public static final int ERROR_TWO_FIRST_PINS_NOT_SAME = 6;
	public static final int ERROR_TRIVIAL_PIN = 7;
	
	public IllegalPinException() {
		super();
	}

	public IllegalPinException(String detailMessage) {
		super(detailMessage);
	}

	public IllegalPinException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public IllegalPinException(Throwable throwable) {
		super(throwable);
	}
	
	public IllegalPinException(int errorCode) {
		super(errorCode);
	}

}
