package com.ixnonia.android.presenter;

import android.graphics.drawable.Drawable;

// A text with an icon, one row of an IconifiedTextListAdapter
public class IconifiedText {
	private String mText;
	private Drawable mIcon;

	public IconifiedText(String text, Drawable icon) {
		mText = text;
		mIcon = icon;
	}

	public String getText() {
		return mText;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
