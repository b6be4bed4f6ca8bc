package token.cidway.activity.registration.manual;

import android.os.Bundle;

import com.google.inject.Inject;

import java.util.Map;

import token.cidway.activity.registration.BaseCreatePinActivity;
import token.cidway.helper.ManualRegistrationHelper;
import token.core.exception.RegistrationException;

/**
 * Activity letting the user define the PIN used to create the registration code.
 * Then it forwards to a screen, where an activation code will be asked
 */
public class CreatePinActivity extends BaseCreatePinActivity {
	
	@Inject private ManualRegistrationHelper registrationHelper;

	/**
	 * Builds the registration code from the PIN, the biometric PIN and the init code. It then
	 * hands the code, the encrypted secrets, the serial number and the PIN to the activation
	 * screen. Nothing is forwarded if creation fails.
	 */
	@Override
	public void onNextBtnClick(byte[] pin, String bioPin, String initCode) {
		try {
			Map<String, byte[]> map = registrationHelper.createRegistrationCode(pin, bioPin, initCode);
			Bundle extras = new Bundle();
			extras.putString(EnterActivationCodeActivity.SERIAL_NUMBER, serialNumber);
			// Entries are read by literal key. The activation screen needs both arrays to be
			// present.
			extras.putByteArray(EnterActivationCodeActivity.REGISTRATION_CODE, map.get("REGISTRATION_CODE"));
			extras.putByteArray(EnterActivationCodeActivity.ENCRYPTED_SECRETS, map.get("ENCRYPTED_SECRETS"));
			extras.putByteArray(EnterActivationCodeActivity.PIN, pin);
			startActivity(screenManager.getEnterActivationCodeActivity(), extras);
		} 
		catch (RegistrationException e) {
			onRegistrationException(e);
		}
	}
}
