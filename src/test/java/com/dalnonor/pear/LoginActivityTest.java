/*
 * Checks the whole sign-in: the intent and static maps it leaves behind, and the user fields saved
 * on Parse. A cancelled or refused sign-in must start nothing and leave no Parse user. Logout from
 * the profile screen must clear the maps, the Parse user and the Facebook session before another
 * account can sign in.
 */
package com.dalnonor.pear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.facebook.Session;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends PearTestBase {

	@Test
	public void signInOpensCouplesWithFriendsAndSavesTheUsersFields() throws Exception {
		Intent couples = signIn("1001");

		assertEquals(CouplesActivity.class.getName(), couples.getComponent().getClassName());
		// Account 1001 has 5 friends, 2 men and 3 women, each in one map.
		assertEquals(5, couples.getStringArrayListExtra("friendsIds").size());
		assertEquals(0, couples.getIntExtra("smartPosition", -1));
		assertEquals(2, CouplesActivity.malesMap.size());
		assertEquals(3, CouplesActivity.femalesMap.size());
		ParseUser user = ParseUser.getCurrentUser();
		user.fetch();
		assertEquals("1001", user.getString("FBID"));
		assertEquals("Alex Carter", user.getString("Name"));
		assertEquals("male", user.getString("Gender"));
		assertEquals("502", user.getString("Education"));
		assertEquals(2018, user.getInt("EducationYear"));
		assertEquals(2001, user.getInt("Location"));
	}

	@Test
	public void cancelledOrRefusedSignInStaysOnTheLoginScreen() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.loginButton).performClick();
		// The negative button on the Facebook dialog cancels the login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> "Login cancelled".equals(ShadowToast.getTextOfLatestToast()));

		// Account 9999 is refused, which ends in the login-failed toast.
		Activity refused = startSignIn("9999");
		idleUntil(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(shadowOf(refused).getNextStartedActivity());
		assertNull(ParseUser.getCurrentUser());
	}

	@Test
	public void logoutReturnsToLoginWithTheMapsClearedAndSignInWorksAgain() throws Exception {
		Intent couples = signIn("1001");
		// The profile screen is opened with the same extras the couples screen got.
		Intent profileIntent = new Intent(couples).setClass(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		Activity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
		profile.findViewById(R.id.logoutButton).performClick();

		assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertNull(CouplesActivity.malesMap);
		assertNull(CouplesActivity.femalesMap);
		assertNull(ParseUser.getCurrentUser());
		assertNull(Session.getActiveSession());

		// Account 1002 has 4 friends, and it becomes the current user in place of the old one.
		assertEquals(4, signIn("1002").getStringArrayListExtra("friendsIds").size());
		assertEquals("1002", ParseUser.getCurrentUser().getString("FBID"));
	}
}
