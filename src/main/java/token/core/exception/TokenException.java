package token.core.exception;

/**
 * Base of the token's checked exceptions. The error code names the failure for
 * ErrorCodeMessageMap; it is 0 when none was given.
 */
public class TokenException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public TokenException() {
		super();
	}

	public TokenException(String detailMessage) {
		super(detailMessage);
	}

	public TokenException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TokenException(Throwable throwable) {
		super(throwable);
	}

	public TokenException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public TokenException(String detailMessage, int errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}

	public TokenException(int errorCode, Throwable throwable) {
		super(throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
