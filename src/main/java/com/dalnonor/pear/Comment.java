/*
 * Models a user's comment on a couple and moves it to and from the Parse "Comments" class. One
 * constructor builds a new comment from a Couple and the current ParseUser. The other copies
 * stored fields out of a fetched ParseObject. When the couple has no Parse id yet, the first
 * constructor saves the couple and then looks the id up asynchronously, with saving and outOfDate
 * marking that gap. toParseComment and saveToParse write the fields under the same keys the second
 * constructor reads.
 */
package com.dalnonor.pear;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class Comment {
	/**
	 * Copied from the Couple and the current user at construction; coupleObjectID may stay null
	 * until the background lookup started in the constructor succeeds.
	 */
	private String text, authorFBID, authorName, authorObjectID, coupleFemaleName, coupleMaleName, coupleFemaleID,
			coupleMaleID, coupleObjectID, coupleURL;
	/**
	 * 1 if the author had already liked the couple when commenting, -1 otherwise; a stored value
	 * is read back as-is.
	 */
	private int authorLiked;
	/**
	 * saving is true only while the couple's id is being looked up; outOfDate marks that
	 * coupleObjectID was missing when the comment was built or serialized.
	 */
	private boolean saving, outOfDate;
	
	private ArrayList<String> likers;

	/* Utility Constructor */
	Comment(String text, final Couple couple) {
		this.text = text;
		outOfDate = false;
		
		// Passing null makes getParseId return the known id, or null without saving anything.
		coupleObjectID = couple.getParseId(null);
		if (coupleObjectID == null) {
			saving = true;
			outOfDate = true;
			
			// saveToParse with a supplied callback does not store the new id on the Couple, so
			// this callback queries Couples by the male and female ids and takes the first match's
			// objectId.
			couple.saveToParse(new SaveCallback()
					{
						@Override
						public void done(ParseException e) {
							ParseQuery<ParseObject> coupleForIdQuery = new ParseQuery<ParseObject>("Couples");
							coupleForIdQuery.whereEqualTo("Male", couple.getMale());
							coupleForIdQuery.whereEqualTo("Female", couple.getFemale());
							
							coupleForIdQuery.findInBackground(new FindCallback<ParseObject>() {
								public void done(List<ParseObject> c, ParseException e) {
									if (e == null) {
										// Only a hit clears saving and outOfDate; an empty result
										// or an error logs and leaves both true.
										if (c.size() > 0) {
											coupleObjectID = c.get(0).getObjectId();
											saving = false;
											outOfDate = false;
										} else {
											Log.e("When creating comment", "Couldn't fetch coupleObjectID");
										}
									} else {
										Log.e("Error fetching Couple when creating Comment", e.toString());
									}
								}
							});
						}
			});
		}
		
		if (couple.getAlreadyLiked())
			authorLiked = 1;
		else
			authorLiked = -1;
		
		// Requires a logged-in user, since its fields are read directly.
		ParseUser currUser = ParseUser.getCurrentUser();
		authorFBID = currUser.getString("FBID");
		authorName = currUser.getString("Name");
		authorObjectID = currUser.getObjectId();
		
		coupleFemaleName = couple.getFemaleName();
		coupleMaleName = couple.getMaleName();
		coupleFemaleID = couple.getFemale();
		coupleMaleID = couple.getMale();
		
		// Unlike Couple.getCoupleURL, this points at the redirect page, with the two ids appended
		// as query parameters.
		coupleURL = "http://couples-redirect.example/redirect.html?male=" +
				couple.getMale() + "&female=" + couple.getFemale();
	}
	
	/* Canonical Constructor */
	Comment (ParseObject comment) {
		// Reads the same keys toParseComment writes; saving stays false and likers stays null
		// because neither is stored under these keys.
		text = comment.getString("Text");
		outOfDate = false;
		coupleObjectID = comment.getString("coupleObjectID");
		authorLiked = comment.getInt("authorLiked");
		authorFBID = comment.getString("AuthorFBID");
		authorName = comment.getString("AuthorName");
		authorObjectID = comment.getString("AuthorObjectID");
		coupleFemaleName = comment.getString("coupleFemaleName");
		coupleMaleName = comment.getString("coupleMaleName");
		coupleFemaleID = comment.getString("FemaleID");
		coupleMaleID = comment.getString("MaleID");
		coupleURL = comment.getString("coupleURL");
	}
	
	public String getContents() {
		return text;
	}

	public int getAuthorLiked() {
		return authorLiked;
	}

	public String getText() {
		return text;
	}
	
	public boolean isSaving() {
		return saving;
	}
	
	public boolean isOutOfDate() {
		return outOfDate;
	}

	public String getCoupleObjectID() {
		return coupleObjectID;
	}

	public String getAuthorFBID() {
		return authorFBID;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getAuthorObjectID() {
		return authorObjectID;
	}

	public String getCoupleURL() {
		return coupleURL;
	}

	public String getCoupleFemaleName() {
		return coupleFemaleName;
	}

	public String getCoupleMaleName() {
		return coupleMaleName;
	}

	public ArrayList<String> getLikers() {
		return likers;
	}
	
	/**
	 * Builds an unsaved Comments object. While the couple id is still being fetched, the
	 * coupleObjectID key is left out and outOfDate is set to true.
	 */
	public ParseObject toParseComment() {
		ParseObject parseComment = new ParseObject("Comments");
		
		parseComment.put("Text", text);
		if (!isSaving()) {
			parseComment.put("coupleObjectID", coupleObjectID);
		} else {
			outOfDate = true;
		}
		parseComment.put("authorLiked", authorLiked);
		parseComment.put("coupleURL", coupleURL);
		parseComment.put("coupleMaleName", coupleMaleName);
		parseComment.put("coupleFemaleName", coupleFemaleName);
		parseComment.put("FemaleID", coupleFemaleID);
		parseComment.put("MaleID", coupleMaleID);
		parseComment.put("AuthorFBID", authorFBID);
		parseComment.put("AuthorObjectID", authorObjectID);
		parseComment.put("AuthorName", authorName);
		// Likers is written only when a list is present, converted to an array.
		if (likers != null) 
			parseComment.put("Likers", likers.toArray());
		
		return parseComment;
	}
	
	/**
	 * Writes the same fields as toParseComment but always includes coupleObjectID, whatever its
	 * current value. It saves in the background and only logs an error, without retrying.
	 */
	public void saveToParse() {
		ParseObject parseComment = new ParseObject("Comments");
		
		parseComment.put("Text", text);
		parseComment.put("coupleObjectID", coupleObjectID);
		parseComment.put("authorLiked", authorLiked);
		parseComment.put("coupleURL", coupleURL);
		parseComment.put("coupleMaleName", coupleMaleName);
		parseComment.put("coupleFemaleName", coupleFemaleName);
		parseComment.put("FemaleID", coupleFemaleID);
		parseComment.put("MaleID", coupleMaleID);
		parseComment.put("AuthorFBID", authorFBID);
		parseComment.put("AuthorObjectID", authorObjectID);
		parseComment.put("AuthorName", authorName);
		if (likers != null) 
			parseComment.put("Likers", likers.toArray());
		
		parseComment.saveInBackground(new SaveCallback(){

			@Override
			public void done(ParseException e) {
				if (e != null) {
					Log.e("Error saving comment", e.toString());
				}
			}
			
		});
	}
}
