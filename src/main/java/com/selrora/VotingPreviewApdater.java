/*
 * Adapter that lists plain option strings, one text row each, for the vote preview screen. Rows
 * are recycled by keeping a ViewHolder in each view's tag.
 */
package com.selrora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.As7ab.R;

import java.util.ArrayList;

public class VotingPreviewApdater extends BaseAdapter {
	private Context context;
	private ArrayList<String> rowItem;

	public VotingPreviewApdater(Context context, ArrayList<String> rowItem) {
		this.context = context;
		this.rowItem = rowItem;
	}

	public class ViewHolder {
		TextView txtName;
	

	}

	@Override
	public int getCount() {
		return rowItem.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal string, so repeated option texts share the id of their
		// first occurrence. For ["A","B","A"], position 2 gets id 0.
		return rowItem.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = mInflater.inflate(R.layout.voting_preview_item, null);

			holder.txtName = (TextView) view.findViewById(R.id.title);
		

			// The tag keeps the holder so recycled rows skip the view lookup.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}

		holder.txtName.setText(rowItem.get( position));

		return view;
	}


}
