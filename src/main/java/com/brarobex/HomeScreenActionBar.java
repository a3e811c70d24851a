/*
 * Subclasses the platform ActionBar with every override discarding its arguments. Void methods do
 * nothing, and getters return null, zero or false, so an instance keeps no tabs, title, views or
 * visibility state.
 */
package com.brarobex;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * Any calling code that reads back a tab, title or view from this bar gets null and must allow for
 * it.
 */
public class HomeScreenActionBar extends ActionBar
{

	@Override
	public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) {

	}

	@Override
	public void addTab(Tab tab) {

	}

	@Override
	public void addTab(Tab tab, boolean setSelected) {

	}

	@Override
	public void addTab(Tab tab, int position) {

	}

	@Override
	public void addTab(Tab tab, int position, boolean setSelected) {

	}

	@Override
	public View getCustomView() {
		// Always null, even after setCustomView has been called.
		return null;
	}

	@Override
	public int getDisplayOptions() {
		// Zero means no display option flags are set, whatever setDisplayOptions received.
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public int getNavigationItemCount() {
		return 0;
	}

	@Override
	public int getNavigationMode() {
		// Zero is ActionBar.NAVIGATION_MODE_STANDARD.
		return 0;
	}

	@Override
	public int getSelectedNavigationIndex() {
		return 0;
	}

	@Override
	public Tab getSelectedTab() {
		// Null because tabs passed to addTab or selectTab are not stored.
		return null;
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public Tab getTabAt(int index) {
		return null;
	}

	@Override
	public int getTabCount() {
		// Stays zero after addTab, because the added tab is discarded.
		return 0;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public void hide() {

	}

	@Override
	public boolean isShowing() {
		// Reports hidden even after show() is called.
		return false;
	}

	@Override
	public Tab newTab() {
		// Returns null, so a caller that passes this result straight to addTab passes null.
		return null;
	}

	@Override
	public void removeAllTabs() {

	}

	@Override
	public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) {

	}

	@Override
	public void removeTab(Tab tab) {

	}

	@Override
	public void removeTabAt(int position) {

	}

	@Override
	public void selectTab(Tab tab) {

	}

	@Override
	public void setBackgroundDrawable(Drawable d) {

	}

	@Override
	public void setCustomView(int resId) {

	}

	@Override
	public void setCustomView(View view) {

	}

	@Override
	public void setCustomView(View view, LayoutParams layoutParams) {

	}

	@Override
	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {

	}

	@Override
	public void setDisplayOptions(int options) {

	}

	@Override
	public void setDisplayOptions(int options, int mask) {

	}

	@Override
	public void setDisplayShowCustomEnabled(boolean showCustom) {

	}

	@Override
	public void setDisplayShowHomeEnabled(boolean showHome) {

	}

	@Override
	public void setDisplayShowTitleEnabled(boolean showTitle) {

	}

	@Override
	public void setDisplayUseLogoEnabled(boolean useLogo) {

	}

	@Override
	public void setIcon(int resId) {

	}

	@Override
	public void setIcon(Drawable icon) {

	}

	@Override
	public void setListNavigationCallbacks(SpinnerAdapter adapter,
			OnNavigationListener callback) {

	}

	@Override
	public void setLogo(int resId) {

	}

	@Override
	public void setLogo(Drawable logo) {

	}

	@Override
	public void setNavigationMode(int mode) {

	}

	@Override
	public void setSelectedNavigationItem(int position) {

	}

	@Override
	public void setSubtitle(int resId) {

	}

	@Override
	public void setSubtitle(CharSequence subtitle) {

	}

	@Override
	public void setTitle(int resId) {

	}

	@Override
	public void setTitle(CharSequence title) {

	}

	/**
	 * Has no effect, so isShowing still returns false afterward.
	 */
	@Override
	public void show() {

	}
	
	

}
