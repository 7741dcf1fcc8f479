/*
 * Callback that receives a ScrollView's new and previous scroll offsets.
 */
package com.melrinex;

import android.widget.ScrollView;

public interface OnScrollChangedListener {
	public void onScrollChanged(ScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
