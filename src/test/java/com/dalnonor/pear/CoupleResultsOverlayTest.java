/*
 * Checks the results overlay opened from the ranked matches. It covers the percentage and the
 * shortened names, a quote shown only from three votes on, and the commenter initials. It also
 * checks the placeholder shown when there are no comments, and that only comments confirmed with
 * OK are added and saved on dismiss. The helpers tap a ranked row, wait for the overlay and its
 * comment list to fill, and drive the comment dialog.
 */
package com.dalnonor.pear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class CoupleResultsOverlayTest extends PearTestBase {

	/** Taps the ranked match at the index and returns its overlay once its comments are in. */
	static Dialog openOverlay(RankedMatchesActivity ranked, int index) throws Exception {
		RankedMatchesActivityTest.rows(ranked, R.id.matchesLL).getChildAt(index).performClick();
		// Any child counts, the placeholder row included, so this also returns for a couple with
		// no comments.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& comments(ShadowDialog.getLatestDialog()).getChildCount() > 0);
		return ShadowDialog.getLatestDialog();
	}

	static LinearLayout comments(Dialog overlay) {
		return (LinearLayout) overlay.findViewById(R.id.commentsLL);
	}

	static String text(Dialog overlay, int id) {
		return ((TextView) overlay.findViewById(id)).getText().toString();
	}

	/** Writes a comment through the overlay's comment dialog, with OK or Cancel. */
	static void comment(Dialog overlay, String text, int button) {
		overlay.findViewById(R.id.newComment).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheResultsWithCommentsAndSavesANewCommentOnDismiss() throws Exception {
		Intent signedIn = signIn("1001");
		// 2 upvotes out of 3 votes show as 66, so the fraction is dropped rather than rounded to
		// 67.
		ParseObject couple = saveCouple("1001", "Alex Carter", "1102", "Eve Moreno", 2, 1);
		saveComment("Sweet", "Ann Marie Smith", couple);
		saveComment("Nice", "Bo", couple);
		RankedMatchesActivity ranked = RankedMatchesActivityTest.open(signedIn, "AllTimeMatches");

		final Dialog overlay = openOverlay(ranked, 0);
		idleUntil(() -> text(overlay, R.id.percentage).equals("66"));
		assertEquals("Alex C.", text(overlay, R.id.leftName));
		assertEquals("Eve M.", text(overlay, R.id.rightName));
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.quote).getVisibility());
		assertEquals(View.GONE, overlay.findViewById(R.id.pear).getVisibility());
		LinearLayout rows = comments(overlay);
		assertEquals(2, rows.getChildCount());
		// Initials take the first and the last word, so a three-word name gives two letters and a
		// one-word name gives one.
		assertEquals("AS", ((TextView) rows.getChildAt(0).findViewById(R.id.commenterInitials)).getText().toString());
		assertEquals("B", ((TextView) rows.getChildAt(1).findViewById(R.id.commenterInitials)).getText().toString());

		comment(overlay, "Lovely", AlertDialog.BUTTON_POSITIVE);
		comment(overlay, "Not sent", AlertDialog.BUTTON_NEGATIVE);
		// Cancel adds no row, so only the confirmed comment makes the third; its initials are the
		// signed-in user's.
		assertEquals(3, rows.getChildCount());
		assertEquals("Lovely", ((TextView) rows.getChildAt(2).findViewById(R.id.commentText)).getText().toString());
		assertEquals("AC", ((TextView) rows.getChildAt(2).findViewById(R.id.commenterInitials)).getText().toString());

		overlay.findViewById(R.id.dismissResults).performClick();
		final ParseQuery<ParseObject> saved = ParseQuery.getQuery("Comments").whereEqualTo("Text", "Lovely")
				.whereEqualTo("coupleObjectID", couple.getObjectId());
		// The new comment is saved only on dismiss, in the background, so the test waits for it
		// before counting all three rows.
		idleUntil(() -> saved.count() == 1);
		assertEquals(3, ParseQuery.getQuery("Comments").count());
	}

	@Test
	public void quoteNeedsThreeVotesAndFollowsThePercentageAndNoCommentsShowThePlaceholder() throws Exception {
		Intent signedIn = signIn("1001");
		// Scores are upvotes over downvotes, with at least 1 below: 1/1 = 1.0 ranks above 0/3 = 0,
		// so index 0 is the two-vote couple and index 1 the three-vote one.
		saveCouple("1001", "Alex Carter", "1101", "Dana Wells", 1, 1);
		saveCouple("1001", "Alex Carter", "1102", "Eve Moreno", 0, 3);
		RankedMatchesActivity ranked = RankedMatchesActivityTest.open(signedIn, "AllTimeMatches");

		Dialog twoVotes = openOverlay(ranked, 0);
		assertEquals(View.INVISIBLE, twoVotes.findViewById(R.id.quote).getVisibility());
		// With no comments, the only row is the placeholder; the first comment replaces it and
		// leaves one row.
		assertEquals(R.id.chooseMessage, comments(twoVotes).getChildAt(0).getId());
		comment(twoVotes, "First!", AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, comments(twoVotes).getChildCount());
		assertEquals("First!", ((TextView) comments(twoVotes).getChildAt(0).findViewById(R.id.commentText)).getText().toString());
		twoVotes.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog noneLike = openOverlay(ranked, 1);
		// With no upvotes, the quote is one of this set, and the test accepts any of them.
		assertTrue(Arrays.asList("\"Probability of happening: fetch.\"", "\"<3...people approve.\"", "\"The odds: 3720:1\"",
				"\"The tribe has spoken\"").contains(text(noneLike, R.id.quote)));
	}
}
