package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Stand-in for Facebook's profile picture: a grey placeholder that names whose picture it is. */
public class ProfilePictureView extends ImageView {
	public static final int CUSTOM = -1;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.GRAY);
	}

	public void setPresetSize(int sizeType) {
	}

	public void setProfileId(String profileId) {
		setContentDescription(profileId);
	}
}
