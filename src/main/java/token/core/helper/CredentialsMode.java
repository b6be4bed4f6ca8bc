/*
 * Two ways a user identifies during registration, each with a display name that toString returns
 * and fromString matches.
 */
package token.core.helper;

public enum CredentialsMode {
	NUMERIC_CODE("NumericCode"),
	USER_PASSWORD("UserPassword");
	
	private String name;
	
	CredentialsMode(String name) {
		this.name = name;
	}
	
	/**
	 * The match is exact and case-sensitive. An unknown or null name returns null.
	 */
	public static CredentialsMode fromString(String name) {
		for (CredentialsMode mode : CredentialsMode.values()) {
			if (mode.name.equals(name)) {
				return mode;
			}
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
}
