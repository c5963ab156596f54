/*
 * Shows the signed-in user's wishlist as a grid of profile-picture tiles and lets the user add,
 * view or delete wishes, with a side drawer for moving between screens. onCreate reads the
 * wishlist map and id list from the current ParseUser and builds the tiles. Adding swaps the
 * content view for a picker filled from the static name maps in CouplesActivity, sorted by name.
 * Viewing and deleting go through a choice dialog to showWish or deleteWish. Every change writes
 * both wishlist fields back to the ParseUser, and every path that needs a refresh relaunches this
 * activity with the same extras.
 */
package com.dalnonor.pear;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.widget.ProfilePictureView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishlistActivity extends Activity {
	
	/**
	 * Profile ids of the wished-for people, kept alongside userWishlist; the add paths append to
	 * it, and deleteWish removes from both.
	 */
	private ArrayList<String> userWishlistFBIDs;
	/**
	 * Maps each wished-for profile id to the name shown on its tile; null when the user has no
	 * stored wishlist yet.
	 */
	private HashMap<String, String> userWishlist;

	private int screenWidth;
	private int screenHeight;
	private String userGender;
	private String userId;
	private DrawerLayout wishlistLayout;
	
	/**
	 * Holds the choice made in the details dialog between the list click and the OK click, because
	 * the two listeners are separate objects; reset to false each time the dialog opens.
	 */
	private boolean delete;
	
	// Passed on to the other activities
	private int smartPosition;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Title shown while the drawer is open (the app label); mTitle is restored when it closes.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mActivitiesTitles;	
	private ArrayList<String> friendsIds;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wishlist);
		
		// Measured first because the tile size below is derived from screenWidth.
		getScreenSize();
		
		ActionBar ac = getActionBar();
		ac.setDisplayHomeAsUpEnabled(true);
		ac.setDisplayShowHomeEnabled(false);
		ac.setDisplayShowTitleEnabled(true);
		ac.setDisplayUseLogoEnabled(false);
			
		// With no connection, only the error layout and the drawer are set up, so onPostCreate
		// still finds a toggle to sync.
		if (!internetCheck()){
			setContentView(R.layout.activity_error);
			setUpDrawer();
			return;
		}
		
		setUpDrawer();
		
		// Passed through unchanged to whichever activity the drawer opens next.
		friendsIds = getIntent().getStringArrayListExtra("friendsIds");
		smartPosition = getIntent().getIntExtra("smartPosition", 0);
		
		// Get the one user (self) info			
		ParseUser user = ParseUser.getCurrentUser();
		// With no user logged in, onResume starts the login activity.
		if (user == null) {
			return;
		}
		userGender = user.getString("Gender");
		userId = user.getString("FBID");
		// Builds the user's side of a new pairing in this shape: name, education as a one-entry
		// array holding school id and year name, and location id. Each piece sits in its own try,
		// so a failing put leaves out only that piece.
		final JSONObject userInfo = new JSONObject();
		final JSONArray userEducation = new JSONArray();
		JSONObject userEducationInner = new JSONObject();
		JSONObject userEducationSchool = new JSONObject();
		JSONObject userEducationYear = new JSONObject();
		JSONObject userLocation = new JSONObject();
		try {
			userEducationSchool.put("id", user.getString("Education"));
			userEducationInner.put("school", userEducationSchool);
		} catch (JSONException e) {}
		try {
			userEducationYear.put("name", user.getInt("EducationYear"));
			userEducationInner.put("year", userEducationYear);
		} catch (JSONException e) {}
		try {
			userLocation.put("id", user.getInt("Location"));
		} catch (JSONException e) {}
		
		userEducation.put(userEducationInner);
		
		try {
			userInfo.put("name", user.getString("Name"));
			userInfo.put("education", userEducation);
			userInfo.put("location", userLocation);
		} catch (JSONException e) {}
		
		// The casts assume the stored fields come back as a HashMap and an ArrayList of strings.
		userWishlist = (HashMap<String, String>) user.get("Wishlist");
		userWishlistFBIDs = (ArrayList<String>) user.get("WishlistFBIDs");
		
		// Add new wish
		Button addWishBtn = (Button) findViewById(R.id.addWish);
		addWishBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addWish(userInfo);
			}
		});

		// Construct wish rows to display, two wishes per row
		LinearLayout userWish = (LinearLayout) findViewById(R.id.Wishlist);
		// Each wish becomes a tile; i counts tiles so that even counts start a new horizontal row.
		// For example, three wishes give a row of two and a row of one. Tile order follows HashMap
		// key order, which is unspecified.
		LayoutInflater wishInflater = (LayoutInflater) WishlistActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int i = 0;
		
		if (userWishlist != null){
			// With any wishlist present, even an empty one, the empty-list and hint messages are
			// hidden.
			findViewById(R.id.emptyMessage).setVisibility(View.GONE);
			findViewById(R.id.hintMessage).setVisibility(View.GONE);
			LinearLayout wishRow = new LinearLayout(WishlistActivity.this);
			for (final String wishId : userWishlist.keySet()){
				String wishName = userWishlist.get(wishId);
				
				if (i%2 == 0){
					wishRow = new LinearLayout(WishlistActivity.this);
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					wishRow.setLayoutParams(params);
					wishRow.setOrientation(LinearLayout.HORIZONTAL);
					userWish.addView(wishRow);
					
					// With attachToRoot true, inflate returns wishRow itself, so child 0 is the
					// tile just added for the first wish of the row.
					LinearLayout ll = (LinearLayout) wishInflater.inflate(R.layout.wish, wishRow, true);
					LinearLayout wish = (LinearLayout) ll.getChildAt(0);
					TextView nameView = (TextView) wish.findViewById(R.id.wishName);
					nameView.setText(wishName);
					ProfilePictureView pictureView = (ProfilePictureView) wish.findViewById(R.id.wishPic);
					// Two square pictures per row with 20 px left over. A 1080 px screen gives
					// (1080-20)/2 = 530 px per side.
					int side = (screenWidth-20)/2;
					pictureView.setPresetSize(ProfilePictureView.CUSTOM);
					pictureView.getLayoutParams().height = side;
					pictureView.getLayoutParams().width = side;
					pictureView.setProfileId(wishId);
					
					wish.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							displayWishDetails(wishId);
						}
					});
				} 
				else {
					LinearLayout ll = (LinearLayout) wishInflater.inflate(R.layout.wish, wishRow, true);
					// Second tile of the row; inflate again returns wishRow, now with the earlier
					// tile at index 0, so the new one is at index 1.
					LinearLayout wish = (LinearLayout) ll.getChildAt(1);
					TextView nameView = (TextView) wish.findViewById(R.id.wishName);
					nameView.setText(wishName);
					ProfilePictureView pictureView = (ProfilePictureView) wish.findViewById(R.id.wishPic);
					int side = (screenWidth-20)/2;
					pictureView.setPresetSize(ProfilePictureView.CUSTOM);
					pictureView.getLayoutParams().height = side;
					pictureView.getLayoutParams().width = side;
					pictureView.setProfileId(wishId);
					
					wish.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							displayWishDetails(wishId);
						}
					});
				}
				
				i++;
			}
		}
	}
	
	/**
	 * Needs a layout that holds drawer_layout and left_drawer, because it is called after either
	 * content view. It fills the drawer from the activities_array resource and wires the toggle
	 * that swaps the action bar title.
	 */
	public void setUpDrawer(){
		
		// Get Activity Titles for Sidebar
		mActivitiesTitles = getResources().getStringArray(R.array.activities_array);
		// Find the Drawer Layout
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// The app name is shown as title while the drawer is open
		int titleId = getApplicationInfo().labelRes;
		mDrawerTitle = getString(titleId);
		mTitle = getTitle();
		getActionBar().setTitle(mTitle);
        
		// Create the Drawer Toggle
		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.drawable.pear_icon_128x128, // Drawer Icon Image
				R.string.drawer_open,
				R.string.drawer_close){
			
			// Called when a drawer has settled in a completely closed state
			public void onDrawerClosed(View view){
				super.onDrawerClosed(view);
				getActionBar().setTitle(mTitle);
				// Rebuilds the options menu, which calls onPrepareOptionsMenu again after each
				// open or close.
				invalidateOptionsMenu();
			}
			
			// Called when a drawer has settled in a completely open state.
			public void onDrawerOpened(View drawerView){
				super.onDrawerOpened(drawerView);
				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};
		
		// Set the Drawer Toggle as the Drawer Listener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		// Set the Activity/List of Activities in the Drawer Menu
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		// List positions follow the order of activities_array; selectItem relies on that order.
		mDrawerList.setAdapter(new ArrayAdapter(this, R.layout.drawer_list_item, mActivitiesTitles));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	}
	
	/**
	 * Replaces the wishlist screen with a picker of people of the opposite gender. It reads
	 * CouplesActivity.malesMap or femalesMap, so those must already be loaded. Tapping a row
	 * records the wish on Parse, updates the user's wishlist fields and removes the row. userInfo
	 * is the JSON built in onCreate.
	 */
	private void addWish(final JSONObject userInfo){
		// Keeps the wishlist drawer layout before setContentView replaces it.
		wishlistLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		setContentView(R.layout.add_wish);
		
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back starts a new WishlistActivity, which rebuilds its tiles from the
				// current user's fields, so wishes made here appear there.
				onWishlistButtonClicked();
			}
		});
		
		
		LayoutInflater addWishInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout addWishLL = (LinearLayout) findViewById(R.id.addWishLL);
		
		String chooseMessage;
		int i = 0;
		
		if ("female".equals(userGender)) {
			chooseMessage = "Choose Your Gentleman";
			ArrayList<String> maleList = new ArrayList<String>();
			for (String key : CouplesActivity.malesMap.keySet()) {
				maleList.add(key);
			}
			// Sorts ids by the display names they map to, not by the ids themselves.
			Collections.sort(maleList, ALPHABETICAL_ORDER_MALE);
			for (i = 0; i < maleList.size(); i++) {
				final String male = maleList.get(i);
				final JSONObject maleInfo = CouplesActivity.malesMap.get(male);
				String maleName = "";
				try {
					maleName = maleInfo.getString("name");
				}
				catch (JSONException e) {
					Log.e("Exception getting male", e.toString());
				}

				// Each inflate appends one row to addWishLL and returns addWishLL, so child i is
				// the row just added. This holds only while the list starts empty and no row has
				// been removed during the loop.
				LinearLayout ll = (LinearLayout) addWishInflater.inflate(R.layout.wish_selector_row, addWishLL, true);
				final LinearLayout addWishRow = (LinearLayout) ll.getChildAt(i);
				
				addWishRow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String message = "Making wish...";

						Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
						toast.show();
						
						// Look up an existing wish for this couple
						Couple c = new Couple(male, userId);
						// An empty result means no stored couple exists yet, so one is created;
						// otherwise the existing record's MaleName is used. In both cases the wish
						// is written to the user's fields.
						c.fetchWish(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> list, ParseException e) {
								if (e == null) {
									if (list.size() == 0) {
										// Male first, then the user: the female user fills the
										// second slot, with her JSON in the second info slot.
										Couple couple = new Couple(male, userId, maleInfo, userInfo);
										couple.saveToParse(null);

										String wishName = couple.getMaleName();
										
										// Add wish to database
										if (userWishlist == null){
											userWishlist = new HashMap<String, String>();
										}
										if (userWishlistFBIDs == null){
											userWishlistFBIDs = new ArrayList<String>();
										}
										// put replaces any earlier name for the same id, but add
										// does not check for an existing entry the way the
										// already-exists branch does.
										userWishlist.put(male, wishName);
										userWishlistFBIDs.add(male);

										ParseUser user = ParseUser.getCurrentUser();
										user.put("Wishlist", userWishlist);
										user.put("WishlistFBIDs", userWishlistFBIDs);
										// Saved in the background; the toast below does not wait
										// for the save.
										user.saveInBackground();

										String message = "You made a wish! Added " + wishName + " to your Wishlist!";

										Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
										toast.show();
									}
									else { // Couple already exists
										String wishName = list.get(0).getString("MaleName");
										
										// Add wish to database
										if (userWishlist == null){
											userWishlist = new HashMap<String, String>();
										}
										if (userWishlistFBIDs == null){
											userWishlistFBIDs = new ArrayList<String>();
										}
										userWishlist.put(male, wishName);
										// Avoids a duplicate id when the user re-adds someone who
										// is already paired.
										if (!userWishlistFBIDs.contains(male)) {
											userWishlistFBIDs.add(male);
										}

										ParseUser user = ParseUser.getCurrentUser();
										user.put("Wishlist", userWishlist);
										user.put("WishlistFBIDs", userWishlistFBIDs);
										user.saveInBackground();
										
										String message = "You've already added " + list.get(0).getString("MaleName") +
												" to your Wishlist, or you're already in a Pear with him!";

										Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
										toast.show();
									}
								}
								else {
									Log.e("Error fetching wish", e.toString());
									String message = "Hmm, something went wrong...";
									Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						});

					    // Runs right after fetchWish is started, not inside its callback, so the
					    // row vanishes at once and can't be tapped a second time while the lookup
					    // is pending.
					    addWishLL.removeView(addWishRow);
					}
				});
				TextView wishName = (TextView) addWishRow.findViewById(R.id.wishName);
				wishName.setText(maleName);
			}
		}
		else if ("male".equals(userGender)) {
			// Mirror of the female branch with roles swapped: the user is passed first as the male
			// side and the chosen id second.
			chooseMessage = "Choose Your Lady";
			ArrayList<String> femaleList = new ArrayList<String>();
			for (String key : CouplesActivity.femalesMap.keySet()) {
				femaleList.add(key);
			}
			Collections.sort(femaleList, ALPHABETICAL_ORDER_FEMALE);
			for (i = 0; i < femaleList.size(); i++) {
				final String female = femaleList.get(i);
				final JSONObject femaleInfo = CouplesActivity.femalesMap.get(female);
				String femaleName = "";
				try {
					femaleName = femaleInfo.getString("name");
				}
				catch (JSONException e) {
					Log.e("Exception getting male", e.toString());
				}

				LinearLayout ll = (LinearLayout) addWishInflater.inflate(R.layout.wish_selector_row, addWishLL, true);
				// Same index rule as the male list: child i is the row appended in this pass.
				final LinearLayout addWishRow = (LinearLayout) ll.getChildAt(i);
				addWishRow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String message = "Making wish...";
						
						Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
						toast.show();
						
						// Look up an existing wish for this couple
						Couple c = new Couple(userId, female);
						c.fetchWish(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> list, ParseException e) {
								if (e == null) {
									if (list.size() == 0) {
										// User first as the male, with his JSON in the first info
										// slot, matching the argument order used for female users.
										Couple couple = new Couple(userId, female, userInfo, femaleInfo);
										couple.saveToParse(null);

										String wishName = couple.getFemaleName();
										
										// Add wish to database
										if (userWishlist == null){
											userWishlist = new HashMap<String, String>();
										}
										if (userWishlistFBIDs == null){
											userWishlistFBIDs = new ArrayList<String>();
										}
										
										userWishlist.put(female, wishName);
										userWishlistFBIDs.add(female);

										ParseUser user = ParseUser.getCurrentUser();
										user.put("Wishlist", userWishlist);
										user.put("WishlistFBIDs", userWishlistFBIDs);
										user.saveInBackground();

										String message = "You made a wish! Added " + wishName + " to your Wishlist!";

										Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
										toast.show();
									}
									else { // Couple already exists
										String wishName = list.get(0).getString("FemaleName");
										
										// Add wish to database
										if (userWishlist == null){
											userWishlist = new HashMap<String, String>();
										}
										if (userWishlistFBIDs == null){
											userWishlistFBIDs = new ArrayList<String>();
										}
										userWishlist.put(female, wishName);
										if (!userWishlistFBIDs.contains(female)) {
											userWishlistFBIDs.add(female);
										}

										ParseUser user = ParseUser.getCurrentUser();
										user.put("Wishlist", userWishlist);
										user.put("WishlistFBIDs", userWishlistFBIDs);
										user.saveInBackground();

										String message = "You've already added " + list.get(0).getString("FemaleName") + " to your Wishlist, or you're already in a Pear with her!";

										Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
										toast.show();
									}
								}
								else {
									Log.e("Error fetching wish", e.toString());
									String message = "Hmm, something went wrong...";
									Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						});
					    addWishLL.removeView(addWishRow);
					}
				});
				TextView wishName = (TextView) addWishRow.findViewById(R.id.wishName);
				wishName.setText(femaleName);
			}
		}
		else {
			Log.e("In WishlistActivity", "Error getting user gender");
			// With no recognised gender, no rows are added and only this message is shown.
			chooseMessage = "Oops, something went wrong. Please reload the app!";
		}
		
		TextView chooseMessageView = (TextView) findViewById(R.id.chooseMessage);
		chooseMessageView.setText(chooseMessage);
	}

	
	/**
	 * Opens a single-choice dialog with View Details pre-checked at index 1, which matches delete
	 * starting as false. OK then either asks for a delete confirmation or opens the wish overlay;
	 * Cancel just closes it.
	 */
	private void displayWishDetails(final String wishId){
		delete = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("What would you like to do?");

		CharSequence items[] = { "Delete Wish", "View Details" };

		// Selecting an item only records the choice; nothing happens until OK.
		builder.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					delete = true;
				}
				else if (item == 1) {
					delete = false;
				}
			}
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (delete) {
					AlertDialog.Builder deleteDialog = new AlertDialog.Builder(WishlistActivity.this);
					deleteDialog.setTitle("Confirm Delete");
					deleteDialog.setMessage("Are you sure you want to delete this Wish and remove your Pear with them, and all comments on it?");
					deleteDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Runs only after a second confirmation, because deleting also removes
							// the stored couple and its comments.
							deleteWish(wishId);

						}
					});
					deleteDialog.setNegativeButton("No", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					deleteDialog.create();
					deleteDialog.show();
				}
				else {
					showWish(wishId);
				}
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}
	
	/**
	 * Removes the wish locally and on the user record at once, then deletes the matching couples
	 * and their comments in the background. It expects userWishlist and userWishlistFBIDs to be
	 * loaded, as they are for any tile built in onCreate.
	 */
	private void deleteWish(String wishId){
		ParseQuery<ParseObject> coupleQuery = new ParseQuery<ParseObject>("Couples");
		if ("male".equals(userGender)) {
			coupleQuery.whereEqualTo("Male", userId);
			coupleQuery.whereEqualTo("Female", wishId);
		}
		else if ("female".equals(userGender)) {
			coupleQuery.whereEqualTo("Female", userId);
			coupleQuery.whereEqualTo("Male", wishId);
		}
		else {
			coupleQuery.whereEqualTo("Male", userId);
			coupleQuery.whereEqualTo("Female", wishId);
		}
		
		userWishlist.remove(wishId);
		// wishId is a String, so this is remove(Object): it drops the first equal entry, not an
		// element by index.
		userWishlistFBIDs.remove(wishId);

		ParseUser user = ParseUser.getCurrentUser();
		user.put("Wishlist", userWishlist);
		user.put("WishlistFBIDs", userWishlistFBIDs);
		// The user record is saved before the couple query runs, so the wish leaves the list even
		// if the query later fails.
		user.saveInBackground();
		
		coupleQuery.findInBackground(new FindCallback<ParseObject>(){
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if (e == null) {
					ParseQuery<ParseObject> commentQuery = new ParseQuery<ParseObject>("Comments");
					// A single match is deleted and its id used to filter comments.
					if (list.size() == 1) {
						commentQuery.whereEqualTo("coupleObjectID", list.get(0).getObjectId());
						
						list.get(0).deleteInBackground();
					}
					else if (list.size() > 1) {
						// Several matches are deleted once per distinct object id, and comments
						// are then matched against the whole id list.
						ArrayList<String> coupleIDList = new ArrayList<String>();
						for (ParseObject o : list) {
							String coupleID = o.getObjectId();
							if (!coupleIDList.contains(coupleID)) {
								coupleIDList.add(coupleID);
								o.deleteInBackground();
							}
						}
						
						commentQuery.whereContainedIn("coupleObjectID", coupleIDList);
					} 
					else {
						// With no stored couple there are no comments to look up, so the refresh
						// dialog is shown straight away.
						AlertDialog.Builder deleteDialog = new AlertDialog.Builder(WishlistActivity.this);
						deleteDialog.setTitle("Wish Deleted!");
						deleteDialog.setMessage("Click OK to refresh Wishlist");
						deleteDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onWishlistButtonClicked();
							}
						});
						deleteDialog.show();
						
						return;
					}
					
					commentQuery.findInBackground(new FindCallback<ParseObject>(){
						@Override
						public void done(List<ParseObject> list, ParseException e) {
							if (e != null) {
								Log.e("Error getting comments to delete", e.toString());
								return;
							}
							// Deletes are fired without waiting, so the confirmation dialog can
							// appear before they finish.
							for (ParseObject o : list) {
								o.deleteInBackground();
							}
							
							AlertDialog.Builder deleteDialog = new AlertDialog.Builder(WishlistActivity.this);
							deleteDialog.setTitle("Wish and Comments Deleted!");
							deleteDialog.setMessage("Click OK to refresh Wishlist");
							deleteDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									onWishlistButtonClicked();	
								}
							});
							deleteDialog.show();
						}
					});
				}
				else {
					Log.e("Error getting couple and comments to delete", e.toString());
				}

			}
		});
	}

	/**
	 * Looks up the stored couple for this wish and shows it in a CoupleResultsOverlay. Couple
	 * takes the male id first, so for a male user the user goes first, and for any other gender
	 * the wish id does. An empty result shows nothing.
	 */
	private void showWish(String wishId){
		Couple wish;
		if ("male".equals(userGender)) {
			wish = new Couple(userId, wishId);
		}
		else {
			wish = new Couple(wishId, userId);
		}

		wish.fetchWish(new FindCallback<ParseObject>(){
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if (e != null) {
					Log.e("Error fetching wish", e.toString());
				} else if (list.size() != 0) {
					Couple couple = new Couple(list.get(0));
					CoupleResultsOverlay couplePopUp = new CoupleResultsOverlay(couple, WishlistActivity.this, WishlistActivity.this);
					couplePopUp.displayCRO();
				}
			}
		});
	}
	
	private boolean internetCheck(){
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which also counts as
		// offline.
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
	}
	
	@Override
	public void onResume(){
		// Runs on every return to the screen, so a logout or expired login elsewhere sends the
		// user back to login.
		super.onResume();	
		ParseUser currentUser = ParseUser.getCurrentUser();
		
		// If no user is logged in, start the login activity
		if (currentUser == null) {
			startLoginActivity();
		}
	}
	
	public class addWishTask extends AsyncTask<Object, Integer, Long>{
		
		@Override
		protected Long doInBackground(Object... params) {
			addWish((JSONObject)params[0]);
			return 0L;
		}
		
	}
	
	/**
	 * Orders profile ids by the name stored for them in CouplesActivity.malesMap: first
	 * case-insensitively, then case-sensitively to break ties. For example, "anna" and "Anna" tie
	 * at first, and compareTo puts "Anna" first because 'A' (65) is less than 'a' (97). If a name
	 * can't be read, the names read so far stay and the rest stay empty, and an empty string sorts
	 * before any name.
	 */
	private static Comparator<String> ALPHABETICAL_ORDER_MALE = new Comparator<String>() {	
		@Override 
		public int compare(String id1, String id2) {	
			String male1 = "";
			String male2 = "";
			try {
				male1 = CouplesActivity.malesMap.get(id1).getString("name");
				male2 = CouplesActivity.malesMap.get(id2).getString("name");
			}
			catch (JSONException e) {}
			int res = String.CASE_INSENSITIVE_ORDER.compare(male1, male2);
			if (res == 0) {
				res = male1.compareTo(male2);
			}
			return res;
		}
	};
	
	/**
	 * Same ordering as ALPHABETICAL_ORDER_MALE, read from CouplesActivity.femalesMap.
	 */
	private static Comparator<String> ALPHABETICAL_ORDER_FEMALE = new Comparator<String>() {	
		@Override 
		public int compare(String id1, String id2) {	
			String female1 = "";
			String female2 = "";
			try {
				female1 = CouplesActivity.femalesMap.get(id1).getString("name");
				female2 = CouplesActivity.femalesMap.get(id2).getString("name");
			}
			catch (JSONException e) {}
			int res = String.CASE_INSENSITIVE_ORDER.compare(female1, female2);
			if (res == 0) {
				res = female1.compareTo(female2);
			}
			return res;
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    mDrawerLayout.isDrawerOpen(mDrawerList);
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The toggle must exist by now; both paths through onCreate call setUpDrawer.
		super.onPostCreate(savedInstanceState);
		// Sync the Toggle State after OnRestoreInstanceState has occurred
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle update its indicator after rotation or another configuration change.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	  
	  // Pass app icon selection to Action Bar Drawer Toggle
	  if (mDrawerToggle.onOptionsItemSelected(item)){
	    return true;
	  }

	  // Handles other Action Bar item selections
	  switch(item.getItemId()){
		case R.id.logoutButton:
			onLogoutButtonClicked();
		    return true;
		case R.id.privacy:
			onPrivacyButtonClicked();
			return true;
		case R.id.tos:
			onTOSButtonClicked();
			return true;
		case R.id.rate:
			onRateButtonClicked();
			return true;
		default:
			return super.onOptionsItemSelected(item);
	  }
	}
	
	private void onPrivacyButtonClicked(){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://datingapp.example/privacy/"));
		startActivity(browserIntent);
	}

	private void onTOSButtonClicked(){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://datingapp.example/terms/"));
		startActivity(browserIntent);
	}
	
	private void startLoginActivity(){
		Intent intent = new Intent(this, LoginActivity.class);
	    // CLEAR_TOP finishes any activities above an existing LoginActivity in the task, so back
	    // does not return to signed-in screens.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.action_menu, menu);
	    return true;
	}
	
    private void onLogoutButtonClicked(){
		// Log the user out
		CouplesActivity.malesMap = null;
		CouplesActivity.femalesMap = null;
		ParseUser.logOut();
		
		// A session is created when none is active so closeAndClearTokenInformation still clears
		// any cached Facebook token.
		Session fbs = Session.getActiveSession();
		if (fbs == null) {
			fbs = new Session(this);
			Session.setActiveSession(fbs);
		}
		fbs.closeAndClearTokenInformation();

	    // Go to the login view
		startLoginActivity();
	}
    
    /**
     * Each navigation helper forwards friendsIds and smartPosition so the next screen gets the
     * same context this one received.
     */
    private void onCouplesButtonClicked(){
    	Intent intent = new Intent(this, CouplesActivity.class);
		intent.putExtra("friendsIds", friendsIds);
		intent.putExtra("smartPosition", smartPosition);
	    startActivity(intent);
    }
    
    private void onCommunitiesButtonClicked(){
    	Intent intent = new Intent(this, CommunitiesActivity.class);
		intent.putExtra("friendsIds", friendsIds);
		intent.putExtra("smartPosition", smartPosition);
	    startActivity(intent);
    }
    
    private void onProfileButtonClicked(){
    	Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("friendsIds", friendsIds);
		intent.putExtra("smartPosition", smartPosition);
	    startActivity(intent);
    }
    
    /**
     * Also used as the refresh path: it starts a new copy of this activity that rebuilds the list
     * from the current user's fields.
     */
    private void onWishlistButtonClicked(){
    	Intent intent = new Intent(this, WishlistActivity.class);
		intent.putExtra("friendsIds", friendsIds);
		intent.putExtra("smartPosition", smartPosition);
	    startActivity(intent);
    }
	
	private void onRateButtonClicked(){
		// Tries the store app's market scheme first, then falls back to the store web page in a
		// browser when no app handles it.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
		// opens it in a separate task.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
		    startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e) {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
		}
	}
	
	/**
	 * Positions 0 to 3 match the drawer order Profile, Wishlist, Communities, Couples; any other
	 * position only checks the item and closes the drawer. Choosing Wishlist restarts this
	 * activity.
	 */
	private void selectItem(int position){
		// Mark the chosen item
		mDrawerList.setItemChecked(position, true);
		
		// Close the drawer
		mDrawerLayout.closeDrawer(mDrawerList);
		
		// Navigate to the chosen activity
		if (position == 0){
			onProfileButtonClicked();
		}
		else if (position == 1){
			onWishlistButtonClicked();
		}
		else if (position == 2){
			onCommunitiesButtonClicked();
		}
		else if (position == 3){
			onCouplesButtonClicked();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth=display.getWidth();
		screenHeight=display.getHeight();
	}

}
