/*
 * Shows CropOption entries as rows of chooserrowlayout, each with the option's icon and title. It
 * reads items from mOptions, the same list object passed to the ArrayAdapter super, so both see
 * the same items.
 */
package com.meldeto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;

import java.util.ArrayList;

public class CropOptionAdapter extends ArrayAdapter<CropOption>
{
	private ArrayList<CropOption> mOptions;
	private LayoutInflater mInflater;
	private Context _context_;

	public CropOptionAdapter(Context context, ArrayList<CropOption> pOptions) 
	{
		super(context, R.layout.chooserrowlayout, pOptions);
		mOptions = pOptions;
		_context_ = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) 
	{
		View vi=convertView;

		// A recycled row is reused as given and rebound below; a new row is inflated only when
		// none is passed in.
		if(convertView==null)
		{  /* inflate the convertview */

			vi=mInflater.inflate(R.layout.chooserrowlayout, null);
			
		}
		
		CropOption item = mOptions.get(position);

		if (item != null) 
		{
			((ImageView) vi.findViewById(R.id.profileIimageView)).setImageDrawable(item.icon);
			((TextView) vi.findViewById(R.id.ProfileName)).setText(item.title);

			return vi;
		}

		return null;
	}
}
