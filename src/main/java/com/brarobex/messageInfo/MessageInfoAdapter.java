/*
 * Bridges Item objects to a ListView. Each Item reports its own view type and fills its own row,
 * while the adapter decides which layout to inflate for a new row and keeps a holder in the row's
 * tag. Recycled rows are handed back to the Item with no re-inflation.
 */
package com.brarobex.messageInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.As7ab.R;

import java.util.List;

/**
 * Adapter showing header and list rows; each item's RowType decides
 * which layout is used for its row.
 */
public class MessageInfoAdapter extends ArrayAdapter<Item> {
	
	/**
	 * These must equal the RowType ordinals, LIST_ITEM 0 and HEADER_ITEM 1, because
	 * getItemViewType returns the ordinal that the switch below compares against.
	 */
	private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    
    private LayoutInflater mInflater;

	public MessageInfoAdapter(Context context, List<Item> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	public enum RowType {
		LIST_ITEM, HEADER_ITEM
	}

	@Override
	public int getViewTypeCount() {
		// Reporting two types keeps separate recycling pools, so a header row is never offered as
		// convertView for a contact row or the reverse.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
    public View getView(int position, View convertView,ViewGroup parent) {
        int type = getItemViewType(position);     
       
        // A new row is inflated by type and then filled by its Item. The adapter returns
        // convertView itself, not the Item's result, so an Item must fill the view it is given.
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                	convertView = mInflater.inflate(R.layout.item_message_info_list, null);
                	  holder.View = getItem(position).getView(mInflater, convertView);
                    break;
                case TYPE_SEPARATOR:   
                	convertView = mInflater.inflate(R.layout.item_message_info_header, null);
                	  holder.View = getItem(position).getView(mInflater, convertView);
                    break;
            }
          
            convertView.setTag(holder);
        } else {
        	ViewHolder holder = (ViewHolder) convertView.getTag();
        	holder.View = getItem(position).getView(mInflater, convertView);
        }

        return convertView;
    }
	
    public static class ViewHolder {
        public View View;
    }
}
