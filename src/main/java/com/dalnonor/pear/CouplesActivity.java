/*
 * Pairs every male friend with every female friend from the static maps that the sign-in fills,
 * sorts the pairs with smartSort and shows the one at smartPosition. A like or dislike looks up
 * the couple's stored row through fetchWish, applies the vote, opens CoupleResultsOverlay and
 * moves to the next pair. When the index passes the end, a message replaces the card. The drawer
 * carries the friend ids and the current position to other screens, and logout clears the maps and
 * both sign-ins before returning to the login screen.
 */
package com.dalnonor.pear;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the couples of the user's friends, best smart match first, one at a time to like or
 * dislike; each vote opens the results overlay.
 */
public class CouplesActivity extends Activity {
	// Friend id to that friend's graph JSON, filled at login and cleared at logout
	public static HashMap<String, JSONObject> malesMap;
	/**
	 * Holds the female friends the same way; both maps stay null until a sign-in and again after
	 * logout, and onCreate builds no couples while either is null.
	 */
	public static HashMap<String, JSONObject> femalesMap;

	private ArrayList<Couple> couples;
	private ArrayList<String> friendsIds;
	/**
	 * Index into the sorted couples of the couple on show. It starts from the intent extra, so a
	 * screen reopened through the drawer resumes at the same couple, and it only grows, by one per
	 * vote.
	 */
	private int smartPosition;
	private int screenWidth;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.couples);

		ActionBar ac = getActionBar();
		ac.setDisplayHomeAsUpEnabled(true);
		ac.setDisplayShowHomeEnabled(false);
		ac.setDisplayShowTitleEnabled(true);
		ac.setDisplayUseLogoEnabled(false);
		setUpDrawer();

		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		friendsIds = getIntent().getStringArrayListExtra("friendsIds");
		smartPosition = getIntent().getIntExtra("smartPosition", 0);

		// Every couple of a male and a female friend, best smart match first
		couples = new ArrayList<Couple>();
		// With 2 male and 3 female friends this gives 6 couples; if either map is null the list
		// stays empty and showCouple shows the message.
		if (malesMap != null && femalesMap != null) {
			for (String male : malesMap.keySet()) {
				for (String female : femalesMap.keySet()) {
					couples.add(new Couple(male, female, malesMap.get(male), femalesMap.get(female)));
				}
			}
		}
		// The vote handlers and showCouple index this sorted list, so it must be sorted before the
		// first couple is shown.
		Collections.sort(couples, new smartSort());

		findViewById(R.id.likeButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vote("like");
			}
		});
		findViewById(R.id.dislikeButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vote("dislike");
			}
		});
		showCouple();
	}

	private void showCouple() {
		// Past the last couple, which with an empty list is already position 0, the card and the
		// vote buttons are hidden, because vote needs a couple at the position.
		if (smartPosition >= couples.size()) {
			findViewById(R.id.coupleCard).setVisibility(View.GONE);
			findViewById(R.id.voteButtons).setVisibility(View.GONE);
			findViewById(R.id.noCouplesMessage).setVisibility(View.VISIBLE);
			return;
		}
		Couple couple = couples.get(smartPosition);
		((TextView) findViewById(R.id.nameM)).setText(couple.getMaleName());
		((TextView) findViewById(R.id.nameF)).setText(couple.getFemaleName());
		// Each picture is a square 40% of the screen width, e.g. 432 px on a 1080 px screen; the
		// task gets both views, both sides, the width and the couple.
		int side = (int) (screenWidth * 0.4);
		new ImageHelperAsync().execute(findViewById(R.id.maleImage), findViewById(R.id.femaleImage),
				side, side, screenWidth, couple);
	}

	/**
	 * Counts the vote on the couple's stored row, if any, shows the results overlay, which saves
	 * the couple when dismissed, and moves on to the next couple.
	 */
	private void vote(final String vote) {
		final Couple couple = couples.get(smartPosition);
		couple.fetchWish(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				// On a lookup error nothing is counted, no overlay opens and the position stays,
				// so the same couple remains on show.
				if (e != null) {
					Log.e("Error fetching couple to vote on", e.toString());
					return;
				}
				// An empty list leaves the couple without a stored id or earlier counts; otherwise
				// the first row found supplies both.
				if (list.size() > 0) {
					couple.setId(list.get(0).getObjectId());
					couple.setUpvotes(list.get(0).getInt("Upvotes"));
					couple.setDownvotes(list.get(0).getInt("Downvotes"));
					// The user's earlier vote is already counted: flag it so this vote repeats or switches it
					if (inRelation("couplesLiked", list.get(0))) {
						couple.setAlreadyLiked();
					} else if (inRelation("couplesDisliked", list.get(0))) {
						couple.setAlreadyDisliked();
					}
				}
				if (vote.equals("like")) {
					couple.upvote();
				} else {
					couple.downvote();
				}
				LinearLayout overlayLL = (LinearLayout) getLayoutInflater().inflate(R.layout.couple_results_overlay, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(CouplesActivity.this);
				builder.setView(overlayLL);
				new CoupleResultsOverlay(couple, CouplesActivity.this, CouplesActivity.this, vote,
						builder.create(), overlayLL).displayCRO();
				// The position moves on as soon as the overlay opens, not when it is dismissed, so
				// the next couple is already behind the overlay.
				smartPosition++;
				showCouple();
			}
		});
	}

	/** Whether the stored couple is in the signed-in user's relation of that name. */
	private boolean inRelation(String relation, ParseObject stored) {
		// Counts the relation rows whose objectId matches, waiting for the server's answer; a
		// failed count is taken as no earlier vote.
		ParseQuery<ParseObject> query = ParseUser.getCurrentUser().getRelation(relation).getQuery();
		query.whereEqualTo("objectId", stored.getObjectId());
		try {
			return query.count() > 0;
		} catch (ParseException e) {
			Log.e("Error fetching the user's earlier vote", e.toString());
			return false;
		}
	}

	public void setUpDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// While the drawer is open the bar shows the app label, and while it is closed it shows
		// the activity's own title; each change rebuilds the options menu.
		mDrawerTitle = getString(getApplicationInfo().labelRes);
		mTitle = getTitle();
		getActionBar().setTitle(mTitle);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.pear_icon_128x128,
				R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item,
				getResources().getStringArray(R.array.activities_array)));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
	}

	/** Positions follow R.array.activities_array: profile, wishlist, communities, couples. */
	private void selectItem(int position) {
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
		Class<?>[] screens = { ProfileActivity.class, WishlistActivity.class, CommunitiesActivity.class,
				CouplesActivity.class };
		// A position past the four screens starts nothing; each started screen gets the friend ids
		// and the current position, which a new CouplesActivity resumes from.
		if (position < screens.length) {
			Intent intent = new Intent(this, screens[position]);
			intent.putExtra("friendsIds", friendsIds);
			intent.putExtra("smartPosition", smartPosition);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back to this screen with no Parse user, as after a logout elsewhere, sends the
		// user to sign in.
		if (ParseUser.getCurrentUser() == null) {
			startLoginActivity();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the drawer indicator into line with the drawer's state once the activity has been
		// restored.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button to open or close the drawer, so it is asked first.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.logoutButton:
			// The static maps are cleared first so the next sign-in rebuilds them from that
			// account's friends only.
			malesMap = null;
			femalesMap = null;
			ParseUser.logOut();
			Session fbs = Session.getActiveSession();
			// When no Facebook session is active, a new one is made active so there is a session
			// to close and clear.
			if (fbs == null) {
				fbs = new Session(this);
				Session.setActiveSession(fbs);
			}
			fbs.closeAndClearTokenInformation();
			startLoginActivity();
			return true;
		case R.id.privacy:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://pear-app.example/privacy/")));
			return true;
		case R.id.tos:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://pear-app.example/terms/")));
			return true;
		case R.id.rate:
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes the screens above a login screen already in the task, so back does not
		// return to them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
