/*
 * Lets the user set a new password using a typed field and a retyped field. Both are checked when
 * they lose focus and again when Done is pressed. Done sends the new password only when
 * isSubmittable finds no field errors, and shows a progress dialog that the reply dismisses. A
 * reply without an error closes the screen; otherwise the screen stays open. When validation
 * fails, a short toast is shown instead.
 */
package com.zalreza.gogodroid.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.ui.GogoUIUtils;

import org.json.JSONObject;

public class AccountPasswordActivity extends GogoActivity {

    EditText newPasswordView;
    private EditText newRetypePasswordView;
    AQuery aq = null;
    ProgressDialog dialog = null;
    /**
     * Compared against the trimmed length, so "  abc12 " counts as 5 characters and gets the
     * min-length error.
     */
    static final int MIN_PASSWORD_LENGTH = 6;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_password);
        newPasswordView = (EditText) findViewById(R.id.account_password_new);

        newRetypePasswordView = (EditText) findViewById(R.id.account_password_retype);
        aq = new AQuery(this);

        newPasswordView.setOnFocusChangeListener(newPasswordFocusHandler);
        newRetypePasswordView.setOnFocusChangeListener(retypePasswordFocusHandler);

        GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {

            @Override
            public void onDone(View v) {
                // Built up front but shown only when validation fails.
                final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string
                                .password_update_problems),
                        Toast.LENGTH_SHORT
                );
                if (isSubmittable()) {
                    dialog = ProgressDialog.show(AccountPasswordActivity
                                    .this,
                            getString(R.string.please_wait), getString
                                    (R.string.processing)
                    );
                    // Sends the field text as typed; trimming is applied only by the two checks,
                    // not to the value sent.
                    ZalrezaAPI.getInstance().updateUserPassword
                            (aq, newPasswordView
                                    .getText().toString(), new AjaxCallback<JSONObject>
                                    () {
                                @Override
                                public void callback
                                        (String url, JSONObject
                                                jsonObject,
                                                AjaxStatus ajaxStatus) {
                                    dialog.dismiss();
                                    dialog = null;
                                    // When the status carries an error, the dialog is still gone
                                    // but the screen stays open so the user can edit and press
                                    // Done again.
                                    if (ajaxStatus.getError
                                            () == null) {
                                        finish();
                                    }
                                    // Passes the reply on to the base AjaxCallback handling after
                                    // this screen's own work.
                                    super.callback(url, jsonObject, ajaxStatus);
                                }
                            }
                            );
                } else {
                    toast.show();
                }
                // The Done view is enabled again after every press, whether or not a request was
                // started.
                v.setEnabled(true);
            }

            @Override
            public void onDiscard(View v) {
                finish();
            }
        });
        // Asks for the soft keyboard to be shown when this window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Returns true only when neither field carries an error. The new-password check only ever sets
     * its error and never clears it; the retype check clears its error once the fields match.
     */
    boolean isSubmittable() {
        verifyNewPassword();
        verifyRetypePassword();
        return (newPasswordView.getError() == null &&
                newRetypePasswordView.getError() == null);
    }

    /**
     * Both focus handlers validate a field only as it loses focus, not while the user types.
     */
    private View.OnFocusChangeListener newPasswordFocusHandler = new View
            .OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                verifyNewPassword();
            }
        }
    };

    private View.OnFocusChangeListener retypePasswordFocusHandler = new View
            .OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                verifyRetypePassword();
            }
        }
    };

    void verifyNewPassword() {
        String password = newPasswordView.getText().toString().trim();
        if (password.length() < MIN_PASSWORD_LENGTH) {
            newPasswordView
                    .setError(String.format(getString(R.string.min_length),
                            MIN_PASSWORD_LENGTH));
        }
    }

    /**
     * Both values are trimmed before comparing, so "secret1 " and "secret1" match and clear the
     * retype error.
     */
    void verifyRetypePassword() {
        String password = newRetypePasswordView.getText()
                .toString().trim();
        String newPassword = newPasswordView.getText()
                .toString().trim();
        if (!newPassword.equals(password)) {
            newRetypePasswordView
                    .setError(getString(R.string.password_mismatch));
        } else {
            newRetypePasswordView.setError(null);
        }
    }
}
