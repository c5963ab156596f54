/*
 * Shows a vote-results overlay for one couple: the approval percentage with a sliding meter, both
 * profile pictures, shortened names, a random quote chosen by percentage band, and the couple's
 * comments. It also lets the user add comments, send Facebook requests and dismiss the overlay.
 * displayCRO starts CROTask; its doInBackground fills the overlay layout, and its onPostExecute
 * shows the dialog, starts the animations and wires the buttons. New comments from createComment,
 * and in Normal mode the voted couple, are queued in couplesToSave and commentsToSave. Dismissing
 * starts burstSave, which copies and clears both queues, saves them to Parse and then updates the
 * current user's liked and disliked relations. The operatingMode string decides who owns the
 * layout and dialog: Lookup inflates and builds its own, Normal uses those passed in.
 */
package com.dalnonor.pear;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pkmmte.view.CircularImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CoupleResultsOverlay {
	private Couple couple;
	private Context context;
	private Activity activity;
	private Typeface fontSofia, fontMuseo;
	/**
	 * Passed in for Normal mode; in Lookup mode it stays null until onPostExecute builds it, so
	 * nothing may use it earlier in that mode.
	 */
	private AlertDialog alertDialog;
	/**
	 * percentage is written in doInBackground and read in onPostExecute; screenWidth and
	 * screenHeight are whole-display pixels from getScreenSize and scale the proportional sizes
	 * set here.
	 */
	private int percentage, screenWidth, screenHeight;
	/**
	 * vote is compared against "like" and "dislike", and anything else, such as the "none" of
	 * Lookup mode, takes the liked window animation; operatingMode is "Lookup" or "Normal" and is
	 * compared by string in several places.
	 */
	private String vote, operatingMode;
	private LinearLayout overlayLL;
	/**
	 * Queues filled from UI click handlers and emptied by burstSave; each burst copies and then
	 * clears them, so entries added after that copy wait for the next dismiss.
	 */
	private ArrayList<Couple> couplesToSave;
	private ArrayList<Comment> commentsToSave;
	
	/**
	 * Lookup mode: there is no vote, and CROTask later creates the overlay layout and the dialog
	 * itself.
	 */
	public CoupleResultsOverlay(Couple c, Context ct, Activity a) {
		couple = c;
		context = ct;
		activity = a;
		vote = "none";
		operatingMode = "Lookup";
		// Fonts and screen size are loaded here because CROTask and animatePercentage read them.
		loadFonts();
		getScreenSize();
		couplesToSave = new ArrayList<Couple>();
		commentsToSave = new ArrayList<Comment>();
	}
	
	/**
	 * Normal mode: the caller has already inflated the overlay into ll and built ad around it, and
	 * v is the vote just cast.
	 */
	public CoupleResultsOverlay(Couple c, Context ct, Activity a, String v, AlertDialog ad, LinearLayout ll) {
		couple = c;
		context = ct;
		activity = a;
		vote = v;
		operatingMode = "Normal";
		alertDialog = ad;
		overlayLL = ll;
		loadFonts();
		getScreenSize();
		couplesToSave = new ArrayList<Couple>();
		commentsToSave = new ArrayList<Comment>();
	}
	
	/**
	 * A fresh CROTask is made on each call because an AsyncTask instance can be executed only
	 * once.
	 */
	public void displayCRO() {
		CROTask croTask = new CROTask();
		croTask.execute();
	}
	
	public class CROTask extends AsyncTask<Object, Integer, Long> {
	    @Override
	    protected Long doInBackground(Object... objects) {
	    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	    	// In Lookup mode the layout is inflated here with no parent; onPostExecute later sets
	    	// it as the dialog's view.
	    	if(operatingMode.equals("Lookup")) {
		    	LayoutInflater inflater = activity.getLayoutInflater();
		    	overlayLL = (LinearLayout) inflater.inflate(R.layout.couple_results_overlay, null);
	    	}
	    	
	    	// Get couple info
	    	int ups = couple.getUpvotes();
	    	int totalVotes = ups + couple.getDownvotes();
	    	// The percentage is rounded down. For example, 7 up and 3 down give 0.7 × 100 = 70.
	    	// With no votes, 0.0/0 is NaN, and the int cast makes it 0.
	    	percentage = (int)(((double)ups / totalVotes) * 100);
	    	String maleName = couple.getMaleName();
	    	String femaleName = couple.getFemaleName();
	    	TextView maleText = (TextView) overlayLL.findViewById(R.id.leftName);
	    	TextView femaleText = (TextView) overlayLL.findViewById(R.id.rightName);
	    	
	    	// Load and resize photos
	    	try {
	    		// Pictures are one eighth of the screen height, e.g. 240 px on a 1920 px display;
	    		// the same value is used both in the request and as the view size.
	    		int picDim = (int)(0.125*screenHeight);
	    		// Builds the profile-picture request for each user id under the base from the
	    		// graph_url string resource, asking for a square of picDim pixels.
	    		URL maleUrl = new URL(context.getString(R.string.graph_url)
		    			+ couple.getMale()
		    			+ "/picture?height="
		    			+ picDim
		    			+ "&width="
		    			+ picDim
		    			+ "&type=normal");
		    	URL femaleUrl = new URL(context.getString(R.string.graph_url)
		    			+ couple.getFemale()
		    			+ "/picture?height="
		    			+ picDim
		    			+ "&width="
		    			+ picDim
		    			+ "&type=normal");
		    	// The content of each URL is cast to an InputStream; both downloads are opened
		    	// before either bitmap is decoded.
		    	InputStream maleIn = (InputStream)maleUrl.getContent();
		    	InputStream femaleIn = (InputStream)femaleUrl.getContent();
		    	CircularImageView malePic = (CircularImageView)overlayLL.findViewById(R.id.leftImage);
		    	CircularImageView femalePic = (CircularImageView)overlayLL.findViewById(R.id.rightImage);
		    	malePic.getLayoutParams().height = picDim;
		    	malePic.getLayoutParams().width = picDim;
		    	femalePic.getLayoutParams().height = picDim;
		    	femalePic.getLayoutParams().width = picDim;
		    	// Streams are closed only after decoding, since decodeStream reads from them.
		    	Bitmap maleBm = BitmapFactory.decodeStream(maleIn);
		    	Bitmap femaleBm = BitmapFactory.decodeStream(femaleIn);
		    	maleIn.close();
		    	femaleIn.close();
		    	malePic.setImageBitmap(maleBm);
		    	femalePic.setImageBitmap(femaleBm);
		    	
		    	// Set picture margins
		        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)malePic.getLayoutParams();
		        params.setMargins((int)(0.05*screenWidth), 0, 0, 0);
		        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams)femalePic.getLayoutParams();
		        params2.setMargins(0, 0, (int)(0.05*screenWidth), 0);
		        malePic.requestLayout();
		        femalePic.requestLayout();
	    	} catch (Exception e) {
	    		Log.e("Exception getting user profile picture", e.toString());
	    	}
	    	
	    	// Adjust name display
	    	String[] maleNameSplit = maleName.split(" ");
	    	String[] femaleNameSplit = femaleName.split(" ");
	    	String maleNameShort, femaleNameShort;
	    	if(maleNameSplit.length < 2) {
	    		maleNameShort = maleNameSplit[0];
	    	} else {
	    		maleNameShort = maleNameSplit[0] + " " + maleNameSplit[maleNameSplit.length - 1].charAt(0) + ".";
	    	}
	    	if(femaleNameSplit.length < 2) {
	    		femaleNameShort = femaleNameSplit[0];
	    	} else {
	    		femaleNameShort = femaleNameSplit[0] + " " + femaleNameSplit[femaleNameSplit.length - 1].charAt(0) + ".";
	    	}
	    	maleText.setText(maleNameShort);
	    	femaleText.setText(femaleNameShort);
	    	maleText.setTypeface(fontSofia, Typeface.ITALIC);
	    	femaleText.setTypeface(fontSofia, Typeface.ITALIC);
	        
	        // Calculate pixel sizes for Views
	        overlayLL.findViewById(R.id.commentsSection).getLayoutParams().height = (int)(0.48*screenHeight);
	        overlayLL.findViewById(R.id.coupleSection).getLayoutParams().height = (int)(0.42*screenHeight);
	        overlayLL.findViewById(R.id.commentsBar).getLayoutParams().height = (int)(0.136*screenHeight);
	        overlayLL.findViewById(R.id.pictureMarginTop).getLayoutParams().height = (int)(0.05*screenHeight);
	        overlayLL.findViewById(R.id.pictureMarginBottom).getLayoutParams().height = (int)(0.02*screenHeight);
	        
	        // Make a quote!
	        if((couple.getUpvotes() + couple.getDownvotes()) >= 3) {
		        // choose is in [0, 1) and picks within the band. For example, percentage 70 falls
		        // in the 66–83 band, and choose 0.5 passes the 0.6 test, giving that band's third
		        // quote.
		        double choose = Math.random();
		        String quote;
		        if(percentage <= 17) { // From 0 to 17
		        	if(choose <= 0.25) {
		        		quote = "Probability of happening: fetch.";
		        	} else if(choose <= 0.5) {
		        		quote = "<3...people approve.";
		        	} else if(choose <= 0.75) {
		        		quote = "The odds: 3720:1";
		        	} else {
		        		quote = "The tribe has spoken";
		        	}
				} else if(percentage <= 34) { // From 18 to 34
					if(choose <= 0.14) {
						quote = "Meh.";
					} else if(choose <= 0.28) {
						quote = "It's raining downvotes!";
					} else if(choose <= 0.42) {
						quote = "k.";
					} else if(choose <= 0.57) {
						quote = "Haters...";
					} else if(choose <= 0.71) {
						quote = "The odds are NEVER in our favor.";
					} else if(choose <= 0.85) {
						quote = "Level: Taylor Swift + guy from Blank Space.";
					} else {
						quote = "As compatible as an Apple device and literally anything else.";
					}
					
				} else if(percentage <= 65) { // From 35 to 65
					if(choose <= 0.17) {
						quote = "Jury's still out.";
					} else if(choose <= 0.33) {
						quote = ":K";
					} else if(choose <= 0.5) {
						quote = "If social approval were grades, we'd have a messed up academic system.";
					} else if(choose <= 0.67) {
						quote = "Not bad. Not great...";
					} else if(choose <= 0.84) {
						quote = "Steal our quotes for YikYak. It's ok. What can we do?";
					} else {
						quote = "Level: A protagonist and secondary love interest.";
					}
					
				} else if(percentage <= 83) { // From 66 to 83
					if(choose <= 0.2) {
						quote = ";)";
					} else if(choose <= 0.4) {
						quote = "Not bad.";
					} else if(choose <= 0.6) {
						quote = "A solid pearing.";
					} else if(choose <= 0.8) {
						quote = ":D";
					} else {
						quote = "Level: Cleopatra + Julius Caesar.";
					}
					
				} else if(percentage <= 95) { // From 84 to 95
					if(choose <= 0.14) {
						quote = "Like pears in a pod.";
					} else if(choose <= 0.28) {
						quote = "<3";
					} else if(choose <= 0.42) {
						quote = "These two...";
					} else if(choose <= 0.57) {
						quote = "Votes don't lie.";
					} else if(choose <= 0.71) {
						quote = "Level: Romeo + Juliet";
					} else if(choose <= 0.85) {
						quote = "Level: Cyrano + Roxane";
					} else {
						quote = "Level: Cleopatra + Marc Antony";
					}
					
				} else { // Over 95
					if(choose <= 0.125) {
						quote = "A pearfect match!";
					} else if(choose <= 0.25) {
						quote = "A match without pearallel.";
					} else if(choose <= 0.375) {
						quote = "Together, forever, always... because we said so.";
					} else if(choose <= 0.5) {
						quote = "Most likely already dating.";
					} else if(choose <= 0.625) {
						quote = "Level: Gollum and the One Ring.";
					} else if(choose <= 0.75) {
						quote = "Level: peanut butter and Nutella.";
					} else if(choose <= 0.875) {
						quote = "Level: George Washington + Freedom";
					} else {
						quote = "Level: Hunter Anjou + Alexis Forelle.";
					}
					
				} 
		        TextView quoteView = (TextView) overlayLL.findViewById(R.id.quote);
		        quoteView.setText("\"" + quote + "\"");
		        quoteView.setTypeface(fontSofia, Typeface.ITALIC);
	        } else {
	        	overlayLL.findViewById(R.id.quote).setVisibility(View.INVISIBLE);
	        }
	        
	        // Lookup mode returns to profile; Normal mode tints the section on dislike
	        Button dismissResults = (Button) overlayLL.findViewById(R.id.dismissResults);
	        // Any mode other than Normal swaps in the return-to-profile background; in Normal mode
	        // only a dislike changes anything, tinting the couple section red.
	        if(!operatingMode.equals("Normal")) {
	        	dismissResults.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.return_to_profile));
	        } else {
	        	if(vote.equals("dislike")) {
	        		overlayLL.findViewById(R.id.coupleSection).setBackgroundColor(Color.parseColor("#FFEC4C3C"));
	        	}
	        }
	        
	        // Get couple comments and show them
	        couple.fetchComments(new FindCallback<ParseObject>(){
				public void done(List<ParseObject> results, ParseException e) {
					if(e == null) {	
						// An empty result adds a placeholder image with id chooseMessage, which
						// createComment finds and removes before adding the first real row.
						if(results.size() > 0) {
							ArrayList<Comment> comments = new ArrayList<Comment>();
							for(ParseObject parseComment: results) {
								comments.add(new Comment(parseComment));
							}
							if(comments != null) {
				                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				                LinearLayout commentsLL = (LinearLayout)overlayLL.findViewById(R.id.commentsLL);

				                for(int i = 0; i < comments.size(); i++) {
				                    Comment comment = comments.get(i);
				                    LinearLayout ll;
				                    // Rows alternate by 1-based position: the first, third and
				                    // fifth use comment_odd, and the second and fourth use
				                    // comment_even.
				                    if((i + 1) % 2 == 0) {
				                        // With attachToRoot true, inflate returns commentsLL
				                        // itself, not the new row, so the row just added is its
				                        // last child, after any that the user added meanwhile.
				                        ll = (LinearLayout)inflater.inflate(R.layout.comment_even, commentsLL,true);
				                    } else {
				                        ll = (LinearLayout)inflater.inflate(R.layout.comment_odd, commentsLL,true);
				                    }
				                    LinearLayout c = (LinearLayout)ll.getChildAt(ll.getChildCount() - 1);
				            
									TextView cInitials = (TextView)c.findViewById(R.id.commenterInitials);

				                    // Initials are the first letter of the first word, plus the
				                    // first letter of the last word when there are two or more
				                    // words.
				                    String[] authorName = comment.getAuthorName().split(" ");
				                    String authorInitials;
				                    if(authorName.length < 2) {
				                        authorInitials = "" + authorName[0].charAt(0);
				                    } else {
				                        authorInitials = "" + authorName[0].charAt(0) + authorName[authorName.length - 1].charAt(0);
				                    }
				                    cInitials.setText(authorInitials);
				                    cInitials.setTypeface(fontSofia);
				                    
				                    TextView cText = (TextView)c.findViewById(R.id.commentText);
				                    Log.d("Comment info", comment.getText());
				                    cText.setText(comment.getText());
				                    cText.setTextColor(Color.BLACK);

				                    // Resize commenter box
				                    RelativeLayout commenterBox = (RelativeLayout) c.findViewById(R.id.commenterBox);
				                    // The initials box is a square of 11.5% of the screen height,
				                    // e.g. 220 px on 1920.
				                    int boxSideLength = (int)(screenHeight*0.115);
				                    commenterBox.getLayoutParams().height = boxSideLength;
				                    commenterBox.getLayoutParams().width = boxSideLength;
				                    
				                    // Set text and box colors
				                    double textSelector = Math.random();
				                    double bgSelector = Math.random();
				                    int c1, c2, c3, c4, c5, c6, bgColor;
				                    if(textSelector >= 0.5) {
				                    	// Prepare background colors
					                    c1 = Color.parseColor("#FFEF4836"); // Pomegranate
				        	            c2 = Color.parseColor("#FFD2527F"); // Pink-ish
				        	            c3 = Color.parseColor("#FF663399"); // Amethyst
				        	            c4 = Color.parseColor("#FF4183D7"); // Blue
				        	            c5 = Color.parseColor("#FF87D37C"); // Green
				        	            c6 = Color.parseColor("#FFE87E04"); // Pumpkin	
					        	        if(bgSelector <= 0.17) {
				        	            	bgColor = c1;
				        	            } else if(bgSelector <= 0.33) {
				        	            	bgColor = c2;
				        	            } else if(bgSelector <= 0.49) {
				        	            	bgColor = c3;
				        	            } else if(bgSelector <= 0.66) {
				        	            	bgColor = c4;
				        	            } else if(bgSelector <= 0.83) {
				        	            	bgColor = c5;
				        	            } else {
				        	            	bgColor = c6;
				        	            }
				                    } else {
				                    	cInitials.setTextColor(Color.BLACK);
				                    	// Prepare background colors
				        	            c1 = Color.parseColor("#FFBE90D4"); // Violet
				        	            c2 = Color.parseColor("#FF81CFE0"); // Pretty blue
				        	            c3 = Color.parseColor("#FF87D37C"); // Green
				        	            c4 = Color.parseColor("#FFF4D03F"); // Light yellow
				        	            c5 = Color.parseColor("#FFE08283"); // Red-ish
				        	            if(bgSelector <= 0.2) {
				        	            	bgColor = c1;
				        	            } else if(bgSelector <= 0.4) {
				        	            	bgColor = c2;
				        	            } else if(bgSelector <= 0.6) {
				        	            	bgColor = c3;
				        	            } else if(bgSelector <= 0.8) {
				        	            	bgColor = c4;
				        	            } else {
				        	            	bgColor = c5;
				        	            }
				                    }
				                    commenterBox.setBackgroundColor(bgColor);
				                }
				            }
						} else {
					        // The placeholder is 83% of the width by 34.5% of the height, e.g. 896
					        // × 662 px on a 1080 × 1920 display.
					        LinearLayout commentsLL = (LinearLayout) overlayLL.findViewById(R.id.commentsLL);
					        ImageView noComments = new ImageView(activity);
					        noComments.setBackgroundResource(R.drawable.dark_watermark_no_comments);
					        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					        	(int)(screenWidth * 0.83),
					        	(int)(screenHeight * 0.345));
					        noComments.setLayoutParams(layoutParams);
					        // This id lets createComment find the placeholder later and remove it.
					        noComments.setId(R.id.chooseMessage);
					        commentsLL.addView(noComments);
					        noComments.requestLayout();
				         }
						
					} else {
						Log.e("Exception fetching comments", e.toString());
					}
				}
	        });
	        // The result is unused; onPostExecute only needs the fields and views set above.
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Long result) {
	    	// Only now, on the UI thread, is the Lookup dialog created around the filled layout.
	    	if(operatingMode.equals("Lookup")) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setView(overlayLL);
		    	alertDialog = builder.create();
	    	}
	        animatePercentage(percentage);
	        // Only "dislike" gets the disliked window animation; "like", "none" and any other
	        // value use the liked one.
	        if(vote.equals("like")) {
	        	alertDialog.getWindow().getAttributes().windowAnimations = R.style.CoupleLikedDialogAnimation;
	        } else if(vote.equals("dislike")) {
	        	alertDialog.getWindow().getAttributes().windowAnimations = R.style.CoupleDislikedDialogAnimation;
	        } else {
	        	alertDialog.getWindow().getAttributes().windowAnimations = R.style.CoupleLikedDialogAnimation;
	        }
	        // A dim amount of 1 darkens the screen behind the dialog fully.
	        alertDialog.getWindow().setDimAmount(1);
	        alertDialog.show();
	        final Button dismissResults = (Button) overlayLL.findViewById(R.id.dismissResults);
	        final Button addComment = (Button) overlayLL.findViewById(R.id.newComment);
	        final Button pear = (Button) overlayLL.findViewById(R.id.pear);
	        // The pear button is wired only in Normal mode; in Lookup mode it is removed from the
	        // layout rather than just hidden.
	        if(operatingMode.equals("Normal")) {
	        	pear.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			// Two request dialogs are opened, one to each person, and each names the
	        			// other person as the match.
	        			sendFBRequestDialog(couple.getMale(), couple.getFemaleName());
        				sendFBRequestDialog(couple.getFemale(), couple.getMaleName()); 
	        			Toast.makeText(context, "Let his couple know they make a good Pear!", Toast.LENGTH_LONG).show();
	        		}
	        	});

	        } else {
	        	pear.setVisibility(View.GONE);
	        }
            // OK passes the typed text to createComment; Cancel just closes the prompt.
            addComment.setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setTitle("New Comment");
	                final EditText input = new EditText(context);
	                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
	                builder.setView(input);
	                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                       String comment = input.getText().toString();
	                       createComment(comment);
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
            });
	        // Dismissing closes the dialog, queues the couple in Normal mode only, and starts a
	        // new burstSave, so Lookup mode flushes just the queued comments.
	        dismissResults.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			alertDialog.cancel();
	    			if(operatingMode.equals("Normal")) {
	    				couplesToSave.add(couple);
	    			}
	    			burstSave saver = new burstSave();
	    			saver.execute();
	    		}
	    	});
	    }
	}
	
	/**
	 * Flushes the queues in order: couples and current comments in one batch, then the user's vote
	 * relations, then comments marked out of date.
	 */
	public class burstSave extends AsyncTask<Object, Integer, Long> {
		@Override
		protected Long doInBackground(Object... params) {
			// Copies are taken and the shared lists are cleared right away, so items queued while
			// the saves run stay for the next burst.
			final ArrayList<Couple> threadedCoupleList = new ArrayList<Couple>();
			ArrayList<Comment> threadedCommentList = new ArrayList<Comment>();
			for(Couple couple: couplesToSave) {
				threadedCoupleList.add(couple);
			}
			for(Comment comment: commentsToSave) {
				threadedCommentList.add(comment);
			}
			// countToSave is how many leading entries of parseObjectsToSave are couples; the
			// callback below relies on couples being added first and in the same order as
			// threadedCoupleList.
			final int countToSave = couplesToSave.size();
			couplesToSave.clear();
			commentsToSave.clear();
			final ParseUser currentUser = ParseUser.getCurrentUser();
			final ParseRelation likesRelation = currentUser.getRelation("couplesLiked");
    		final ParseRelation dislikesRelation = currentUser.getRelation("couplesDisliked");
    		final ArrayList<ParseObject> parseObjectsToSave = new ArrayList<ParseObject>();
    		final ArrayList<Comment> saveLater = new ArrayList<Comment>();
			for(Couple c: threadedCoupleList) {
				parseObjectsToSave.add(c.toParseCouple());
			}
			// Out-of-date comments are held back and saved only after the user save finishes.
			for(Comment c: threadedCommentList) {
				if(c.isOutOfDate()) {
					saveLater.add(c);
				} else {
					parseObjectsToSave.add(c.toParseComment());
				}
			}
			// When the save failed, the relations are left as they are and the user is not saved.
			ParseObject.saveAllInBackground(parseObjectsToSave, new SaveCallback() {
    			@Override
    			public void done(ParseException pe) {
    				if(pe != null) {
    					Log.e("Error in burst save", pe.toString());
    					return;
    				}
    				ParseUser currentUser = ParseUser.getCurrentUser();
    				// Each saved couple is moved into one relation: liked adds it to likes and
    				// removes it from dislikes, disliked does the opposite, and a couple flagged
    				// as neither is only logged.
    				for(int i = 0; i < countToSave; i++) {
						Couple c = threadedCoupleList.get(i);
						ParseObject p = parseObjectsToSave.get(i);
						if(c.getAlreadyLiked()) {
						    likesRelation.add(p);
						    dislikesRelation.remove(p);
						} else if(c.getAlreadyDisliked()) {
						    dislikesRelation.add(p);
						    likesRelation.remove(p);
						} else {
							Log.e("Error in burst save", "Couldn't determine whether couple liked or disliked");
						}
					}
    				// The user is saved to store the relation changes; the deferred comments are
    				// saved in its callback whether or not that save reported an error.
    				currentUser.saveInBackground(new SaveCallback() {
       					public void done(ParseException e) {
       						if(e != null) {
       							Log.e("Error saving user with voted couple", e.toString());
       						}
       						Log.d("Saved user", "Added couple voted on");
       						
       						// Save the out-of-date comments after the user
       						ArrayList<ParseObject> commentsToSave = new ArrayList<ParseObject>();
                			for(Comment c: saveLater) {
                				commentsToSave.add(c.toParseComment());
                			}
       						ParseObject.saveAllInBackground(commentsToSave);
       					}
			        });
    			}
			});
			// Returns at once; the saves finish later in their callbacks.
			return 0L;
    	}
    	@Override
	    protected void onProgressUpdate(Integer... progress) {
	    }
	     
	    @Override
	    protected void onPostExecute(Long result) {	    	
	    }
	}
	
	/**
	 * Queues the comment for the next burst save and shows it at once as a new row, so it appears
	 * before anything is saved.
	 */
	private void createComment(String text) {
		// Update ArrayList queued to send to Parse
        final Comment comment = new Comment(text, couple);
        commentsToSave.add(comment);
	
		// Get authenticated user's name
	    final ParseUser currentUser = ParseUser.getCurrentUser();
	    
	
	    // Go to comments section and remove the no-comments placeholder
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout commentsLL = (LinearLayout) overlayLL.findViewById(R.id.commentsLL);
			
		// The placeholder is removed before the children are counted, so it does not shift the
		// odd/even choice.
		if(commentsLL.findViewById(R.id.chooseMessage) != null) {
	        commentsLL.removeView(commentsLL.findViewById(R.id.chooseMessage));
		}
	
	    //Inflate a new instance of the XML layout and grab it
	    LinearLayout ll;
	    // With n existing rows, the new row is number n + 1, so an odd count gives comment_even,
	    // matching the alternation in the fetch callback.
	    if((commentsLL.getChildCount() % 2) != 0) {
	        ll = (LinearLayout)inflater.inflate(R.layout.comment_even, commentsLL, true);
	    } else {
	        ll = (LinearLayout)inflater.inflate(R.layout.comment_odd, commentsLL, true);
	    }
	    // As in the fetch callback, inflate returned commentsLL, so the new row is its last child.
	    LinearLayout c = (LinearLayout)ll.getChildAt(ll.getChildCount() - 1);
	       
	    // Fill in commenter initials
	    TextView cInitials = (TextView)c.findViewById(R.id.commenterInitials);
	    // Initials come from the current user's "Name" field, by the same first-and-last rule as
	    // fetched comments.
	    String[] authorName = currentUser.getString("Name").split(" ");
	    String authorInitials;
	    if(authorName.length < 2) {
	        authorInitials = "" + authorName[0].charAt(0);
	    } else {
	        authorInitials = "" + authorName[0].charAt(0) + authorName[authorName.length - 1].charAt(0);
	    }
	    cInitials.setText(authorInitials);
	    cInitials.setTypeface(fontSofia);
	    
	    // Fill in comment text
	    TextView cText = (TextView)c.findViewById(R.id.commentText);
	    cText.setText(text);
	    cText.setTextColor(Color.BLACK);
	       
	    // Resize commenter box
	    RelativeLayout commenterBox = (RelativeLayout) c.findViewById(R.id.commenterBox);
	    int boxSideLength = (int)(screenHeight*0.115);
	    commenterBox.getLayoutParams().height = boxSideLength;
	    commenterBox.getLayoutParams().width = boxSideLength;
        
	    // Set text and box colors
	    double textSelector = Math.random();
	    double bgSelector = Math.random();
	    int c1, c2, c3, c4, c5, c6, bgColor;
	    if(textSelector >= 0.5) {
	    	// Prepare background colors
		    c1 = Color.parseColor("#FFEF4836"); // Pomegranate
		    c2 = Color.parseColor("#FFD2527F"); // Pink-ish
		    c3 = Color.parseColor("#FF663399"); // Amethyst
		    c4 = Color.parseColor("#FF4183D7"); // Blue
		    c5 = Color.parseColor("#FF87D37C"); // Green
		    c6 = Color.parseColor("#FFE87E04"); // Pumpkin	
	        if(bgSelector <= 0.17) {
	        	bgColor = c1;
	        } else if(bgSelector <= 0.33) {
	        	bgColor = c2;
	        } else if(bgSelector <= 0.49) {
	        	bgColor = c3;
	        } else if(bgSelector <= 0.66) {
	        	bgColor = c4;
	        } else if(bgSelector <= 0.83) {
	        	bgColor = c5;
	        } else {
	        	bgColor = c6;
	        }
	    } else {
	    	// Text color black for background colors
	    	cInitials.setTextColor(Color.BLACK);
	    	
	    	// Prepare background colors
		    c1 = Color.parseColor("#FFBE90D4"); // Violet
		    c2 = Color.parseColor("#FF81CFE0"); // Pretty blue
		    c3 = Color.parseColor("#FF87D37C"); // Green
		    c4 = Color.parseColor("#FFF4D03F"); // Light yellow
		    c5 = Color.parseColor("#FFE08283"); // Red-ish
		    if(bgSelector <= 0.2) {
	        	bgColor = c1;
	        } else if(bgSelector <= 0.4) {
	        	bgColor = c2;
	        } else if(bgSelector <= 0.6) {
	        	bgColor = c3;
	        } else if(bgSelector <= 0.8) {
	        	bgColor = c4;
	        } else {
	        	bgColor = c5;
	        }
	    }
	    commenterBox.setBackgroundColor(bgColor);
	}
	
	/**
	 * Starts the count-up of the percentage text and slides the two meter halves toward each other
	 * by a distance proportional to the percentage.
	 */
	private void animatePercentage(int percentage) {
		LinearLayout pearLeft = (LinearLayout)overlayLL.findViewById(R.id.pearLeft);
		LinearLayout pearRight = (LinearLayout)overlayLL.findViewById(R.id.pearRight);
		TextView percentView = (TextView)overlayLL.findViewById(R.id.percentage);
		percentView.setTypeface(fontMuseo);

	    // Animate percentage
	    Handler handler = new Handler();
	    TextUpdateRunnable textUpdateRunnable = new TextUpdateRunnable(handler, percentView, percentage);
	    handler.post(textUpdateRunnable);
	    
	    // Animate meters
	    float slideDistance = percentage * .00165f * screenWidth;
	    Animation slideRight = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, slideDistance, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
	    slideRight.setDuration(2000);
	    // Fill-after keeps each half at its end position after the two-second slide instead of
	    // snapping back.
	    slideRight.setFillAfter(true);
	    slideRight.setFillEnabled(true);
	    Animation slideLeft = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -slideDistance, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
	    slideLeft.setDuration(2000);
	    slideLeft.setFillAfter(true);
	    slideLeft.setFillEnabled(true);
	    
	    pearLeft.startAnimation(slideRight);
	    pearRight.startAnimation(slideLeft);
	}
	
	/**
	 * Opens a Facebook app-request web dialog for the active session, addressed to id with a
	 * message naming matchName, and reports the outcome in a toast.
	 */
	private void sendFBRequestDialog(final String id, String matchName) {
	    Bundle params = new Bundle();
	    params.putString("message", "Your friends think you make a good Pear with " + matchName + "!");
	    params.putString("to", id);
	    params.putString("id", "YOUR_FACEBOOK_APP_ID");

	    WebDialog requestsDialog = (
	        new WebDialog.Builder(context, Session.getActiveSession(), "apprequests", params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values, FacebookException error) {
	                    if (error != null) {
	                        if (error instanceof FacebookOperationCanceledException) {
	                        	Toast.makeText(context, "Request cancelled", Toast.LENGTH_SHORT).show();
	                        } else {
	                        	Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
	                        }
	                    } else {
	                        // With no error, a returned request id means the request was sent; its
	                        // absence is reported as cancelled, the same as a cancel error.
	                        final String requestId = values.getString("request");
	                        if (requestId != null) {
	                        	Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
	                        } else {
	                        	Toast.makeText(context, "Request cancelled", Toast.LENGTH_SHORT).show();
	                        }
	                    }   
	                }

	            }).build();
	    requestsDialog.show();
	}
	
	/**
	 * Both typefaces are read from the app's assets; the constructors call this before any view
	 * uses the fonts.
	 */
	private void loadFonts() {
		fontSofia  = Typeface.createFromAsset(activity.getAssets(),"SofiaProLight.otf");
		fontMuseo  = Typeface.createFromAsset(activity.getAssets(),"Museo_Slab_500_2.otf");
	}
	
	/**
	 * Takes the full display size in pixels once per overlay; every proportional size here is
	 * derived from these two values.
	 */
	private void getScreenSize() {
		Display display = activity.getWindowManager().getDefaultDisplay();
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	}
}
