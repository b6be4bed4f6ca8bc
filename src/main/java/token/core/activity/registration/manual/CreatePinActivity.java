/*
 * Handles the next step of manual registration once a PIN has been chosen. It asks the
 * registration helper for a registration code and encrypted secrets built from the PIN, bio PIN
 * and init code. It then passes those values, the inherited serial number and the PIN as a char
 * array to the activation-code screen. A RegistrationException goes to the inherited handler, and
 * no navigation happens.
 */
package token.core.activity.registration.manual;

import android.os.Bundle;

import com.google.inject.Inject;

import java.util.Map;

import token.core.activity.registration.BaseCreatePinActivity;
import token.core.exception.RegistrationException;
import token.core.helper.ManualRegistrationHelper;

public class CreatePinActivity extends BaseCreatePinActivity {

    @Inject
    private ManualRegistrationHelper registrationHelper;

    @Override
    public void onNextBtnClick(String pin, String bioPin, String initCode) {
        try {
            // The two entries read from the response are the only ones used below; a missing entry
            // ends up as null in the bundle.
            Map<String, String> response = registrationHelper.createRegistrationCode(pin, bioPin, initCode);
            
            Bundle bundle = new Bundle();
            bundle.putString(EnterActivationCodeActivity.SERIAL_NUMBER, serialNumber);
            bundle.putString(EnterActivationCodeActivity.REGISTRATION_CODE, response.get("REGISTRATION_CODE"));
            bundle.putString(EnterActivationCodeActivity.ENCRYPTED_SECRETS, response.get("ENCRYPTED_SECRETS"));
            bundle.putCharArray(EnterActivationCodeActivity.PIN, pin.toCharArray());

            startActivity(screenManager.getEnterActivationCodeActivity(), bundle);
        }
        catch (RegistrationException exception) {
            onRegistrationException(exception);
        }
    }

}
