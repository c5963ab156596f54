/*
 * Counts a TextView up from 0 to a limit by re-posting itself on a Handler, spreading the steps
 * over about a second; for example, countTo 50 gives 20 ms steps that show 0 through 50.
 */
package com.dalnonor.pear;

import android.os.Handler;
import android.widget.TextView;

public class TextUpdateRunnable implements Runnable {
	private long delay;
	private Handler handler;
	private TextView textView;
	private int count = 0;
	private int limit;
	private static final int totalTime = 1000;
	
	public TextUpdateRunnable(Handler handler, TextView textView, int countTo) {
		this.handler = handler;
		this.textView = textView;
		limit = countTo;
		if (limit > 0) {
			// Integer division means a limit above 1000 gives a zero delay.
			delay = totalTime/limit;
		} else {
			delay = 0;
		}
	}
	public void run() {
		if (textView != null) {
			textView.setText(count+"");
			count++;
			if (handler != null && count <= limit) {
				handler.postDelayed(this, delay);
			}
		}
	}
}
