/*
 * Hosts two tabs that each run RankedMatchesActivity with the same friend ids. The tabs differ
 * only in the modeOfOperation extra: AllTimeCouples on the first and Past10DaysCouples on the
 * second. The first tab is selected when the screen opens.
 */
package com.dalnonor.pear;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * The friends' couples ranked by score, all time and over the past 10 days, in two tabs.
 */
public class CommunitiesActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.communities);

		// The ids are handed on unchanged to both tabs; if the opener sent no such extra, this is
		// null and both tabs get null.
		ArrayList<String> friendsIds = getIntent().getStringArrayListExtra("friendsIds");
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		TabHost.TabSpec spec1 = tabHost.newTabSpec("First Tab");
		TabHost.TabSpec spec2 = tabHost.newTabSpec("Second Tab");
		spec1.setIndicator("All Time");
		Intent allTimeIntent = new Intent(this, RankedMatchesActivity.class);
		allTimeIntent.putExtra("friendsIds", friendsIds);
		allTimeIntent.putExtra("modeOfOperation", "AllTimeCouples");
		spec1.setContent(allTimeIntent);
		spec2.setIndicator("Past 10 Days");
		Intent pastTenDaysIntent = new Intent(this, RankedMatchesActivity.class);
		pastTenDaysIntent.putExtra("friendsIds", friendsIds);
		pastTenDaysIntent.putExtra("modeOfOperation", "Past10DaysCouples");
		spec2.setContent(pastTenDaysIntent);
		tabHost.addTab(spec1);
		tabHost.addTab(spec2);
		tabHost.setCurrentTab(0);
	}
}
