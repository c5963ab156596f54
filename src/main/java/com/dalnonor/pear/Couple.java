/*
 * Holds a pair of people by their Facebook ids, with profile details and vote counts, and moves
 * that data between Facebook user JSON, Parse "Couples" objects and Android Parcels. Vote state
 * lives in upvotes, downvotes and the two already-liked flags, which upvote and downvote keep
 * consistent. getScore and getSmartMatchScore derive rankings from the votes and from the school,
 * location and year fields. saveToParse and toParseCouple write the keys the ParseObject
 * constructors read, and reuse parseCoupleId when it is known. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.dalnonor.pear;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Couple implements Parcelable {
	/**
	 * An empty string stands for an unknown school or location, and -1 for an unknown year;
	 * getSmartMatchScore never counts these as a match.
	 */
	private String male, female, maleName, femaleName, maleSchool, femaleSchool,
			maleLocation, femaleLocation, parseCoupleId;
	private int upvotes, downvotes, maleYear, femaleYear;
	/**
	 * After upvote, downvote or either setter, at most one of these is true.
	 */
	private boolean isAlreadyLiked, isAlreadyDisliked;
	
	// Pass in the FacebookIDs of each person along with their FB user data JSON
	Couple(String maleID, String femaleID, JSONObject maleJSON, JSONObject femaleJSON) {
		// Each field is read in its own try, so one missing key only defaults that field.
		male = maleID;
		female = femaleID;
		upvotes = 0;
		downvotes = 0;
		isAlreadyLiked = false;
		isAlreadyDisliked = false;
		
		try {
			maleName = maleJSON.getString("name");
		} catch (JSONException e) {
			maleName = "";
		}
		try {
			femaleName = femaleJSON.getString("name");
		} catch (JSONException e) {
			femaleName = "";
		}
		
		try {
			// Uses the last education entry. An empty array gives index -1, which throws
			// JSONException and falls back to the empty-string default.
			JSONArray maleEd = maleJSON.getJSONArray("education");
			maleSchool = maleEd.getJSONObject(maleEd.length()-1).getJSONObject("school").getString("id"); 
		} catch (JSONException e) {
			maleSchool = "";
		}
		try {
			JSONArray femaleEd = femaleJSON.getJSONArray("education");
			femaleSchool = femaleEd.getJSONObject(femaleEd.length()-1).getJSONObject("school").getString("id"); 
		} catch (JSONException e) {
			femaleSchool = "";
		}
		
		try {
			JSONArray maleEd = maleJSON.getJSONArray("education");
			// The year is parsed as an int from the last entry's year.name; any failure gives -1.
			maleYear = maleEd.getJSONObject(maleEd.length()-1).getJSONObject("year").getInt("name"); 
		} catch (JSONException e) {
			maleYear = -1;
		}
		try {
			JSONArray femaleEd = femaleJSON.getJSONArray("education");
			femaleYear = femaleEd.getJSONObject(femaleEd.length()-1).getJSONObject("year").getInt("name"); 
		} catch (JSONException e) {
			femaleYear = -1;
		}
		
		try {
			maleLocation = maleJSON.getJSONObject("location").getString("id");
		} catch (JSONException e) {
			maleLocation = "";
		}
		
		try {
			femaleLocation = femaleJSON.getJSONObject("location").getString("id");
		} catch (JSONException e) {
			femaleLocation = "";
		}
	}
	
	// Create an object with only the male and female ID
	Couple(String maleID, String femaleID) {
		// Only the ids are set. Names, schools and locations stay null and counts start at 0, so
		// getSmartMatchScore hits its NullPointerException branch and returns 0.
		male = maleID;
		female = femaleID;
	}
	
	// Construct object from Couple database object on Parse
	Couple(ParseObject parseCouple) {
		isAlreadyLiked = false;
		isAlreadyDisliked = false;
		try {
			// fetch blocks until the server answers. On failure the error is logged and the fields
			// are read from whatever data the object already holds.
			parseCouple.fetch();
		} catch(ParseException e) {
			Log.e("Exception getting existing couple from Parse", e.toString());
		}
		male = parseCouple.getString("Male");
		female = parseCouple.getString("Female");
		upvotes = parseCouple.getInt("Upvotes");
		downvotes = parseCouple.getInt("Downvotes");
		maleName = parseCouple.getString("MaleName");
		femaleName = parseCouple.getString("FemaleName");
		maleSchool = parseCouple.getString("MaleEducation");
		femaleSchool = parseCouple.getString("FemaleEducation");
		maleYear = parseCouple.getInt("MaleEducationYear");
		femaleYear = parseCouple.getInt("FemaleEducationYear");
		maleLocation = parseCouple.getString("MaleLocation");
		femaleLocation = parseCouple.getString("FemaleLocation");
		parseCoupleId = parseCouple.getObjectId();
		
		// Nulls become empty strings so getSmartMatchScore can call equals on them.
		if (maleSchool == null) maleSchool = "";
		if (femaleSchool == null) femaleSchool = "";
		if (maleLocation == null) maleLocation = "";
		if (femaleLocation == null) femaleLocation = "";
	}
	
	// Construct object from Couple database object on Parse; the second argument is unused
	Couple(ParseObject parseCouple, String s) {
		// Same steps as the single-argument constructor; s is never read.
		isAlreadyLiked = false;
		isAlreadyDisliked = false;
		
		try {
			parseCouple.fetch();
		} catch(ParseException e) {
			Log.e("Exception getting existing couple from Parse", e.toString());
		}
		male = parseCouple.getString("Male");
		female = parseCouple.getString("Female");
		upvotes = parseCouple.getInt("Upvotes");
		downvotes = parseCouple.getInt("Downvotes");
		maleName = parseCouple.getString("MaleName");
		femaleName = parseCouple.getString("FemaleName");
		maleSchool = parseCouple.getString("MaleEducation");
		femaleSchool = parseCouple.getString("FemaleEducation");
		maleYear = parseCouple.getInt("MaleEducationYear");
		femaleYear = parseCouple.getInt("FemaleEducationYear");
		maleLocation = parseCouple.getString("MaleLocation");
		femaleLocation = parseCouple.getString("FemaleLocation");
		parseCoupleId = parseCouple.getObjectId();
		
		if (maleSchool == null) maleSchool = "";
		if (femaleSchool == null) femaleSchool = "";
		if (maleLocation == null) maleLocation = "";
		if (femaleLocation == null) femaleLocation = "";
	}
	
	public void fetchComments(FindCallback<ParseObject> fetchCallback) {
		ParseQuery<ParseObject> commentQuery = new ParseQuery<ParseObject>("Comments");
		// Matches on the MaleID and FemaleID keys that Comment writes.
		commentQuery.whereEqualTo("MaleID", male);
		commentQuery.whereEqualTo("FemaleID", female);
		
		commentQuery.findInBackground(fetchCallback);
	}
	
	public String getMale() {
		return male;
	}
	
	public String getFemale() {
		return female;
	}
	
	public String getMaleName() {
		return maleName;
	}
	
	public String getFemaleName() {
		return femaleName;
	}
	
	public String getMaleSchool() {
		return maleSchool;
	}
	
	public String getFemaleSchool() {
		return femaleSchool;
	}
	
	public int getMaleYear() {
		return maleYear;
	}
	
	public int getFemaleYear() {
		return femaleYear;
	}
	
	public String getMaleLocation() {
		return maleLocation;
	}
	
	public String getFemaleLocation() {
		return femaleLocation;
	}
	
	public boolean getAlreadyLiked() {
		return isAlreadyLiked;
	}
	
	public boolean getAlreadyDisliked() {
		return isAlreadyDisliked;
	}
	
	public double getScore() {
		// The score is (upvotes / downvotes) squared in double division, with zero downvotes
		// treated as one; Math.pow(upvotes, 0) is always 1. For example, 6 up and 2 down gives
		// 9.0, and 4 up and 0 down gives 16.0.
		double downs = downvotes;
		
		if (downvotes == 0)
			downs = 1;
		
		return Math.pow(upvotes, 0) * Math.pow(upvotes / downs, 2);
	}
	
	public int getUpvotes() {
		return upvotes;
	}
	
	public int getDownvotes() {
		return downvotes;
	}
	
	public void upvote() {
		// Counts change only on a real transition. A repeat upvote does nothing, and switching
		// from a dislike adds one upvote and removes one downvote, so 3 up 5 down becomes 4 up 4
		// down.
		if (!isAlreadyLiked)
			upvotes++;
		
		if (isAlreadyDisliked)
			downvotes--;
		
		isAlreadyLiked = true;
		isAlreadyDisliked = false;
	}
	
	public void downvote() {
		// Mirror of upvote: switching from a like turns 4 up 4 down into 3 up 5 down.
		if (!isAlreadyDisliked)
			downvotes++;
		
		if (isAlreadyLiked)
			upvotes--;
		
		isAlreadyLiked = false;
		isAlreadyDisliked = true;
	}
	
	/**
	 * These setters change only the flags and leave upvotes and downvotes untouched.
	 */
	public void setAlreadyLiked() {
		isAlreadyLiked = true;
		isAlreadyDisliked = false;
	}
	
	public void setAlreadyDisliked() {
		isAlreadyLiked = false;
		isAlreadyDisliked = true;
	}
	
	public void setId(String id) {
		parseCoupleId = id;
	}
	
	public void setUpvotes(int ups) {
		upvotes = ups;
	}
	
	public void setDownvotes(int downs) {
		downvotes = downs;
	}
	
	public String getCoupleURL() {
		// Points at the web app, unlike the redirect URL Comment builds.
		return "http://couples-site.example/webapp/index.html?male=" + male + "&female=" + female;
	}
	
	public int getSmartMatchScore() {
		// A shared school scores 3, plus 2 for a shared location and 4 more for a shared year, or
		// plus 3 for a shared year without location. Without a school match, a shared location
		// scores 2, plus 2 for year, and a shared year alone scores 1. For example, same school
		// and year in different cities gives 6, and all three give 9.
		int smScore;
		try {
			smScore = 0;
			if (maleSchool.equals(femaleSchool) && !maleSchool.equals("")) {
				smScore += 3;
				
				if (maleLocation.equals(femaleLocation) && !maleLocation.equals("")) {					
					smScore += 2;
					if (maleYear == femaleYear && maleYear != -1) {
						smScore += 4;
					}
				} else if (maleYear == femaleYear && maleYear != -1) {					
					smScore += 3;
				}
			} else if (maleLocation.equals(femaleLocation) && !maleLocation.equals("")) {
				smScore += 2;
				if (maleYear == femaleYear && maleYear != -1) {
					smScore += 2;
				}		
			} else if (maleYear == femaleYear && maleYear != -1) {				
				smScore += 1;
			}	
		} catch (NullPointerException e) {
			Log.e("Exception getting smart score", e.toString());
			smScore = 0;
		}
		
		return smScore;
	}
	
	public boolean saveToParse(SaveCallback callback) {
		// Always returns true; the save itself runs in the background.
		final ParseObject newCouple = new ParseObject("Couples");
		newCouple.put("Male", male);
		newCouple.put("Female", female);
		newCouple.put("MaleName", maleName);
		newCouple.put("FemaleName", femaleName);
		newCouple.put("Upvotes", upvotes);
		newCouple.put("Downvotes", downvotes);
		newCouple.put("MaleLocation", maleLocation);
		newCouple.put("FemaleLocation", femaleLocation);
		newCouple.put("MaleEducation", maleSchool);
		newCouple.put("FemaleEducation", femaleSchool);
		newCouple.put("MaleEducationYear", maleYear);
		newCouple.put("FemaleEducationYear", femaleYear);
		// Stores the getScore value at the moment of saving.
		newCouple.put("Score", getScore());
		// With a known id, the save targets that existing row instead of creating a new one.
		if (parseCoupleId != null)
			newCouple.setObjectId(parseCoupleId);
		
		// A caller's callback replaces the default one, so parseCoupleId is then not updated by
		// this method.
		if (callback != null)
			newCouple.saveInBackground(callback);
		else
			newCouple.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {					
					// Records the id the server assigned, so later saves and getParseId reuse it.
					parseCoupleId = newCouple.getObjectId();
				}
			});
		
		return true;
	}
	
	public String getParseId(SaveCallback saveCallback) {
		// Get the Couple ID from Parse as long as it already exists;
		// otherwise save the couple with the given callback, if any
		if (parseCoupleId != null)
			return parseCoupleId;
		else {
			// With a null callback nothing is saved and null is returned; Comment's constructor
			// depends on this.
			if (saveCallback != null) {
				saveToParse(saveCallback);
			}
			return null;
		}
	}

	/**
	 * Same keys and id handling as saveToParse, but returns the unsaved object instead of saving
	 * it.
	 */
	public ParseObject toParseCouple() {
		ParseObject parseCouple = new ParseObject("Couples");
		
		parseCouple.put("Male", male);
		parseCouple.put("Female", female);
		parseCouple.put("MaleName", maleName);
		parseCouple.put("FemaleName", femaleName);
		parseCouple.put("Upvotes", upvotes);
		parseCouple.put("Downvotes", downvotes);
		parseCouple.put("MaleLocation", maleLocation);
		parseCouple.put("FemaleLocation", femaleLocation);
		parseCouple.put("MaleEducation", maleSchool);
		parseCouple.put("FemaleEducation", femaleSchool);
		parseCouple.put("MaleEducationYear", maleYear);
		parseCouple.put("FemaleEducationYear", femaleYear);
		if (parseCoupleId != null)
			parseCouple.setObjectId(parseCoupleId);
		parseCouple.put("Score", getScore());
		
		return parseCouple;
	}
	
	// Finds the Couples entry and runs FindCallback fc on that object
	public void fetchWish(FindCallback<ParseObject> fc) {
		// Looks up rows by the Male and Female id pair, and the callback receives every match.
		ParseQuery<ParseObject> search = new ParseQuery<ParseObject>("Couples");
		search.whereEqualTo("Male", male);
		search.whereEqualTo("Female", female);
		search.findInBackground(fc);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are needed.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the Parcel constructor exactly; the two flags travel as
		// one boolean array.
		out.writeString(male);
		out.writeString(female);
		out.writeInt(upvotes);
		out.writeInt(downvotes);
		boolean[] booleans = new boolean[]{isAlreadyLiked, isAlreadyDisliked};
		out.writeBooleanArray(booleans);
		out.writeString(maleName);
		out.writeString(femaleName);
		out.writeString(maleSchool);
		out.writeString(femaleSchool);
		out.writeInt(maleYear);
		out.writeInt(femaleYear);
		out.writeString(maleLocation);
		out.writeString(femaleLocation);
		out.writeString(parseCoupleId);
	}
	
	public static final Parcelable.Creator<Couple> CREATOR = new Parcelable.Creator<Couple>(){
		@Override
		public Couple createFromParcel(Parcel in) {
			return new Couple(in);
		}

		@Override
		public Couple[] newArray(int size) {
			return new Couple[size];
		}
	};
	
	Couple(Parcel in) {
		male = in.readString();
		female = in.readString();
		upvotes = in.readInt();
		downvotes = in.readInt();
		// Reads back in writeToParcel's order; the array length must be 2 to match what was
		// written.
		boolean[] booleans = new boolean[2];
		in.readBooleanArray(booleans);
		isAlreadyLiked = booleans[0];
		isAlreadyDisliked = booleans[1];
		maleName = in.readString();
		femaleName = in.readString();
		maleSchool = in.readString();
		femaleSchool = in.readString();
		maleYear = in.readInt();
		femaleYear = in.readInt();
		maleLocation = in.readString();
		femaleLocation = in.readString();
		parseCoupleId = in.readString();
	}
}
