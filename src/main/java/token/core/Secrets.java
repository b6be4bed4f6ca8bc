/*
 * Mutable holder that pairs a secrets string with a serial number; both fields stay null until
 * set.
 */
package token.core;

public class Secrets {

	private String secrets;

	private String serialNumber;

	public String getSecrets() {
		return secrets;
	}

	public void setSecrets(String secrets) {
		this.secrets = secrets;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
