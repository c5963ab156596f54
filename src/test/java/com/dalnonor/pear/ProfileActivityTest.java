/*
 * Drives the profile screen under Robolectric against accounts, wishes, couples and comments that
 * each test saves first. The tests check the wishlist-count sentence, the two ranked-match tabs
 * that the profile hosts, the error layout when no network is reported, and the comment list that
 * the yourComments button swaps in. The screen fills its views from queries that finish later, so
 * the helpers wait on the main looper until text or rows appear before asserting. openProfile is
 * also used by the wishlist tests.
 */
package com.dalnonor.pear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ProfileActivityTest extends PearTestBase {

	/**
	 * Copies the signed-in intent with all its extras and only retargets it, so the profile gets
	 * the same sign-in data; setup() takes the activity through its start-up lifecycle before
	 * returning it.
	 */
	static ProfileActivity openProfile(Intent signedIn) {
		Intent intent = new Intent(signedIn).setClass(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	/**
	 * The count arrives from a query, so the view starts empty; waiting for any text returns the
	 * finished sentence and not an empty string.
	 */
	static String wishlistMessage(final Activity profile) throws Exception {
		final TextView message = (TextView) profile.findViewById(R.id.wishlistResults);
		idleUntil(() -> message.getText().length() > 0);
		return message.getText().toString();
	}

	@Test
	public void showsThePictureTheWishlistCountAndTheRankedMatchesTabs() throws Exception {
		Intent signedIn = signIn("1001");
		// Two of the three saved wishers list 1001, which the sentence reports as 2 with the
		// plural wording; the third lists only 1003 and must not be counted.
		saveWisher("dana", "1001", "1003");
		saveWisher("eve", "1001");
		saveWisher("fay", "1003");
		saveCouple("1001", "Alex Carter", "1101", "Dana Wells", 2, 1);

		ProfileActivity profile = openProfile(signedIn);
		assertEquals("1001", profile.findViewById(R.id.userPic).getContentDescription());
		assertEquals("Alex, you are on the Wishlists of 2 girls!", wishlistMessage(profile));
		// The first tab's child is a RankedMatchesActivity started with mode AllTimeMatches, and
		// switching to tab 1 starts one with Past10DaysMatches.
		final RankedMatchesActivity allTime = (RankedMatchesActivity) profile.getCurrentActivity();
		assertEquals("AllTimeMatches", allTime.getIntent().getStringExtra("modeOfOperation"));
		idleUntil(() -> ((LinearLayout) allTime.findViewById(R.id.matchesLL)).getChildCount() == 1);
		profile.getTabHost().setCurrentTab(1);
		assertEquals("Past10DaysMatches", profile.getCurrentActivity().getIntent().getStringExtra("modeOfOperation"));
	}

	@Test
	public void wishlistCountHasSingularAndZeroWordings() throws Exception {
		// The wording for account 1101 counts guys: 0 gives the form ending in an ellipsis and 1
		// the singular, so the profile is reopened after the save to build the sentence again.
		Intent signedIn = signIn("1101");
		assertEquals("Dana, you are on the Wishlist of 0 guys...", wishlistMessage(openProfile(signedIn)));
		saveWisher("alex", "1101");
		assertEquals("Dana, you are on the Wishlist of 1 guy!", wishlistMessage(openProfile(signedIn)));
	}

	@Test
	public void aUserWithNoGenderGetsTheOtherWordingUnfilteredMatchesAndNoWishChoices() throws Exception {
		Intent signedIn = signIn("1001");
		saveCouple("1002", "Ben Ortiz", "1101", "Dana Wells", 2, 1);
		// With Gender removed, 1001 gets the guys wording, the couple of 1002 and 1101, which does
		// not include 1001, is still listed, and the wish picker shows only the error text.
		ParseUser.getCurrentUser().remove("Gender");
		ParseUser.getCurrentUser().save();

		ProfileActivity profile = openProfile(signedIn);
		assertEquals("Alex, you are on the Wishlist of 0 guys...", wishlistMessage(profile));
		RankedMatchesActivity allTime = (RankedMatchesActivity) profile.getCurrentActivity();
		assertEquals(1, RankedMatchesActivityTest.rows(allTime, R.id.matchesLL).getChildCount());
		Activity wishlist = WishlistActivityTest.openWishlist(signedIn).get();
		wishlist.findViewById(R.id.addWish).performClick();
		assertEquals("Oops, something went wrong. Please reload the app!",
				((TextView) wishlist.findViewById(R.id.chooseMessage)).getText().toString());
	}

	@Test
	public void withoutNetworkBothDrawerScreensShowTheErrorScreenWithTheDrawer() throws Exception {
		Intent signedIn = signIn("1001");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screens behave as if offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		ProfileActivity profile = openProfile(signedIn);
		// The wishlist text is absent, so the profile layout was replaced, yet the drawer still
		// holds its four entries.
		assertEquals(null, profile.findViewById(R.id.wishlistResults));
		assertEquals(4, ((ListView) profile.findViewById(R.id.left_drawer)).getAdapter().getCount());
		Intent intent = new Intent(signedIn).setClass(RuntimeEnvironment.getApplication(), WishlistActivity.class);
		Activity wishlist = Robolectric.buildActivity(WishlistActivity.class, intent).setup().get();
		assertEquals(null, wishlist.findViewById(R.id.addWish));
		assertNotNull(wishlist.findViewById(R.id.left_drawer));
	}

	@Test
	public void yourCommentsListsTheNewestInAlternatingRowsAndOpensTheirCouple() throws Exception {
		ProfileActivity profile = openProfile(signIn("1001"));
		// The comments are saved after the profile opened, so only the click on yourComments loads
		// them.
		ParseObject couple = saveCouple("1001", "Alex Carter", "1101", "Dana Wells", 1, 0);
		saveComment("Cute", "Alex Carter", couple);
		saveComment("Really cute", "Alex", couple);
		saveComment("Perfect", "Alex Carter", couple);

		profile.findViewById(R.id.yourComments).performClick();
		final LinearLayout comments = (LinearLayout) profile.findViewById(R.id.commentsLL);
		idleUntil(() -> comments.getChildCount() == 3);
		assertEquals(View.GONE, profile.findViewById(R.id.emptyMessage).getVisibility());
		// The comments are saved as Cute, Really cute, Perfect, and the list shows the newest
		// first, so the order reverses; initials come from the commenter name, where two words
		// give two letters and one word gives one.
		String[] texts = { "Perfect", "Really cute", "Cute" };
		String[] initials = { "AC", "A", "AC" };
		for (int i = 0; i < 3; i++) {
			View row = comments.getChildAt(i);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.commentText)).getText().toString());
			assertEquals(initials[i], ((TextView) row.findViewById(R.id.commenterInitials)).getText().toString());
		}
		// Rows 0 and 2 share one colour and row 1 is opaque white, so backgrounds alternate by
		// position.
		int odd = ((ColorDrawable) comments.getChildAt(0).getBackground()).getColor();
		assertEquals(odd, ((ColorDrawable) comments.getChildAt(2).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) comments.getChildAt(1).getBackground()).getColor());

		// Tapping a comment opens its couple's dialog; after it is dismissed, backBtn brings back
		// the profile view that holds wishlistResults.
		comments.getChildAt(0).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		profile.findViewById(R.id.backBtn).performClick();
		assertNotNull(profile.findViewById(R.id.wishlistResults));
	}
}
