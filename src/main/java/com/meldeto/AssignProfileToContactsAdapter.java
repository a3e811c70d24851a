/*
 * Adapts a list of CachedContactsBean items for a list view. Each row shows the contact's display
 * name and profile image in a row layout given by resource id, plus a remove button. Rows are
 * recycled through a ViewHolder stored as the view's tag. Items come from the data list kept here
 * rather than from the ArrayAdapter's own storage, so getCount and getItem read data, and
 * setListArray swaps that list and refreshes the view. Tapping remove passes the row position to
 * the hosting activity, which must be an AssignProfileToContact because the listener casts it to
 * that type.
 */
package com.meldeto;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;
import com.model.CachedContactsBean;
import com.velverex.profile.AssignProfileToContact;
import com.util.ProfileImageUtil;

import java.util.ArrayList;

public class AssignProfileToContactsAdapter  extends ArrayAdapter<CachedContactsBean>
{
	CachedContactsBean tempValues=null;
	int i = 0;

	private Context context;             // The context that contains the adapter
	private int res;                     // An integer that contains the row layout
	private ArrayList<CachedContactsBean> data; // An ArrayList<CachedContactsBean> that are the adapter's items
	/**
	 * Each instance keeps the inflater of the context it was built with.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Must be an AssignProfileToContact; the remove listener casts it to that type and would throw
	 * ClassCastException otherwise.
	 */
	private Activity myActivity;
	//**********************************************************************************************************
	/**Holds the views of a list row
	 */
	public static class ViewHolder 
	{
		TextView textViewName;
		TextView textViewStatus;
		ImageView icon;
		Button btnRemove;
		String normalizedPhoneNumber;
	}
	//**********************************************************************************************************
	/**Constructor
	 */
	public AssignProfileToContactsAdapter(Context context1, int textViewResourceId,ArrayList<CachedContactsBean> objects, Activity pActivity) 
	{  
		// The super constructor gets no item list, so every count and item comes from data through
		// the overrides below.
		super(context1,textViewResourceId);
		myActivity = pActivity;
		data = objects;
		context = context1;
		res = textViewResourceId;
		inflater = ( LayoutInflater )context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	//**********************************************************************************************************
	/**Sets the list items ( Refresh adapter)
	 * @param Contacts:		An ArrayList<CachedContactsBean> that is the adapter's items
	 */
	public void setListArray(ArrayList<CachedContactsBean> Contacts)
	{
		// Keeps the passed list itself rather than a copy, so later edits to that list show after
		// the next notifyDataSetChanged.
		data = Contacts; 
		notifyDataSetChanged();
	}
	//*****************************************************************************************************************
	public int getCount()
	{
		// Throws NullPointerException if data is null, whether it was given to the constructor or
		// to setListArray.
		return data.size();
	}

	//*****************************************************************************************************************
	public CachedContactsBean getItem(int position) 
	{
		return data.get(position);
	}
	//*****************************************************************************************************************
	public long getItemId(int position) 
	{
		// The position doubles as the id, so ids change whenever items are inserted or removed
		// ahead of a row.
		return position;
	}
	//*****************************************************************************************************************      
	@Override
	public View getView(final int itemPosition, View convertView, ViewGroup parent) 
	{  
		View vi = convertView;

		ViewHolder holder;

		if(convertView==null)
		{  /* inflate the convertview */

			vi = inflater.inflate(res, null);
			holder = new ViewHolder();

			holder.textViewName = (TextView) vi.findViewById(R.id.textViewName); // name
			holder.textViewStatus = (TextView) vi.findViewById(R.id.textViewStatus); // status  
			holder.icon = (ImageView)vi.findViewById(R.id.contactProfileImageView); // thumb image 
			holder.btnRemove = (Button)vi.findViewById(R.id.btnRemove); // remove button 

			// The holder is stored on the view, so when the view is recycled the else branch gets
			// it back without inflating again.
			vi.setTag( holder );
		} 
		else 
		{
			holder = (ViewHolder) vi.getTag();
		}

		// With an empty list the view is returned as is, with no name, icon or listener bound.
		if (data.size() > 0)
		{

			tempValues=null;
			tempValues = ( CachedContactsBean ) data.get(itemPosition);

			//initialize pointers
			holder.textViewName = (TextView) vi.findViewById(R.id.textViewName);
			holder.textViewStatus = (TextView) vi.findViewById(R.id.textViewStatus);  
			holder.icon = (ImageView)vi.findViewById(R.id.contactProfileImageView);
			holder.btnRemove = (Button)vi.findViewById(R.id.btnRemove); // remove button 

			//initialize values
			holder.textViewName.setText(tempValues.getDisplayName());

			setIcon(context, tempValues,holder.icon);
			// A new listener replaces the old one on every bind, so a recycled row reports the
			// position it currently shows, not the one it was first built for.
			holder.btnRemove.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					((AssignProfileToContact)myActivity).NotifyChange(itemPosition);
				}
			});

		}
		return vi;
	}
	//*****************************************************************************************************************      
	private void setIcon (Context mContext, CachedContactsBean tempValues, ImageView contactProfileImageView)
	{
		// Asks for the picture at 56 by 56 and passes the contact class and default picture id
		// along to ProfileImageUtil.
		ProfileImageUtil.setIcon(mContext, contactProfileImageView, tempValues.getPicture(), 56, 56, tempValues.getContactClass(), tempValues.getDefaultPictureID());
	}

}
