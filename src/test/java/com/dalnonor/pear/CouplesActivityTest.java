/*
 * Drives CouplesActivity signed in as test accounts. It checks the order and pictures of the first
 * couples, and how a like or dislike creates or updates the stored Couples row and the user's
 * liked and disliked relations. It also covers a refused update, the pear button's two requests
 * and the empty screen. The vote helper clicks a button and waits for the results overlay; most
 * tests then dismiss it, since the save happens on dismiss.
 */
package com.dalnonor.pear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class CouplesActivityTest extends PearTestBase {

	static CouplesActivity openCouples(String account) throws Exception {
		// setup runs the lifecycle through resume, so the first couple is already shown when this
		// returns.
		return Robolectric.buildActivity(CouplesActivity.class, signIn(account)).setup().get();
	}

	static String shownCouple(CouplesActivity activity) {
		return ((TextView) activity.findViewById(R.id.nameM)).getText() + " + "
				+ ((TextView) activity.findViewById(R.id.nameF)).getText();
	}

	/** Votes on the shown couple and returns the results overlay once it shows. */
	static AlertDialog vote(CouplesActivity activity, int button) throws Exception {
		activity.findViewById(button).performClick();
		// The overlay opens only after the stored couple has been looked up, so the loop idles
		// until an AlertDialog is showing.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static List<ParseObject> relation(String name) throws Exception {
		return ParseUser.getCurrentUser().getRelation(name).getQuery().find();
	}

	@Test
	public void showsTheBestSmartMatchFirstWithBothPicturesThenTheNext() throws Exception {
		final CouplesActivity activity = openCouples("1001");
		// Same school, location and year (9) comes before same school and location (5)
		assertEquals("Ben Ortiz + Dana Wells", shownCouple(activity));
		final ImageView male = (ImageView) activity.findViewById(R.id.maleImage);
		// Pictures load in a background task, so the test waits for the view to be visible before
		// reading its bitmap.
		idleUntil(() -> male.getVisibility() == View.VISIBLE);
		assertNotNull(((BitmapDrawable) male.getDrawable()).getBitmap());
		assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.femaleImage)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nameF).getVisibility());

		vote(activity, R.id.likeButton);
		// The next couple shows right after the vote, while the overlay is still open.
		assertEquals("Chris Dale + Eve Moreno", shownCouple(activity));
	}

	@Test
	public void likeOnANewCoupleSavesItWithOneUpvoteInCouplesLiked() throws Exception {
		CouplesActivity activity = openCouples("1001");
		vote(activity, R.id.likeButton).findViewById(R.id.dismissResults).performClick();

		// Dismissing starts the save, so the test waits until the relation holds the new row.
		idleUntil(() -> relation("couplesLiked").size() == 1);
		List<ParseObject> rows = ParseQuery.getQuery("Couples").find();
		assertEquals(1, rows.size());
		// 1002 is the male of the first couple, Ben Ortiz.
		assertEquals("1002", rows.get(0).getString("Male"));
		assertEquals(1, rows.get(0).getInt("Upvotes"));
		assertEquals(0, rows.get(0).getInt("Downvotes"));
		assertEquals(rows.get(0).getObjectId(), relation("couplesLiked").get(0).getObjectId());
	}

	static ParseObject storedCouple(String male, String female) throws Exception {
		return ParseQuery.getQuery("Couples").whereEqualTo("Male", male).whereEqualTo("Female", female).getFirst();
	}

	@Test
	public void votingAgainRepeatsOrSwitchesTheUsersOwnVoteOnTheStoredRow() throws Exception {
		Intent couples = signIn("1101");
		CouplesActivity activity = Robolectric.buildActivity(CouplesActivity.class, couples).setup().get();
		// Signed in as 1101, the first two couples are 1003 with 1102, then 1002 with 1102.
		assertEquals("Chris Dale + Eve Moreno", shownCouple(activity));
		vote(activity, R.id.likeButton).findViewById(R.id.dismissResults).performClick();
		idleUntil(() -> relation("couplesLiked").size() == 1);
		assertEquals("Ben Ortiz + Eve Moreno", shownCouple(activity));
		vote(activity, R.id.dislikeButton).findViewById(R.id.dismissResults).performClick();
		idleUntil(() -> relation("couplesDisliked").size() == 1);

		// Opened again from the first couple, both are liked
		activity = Robolectric.buildActivity(CouplesActivity.class, couples).setup().get();
		vote(activity, R.id.likeButton).findViewById(R.id.dismissResults).performClick();
		vote(activity, R.id.likeButton).findViewById(R.id.dismissResults).performClick();
		idleUntil(() -> relation("couplesLiked").size() == 2 && relation("couplesDisliked").isEmpty());

		// Liking again leaves 1 up; the switch takes the dislike back, so 0 up 1 down becomes 1 up
		// 0 down, and neither vote adds a row.
		ParseObject repeated = storedCouple("1003", "1102");
		assertEquals(1, repeated.getInt("Upvotes"));
		assertEquals(0, repeated.getInt("Downvotes"));
		ParseObject switched = storedCouple("1002", "1102");
		assertEquals(1, switched.getInt("Upvotes"));
		assertEquals(0, switched.getInt("Downvotes"));
		assertEquals(2, ParseQuery.getQuery("Couples").count());
	}

	@Test
	public void aRefusedSaveLeavesTheVoteOutOfTheUsersRelations() throws Exception {
		Intent couples = signIn("1001");
		saveCouple("1002", "Ben Ortiz", "1101", "Dana Wells", 0, 0);
		// Updates to Couples are refused, so saving the vote on the existing row fails and the app
		// logs under the tag awaited below.
		refuse("Couples", "update");
		CouplesActivity activity = Robolectric.buildActivity(CouplesActivity.class, couples).setup().get();
		vote(activity, R.id.likeButton).findViewById(R.id.dismissResults).performClick();
		idleUntilLogged("Error in burst save");
		assertEquals(0, relation("couplesLiked").size());
	}

	@Test
	public void pearButtonReportsASentAndACancelledRequest() throws Exception {
		CouplesActivity activity = openCouples("1001");
		vote(activity, R.id.likeButton).findViewById(R.id.pear).performClick();

		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The pear button opens two dialogs, the male's before the female's, so they are the last
		// two shown.
		AlertDialog toMale = (AlertDialog) dialogs.get(dialogs.size() - 2);
		AlertDialog toFemale = (AlertDialog) dialogs.get(dialogs.size() - 1);
		toMale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));
		toFemale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> "Request cancelled".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void showsAMessageWhenNoCoupleIsLeft() throws Exception {
		// Gina's only friend is a man, so there is no couple to make
		CouplesActivity activity = openCouples("1104");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noCouplesMessage).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.coupleCard).getVisibility());
		assertTrue(((TextView) activity.findViewById(R.id.noCouplesMessage)).getText().length() > 0);
	}
}
