/*
 * Shared setup for the Robolectric tests. Before each test, the Parse Server's classes are emptied
 * and full access restored through its REST API with the master key. After each test, the Parse
 * SDK, the Facebook session and the static friend maps are reset. Helpers sign in through the real
 * login screen, wait on the main looper for asynchronous work, and store couples, comments and
 * other users. They can also refuse chosen operations on a class and age a couple directly in the
 * database.
 */
package com.dalnonor.pear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.Session;
import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Runs the app under Robolectric against the Parse Server and the graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PearTestBase {
	static final String PARSE_URL = "http://127.0.0.1:1337/parse/";

	@Before
	public void clearServer() throws Exception {
		// Users and sessions are purged too, so each sign-in creates a fresh user.
		for (String parseClass : new String[] { "Couples", "Comments", "_User", "_Session" }) {
			rest("DELETE", "purge/" + parseClass, null);
		}
		// Calling refuse with no operations grants everyone every operation, undoing any refusal
		// an earlier test made.
		refuse("Couples");
		refuse("Comments");
	}

	/** Lets everyone do all on the class but the named operations, which the server then refuses. */
	static void refuse(String parseClass, String... operations) throws Exception {
		JSONObject permissions = new JSONObject();
		for (String operation : new String[] { "find", "get", "count", "create", "update", "delete", "addField" }) {
			// For example, refuse("Couples", "update") gives update an empty object, which grants
			// no one, and gives the other six operations {"*": true}.
			permissions.put(operation, Arrays.asList(operations).contains(operation) ? new JSONObject()
					: new JSONObject().put("*", true));
		}
		rest("PUT", "schemas/" + parseClass, new JSONObject().put("classLevelPermissions", permissions).toString());
	}

	/** Idles the main looper until the app has logged an error under the tag. */
	static void idleUntilLogged(final String tag) throws Exception {
		idleUntil(() -> !ShadowLog.getLogsForTag(tag).isEmpty());
	}

	@After
	public void resetStaticState() {
		// Without these resets the signed-in user, the session and the maps would leak into the
		// next test.
		ParseReset.reset();
		Session.setActiveSession(null);
		CouplesActivity.malesMap = null;
		CouplesActivity.femalesMap = null;
	}

	/** Idles the main looper until the condition holds; fails after 60 s. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 600 rounds of 100 ms make the 60 s. Idling runs what background work posted to the main
		// thread, and the sleep lets that work go on.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Asks the login screen's Facebook dialog for the account; the sign-in then runs. */
	static Activity startSignIn(String account) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.loginButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(account);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return login;
	}

	/** Signs in through the login screen and returns the intent that opens the couples. */
	static Intent signIn(String account) throws Exception {
		final Activity login = startSignIn(account);
		// The sign-in ends by starting CouplesActivity, so the first started intent marks its end;
		// a refused sign-in starts none and times out here.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent couples = shadowOf(login).getNextStartedActivity();
		assertNotNull(couples);
		return couples;
	}

	static ParseObject saveCouple(String male, String maleName, String female, String femaleName, int ups, int downs)
			throws Exception {
		ParseObject couple = new ParseObject("Couples");
		couple.put("Male", male);
		couple.put("MaleName", maleName);
		couple.put("Female", female);
		couple.put("FemaleName", femaleName);
		couple.put("Upvotes", ups);
		couple.put("Downvotes", downs);
		// Score divides by at least 1, so 2 up and 1 down gives 2.0, and 3 up and 0 down gives 3.0
		// rather than a division by zero.
		couple.put("Score", (double) ups / Math.max(downs, 1));
		couple.save();
		return couple;
	}

	static ParseObject saveComment(String text, String authorName, ParseObject couple) throws Exception {
		ParseObject comment = new ParseObject("Comments");
		comment.put("Text", text);
		comment.put("AuthorName", authorName);
		comment.put("AuthorObjectID", ParseUser.getCurrentUser().getObjectId());
		comment.put("coupleObjectID", couple.getObjectId());
		comment.put("MaleID", couple.getString("Male"));
		comment.put("FemaleID", couple.getString("Female"));
		comment.save();
		return comment;
	}

	/** Moves a couple's creation 11 days back, out of the 10-day window. */
	static void ageCouple(ParseObject couple) throws Exception {
		Process psql = new ProcessBuilder("psql", "-q", "-h", "127.0.0.1", "-p", "55432", "-U", "postgres", "-d", "pear",
				"-v", "id=" + couple.getObjectId()).redirectErrorStream(true).start();
		try (OutputStream sql = psql.getOutputStream()) {
			sql.write("UPDATE \"Couples\" SET \"createdAt\" = now() - interval '11 days' WHERE \"objectId\" = :'id';\n"
					.getBytes("UTF-8"));
		}
		assertEquals(0, psql.waitFor());
	}

	/** Another user whose Wishlist holds the given ids. */
	static void saveWisher(String name, String... wishIds) throws Exception {
		// The user is created through REST, so the signed-in user stays current.
		rest("POST", "users", new JSONObject().put("username", name).put("password", "pw")
				.put("WishlistFBIDs", new JSONArray(wishIds)).toString());
	}

	/** Calls the Parse Server's REST API with the master key. */
	static JSONObject rest(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(PARSE_URL + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Parse-Application-Id", "pear");
		connection.setRequestProperty("X-Parse-Master-Key", "pear-master-key");
		if (body != null) {
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		int status = connection.getResponseCode();
		// Error statuses are read from the error stream, so the server's JSON error comes back
		// instead of an exception.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The \A delimiter makes the whole body one token.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		return new JSONObject(text);
	}
}
