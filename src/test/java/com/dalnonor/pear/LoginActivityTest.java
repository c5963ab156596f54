package com.dalnonor.pear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.parse.ParseUser;

import org.junit.Test;

public class LoginActivityTest extends PearTestBase {

	@Test
	public void signInOpensCouplesWithFriendsAndSavesTheUsersFields() throws Exception {
		Intent couples = signIn("1001");

		assertEquals(CouplesActivity.class.getName(), couples.getComponent().getClassName());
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
}
