/*
 * Builds a local AlertDialog in place of Facebook's web page dialog; Send reports a random UUID
 * made on the device as the request id, and the session and action arguments are ignored.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

/**
 * Stand-in for Facebook's request dialog: it shows the request's message and offers Send and
 * Cancel, and reports a request id or the cancel to its listener.
 */
public class WebDialog {
	private final AlertDialog dialog;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
	}

	public static class Builder {
		private final Context context;
		private final Bundle params;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle params) {
			this.context = context;
			this.params = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(new AlertDialog.Builder(context).setTitle("Send a request")
					.setMessage(params.getString("message"))
					.setPositiveButton("Send", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Bundle values = new Bundle();
							values.putString("request", UUID.randomUUID().toString());
							listener.onComplete(values, null);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							listener.onComplete(null, new FacebookOperationCanceledException("Request cancelled"));
						}
					})
					.create());
		}
	}
}
