/*
 * Collects a four-character password that is typed twice and keeps the register button enabled
 * only while both fields hold exactly four characters. On submit, it stores the password and a
 * hash value through SettingsStore. Text watchers on both fields call updateRegisterButton after
 * every edit. The register button and the confirm field's Done action both lead into
 * submitPassword. A successful submit swaps the input layout for the success layout and, after 1.5
 * seconds, replaces the whole task with AddLampActivity.
 */
package com.callarel.light;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.light.components.GSTActionBar;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.SettingsStore;

import java.util.Timer;
import java.util.TimerTask;

public class RegPasswordActivity extends AppCompatActivity implements View.OnClickListener {
	private String className = getClass().getSimpleName();
	public static boolean isActive = true;
	private LinearLayout inputLayout;
	private LinearLayout successLayout;
	private Button registerButton;
	private EditText passwordEdit;
	private EditText passwordConfirmEdit;

	/**
	 * The checks run in order, length first, so the mismatch message appears only when both fields
	 * already hold four characters. For example, "12" and "1234" gives error text2, and "1234" and
	 * "1235" gives error text1.
	 */
	private void submitPassword() {
		TextView descView = (TextView) findViewById(R.id.txtDescription);

		if (passwordEdit.length() != 4 || passwordConfirmEdit.length() != 4) {
			descView.setText(R.string.register_passward_activity_error_text2);
			descView.setVisibility(View.VISIBLE);
		} else if (!passwordEdit.getText().toString().equals(passwordConfirmEdit.getText().toString())) {
			descView.setText(R.string.register_passward_activity_error_text1);
			descView.setVisibility(View.VISIBLE);
		} else {
			// Both the raw password and AppUtil.hashPrefix of its default-charset bytes are saved;
			// submitPassword is the only place in this activity that writes these keys.
			SettingsStore.putString("user_password", passwordEdit.getText().toString());
			SettingsStore.putLong("user_only_hash", AppUtil.hashPrefix(passwordEdit.getText().toString().getBytes()));
			inputLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);

			// The Handler is created on the UI thread inside a click or editor callback, so the
			// delayed Runnable runs on the main looper after 1500 ms.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(RegPasswordActivity.this, AddLampActivity.class);
					// NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from
					// AddLampActivity cannot return here; finish() also ends this one.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("MODE", 0);
					intent.putExtra("GROUP_ID", -1);
					startActivity(intent);
					finish();
				}
			}, 1500);
		}
	}

	/**
	 * Returns true exactly when both fields have length 4 and enables the button in that case;
	 * otherwise it disables the button. The confirm field's Done action uses the return value to
	 * decide whether to submit.
	 */
	private boolean updateRegisterButton() {
		boolean isCompleted = false;
		if (passwordEdit.length() != 4 || passwordConfirmEdit.length() != 4) {
			if (registerButton.isEnabled()) {
				registerButton.setEnabled(false);
			}
		} else {
			registerButton.setEnabled(true);
			isCompleted = true;
		}
		return isCompleted;
	}

	@Override
	public void onClick(final View view) {
		// The tapped view is disabled for 500 ms to absorb double taps. The timer fires on its own
		// thread, so the re-enable is posted back to the UI thread, where views may be touched. A
		// fresh Timer is created for each click.
		view.setEnabled(false);

		Timer clickTimer = new Timer();
		clickTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							view.setEnabled(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 500);

		// btnLeft goes back and btnRegister runs submitPassword; any other id only gets the 500 ms
		// disable.
		switch (view.getId()) {
			case R.id.btnLeft: {
				onBackPressed();
				break;
			}

			case R.id.btnRegister: {
				submitPassword();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_password);

		AppUtil.attachHideKeyboard(RegPasswordActivity.this, findViewById(R.id.layoutMain));
		((GSTActionBar) findViewById(R.id.gstActionbar)).setOnClickListener(this);
		inputLayout = (LinearLayout) findViewById(R.id.layoutInput);
		inputLayout.setVisibility(View.VISIBLE);
		successLayout = (LinearLayout) findViewById(R.id.layoutSuccess);
		successLayout.setVisibility(View.GONE);
		registerButton = (Button) findViewById(R.id.btnRegister);
		// The button starts disabled because both fields start empty; the text watchers
		// re-evaluate it on every change.
		registerButton.setEnabled(false);

		passwordEdit = (EditText) findViewById(R.id.txtPass);
		// Enter on the first field moves focus to the confirm field instead of inserting text.
		// Returning true consumes the key, and because the key action is not checked, both down
		// and up events are consumed.
		passwordEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					passwordEdit.clearFocus();
					passwordConfirmEdit.requestFocus();
					return true;
				}
				return false;
			}
		});
		// The soft keyboard's Next action does the same focus hand-off as the hardware Enter key.
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					passwordEdit.clearFocus();
					passwordConfirmEdit.requestFocus();
					return true;
				}
				return false;
			}
		});
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty field is drawn at 17sp and any typed text at 21sp, so the size flips on
				// the first character typed and again when the last one is deleted.
				if (s.length() == 0) {
					passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				} else {
					passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
				}
				updateRegisterButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		passwordConfirmEdit = (EditText) findViewById(R.id.txtPassComfirm);
		// Enter is swallowed here so it neither inserts text nor moves focus; submission goes
		// through the Done editor action instead.
		passwordConfirmEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});
		passwordConfirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On Done, the keyboard is hidden and focus is cleared. submitPassword runs only
				// when both fields hold four characters; otherwise the action just ends there.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppUtil.hideKeyboard(RegPasswordActivity.this);
					passwordConfirmEdit.clearFocus();
					if (updateRegisterButton()) {
						submitPassword();
					}
					return true;
				}
				return false;
			}
		});
		passwordConfirmEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					passwordConfirmEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				} else {
					passwordConfirmEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
				}
				updateRegisterButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
}
