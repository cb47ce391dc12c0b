/*
 * Sends a password-reset request for the entered email and tells the user the outcome in an alert
 * dialog. An empty field is rejected locally. Otherwise the API callback shows either a
 * confirmation that closes the activity when dismissed, or an error dialog that leaves it open for
 * another try.
 */
package com.zalreza.gogodroid.signin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.app.GogoActivity;

import org.json.JSONObject;

public class ForgotPasswordActivity extends GogoActivity {

	EditText emailTextView;
	AQuery aq = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgot_password);

		setTitle(R.string.title_activity_forgot_password);

		emailTextView = (EditText) findViewById(R.id.account_password_forgot_email);

		Button passwordResetButton = (Button) findViewById(R.id.account_password_reset);

		aq = new AQuery(this);

		passwordResetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only a fully empty field is caught here; other malformed addresses go to the
				// server, and any server error is shown as email not found.
				if (emailTextView.getText().toString().equals("")) {
					showPasswordResetDialog(getString(R.string.error),
							getString(R.string.email_not_valid), false);
				} else {

					// Turns off AQuery's debug logging before the request is made.
					AQUtility.setDebug(false);

					ZalrezaAPI.getInstance().forgotPasswordForEmail(aq, emailTextView.getText().toString(), new AjaxCallback<JSONObject>()
					{
						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {

							if (status.getError() == null) {
								showPasswordResetDialog(
										getString(R.string.reset_password),
										getString(R.string.please_check_inbox),
										true);
							} else {
								showPasswordResetDialog(
										getString(R.string.error),
										getString(R.string.email_not_found),
										false);
							}
						}
					});
				}
			}
		});

	}

	/**
	 * finishActivity attaches a dismiss listener that closes the activity. The OK button has a
	 * null listener and just dismisses, so it ends the screen only for success dialogs.
	 */
	void showPasswordResetDialog(String title, String message,
			boolean finishActivity) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message).setTitle(title);

		builder.setPositiveButton(R.string.ok, null);

		AlertDialog dialog = builder.create();

		if (finishActivity) {

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}

		dialog.show();

		// Branding is applied to the dialog after show().
		GogoUtils.brandAlertDialog(dialog);

	}

}
