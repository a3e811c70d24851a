/*
 * A titled separator in the message-info list, such as "DELIVERED TO" or "READ BY". It reports
 * the header row type so the adapter inflates the header layout.
 */
package com.brarobex.messageInfo;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.As7ab.R;

public class Header implements Item {
	private final String name;

	public Header(String name) {
		this.name = name;
	}

	@Override
	public int getViewType() {
		return MessageInfoAdapter.RowType.HEADER_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View view;
		if (convertView == null) {
			view = (View) inflater.inflate(R.layout.item_message_info_header, null);
		} else {
			view = convertView;
		}

		TextView tvHeader = (TextView) view.findViewById(R.id.message_info_tv_header);
		tvHeader.setText(name);

		return view;
	}

}
