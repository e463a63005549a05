/*
 * Keeps a time label inside a layout showing a millisecond total as hours and minutes; the
 * constructor and updateTimeText both format the value through getTimeText.
 */
package fi.landalor.sittingbreaktimer.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

public class TotalTimeContainer {
	private LinearLayout layout;
	private TextView textView;
	private long time;

	public TotalTimeContainer(LinearLayout linearLayout, long time) {
		layout = linearLayout;
		this.time = time;
		// The layout must contain a TextView tagged timeTextView; if none is found, textView is
		// null and setText throws.
		textView = (TextView) layout.findViewWithTag("timeTextView");
		textView.setText(getTimeText(time));
	}

	public static String getTimeText(long timeMillis) {
		String text = "";

		if (timeMillis == 0) {
			text = "0min";
		} else {
			long minutes = timeMillis / 1000 / 60;

			if (minutes == 0) {
				text = "0min";
			} else {
				// Seconds are dropped: 9,000,000 ms gives 150 minutes, then 2 hours and 30 minutes
				// left, so "2h 30min".
				long hours = minutes / 60;
				minutes = minutes - (hours * 60);

				if (hours == 0) {
					text = minutes + "min";
				} else {
					text = hours + "h " + minutes + "min";
				}
			}
		}
		return text;
	}

	public void updateTimeText(long millis) {
		time = millis;
		textView.setText(getTimeText(time));
	}
}
