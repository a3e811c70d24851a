/*
 * Shows a list of Spanned chat lines, one per chatlist_item row, putting each line into that row's
 * item_text view. The list is held by reference, so changes the caller makes to it appear after
 * notifyDataSetChanged.
 */
package com.meldeto;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.As7ab.R;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter{

	private Context mContext;
	private ArrayList<Spanned> comments;


	public ChatListAdapter(Context ctx, ArrayList<Spanned> comments){
		this.mContext=ctx;
		this.comments=comments;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A view passed in is reused as it is, and only a missing one is inflated. Because no
		// holder is kept, item_text is looked up again on every bind.
		if(convertView==null){
			LayoutInflater inflator=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflator.inflate(R.layout.chatlist_item,null);
		}
	
		
		Spanned chatItem=comments.get(position);
		
		

		TextView item_text=(TextView)convertView.findViewById(R.id.item_text);

		item_text.setText(chatItem);


		return convertView;
	}
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the row id.
		return position;
	}

}
