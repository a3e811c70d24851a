/*
 * Holds one choice in a picker: its label, its icon and the Intent to launch.
 */
package com.meldeto;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption 
{
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
