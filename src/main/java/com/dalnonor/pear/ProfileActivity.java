/*
 * Shows the logged-in user's profile screen: their picture, how many users have them on a
 * wishlist, and two tabs that host RankedMatchesActivity in all-time and past-ten-days modes.
 * onCreate checks connectivity first; with no connection it shows an error layout that still gets
 * the navigation drawer. Parse queries run in the background, and their callbacks write into views
 * looked up by id. Tapping the comments view swaps the whole content to a comment list, and
 * profileLayout keeps the old root so the back button can restore it. friendsIds and
 * smartPosition, read from the launching intent, are passed on to each screen the drawer opens.
 */
package com.dalnonor.pear;

import android.app.ActionBar;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.ProfilePictureView;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends TabActivity {
	
	private Typeface fontSofia;
	private Typeface fontMuseo;
	
	/**
	 * Taken from the launching intent in onCreate and forwarded unchanged to the tabs and to every
	 * screen opened from the drawer.
	 */
	private ArrayList<String> friendsIds;
	private int smartPosition;
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Root of the profile layout, saved just before the content is switched to the comment list so
	 * the back button can put it back.
	 */
	private DrawerLayout profileLayout;
	private LinearLayout userCommentsLayout;
	
	private String[] mActivitiesTitles;
	private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Shown in the action bar while the drawer is open; mTitle is shown while it is closed.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		
		loadFonts();
		getScreenSize();
		
		// setUpDrawer runs on both branches because onPostCreate and onConfigurationChanged use
		// mDrawerToggle without a null check.
		if(internetCheck()){
			setUpDrawer();
			ParseUser currentUser = ParseUser.getCurrentUser();
			// With no user logged in, onResume starts the login activity.
			if(currentUser == null){
				return;
			}
			// The FBID value is used both as the profile picture id and as the value searched for
			// in other users' wishlists.
			final String userId = currentUser.getString("FBID");
			final String userName =  currentUser.getString("Name");
			String userGender = currentUser.getString("Gender");
			String otherGender;
			// Any gender other than "male", including a missing one, gives "guy".
			if("male".equals(userGender)){
				otherGender = "girl";
			} else {
				otherGender = "guy";
			}
			final String otherGenderText = otherGender;
			ProfilePictureView userPic = (ProfilePictureView) findViewById(R.id.userPic);
			userPic.setProfileId(userId);
			
			final TextView wishlistResults = (TextView) findViewById(R.id.wishlistResults);
			ParseQuery<ParseUser> wishlistQuery = ParseUser.getQuery();
			// On an array field this equality matches every user whose WishlistFBIDs array
			// contains this user's id, so the count is the number of wishlists the user is on.
			wishlistQuery.whereEqualTo("WishlistFBIDs", userId);
			wishlistQuery.countInBackground(new CountCallback() {
				
				@Override
				public void done(int count, ParseException e) {
					if(e == null){
						String userFirstName = userName.split(" ")[0];
						String wishlistCountMessage;
						// The count chooses singular or plural wording, e.g. a male user with
						// count 3 sees "First, you are on the Wishlists of 3 girls!", and count 0
						// gives "Wishlist of 0 girls...".
						if(count > 1){
							wishlistCountMessage = userFirstName + ", you are on the Wishlists of " + count + " " + otherGenderText + "s!";
						} else if (count == 1){
							wishlistCountMessage = userFirstName + ", you are on the Wishlist of " + count + " " + otherGenderText + "!";
						} else {
							wishlistCountMessage = userFirstName + ", you are on the Wishlist of " + count + " " + otherGenderText + "s...";
						}
						wishlistResults.setText(wishlistCountMessage);
					} else {
						Log.e("Error finding number of Wishlists", e.toString());
					}
				}
			});
			
			View logOutButton = findViewById(R.id.logoutButton);
			logOutButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onLogoutButtonClicked();				
				}
			});
			
			View yourComments = findViewById(R.id.yourComments);
			yourComments.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The drawer root must be captured before setContentView replaces it, because
					// findViewById afterwards only searches the new layout.
					profileLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					setContentView(R.layout.comments_list);
					displayComments();
					
				}
			});
			
			//Display the tabs for Ranked Matches
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
	        TabHost.TabSpec spec1 = tabHost.newTabSpec("First Tab");
	        TabHost.TabSpec spec2 = tabHost.newTabSpec("Second Tab");
	        // These are read only on this branch, so with no connection they stay null and the
	        // drawer screens receive null extras.
	        friendsIds = getIntent().getStringArrayListExtra("friendsIds");
			smartPosition =  getIntent().getIntExtra("smartPosition", 0);
	        // Tab for All Time Matches
	        spec1.setIndicator("All Time");
	        Intent allTimeIntent = new Intent(this, RankedMatchesActivity.class);
	        allTimeIntent.putExtra("friendsIds", friendsIds);
	        allTimeIntent.putExtra("modeOfOperation", "AllTimeMatches");
	        spec1.setContent(allTimeIntent);
	        // Tab for matches of the past 10 days
	        spec2.setIndicator("Past 10 Days");
	        Intent pastTenDaysIntent = new Intent(this, RankedMatchesActivity.class);
	        pastTenDaysIntent.putExtra("friendsIds", friendsIds);
	        pastTenDaysIntent.putExtra("modeOfOperation", "Past10DaysMatches");
	        spec2.setContent(pastTenDaysIntent);
	        // Adding all TabSpec to TabHost
	        tabHost.addTab(spec1);
	        tabHost.addTab(spec2); 
	        // Tab 0 is the "All Time" tab because it was added first.
	        tabHost.setCurrentTab(0);
		} else {
			setContentView(R.layout.activity_error);
			setUpDrawer();
		}
	}
	
	/**
	 * Loads the drawer titles, attaches the toggle that swaps the action bar title as the drawer
	 * opens and closes, and fills the drawer list; the current layout must contain drawer_layout
	 * and left_drawer.
	 */
	public void setUpDrawer(){
		mActivitiesTitles = getResources().getStringArray(R.array.activities_array);	
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		int titleId = getApplicationInfo().labelRes;
		mDrawerTitle = getString(titleId);
		mTitle = getTitle();
		getActionBar().setTitle(mTitle);
        
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.pear_icon_128x128,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the adapter for the list view
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, mActivitiesTitles));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	}

	/**
	 * Builds the comment list after the content has been switched to comments_list; each row shows
	 * the author's initials on a random color and opens the related couple when tapped.
	 */
	private void displayComments() {
		View backBtn = findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Restores the profile root saved by the comments click handler, so the profile views
			// and their listeners come back as they were.
			setContentView(profileLayout);
		}
		});
		
		ParseUser currentUser = ParseUser.getCurrentUser();
		ParseQuery<ParseObject> commentsQuery = new ParseQuery<ParseObject>("Comments");
		commentsQuery.whereEqualTo("AuthorObjectID", currentUser.getObjectId());
		commentsQuery.orderByDescending("createdAt");
		// Only the 30 newest comments by the current user are fetched, because the query is sorted
		// by createdAt descending before the limit is applied.
		final int commentLimit = 30;
		commentsQuery.setLimit(commentLimit);
		commentsQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> parseComments, ParseException e) {
				if(e == null){
					// With an empty result emptyMessage stays visible and no rows are added.
					if(parseComments.size() != 0){
						findViewById(R.id.emptyMessage).setVisibility(View.GONE);
						LinearLayout commentsLL = (LinearLayout) findViewById(R.id.commentsLL);
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
						for(int i = 0; i < parseComments.size(); i++){
							final Comment comment = new Comment(parseComments.get(i));
							LinearLayout ll;
							// Rows alternate layouts starting with comment_odd: i = 0 gives
							// (0+1)%2 = 1, so the first row is odd and the second is even.
							if((i+1)%2 == 0){
								ll = (LinearLayout) inflater.inflate(R.layout.comment_even, commentsLL, true);
							} else {
								ll = (LinearLayout) inflater.inflate(R.layout.comment_odd, commentsLL, true);
							}
							// With attachToRoot set to true, inflate returns commentsLL itself
							// rather than the new row, so the row just added is child i of that
							// container.
							LinearLayout c = (LinearLayout) ll.getChildAt(i);
							TextView cInitials = (TextView) c.findViewById(R.id.commenterInitials);
							// Initials come from the first one or two space-separated name parts,
							// e.g. "Ann Lee" gives "AL" and a single word "Ann" gives "A".
							String[] authorName = comment.getAuthorName().split(" ");
							String authorInitials;
							if(authorName.length < 2){
								authorInitials = "" + authorName[0].charAt(0);
							} else {
								authorInitials  = "" + authorName[0].charAt(0) + authorName[1].charAt(0);
							}
							cInitials.setText(authorInitials);
							cInitials.setTypeface(fontSofia);
							TextView cText = (TextView) c.findViewById(R.id.commentText);
							Log.d("Comment info", comment.getText());
							cText.setText(comment.getText());
							cText.setTextColor(Color.BLACK);
							RelativeLayout commenterBox = (RelativeLayout) c.findViewById(R.id.commenterBox);
							// The colored box is square and scales with screen height, e.g. a
							// height of 1920 px gives (int)(220.8) = 220 px per side.
							int commenterBoxSize = (int) (screenHeight*0.115);
							commenterBox.getLayoutParams().height = commenterBoxSize;
							commenterBox.getLayoutParams().width = commenterBoxSize;
							// Two independent random values pick first the palette, each with even
							// odds, and then the background color within that palette.
							double textColorSelector = Math.random();
							double  bckgrdColorSelector = Math.random();
							int color1;
							int color2;
							int color3;
							int color4;
							int color5;
							int color6;
							int bckgrdColor;
							
							// Randomly pick a palette, then a background color from it
							if(textColorSelector >= 0.5){
								color1 = Color.parseColor("#FFEF4836");
								color2 = Color.parseColor("#FFD2527F");
								color3 = Color.parseColor("#FF663399");
								color4 = Color.parseColor("#FF4183D7");
								color5 = Color.parseColor("#FF87D37C");
								color6 = Color.parseColor("#FFE87E04");
								// Thresholds split the range into six roughly equal bands, e.g. a
								// selector of 0.5 is above 0.49 and at most 0.66, so it gets
								// color4.
								if(bckgrdColorSelector <= 0.17){
									bckgrdColor = color1;
								} else if (bckgrdColorSelector <= 0.33){
									bckgrdColor = color2;
								} else if (bckgrdColorSelector <= 0.49){
									bckgrdColor = color3;
								} else if (bckgrdColorSelector <= 0.66){
									bckgrdColor = color4;
								}else if (bckgrdColorSelector <= 0.83){
									bckgrdColor = color5;
								}else{
									bckgrdColor = color6;
								}
							} else {
								// Only the lighter second palette sets the initials to black; with
								// the first palette the initials keep the layout's text color.
								cInitials.setTextColor(Color.BLACK);
								color1 = Color.parseColor("#FFBE90D4");
								color2 = Color.parseColor("#FF81CFE0");
								color3 = Color.parseColor("#FF87D37C");
								color4 = Color.parseColor("#FFF4D03F");
								color5 = Color.parseColor("#FFE08283");
								// Five equal bands of 0.2, e.g. a selector of 0.45 falls between
								// 0.4 and 0.6 and gets color3.
								if(bckgrdColorSelector <= 0.2){
									bckgrdColor = color1;
								} else if (bckgrdColorSelector <= 0.4){
									bckgrdColor = color2;
								} else if (bckgrdColorSelector <= 0.6){
									bckgrdColor = color3;
								} else if (bckgrdColorSelector <= 0.8){
									bckgrdColor = color4;
								}else{
									bckgrdColor = color5;
								}
							}
							commenterBox.setBackgroundColor(bckgrdColor);
							
							c.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ParseQuery<ParseObject> coupleQuery = new ParseQuery<ParseObject>("Couples");
									// The couple is looked up by the objectId stored on the
									// comment; only the first match is shown, and an empty result
									// does nothing.
									coupleQuery.whereEqualTo("objectId", comment.getCoupleObjectID());
									coupleQuery.findInBackground(new FindCallback<ParseObject>() {
										
										@Override
										public void done(List<ParseObject> couples, ParseException e) {
											if(e == null){
												if(couples.size() > 0){
													displayCoupleDetails(new Couple(couples.get(0)));
												}
											} else {
												Log.e("Error getting couple from comment", e.toString());
											}
										}
									});
								}
							});
						}
					}
				} else {
					Log.e("Error fetching comments", e.toString());
				}
			}
		});
	}
	
	/**
	 * Hands the couple to CoupleResultsOverlay, passing this activity for both of its context
	 * arguments, and shows the overlay.
	 */
	private void displayCoupleDetails(Couple couple){
		CoupleResultsOverlay cro =  new CoupleResultsOverlay(couple, ProfileActivity.this, ProfileActivity.this);
		cro.displayCRO();
	}
 
    @Override
    public void onResume() {
        super.onResume();
        ParseUser currentUser = ParseUser.getCurrentUser();
        if(currentUser == null){
        	startLoginActivity();
        }
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mDrawerLayout.isDrawerOpen(mDrawerList);
		// Menu items are not changed here, so the result is whatever the superclass returns.
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncing here, after any saved state is restored, makes the drawer indicator match
        // whether the drawer is open.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance, so a tap on the home indicator opens or closes
		// the drawer instead of reaching the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)){
			return true;
		}
		boolean wasSelected;
	    switch (item.getItemId()) {
	        case R.id.logoutButton:
	        	onLogoutButtonClicked();
	            wasSelected = true;
	            break;
	        case R.id.privacy:
	        	onPrivacyButtonClicked();
	        	wasSelected = true;
	        	break;
	        case R.id.tos:
	        	onTOSButtonClicked();
	        	wasSelected = true;
	        	break;
	        case R.id.rate:
	        	onRateButtonClicked();
	        	wasSelected = true;
	        	break;
	        default:
	            // Ids not handled here go to the superclass, and its result is returned as-is.
	            wasSelected = super.onOptionsItemSelected(item);
	    }
	    return wasSelected;
	}
	
	private void onPrivacyButtonClicked() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://pear-app.example/privacy/"));
		startActivity(browserIntent);		
	}
	
	private void onTOSButtonClicked() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://pear-app.example/terms/"));
		startActivity(browserIntent);		
	}
	
	/**
	 * CLEAR_TOP removes any activities above an existing LoginActivity instance in the task, and
	 * NEW_TASK lets it start in its own task.
	 */
	private void startLoginActivity(){
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_menu, menu);
		return true;
	}
    
    private void onLogoutButtonClicked(){
    	// Clears static state held by CouplesActivity so the next user does not see the previous
    	// user's data.
    	CouplesActivity.malesMap = null;
    	CouplesActivity.femalesMap = null;
		ParseUser.logOut();
		Session fbs = Session.getActiveSession();
		// When no Facebook session is active, one is created and made active so its token
		// information can still be closed and cleared.
		if (fbs == null)
		{
			fbs = new Session(ProfileActivity.this);
			Session.setActiveSession(fbs);
		}
		fbs.closeAndClearTokenInformation();
		startLoginActivity();
    }
    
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
    
    private void onWishlistButtonClicked(){
    	Intent intent = new Intent(this, WishlistActivity.class);
		intent.putExtra("friendsIds", friendsIds);
		intent.putExtra("smartPosition", smartPosition);
        startActivity(intent);
    }
    
    private void onRateButtonClicked(){
    	// First tries the store app through the market scheme; if no activity handles it, the
    	// catch opens the same store page in a browser.
    	Uri uri = Uri.parse("market://details?id=" + getPackageName());
    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    	// NO_HISTORY keeps the store screen out of the back stack, and the other two flags make it
    	// open in a separate task that is cleared when that task is reset.
    	goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
    	     Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
    	     Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    	try {
    		startActivity(goToMarket);
    	} catch (ActivityNotFoundException e) {
    		startActivity(new Intent(Intent.ACTION_VIEW,
    	        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
    	}
    }
    
    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Forwards the tapped row's position to selectItem.
            selectItem(position);
        }
    }
    
    /** Opens the activity for the tapped drawer item */
    private void selectItem(int position) {
        // Marks the row as checked and closes the drawer before starting the next screen;
        // positions other than 0 to 3 only do this.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList); //close drawer when item is tapped
        if(position == 0){
        	// Position 0 starts a new ProfileActivity rather than staying on this one, passing the
        	// same extras along.
        	onProfileButtonClicked();
        } else if(position == 1){
        	onWishlistButtonClicked();
        } else if (position == 2){
        	onCommunitiesButtonClicked();
        } else if (position == 3){
        	onCouplesButtonClicked();
        }
    }
    
    private boolean internetCheck(){
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Returns false when there is no active network, or when there is one that is not
		// connected.
		if(connectivity.getActiveNetworkInfo() == null || !connectivity.getActiveNetworkInfo().isConnected()){
			return false;
		}
		
		return true;
	}
    
    private void loadFonts(){
        // Loads fonts from the app's assets; fontSofia is applied to comment initials.
        fontSofia = Typeface.createFromAsset(getAssets(), "SofiaProLight.otf");
		fontMuseo = Typeface.createFromAsset(getAssets(), "Museo_Slab_500_2.otf");
	}
    
    private void getScreenSize(){
		// Reads the default display's size in pixels; screenHeight is later used to size the
		// commenter boxes.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();	
		screenHeight = display.getHeight();
	}
}
