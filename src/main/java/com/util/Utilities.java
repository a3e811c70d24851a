package com.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utilities {

	/**
	 * Shows the unread count on the launcher icon through the badge broadcast that launchers with
	 * badge support listen for; a count below 1 clears the badge.
	 */
	public static void setBadge(Context context, int count) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		if (launchIntent == null || launchIntent.getComponent() == null)
			return;
		ComponentName launcher = launchIntent.getComponent();
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", Math.max(count, 0));
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcher.getClassName());
		context.sendBroadcast(intent);
	}

	/**
	 * Sets the list height to the sum of its rows and dividers, kept between minHeight and
	 * maxHeight pixels, so a list inside a scrolling layout shows its rows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, int maxHeight, int minHeight) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			if (row.getLayoutParams() == null)
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += row.getMeasuredHeight();
		}
		if (adapter.getCount() > 1)
			totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
		totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();
		if (totalHeight > maxHeight)
			totalHeight = maxHeight;
		if (totalHeight < minHeight)
			totalHeight = minHeight;
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null)
			return;
		params.height = totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Seconds as "m:ss", or "h:mm:ss" from one hour on; 65 gives "1:05".
	 */
	public static String GetDurationString(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * A byte count in readable units, e.g. 512 gives "512 B" and 1536 gives "1.5 KB".
	 */
	public static String bytesToSize(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		if (bytes < 1024)
			return bytes + " " + units[0];
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", size, units[unit]);
	}

	/**
	 * Turns a server UTC time "yyyy-MM-dd HH:mm:ss" into the same form in local time; an empty,
	 * missing or unreadable value gives "".
	 */
	public static String UTCToLocal(String utcDate) {
		if (utcDate == null || utcDate.length() == 0)
			return "";
		SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date;
		try {
			date = utcFormat.parse(utcDate);
		} catch (ParseException e) {
			return "";
		}
		return ApplicationStatics.getDateString(date);
	}
}
