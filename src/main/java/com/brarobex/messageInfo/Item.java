/*
 * One message-info row: its view type index and its view.
 */
package com.brarobex.messageInfo;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
	public int getViewType();
	public View getView(LayoutInflater inflater, View convertView);
}
