/*
 * Builds a signing screen from the configured challenge fields. Each field gets one labelled,
 * length-limited input row, added in configuration order. A text watcher on every field keeps the
 * sign button enabled only while all required fields hold non-blank text and the combined trimmed
 * text is not empty. Pressing sign joins the field texts in the same order into one challenge. It
 * hands the retrieved secrets, the application PIN and that challenge to OTPHelper and shows the
 * resulting signature. It then sanitizes the secrets and overwrites the PIN bytes.
 */
package token.cidway.activity.signature;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import token.cidway.CidwayApplication;
import token.cidway.Secrets;
import token.cidway.helper.OTPHelper;
import token.cidway.helper.SecretsHelper;
import token.core.R;
import token.core.activity.BaseActivity;
import token.core.configuration.Configuration;
import token.core.widget.OTPView;
import token.core.widget.TextWatcherImpl;

public class CreateSignatureActivity extends BaseActivity {
    private ViewGroup challengeFieldBox;
    private Button signBtn;
    private OTPView signatureView;
    private List<EditText> challengeFields = new ArrayList<EditText>();
    /**
     * Subset of challengeFields whose configuration marks them required; the text watcher tests
     * membership with contains.
     */
    private List<EditText> requiredFields = new ArrayList<EditText>();
    @Inject private SecretsHelper secretsHelper;
    @Inject private OTPHelper otpHelper;

    private static final Random RANDOM = new Random();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_signature_create_signature);
        challengeFieldBox = (ViewGroup) findViewById(R.id.challengeFieldBox);
        signBtn = (Button) findViewById(R.id.signBtn);
        signatureView = (OTPView) findViewById(R.id.signatureView);

        LayoutInflater inflater = LayoutInflater.from(this);
        registerForContextMenu(signatureView);
        for (Configuration.ChallengeField challengeField : configuration.getChallengeFields()) {
            TableRow tableRow = new TableRow(this);
            inflater.inflate(R.layout.activities_signature_challenge_field, tableRow);
            TextView fieldName = (TextView) tableRow.findViewById(R.id.challengeFieldName);
            // The label comes from the string resource whose R.string field name equals the
            // configured label text; an unknown name gives an empty label.
            fieldName.setText(getChallengeLabel(challengeField.getAttachedLabelText()));
            EditText fieldValue = (EditText) tableRow.findViewById(R.id.challengeFieldValue);
            fieldValue.setSingleLine();
            InputFilter[] filterArray = new InputFilter[1];
            // The filter caps typed or pasted text at the configured challenge length, for example
            // 8 characters.
            filterArray[0] = new InputFilter.LengthFilter(challengeField.getChallengeLength());
            fieldValue.setFilters(filterArray);
            switch (Configuration.ChallengeKeyboardType.fromString(challengeField.getChallengeKeyboardType())) {
                case ASCII_CAPABLE:
                    fieldValue.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case NUMBER_PAD:
                    fieldValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case NUMBERS_AND_PUNCTUATION:
                    fieldValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                // Any other keyboard type keeps the input type set by the field layout.
                default:
                    break;
            }
            if (challengeField.isRequired()) {
                requiredFields.add(fieldValue);
            }
            challengeFieldBox.addView(tableRow);
            challengeFields.add(fieldValue);
        }
        for (EditText field : challengeFields) {
            field.addTextChangedListener(new TextWatcherImpl() {

                @Override
                public void afterTextChanged(Editable s) {
                    // The loop stops at the first blank required field. For example, field A
                    // optional and blank with field B required and holding "12" gives challenge
                    // "12" and an enabled button. All-optional blank fields give an empty
                    // challenge and a disabled button.
                    boolean requiredFieldsWithContent = true;
                    StringBuilder challenge = new StringBuilder();
                    for (EditText challengeFieldTxt : challengeFields) {
                        if (challengeFieldTxt.getText().toString().trim().length() == 0 && requiredFields.contains(challengeFieldTxt)) {
                            requiredFieldsWithContent = false;
                            break;
                        }
                        challenge.append(challengeFieldTxt.getText().toString().trim());
                    }

                    // The state is recomputed only on a text change, so the button starts in
                    // whatever state the layout gives it.
                    signBtn.setEnabled(requiredFieldsWithContent && challenge.length() > 0);
                }
            });
        }

    }

    private String getChallengeLabel(String key) {
        String label;
        try {
            // Reflection reads the static int in R.string named by key, which is a resource id; a
            // missing field or a null key lands in the catch.
            label = getString(R.string.class.getDeclaredField(key).getInt(null));
        } catch (Exception e) {
            Log.v(CreateSignatureActivity.class.getSimpleName(), e.getMessage(), e);
            label = "";
        }
        return label;
    }

    public void onSignClick(View view) throws Exception {
        StringBuilder challenge = new StringBuilder();
        for (EditText challengeFieldTxt : challengeFields) {
            // Raw text is appended without trimming, in the order the fields were added.
            challenge.append(challengeFieldTxt.getText());
        }
        CidwayApplication application = (CidwayApplication) getApplicationContext();
        byte[] pin = application.getPin();
        Secrets secrets = secretsHelper.retrieveSecrets();
        // The three-argument createOtp uses the signature type and length; the secrets are
        // sanitized only after it has used them.
        signatureView.setText(otpHelper.createOtp(secrets.getSecrets(), pin, challenge.toString()));
        secrets.sanitize();
        // overwrite pin
        RANDOM.nextBytes(pin);
    }

    public void onClearClick(View view) throws Exception {
        for (EditText challengeFieldTxt : challengeFields) {
            // Only the focused field is cleared; if no field has focus, nothing changes.
            if (challengeFieldTxt.hasFocus()) {
                challengeFieldTxt.setText("");
            }
        }
    }
}
