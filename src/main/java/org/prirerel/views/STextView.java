package org.prirerel.views;

import android.content.Context;
import android.widget.TextView;

/** The text view of the route instruction balloons. */
public class STextView extends TextView {

	/**
	 * This is the only constructor, so the view is built in code. XML inflation needs a (Context,
	 * AttributeSet) constructor.
	 */
	public STextView(Context context) {
		super(context);
	}
}
