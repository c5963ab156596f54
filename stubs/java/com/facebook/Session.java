/*
 * Signs in without Facebook: openActiveSession asks for an account id in a dialog, then a
 * background thread fetches an access token over HTTP from graph_url and posts the result to the
 * main thread.
 */
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Stand-in for Facebook sign-in: it asks which account to use and takes an access token for it
 * from the graph stand-in at the app's graph_url setting.
 */
public class Session {
	private static Session activeSession;
	private final Context context;
	private String accessToken;

	/**
	 * Unlike the Facebook SDK's callback, which also gets a session state, this one gets only the
	 * session and an exception that is null on success.
	 */
	public interface StatusCallback {
		/** exception is null once the session is open. */
		void call(Session session, Exception exception);
	}

	public Session(Context context) {
		this.context = context;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Asks for the account, then opens a new active session for it. */
	public static void openActiveSession(final Activity activity, final StatusCallback callback) {
		final Session session = new Session(activity);
		final EditText account = new EditText(activity);
		account.setHint("Account id");
		new AlertDialog.Builder(activity).setTitle("Log in to Facebook").setMessage("Which account?")
				.setView(account)
				.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						session.open(account.getText().toString().trim(), callback);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.call(session, new FacebookOperationCanceledException("Sign-in cancelled"));
					}
				})
				.show();
	}

	private void open(final String account, final StatusCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Exception error = null;
				try {
					int id = context.getResources().getIdentifier("graph_url", "string", context.getPackageName());
					URL url = new URL(context.getString(id) + "oauth/access_token?account="
							+ URLEncoder.encode(account, "UTF-8"));
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					if (connection.getResponseCode() != 200) {
						throw new FacebookException("Unknown account " + account);
					}
					InputStream in = connection.getInputStream();
					accessToken = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("access_token");
					in.close();
					setActiveSession(Session.this);
				} catch (Exception e) {
					error = e instanceof FacebookException ? e : new FacebookException(e.toString());
				}
				final Exception result = error;
				main.post(new Runnable() {
					public void run() {
						callback.call(Session.this, result);
					}
				});
			}
		}).start();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		if (activeSession == this) {
			activeSession = null;
		}
	}
}
