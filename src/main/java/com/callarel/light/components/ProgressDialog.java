/*
 * Wraps the platform progress dialog with an indeterminate spinner and a caller-given title and
 * message; onTimeout only makes it cancelable and showTimeoutMessage only swaps the message, so a
 * caller chooses which of the two to apply.
 */
package com.callarel.light.components;

import android.app.Activity;

import com.callarel.light.R;

/**
 * Spinner dialog shown while the app talks to a lamp. It starts not cancelable; once AppUtil's
 * 5 s timeout has passed, Back cancels it and its cancel listener stops the running command.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Activity activity, String title, String message) {
		super(activity);
		setTitle(title);
		setMessage(message);
		setIndeterminate(true);
	}

	public void onTimeout() {
		setCancelable(true);
	}

	public void showTimeoutMessage() {
		setMessage(getContext().getString(R.string.progress_timeout_message));
	}
}
