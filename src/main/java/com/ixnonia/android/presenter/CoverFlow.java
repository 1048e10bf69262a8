package com.ixnonia.android.presenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

// The Library's strip of discussion covers
public class CoverFlow extends Gallery {

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
