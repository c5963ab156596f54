/*
 * Shows a ranked list of up to ten couple records from the Parse "Couples" class, ordered by
 * highest Score. onCreate reads the mode and friend ids from the launching intent. It builds a
 * query filtered either to the current user's own pairings or to couples made only of friends,
 * optionally limited to the last ten days, and runs it in the background. The callback hands the
 * results to buildCouples, which inflates one row per couple into the container for the mode and
 * makes each row open a details overlay. Fonts and screen width are loaded before the query starts
 * so the row builder can use them.
 */
package com.dalnonor.pear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class RankedMatchesActivity extends Activity {
	/**
	 * Facebook ids of the user's friends, from the intent; in the couple modes both the male and
	 * the female id of a listed couple must be in this list.
	 */
	private ArrayList<String> friendsIds;
	private LinearLayout rankedMatchesLayout;
	/**
	 * One of AllTimeMatches, Past10DaysMatches, AllTimeCouples or Past10DaysCouples; it chooses
	 * both the query filter and the row layout, and it must be non-null because equals is called
	 * on it.
	 */
	private String modeOfOperation;
	private int screenWidth;
	private int screenHeight;
	private Typeface fontSofia;
	private Typeface fontMuseo;
	/**
	 * Set only in the two match modes; it decides whether a row shows the female or the male side
	 * of each couple.
	 */
	private String userGender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranked_matches);

		Intent thisIntent = getIntent();
		friendsIds = thisIntent.getStringArrayListExtra("friendsIds");
		modeOfOperation = thisIntent.getStringExtra("modeOfOperation");
		ParseUser currentUser = ParseUser.getCurrentUser();

		ParseQuery<ParseObject> mainQuery = ParseQuery.getQuery("Couples");
		
		loadFonts();
		getScreenSize();
		
		// Match modes filter on the user's own FBID in the column for their gender; a gender other
		// than "male" or "female" adds no filter at all.
		if (modeOfOperation.equals("AllTimeMatches")) {
			userGender = currentUser.getString("Gender");
			if ("male".equals(userGender)) {
				mainQuery.whereEqualTo("Male", currentUser.getString("FBID") );
			}
			else if ("female".equals(userGender)) {
				mainQuery.whereEqualTo("Female", currentUser.getString("FBID"));
			}
		} else if (modeOfOperation.equals("Past10DaysMatches")) {
			userGender = currentUser.getString("Gender");
			if ("male".equals(userGender)) {
				mainQuery.whereEqualTo("Male", currentUser.getString("FBID") );
			}
			else if ("female".equals(userGender)) {
				mainQuery.whereEqualTo("Female", currentUser.getString("FBID"));
			}
			// Figure out date constraint
			Calendar myCalendar = new GregorianCalendar();
			// Goes ten days back from now, so a run on the 15th gives a cutoff on the 5th at the
			// same time of day; only couples created after that moment are kept.
			myCalendar.add(GregorianCalendar.DAY_OF_MONTH, -10);
			Date constraintDate = myCalendar.getTime();
			mainQuery.whereGreaterThan("createdAt", constraintDate);
		} else if (modeOfOperation.equals("AllTimeCouples")) {
			// Both sides must appear in the friend list, so only couples between two of the user's
			// friends match.
			mainQuery.whereContainedIn("Male", friendsIds)
					.whereContainedIn("Female", friendsIds);
		} else if (modeOfOperation.equals("Past10DaysCouples")) {
			mainQuery.whereContainedIn("Male", friendsIds)
					.whereContainedIn("Female", friendsIds);
			// Figure out date constraint
			Calendar myCalendar = new GregorianCalendar();
			myCalendar.add(GregorianCalendar.DAY_OF_MONTH, -10);
			Date constraintDate = myCalendar.getTime();
			mainQuery.whereGreaterThan("createdAt", constraintDate);
		} else {
			Log.e("modeOfOperation passed incorrectly", "to RankedMatchesActivity");
		}

		// Highest Score comes first and at most ten records return, so ranks run from #1 to #10 at
		// most.
		mainQuery.orderByDescending("Score");
		mainQuery.setLimit(10);
		// Views are built only when the background query succeeds.
		mainQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if (e == null) {
					buildCouples((ArrayList<ParseObject>) parseObjects); // Must cast the list to ArrayList<ParseObject>
				} else {
					Log.e("Exception finding ranked couples", e.toString());
				}
			}
		});
	}

	/**
	 * Runs from the query callback and builds one row per result in result order, so a row's list
	 * index gives its displayed rank.
	 */
	private void buildCouples(ArrayList<ParseObject> parseObjects) {
		LayoutInflater inflater = (LayoutInflater) 
		    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout couplesLL;
		// Match rows go into matchesLL and couple rows into couplesLL; an unknown mode logs an
		// error and falls back to couplesLL.
		if (modeOfOperation.equals("AllTimeMatches") || modeOfOperation.equals("Past10DaysMatches")) {
			couplesLL = (LinearLayout) findViewById(R.id.matchesLL);
		} else if (modeOfOperation.equals("AllTimeCouples") || modeOfOperation.equals("Past10DaysCouples")) {
			couplesLL = (LinearLayout) findViewById(R.id.couplesLL);
		} else {
			Log.e("modeOfOperation passed incorrectly", "to RankedMatchesActivity");
			couplesLL = (LinearLayout) findViewById(R.id.couplesLL);
		}
		TextView loadingText = (TextView) findViewById(R.id.loading);
		loadingText.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < parseObjects.size(); i++) {
			ParseObject parseCouple = parseObjects.get(i);
			final Couple couple = new Couple(parseCouple, "quick"); // Create display instances of couples with quick data only
			
			if (modeOfOperation.equals("AllTimeMatches") || modeOfOperation.equals("Past10DaysMatches")) {
				// With attachToRoot true, inflate returns the container itself, so getChildAt(i)
				// picks the row just added; this holds only while the container starts empty and
				// each pass adds exactly one child.
				LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.profile_match, couplesLL, true);
				LinearLayout c = (LinearLayout) ll.getChildAt(i);
				
				String profileId; 
				String name;
				// A male user sees his female partner and a female user sees her male partner; any
				// other gender yields an empty id and name.
				if ("male".equals(userGender)) {
					profileId = couple.getFemale();
					name = couple.getFemaleName();
				} else if ("female".equals(userGender)){
					profileId = couple.getMale();
					name = couple.getMaleName();
				} else {
					profileId = ""; 
					name = "";
				}
				
				ProfilePictureView matchProfPic = (ProfilePictureView) c.findViewById(R.id.matchPic);		
				// Half the screen width after a 20-pixel allowance, so a 720-pixel-wide screen
				// gives (720 - 20) / 2 = 350 pixels square.
				int sideLength = (screenWidth - 20)/2;
				// The custom preset makes the picture use the layout size set below.
				matchProfPic.setPresetSize(ProfilePictureView.CUSTOM);
				matchProfPic.getLayoutParams().height = sideLength;
				matchProfPic.getLayoutParams().width = sideLength;
				matchProfPic.setProfileId(profileId);
				
				TextView matchName = (TextView) c.findViewById(R.id.matchName);
				matchName.setText(name);
				matchName.setTypeface(fontSofia);
				matchName.setTextColor(Color.WHITE);
				
				TextView cText = (TextView) c.findViewById(R.id.rank);
				// The rank is the 1-based position in the Score-ordered results, so index 0 shows
				// "#1".
				cText.setText("#"+(i+1));
				cText.setTextColor(Color.WHITE);
				cText.setTypeface(fontMuseo);
				
				// couple is final so the listener can capture it, and each row opens the details
				// of its own couple.
				c.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						displayCoupleDetails(couple);
					}
				});
				
			} else if (modeOfOperation.equals("AllTimeCouples") || modeOfOperation.equals("Past10DaysCouples")) {	
				LinearLayout c = (LinearLayout) inflater.inflate(R.layout.community_couple, couplesLL, true);
				// The inflate call returns the container, so the new row is taken out by its
				// index.
				c = (LinearLayout) c.getChildAt(i);
				
				ProfilePictureView maleProfPic = (ProfilePictureView) c.findViewById(R.id.malePic);	
				maleProfPic.setProfileId(couple.getMale());
				
				TextView maleName = (TextView) c.findViewById(R.id.maleName);
				maleName.setText(couple.getMaleName());
				maleName.setTextColor(Color.WHITE);
				maleName.setTypeface(fontSofia);
				
				ProfilePictureView femaleProfPic = (ProfilePictureView) c.findViewById(R.id.femalePic);
				femaleProfPic.setProfileId(couple.getFemale());
				
				TextView femaleName = (TextView) c.findViewById(R.id.femaleName);
				femaleName.setText(couple.getFemaleName());
				femaleName.setTextColor(Color.WHITE);
				femaleName.setTypeface(fontSofia);
				
				// Both pictures use the same half-width square side, worked out as in the match
				// rows.
				int sideLength = (screenWidth - 20)/2;
				maleProfPic.setPresetSize(ProfilePictureView.CUSTOM);
				maleProfPic.getLayoutParams().height = sideLength;
				maleProfPic.getLayoutParams().width = sideLength;
				femaleProfPic.setPresetSize(ProfilePictureView.CUSTOM);
				femaleProfPic.getLayoutParams().height = sideLength;
				femaleProfPic.getLayoutParams().width = sideLength;

				TextView cText = (TextView) c.findViewById(R.id.rank);
				cText.setText("#"+(i+1));
				cText.setTextColor(Color.WHITE);
				
				c.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						displayCoupleDetails(couple);
					}
				});
				
			} else {
				Log.e("modeOfOperation passed incorrectly", "to RankedMatchesActivity");
			}
		} // for loop
		loadingText.setVisibility(View.GONE);
		// When there are no results, no rows are built and the empty message is shown instead.
		if (parseObjects.size() == 0) {
			findViewById(R.id.emptyMessage).setVisibility(View.VISIBLE);
		}
		rankedMatchesLayout = (LinearLayout) findViewById(R.id.rankedMatchesLayout);
	}

	private void displayCoupleDetails(Couple couple) {
		// Builds an overlay for the tapped couple from this activity and shows it.
		CoupleResultsOverlay cro = new CoupleResultsOverlay(couple, RankedMatchesActivity.this, RankedMatchesActivity.this);
		cro.displayCRO();
	}

	private void loadFonts() {
		fontSofia = Typeface.createFromAsset(getAssets(), "SofiaProLight.otf");
		fontMuseo = Typeface.createFromAsset(getAssets(), "Museo_Slab_500_2.otf");
	}
	
	private void getScreenSize() {
			Display display = getWindowManager().getDefaultDisplay();
			// The width in pixels of the default display sets the picture sizes in buildCouples.
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
	}
}
