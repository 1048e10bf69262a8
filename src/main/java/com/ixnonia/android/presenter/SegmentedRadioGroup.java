package com.ixnonia.android.presenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

// The Library's sort control: date, title, author
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
