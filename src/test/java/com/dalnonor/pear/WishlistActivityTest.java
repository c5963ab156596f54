/*
 * Tests the wishlist screen: wishes laid out two to a row, the option dialog on a wish, adding a
 * wish from the picker, deleting a wish together with its couples and comments, refused backend
 * calls, the drawer, the options menu and the sign-in check on resume. openWishlist saves the
 * wishes on the current user before it builds the activity, which reads them at creation.
 * chooseOption drives the option dialog and idles the main looper so the chosen work runs.
 * openWishlist is also used by the profile tests.
 */
package com.dalnonor.pear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class WishlistActivityTest extends PearTestBase {

	/**
	 * Each id is looked up in CouplesActivity.femalesMap for its name, so an id missing from the
	 * map throws NullPointerException; both the id-to-name map and the id list are written, and
	 * with no ids the user is left as it was.
	 */
	static ActivityController<WishlistActivity> openWishlist(Intent signedIn, String... wishes) throws Exception {
		if (wishes.length > 0) {
			HashMap<String, String> wishlist = new HashMap<String, String>();
			for (String id : wishes) {
				wishlist.put(id, CouplesActivity.femalesMap.get(id).getString("name"));
			}
			ParseUser.getCurrentUser().put("Wishlist", wishlist);
			ParseUser.getCurrentUser().put("WishlistFBIDs", new ArrayList<String>(Arrays.asList(wishes)));
			ParseUser.getCurrentUser().save();
		}
		Intent intent = new Intent(signedIn).setClass(RuntimeEnvironment.getApplication(), WishlistActivity.class);
		// Returns the controller and not the activity, so a test can drive later lifecycle steps,
		// as the resume test does.
		return Robolectric.buildActivity(WishlistActivity.class, intent).setup();
	}

	/** The wish's picture view carries the wish's id; its row is the clickable wish. */
	static View wish(Activity wishlist, String id) {
		// Wishes sit in nested rows, so the outer loop walks the rows and the inner loop the
		// wishes in each, matching the picture's content description, which ProfilePictureView
		// sets from the profile id.
		LinearLayout rows = (LinearLayout) wishlist.findViewById(R.id.Wishlist);
		for (int r = 0; r < rows.getChildCount(); r++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(r);
			for (int w = 0; w < row.getChildCount(); w++) {
				if (id.equals(row.getChildAt(w).findViewById(R.id.wishPic).getContentDescription())) {
					return row.getChildAt(w);
				}
			}
		}
		// A missing wish fails the test here instead of returning null to the caller.
		throw new AssertionError("no wish " + id);
	}

	/** Taps a wish and confirms the option at the index: 0 Delete Wish, 1 View Details. */
	static void chooseOption(Activity wishlist, String id, int option) {
		wish(wishlist, id).performClick();
		// clickOnItem only selects the option; the positive button then applies it, and idling
		// runs the work that the click posted.
		AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(option);
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int count(String parseClass, String key, String value) throws Exception {
		// count() blocks until the backend answers, which suits the polling inside idleUntil.
		return ParseQuery.getQuery(parseClass).whereEqualTo(key, value).count();
	}

	@Test
	public void showsTheWishesTwoToARowAndViewDetailsOpensTheCouple() throws Exception {
		Intent signedIn = signIn("1001");
		saveCouple("1001", "Alex Carter", "1101", "Dana Wells", 1, 0);
		Activity wishlist = openWishlist(signedIn, "1101", "1102", "1103").get();

		LinearLayout rows = (LinearLayout) wishlist.findViewById(R.id.Wishlist);
		// Three wishes fill two rows: two in the first and one in the second.
		assertEquals(2, rows.getChildCount());
		assertEquals(2, ((LinearLayout) rows.getChildAt(0)).getChildCount());
		assertEquals(1, ((LinearLayout) rows.getChildAt(1)).getChildCount());
		assertEquals("Dana Wells", ((TextView) wish(wishlist, "1101").findViewById(R.id.wishName)).getText().toString());
		assertEquals(View.GONE, wishlist.findViewById(R.id.emptyMessage).getVisibility());

		// Option 1 is View Details; the wait for the percentage view means the couple dialog has
		// been filled.
		chooseOption(wishlist, "1101", 1);
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.percentage) != null);
		assertEquals("Dana W.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rightName)).getText().toString());
	}

	@Test
	public void anEmptyWishlistShowsTheEmptyAndHintMessages() throws Exception {
		Activity wishlist = openWishlist(signIn("1001")).get();
		assertEquals(View.VISIBLE, wishlist.findViewById(R.id.emptyMessage).getVisibility());
		assertEquals(View.VISIBLE, wishlist.findViewById(R.id.hintMessage).getVisibility());
		assertEquals(0, ((LinearLayout) wishlist.findViewById(R.id.Wishlist)).getChildCount());
	}

	@Test
	public void addWishCreatesANewCoupleOrReusesTheExistingOne() throws Exception {
		Activity wishlist = openWishlist(signIn("1001")).get();
		// The picker lists three choices sorted by name, and a tap removes the chosen one, so the
		// count drops from 3 to 2.
		saveCouple("1001", "Alex Carter", "1102", "Eve Moreno", 2, 0);
		wishlist.findViewById(R.id.addWish).performClick();
		assertEquals("Choose Your Lady", ((TextView) wishlist.findViewById(R.id.chooseMessage)).getText().toString());
		LinearLayout choices = (LinearLayout) wishlist.findViewById(R.id.addWishLL);
		assertEquals(3, choices.getChildCount());
		String[] sorted = { "Dana Wells", "Eve Moreno", "Fay" };
		for (int i = 0; i < 3; i++) {
			assertEquals(sorted[i], ((TextView) choices.getChildAt(i).findViewById(R.id.wishName)).getText().toString());
		}

		// The first choice, 1101, has no couple yet, so the tap creates one; the next choice, now
		// at index 0, is 1102, whose couple was saved above, so the tap only shows a toast and its
		// couple count stays 1.
		choices.getChildAt(0).performClick();
		assertEquals(2, choices.getChildCount());
		idleUntil(() -> "You made a wish! Added Dana Wells to your Wishlist!".equals(ShadowToast.getTextOfLatestToast()));
		idleUntil(() -> count("Couples", "Female", "1101") == 1);
		choices.getChildAt(0).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("You've already added Eve Moreno"));
		assertEquals(1, count("Couples", "Female", "1102"));

		// The wish counts on Dana's profile message
		idleUntil(() -> ParseUser.getQuery().whereEqualTo("WishlistFBIDs", "1102").count() == 1);
		// Both tapped ids are in WishlistFBIDs, including 1102, whose couple was reused.
		assertEquals(1, ParseUser.getQuery().whereEqualTo("WishlistFBIDs", "1101").count());
	}

	@Test
	public void deleteRemovesTheWishItsOneOrSeveralCouplesAndTheirComments() throws Exception {
		Intent signedIn = signIn("1001");
		// 1001 shares one couple with 1101 and two with 1102, each with a comment, while the
		// couple of 1002 and 1101 and its Kept comment must survive.
		saveComment("One", "Alex Carter", saveCouple("1001", "Alex Carter", "1101", "Dana Wells", 1, 0));
		saveComment("Two", "Alex Carter", saveCouple("1001", "Alex Carter", "1102", "Eve Moreno", 1, 0));
		saveComment("Three", "Alex Carter", saveCouple("1001", "Alex Carter", "1102", "Eve Moreno", 0, 1));
		saveComment("Kept", "Alex Carter", saveCouple("1002", "Ben Ortiz", "1101", "Dana Wells", 0, 1));
		Activity wishlist = openWishlist(signedIn, "1101", "1102").get();

		for (String id : new String[] { "1101", "1102" }) {
			// Option 0 asks for confirmation, and the second positive click confirms; the result
			// dialog's title marks that the deletion for this wish has finished.
			chooseOption(wishlist, id, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleUntil(() -> "Wish and Comments Deleted!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		}
		// Only the 1002 couple is left, so deletion matched the signed-in user as well as the
		// wished id.
		assertEquals(1, ParseQuery.getQuery("Couples").count());
		idleUntil(() -> ParseQuery.getQuery("Comments").count() == 1);
		assertEquals(1, count("Comments", "Text", "Kept"));
		// fetch() reloads the user from the backend, so the list checked is the one the screen
		// saved.
		ParseUser.getCurrentUser().fetch();
		assertEquals(0, ParseUser.getCurrentUser().getList("WishlistFBIDs").size());

		// Confirming the result dialog starts WishlistActivity again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WishlistActivity.class.getName(), shadowOf(wishlist).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedLookupsLeaveTheWishlistStanding() throws Exception {
		Intent signedIn = signIn("1001");
		saveComment("One", "Alex Carter", saveCouple("1001", "Alex Carter", "1101", "Dana Wells", 1, 0));
		Activity wishlist = openWishlist(signedIn, "1101").get();
		// With gets refused, View Details still fills the couple dialog.
		refuse("Couples", "get");
		chooseOption(wishlist, "1101", 1);
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.percentage) != null);
		assertEquals("Dana W.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rightName)).getText().toString());

		// With finds refused, the lookup fails and only a log line shows it.
		refuse("Couples", "find");
		chooseOption(wishlist, "1101", 1);
		idleUntilLogged("Error fetching wish");

		refuse("Couples");
		// With comment finds refused, deleting the wish can only log that it could not collect the
		// comments.
		refuse("Comments", "find");
		chooseOption(wishlist, "1101", 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntilLogged("Error getting comments to delete");
	}

	@Test
	public void drawerItemsOpenTheirScreensWithTheFriendsAndThePosition() throws Exception {
		// smartPosition is set to 2 so each screen opened from the drawer can be checked for
		// carrying it.
		Intent signedIn = signIn("1001").putExtra("smartPosition", 2);
		// Drawer positions 0 to 3 open these four screens in this order, from each of the three
		// screens that have the drawer.
		Class<?>[] screens = { ProfileActivity.class, WishlistActivity.class, CommunitiesActivity.class, CouplesActivity.class };
		Activity[] drawerScreens = { openWishlist(signedIn).get(), ProfileActivityTest.openProfile(signedIn),
				Robolectric.buildActivity(CouplesActivity.class, signedIn).setup().get() };
		for (Activity screen : drawerScreens) {
			ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
			for (int position = 0; position < 4; position++) {
				// A null view is enough here, because the item listener is driven by the position
				// and id, both set to the position.
				drawer.performItemClick(null, position, position);
				Intent opened = shadowOf(screen).getNextStartedActivity();
				assertEquals(screens[position].getName(), opened.getComponent().getClassName());
				assertEquals(signedIn.getStringArrayListExtra("friendsIds"), opened.getStringArrayListExtra("friendsIds"));
				assertEquals(2, opened.getIntExtra("smartPosition", -1));
			}
		}
	}

	@Test
	public void menuOpensPrivacyTermsAndTheStoreOrItsWebPage() throws Exception {
		Activity wishlist = openWishlist(signIn("1001")).get();
		shadowOf(wishlist).clickMenuItem(R.id.privacy);
		assertEquals("http://datingapp.example/privacy/", shadowOf(wishlist).getNextStartedActivity().getDataString());
		shadowOf(wishlist).clickMenuItem(R.id.tos);
		assertEquals("http://datingapp.example/terms/", shadowOf(wishlist).getNextStartedActivity().getDataString());

		String store = "market://details?id=com.dalnonor.pear";
		String web = "http://play.google.com/store/apps/details?id=com.dalnonor.pear";
		// checkActivities(true) makes a start with no resolving app fail, so the rate item's
		// fallback can be seen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// While only the web address resolves, the store intent fails and the web page opens; once
		// the store address resolves too, the store is opened.
		answer(web);
		shadowOf(wishlist).clickMenuItem(R.id.rate);
		assertEquals(web, shadowOf(wishlist).getNextStartedActivity().getDataString());
		answer(store);
		shadowOf(wishlist).clickMenuItem(R.id.rate);
		assertEquals(store, shadowOf(wishlist).getNextStartedActivity().getDataString());
	}

	/** Installs an app that answers the address. */
	static void answer(String uri) {
		// A ResolveInfo with a package and class name is enough for the shadow package manager to
		// resolve the address.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "viewer";
		info.activityInfo.name = "viewer.View";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void aResumeWithNoSignedInUserOpensLogin() throws Exception {
		ActivityController<WishlistActivity> wishlist = openWishlist(signIn("1001"));
		// After logout, pausing and resuming sends the user to login with FLAG_ACTIVITY_CLEAR_TOP
		// set.
		ParseUser.logOut();
		wishlist.pause().resume();
		Intent login = shadowOf(wishlist.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
