/*
 * Builds a transaction-signing screen whose input rows come from the configured challenge fields,
 * then turns their joined text into a one-time code. onCreate must run first: it inflates one row
 * per field, fills challengeFields and requiredFields, and attaches watchers that enable the sign
 * button. onSignClick reads those same lists, joins the field texts in display order and passes
 * them, with the stored secrets and the application's PIN, to the OTP helper. onClearClick empties
 * only the focused field, which fires the watcher again.
 */
package token.core.activity.signature;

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

import token.core.R;
import token.core.TokenApplication;
import token.core.activity.BaseActivity;
import token.core.configuration.Configuration;
import token.core.helper.OTPHelper;
import token.core.helper.SecretsHelper;
import token.core.widget.OTPView;
import token.core.widget.TextWatcherImpl;

/**
 * Shows the screen that allows to sign transactions using the challenge from the user.
 */
public class CreateSignatureActivity extends BaseActivity {

    /**
     * Every generated input, in the order of the configured fields; this order fixes how the
     * challenge string is joined.
     */
    private List<EditText> challengeFields = new ArrayList<EditText>();
    /**
     * Subset of challengeFields flagged required; a blank entry in any of these disables the sign
     * button.
     */
    private List<EditText> requiredFields = new ArrayList<EditText>();

    @Inject
    private OTPHelper otpHelper;

    @Inject
    private SecretsHelper secretsHelper;

    private ViewGroup challengeFieldBox;

    private Button signBtn;

    private OTPView signatureView;

    /**
     * Calculates and displays the resulted OTP code based on the challenge data entered by the user.
     */
    public void onSignClick(View v) throws Exception {
        StringBuilder challenge = new StringBuilder();
        // Texts are appended untrimmed and with no separator, so fields holding "12" and "34" give
        // the challenge "1234".
        for (EditText view : challengeFields) {
            challenge.append(view.getText());
        }
        signatureView.setText(otpHelper.createOtp(secretsHelper.retrieveSecrets().getSecrets(),
                ((TokenApplication) getApplicationContext()).getPin(), challenge.toString()));
    }

    /**
     * Clears currently focused edit text.
     */
    public void onClearClick(View v) throws Exception {
        // Only a field holding focus is cleared; if no field has focus nothing changes.
        for (EditText view : challengeFields) {
            if (view.hasFocus()) {
                view.setText("");
            }
        }
    }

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
            // Inflating into the TableRow as root attaches the row content to it, so the ids
            // looked up below are found within this row only.
            inflater.inflate(R.layout.activities_signature_challenge_field, tableRow);

            TextView fieldName = (TextView) tableRow.findViewById(R.id.challengeFieldName);
            fieldName.setText(getChallengeLabel(challengeField.getAttachedLabelText()));

            EditText fieldValue = (EditText) tableRow.findViewById(R.id.challengeFieldValue);
            fieldValue.setSingleLine();

            // Caps typed characters at the configured length; setFilters replaces any filters set
            // in the layout.
            InputFilter inputFilter = new InputFilter.LengthFilter(challengeField.getChallengeLength());
            fieldValue.setFilters(new InputFilter[] { inputFilter });

            // The configured string must match an enum display name exactly, for example "Number
            // Pad" selects NUMBER_PAD.
            switch (Configuration.ChallengeKeyboardType.fromString(challengeField.getChallengeKeyboardType())) {
                case ASCII_CAPABLE:
                    fieldValue.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case NUMBER_PAD:
                    fieldValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case NUMBERS_AND_PUNCTUATION:
                    fieldValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            if (challengeField.isRequired()) {
                requiredFields.add(fieldValue);
            }

            challengeFieldBox.addView(tableRow);
            challengeFields.add(fieldValue);
        }

        // Watchers are added after all rows exist; each one rescans the whole list, so a change in
        // any field re-evaluates the button.
        for (EditText field : challengeFields) {
            field.addTextChangedListener(new TextWatcherImpl() {
                @Override
                public void afterTextChanged(Editable s) {
                    StringBuilder challenge = new StringBuilder();
                    boolean enabled = true;
                    for (EditText view : challengeFields) {
                        // Scanning stops at the first blank required field, which alone is enough
                        // to disable the button.
                        if (view.getText().toString().trim().length() == 0 && requiredFields.contains(view)) {
                            enabled = false;
                            break;
                        }
                        challenge.append(view.getText().toString().trim());
                    }

                    // The button also needs some non-blank text: with one optional field holding "
                    // " and one required field holding "7" it is enabled, while with only blank
                    // optional fields it stays disabled.
                    signBtn.setEnabled(enabled && challenge.length() > 0);
                }
            });
        }
    }

    private String getChallengeLabel(String key) {
        String label = "";
        try {
            // Looks up the R.string constant whose name equals the key, then loads that string
            // resource.
            label = getString(R.string.class.getDeclaredField(key).getInt(null));
        } catch (Exception e) {
            // Any failure, such as no field of that name, is logged at verbose level and leaves
            // the label empty.
            Log.v(CreateSignatureActivity.class.getSimpleName(), e.getMessage(), e);
        }
        return label;
    }
}
