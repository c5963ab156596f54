/*
 * Tests the ranked lists that RankedMatchesActivity fills from Couples queries, in the user's own
 * match modes and, hosted as tabs by CommunitiesActivity, for couples among the user's friends.
 * Each test saves couples, opens the screen with a modeOfOperation extra and reads rows only after
 * the loading view is gone. The last test makes the backend refuse single gets, then whole finds,
 * to check what stays on screen.
 */
package com.dalnonor.pear;

import static org.junit.Assert.assertEquals;

import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RankedMatchesActivityTest extends PearTestBase {

	/**
	 * The mode goes in as an extra on a copy of the sign-in intent, and the activity reads it to
	 * choose what to query.
	 */
	static RankedMatchesActivity open(Intent signedIn, String mode) {
		Intent intent = new Intent(signedIn).setClass(RuntimeEnvironment.getApplication(), RankedMatchesActivity.class);
		return Robolectric.buildActivity(RankedMatchesActivity.class, intent.putExtra("modeOfOperation", mode)).setup().get();
	}

	/** Waits for the query, then returns the list that it filled. */
	static LinearLayout rows(final RankedMatchesActivity ranked, int list) throws Exception {
		// The loading view turning GONE marks the end of the query; reading the list sooner could
		// find no rows.
		idleUntil(() -> ranked.findViewById(R.id.loading).getVisibility() == View.GONE);
		return (LinearLayout) ranked.findViewById(list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheUsersMatchesByScoreAndATapOpensTheOverlay() throws Exception {
		Intent signedIn = signIn("1001");
		// Only couples that include 1001 are listed, so the 1002 couple is left out despite its 9;
		// the couple saved with 6 ranks #1 ahead of the one saved with 2.
		saveCouple("1001", "Alex Carter", "1101", "Dana Wells", 2, 1);
		saveCouple("1001", "Alex Carter", "1102", "Eve Moreno", 6, 1);
		saveCouple("1002", "Ben Ortiz", "1101", "Dana Wells", 9, 1);

		LinearLayout matches = rows(open(signedIn, "AllTimeMatches"), R.id.matchesLL);
		assertEquals(2, matches.getChildCount());
		assertEquals("#1", text(matches.getChildAt(0), R.id.rank));
		assertEquals("Eve Moreno", text(matches.getChildAt(0), R.id.matchName));
		assertEquals("1102", matches.getChildAt(0).findViewById(R.id.matchPic).getContentDescription());
		assertEquals("#2", text(matches.getChildAt(1), R.id.rank));
		assertEquals("Dana Wells", text(matches.getChildAt(1), R.id.matchName));

		// Tapping row #2 opens the overlay, whose couple section shortens the male name to the
		// first name and a surname initial.
		matches.getChildAt(1).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Alex C.", text(ShadowDialog.getLatestDialog().findViewById(R.id.coupleSection), R.id.leftName));
	}

	@Test
	public void pastTenDaysLeavesOlderMatchesOutAndShowsTheEmptyMessage() throws Exception {
		Intent signedIn = signIn("1101");
		ParseObject old = saveCouple("1002", "Ben Ortiz", "1101", "Dana Wells", 2, 1);
		saveCouple("1003", "Chris Dale", "1101", "Dana Wells", 1, 1);
		// Only the aged couple is left out of Past10DaysMatches, so one row remains.
		ageCouple(old);

		LinearLayout matches = rows(open(signedIn, "Past10DaysMatches"), R.id.matchesLL);
		assertEquals(1, matches.getChildCount());
		assertEquals("Chris Dale", text(matches.getChildAt(0), R.id.matchName));

		// Account 1102 has no couple at all, so the list stays empty and the empty message is
		// shown.
		RankedMatchesActivity none = open(signIn("1102"), "Past10DaysMatches");
		assertEquals(0, rows(none, R.id.matchesLL).getChildCount());
		assertEquals(View.VISIBLE, none.findViewById(R.id.emptyMessage).getVisibility());
	}

	@Test
	public void communitiesRankFriendsCouplesInTwoTabs() throws Exception {
		Intent signedIn = signIn("1001");
		ParseObject old = saveCouple("1002", "Ben Ortiz", "1101", "Dana Wells", 9, 1);
		saveCouple("1003", "Chris Dale", "1102", "Eve Moreno", 4, 1);
		saveCouple("1002", "Ben Ortiz", "1104", "Gina Park", 20, 1); // Gina is no friend of Alex
		// The all-time tab lists the aged couple with 9 as #1 and the couple with 4 as #2, while
		// the ten-day tab keeps only the couple with 4.
		ageCouple(old);
		Intent intent = new Intent(signedIn).setClass(RuntimeEnvironment.getApplication(), CommunitiesActivity.class);
		TabActivity communities = Robolectric.buildActivity(CommunitiesActivity.class, intent).setup().get();

		LinearLayout allTime = rows((RankedMatchesActivity) communities.getCurrentActivity(), R.id.couplesLL);
		assertEquals(2, allTime.getChildCount());
		assertEquals("#1", text(allTime.getChildAt(0), R.id.rank));
		assertEquals("Ben Ortiz", text(allTime.getChildAt(0), R.id.maleName));
		assertEquals("Dana Wells", text(allTime.getChildAt(0), R.id.femaleName));
		assertEquals("Eve Moreno", text(allTime.getChildAt(1), R.id.femaleName));

		communities.getTabHost().setCurrentTab(1);
		LinearLayout pastTenDays = rows((RankedMatchesActivity) communities.getCurrentActivity(), R.id.couplesLL);
		assertEquals(1, pastTenDays.getChildCount());
		assertEquals("Chris Dale", text(pastTenDays.getChildAt(0), R.id.maleName));
	}

	@Test
	public void aRefusedFetchKeepsTheListedCouplesAndARefusedQueryLeavesTheListEmpty() throws Exception {
		Intent signedIn = signIn("1001");
		saveCouple("1001", "Alex Carter", "1102", "Eve Moreno", 2, 1);
		// With single gets refused, the couple found by the query still shows its row with the
		// female name.
		refuse("Couples", "get");
		LinearLayout matches = rows(open(signedIn, "AllTimeMatches"), R.id.matchesLL);
		assertEquals("Eve Moreno", text(matches.getChildAt(0), R.id.matchName));

		// With finds refused, the failure is only logged, so the test waits for the log line and
		// then expects no rows.
		refuse("Couples", "find");
		RankedMatchesActivity refused = open(signedIn, "AllTimeMatches");
		idleUntilLogged("Exception finding ranked couples");
		assertEquals(0, ((LinearLayout) refused.findViewById(R.id.matchesLL)).getChildCount());
	}
}
