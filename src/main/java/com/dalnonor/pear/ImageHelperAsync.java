/*
 * Downloads two Facebook profile pictures for a Couple on a background thread. Then, on the UI
 * thread, it sizes, shows and spaces the two ImageViews and reveals their name labels. execute
 * must receive six values in a fixed order, and they are cast without checks.
 */
package com.dalnonor.pear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class ImageHelperAsync extends AsyncTask<Object, Integer, Long> {
	private Bitmap maleBm, femaleBm;
	private ImageView maleImage, femaleImage;
	private int picHeight, picWidth, screenWidth;
	private Couple couple = null;

	@Override
	protected Long doInBackground(Object... params) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// The order is male view, female view, height, width, screen width, Couple; a value of the
		// wrong type throws ClassCastException.
		maleImage = (ImageView) params[0];
		femaleImage = (ImageView) params[1];
		picHeight = (Integer) params[2];
		picWidth = (Integer) params[3];
		screenWidth = (Integer) params[4];
		couple = (Couple) params[5];
		
		try {
			// Both URLs join the graph_url string resource with the user id and request a large
			// picture at the given size.
			URL maleURL = new URL(maleImage.getContext().getString(R.string.graph_url) + couple.getMale() + "/picture?height=" + picHeight + "&width=" + picWidth + "&type=large");
			URL femaleURL = new URL(maleImage.getContext().getString(R.string.graph_url) + couple.getFemale() + "/picture?height=" + picHeight + "&width=" + picWidth + "&type=large");
			
		    InputStream maleIn = (InputStream) maleURL.getContent();
		    InputStream femaleIn = (InputStream) femaleURL.getContent();
		    maleBm = BitmapFactory.decodeStream(maleIn);
		    femaleBm = BitmapFactory.decodeStream(femaleIn);
		    maleIn.close();
		    femaleIn.close();
		} catch (Exception e) {
			Log.e("Exception getting user profile picture", e.toString());
			// Any failure returns 1, which makes onPostExecute skip every view change; success
			// returns null.
			return 1L;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Long error) {
		// Null means both downloads finished without an exception.
		if (error == null) {
			Log.d("In ImageHelperAsync", "Now setting the image");
			maleImage.getLayoutParams().height = picHeight;
			maleImage.getLayoutParams().width = picWidth;
			femaleImage.getLayoutParams().height = picHeight;
			femaleImage.getLayoutParams().width = picWidth;
	
			maleImage.setImageBitmap(maleBm);
			femaleImage.setImageBitmap(femaleBm);
			
		    // The margin is 5% of screen width on every side, truncated; for example, 1080 gives
		    // 54.
		    int margin = (int) (screenWidth * 0.05);
		    ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) maleImage.getLayoutParams();
		    params1.setMargins(margin, margin, margin, margin);
		    ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) femaleImage.getLayoutParams();
		    params2.setMargins(margin, margin, margin, margin);
	
		    maleImage.setVisibility(View.VISIBLE);
		    femaleImage.setVisibility(View.VISIBLE);
		    // Each name label is looked up in its image's parent, which must be a RelativeLayout.
		    TextView mName = ((TextView) ((RelativeLayout)maleImage.getParent()).findViewById(R.id.nameM));
		    TextView fName = ((TextView) ((RelativeLayout)femaleImage.getParent()).findViewById(R.id.nameF));
		    mName.setVisibility(View.VISIBLE);
		    fName.setVisibility(View.VISIBLE);
	
		    // Makes the changed size and margins take effect.
		    maleImage.requestLayout();
		    femaleImage.requestLayout();
		}
	}
}
