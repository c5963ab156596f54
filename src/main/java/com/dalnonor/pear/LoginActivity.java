/*
 * Signs in in two stages. The button opens a Facebook session, and on success LoginTask takes the
 * access token off the main thread, reads the user and the friends from the graph, signs in to
 * Parse and fills the static gender maps in CouplesActivity. The task's result then opens
 * CouplesActivity at the first couple and closes this screen. A cancelled or failed stage shows a
 * toast and stays here.
 */
package com.dalnonor.pear;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;

/**
 * The app's start: signs in with Facebook, then with Parse, and opens the couples to vote on.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		findViewById(R.id.loginButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginButtonClicked();
			}
		});
	}

	private void onLoginButtonClicked() {
		Session.openActiveSession(this, new Session.StatusCallback() {
			@Override
			public void call(Session session, Exception exception) {
				// A cancelled Facebook dialog and any other failure get different toasts; only
				// success starts the background task.
				if (exception == null) {
					new LoginTask().execute(session.getAccessToken());
				} else if (exception instanceof FacebookOperationCanceledException) {
					Toast.makeText(LoginActivity.this, "Login cancelled", Toast.LENGTH_SHORT).show();
				} else {
					Log.e("Facebook login failed", exception.toString());
					Toast.makeText(LoginActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Reads the user and the friends from the graph, signs in to Parse with the Facebook auth data
	 * and puts on the user the fields that the other screens read. The result is the friends' ids,
	 * or null when the sign-in failed.
	 */
	private class LoginTask extends AsyncTask<String, Integer, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(String... tokens) {
			try {
				String graphUrl = getString(R.string.graph_url);
				URLReader reader = new URLReader();
				JSONObject me = new JSONObject(reader.read(graphUrl + "me?access_token=" + tokens[0]));
				JSONArray friends = new JSONObject(reader.read(graphUrl + "me/friends?access_token=" + tokens[0]))
						.getJSONArray("data");

				Map<String, String> authData = new HashMap<String, String>();
				authData.put("id", me.getString("id"));
				authData.put("access_token", tokens[0]);
				Task<ParseUser> login = ParseUser.logInWithInBackground("facebook", authData);
				// Blocks this background thread until the Parse sign-in ends, so the fields below
				// are put on the signed-in user.
				login.waitForCompletion();
				if (login.isFaulted()) {
					// Rethrowing sends a failed Parse sign-in to the catch below, which turns it
					// into a null result.
					throw login.getError();
				}
				ParseUser user = login.getResult();
				user.put("FBID", me.getString("id"));
				user.put("Name", me.getString("name"));
				user.put("Gender", me.getString("gender"));
				JSONArray education = me.optJSONArray("education");
				if (education != null && education.length() > 0) {
					// Only the last education entry is kept, and its year name is read as an int,
					// so "2018" is stored as 2018.
					JSONObject last = education.getJSONObject(education.length() - 1);
					user.put("Education", last.getJSONObject("school").getString("id"));
					user.put("EducationYear", last.getJSONObject("year").getInt("name"));
				}
				// Location is stored only when the profile has one, as a long id.
				if (me.has("location")) {
					user.put("Location", me.getJSONObject("location").getLong("id"));
				}
				user.save();

				// Friends split by gender for the couples, the wishes and the drawer screens
				ArrayList<String> friendsIds = new ArrayList<String>();
				// New maps replace any left from an earlier sign-in, so another account's friends
				// never carry over.
				CouplesActivity.malesMap = new HashMap<String, JSONObject>();
				CouplesActivity.femalesMap = new HashMap<String, JSONObject>();
				for (int i = 0; i < friends.length(); i++) {
					JSONObject friend = friends.getJSONObject(i);
					String id = friend.getString("id");
					friendsIds.add(id);
					// A friend with no gender, or with another value, is still listed in the ids
					// but joins no couple.
					if (friend.optString("gender").equals("male")) {
						CouplesActivity.malesMap.put(id, friend);
					} else if (friend.optString("gender").equals("female")) {
						CouplesActivity.femalesMap.put(id, friend);
					}
				}
				return friendsIds;
			} catch (Exception e) {
				// Any failure, whether a graph read, a missing JSON key or Parse, ends in null and
				// the login-failed toast.
				Log.e("Parse login failed", e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<String> friendsIds) {
			if (friendsIds == null) {
				Toast.makeText(LoginActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(LoginActivity.this, CouplesActivity.class);
			intent.putExtra("friendsIds", friendsIds);
			intent.putExtra("smartPosition", 0);
			startActivity(intent);
			// Finishing removes the login screen from the back stack, so back from the couples
			// does not return to it.
			finish();
		}
	}
}
