package otputils.sdk.cr.token;

import java.io.UnsupportedEncodingException;

/*****************************************************
 * CWTPML is a class wich implements the PIN Management 
 * functions.
 * Contains all PIN Management (PM) static functions.
 *****************************************************/
public final class CWTPML {

	/**
	 * Utility class to hide default constructor.
	 */
	private CWTPML() {
		// nothing to do
	}
	/**
	 * Checks the complexity of the PIN introduced by user
	 * @param pin Entered PIN in a String
	 * @return boolean wheter the PIN is complex or not
	 */
	public static boolean checkPinComplexity(String pin) {
		try{
			return (checkPinComplexity(pin.getBytes("UTF-8")));
		}catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	/**
	 * Checks the complexity of the PIN introduced by user
	 * @param pin Entered PIN in a byte array
	 * @return boolean wheter the PIN is complex or not
	 */
	public static boolean checkPinComplexity(byte[] pin) {
		boolean ok = false;
		final int len = pin.length;
		final int[] thePin = new int[len + 1];
		
		for(int i=0; i<len; i++)
		{
			thePin[i] = (int)UTF8Utilities.toDecimal(pin[i]);
		}
		
		boolean ok_1 = false, ok_2 = false, ok_3 = false;
		
		for (int i = 0; i < len - 1; i++) {
			ok_1 = (thePin[i] != thePin[i + 1]);
			if (ok_1) {
				break;
			}
		}
		
		if (ok_1) {
			for (int i = 0; i < len - 1; i++) {
				final int next_consec = ((thePin[i] + 1) % 10);
				ok_2 = (next_consec != thePin[i + 1]);
				if (ok_2) {
					break;
				}
			}
			
			if(ok_2)
			{
				for (int i = 0; i < len - 1; i++) {
					final int previous_consec = (thePin[i + 1] + 1) % 10;
					ok_3 = previous_consec != thePin[i];
					if (ok_3) {
						ok = true;
						break;
					}
				}
				UTF8Utilities.sanitize(thePin);
			}
		}

		return ok;
	}

	/**
	 * Checks the length of the Pin against any required value
	 * @param pin Entered PIN as a String
	 * @param pinLength Required PIN length in number of digits
	 * @return boolean wheter the PIN has the indicated length or not
	 */
	public static boolean checkPin(String pin, int pinLength) {
		try{
			return (checkPin(pin.getBytes("UTF-8"), pinLength));
		}catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Checks the length of the Pin against any required value
	 * @param pin Entered PIN as a byte array
	 * @param pinLength Required PIN length in number of digits
	 * @return boolean wheter the PIN has the indicated length or not
	 */
	public static boolean checkPin(byte[] pin, int pinLength) {
		return (pin.length == pinLength);
	}

	/**
	 * Checks if the new pin entered by user is equal to a previously saved pin
	 * @param pin1 One of the String to compare
	 * @param pin2 Other String to compare
	 * @return boolean confirming that both values are equal or not
	 */
	public static boolean checkPins(String pin1, String pin2) {
		try{
			return (checkPins(pin1.getBytes("UTF-8"), pin2.getBytes("UTF-8")));	
		}catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}

	}
	/**
	 * Checks if the new pin entered by user is equal to a previously saved pin
	 * @param pin1 One of the byte[] to compare
	 * @param pin2 Other byte[] to compare
	 * @return boolean confirming that both values are equal or not
	 */
	public static boolean checkPins(byte[] pin1, byte[] pin2) {
		boolean equals = false;
		if (pin1.length == pin2.length) {
			equals = true;
			for (int i = 0; i < pin1.length && equals; i++) {
				if (pin1[i] == pin2[i]) {
					equals = true;
				} else {
					equals = false;
				}
			}
		}
		return (equals);
	}
}
