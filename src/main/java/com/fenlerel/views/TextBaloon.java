/*
 * Shows a PopupWindow that holds one TextView on a solid background. ShowAt measures the text so
 * the popup can be centred above the point, then either moves a popup that is already open or
 * opens it.
 */
package com.fenlerel.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup of text shown at a point of a view, its bottom centre just above the point so
 * that the finger there does not hide it.
 */
public class TextBaloon extends PopupWindow {

	private TextView text;

	public TextBaloon(Context context) {
		super(context);
		text = new TextView(context);
		text.setTextColor(0xff000000);
		text.setPadding(8, 4, 8, 4);
		setContentView(text);
		setBackgroundDrawable(new ColorDrawable(0xffffffe0));
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void SetText(Spannable str) {
		text.setText(str);
	}

	/**
	 * x and y are relative to the view's top-left corner.
	 */
	public void ShowAt(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// The text is measured with no size limit before showing, because the offsets need its
		// width and height first.
		text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		x += location[0] - text.getMeasuredWidth() / 2;
		y += location[1] - text.getMeasuredHeight();
		if (isShowing()) {
			// Passing -1 for width and height keeps the popup's current size while it moves.
			update(x, y, -1, -1);
		} else {
			showAtLocation(view, Gravity.NO_GRAVITY, x, y);
		}
	}
}
