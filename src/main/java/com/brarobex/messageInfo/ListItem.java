/*
 * Holds one contact's name, preformatted date text and picture bytes, and draws them into a
 * message-info list row. It reports the list-item row type so the adapter inflates the matching
 * layout.
 */
package com.brarobex.messageInfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;
import com.util.ProfileImageUtil;

public class ListItem implements Item {
	private final Activity activity;
	private final String profileName;
	private final String date ;
	private final byte[] picture ;
	private final int contactClass;
	
	public ListItem(Activity activity, String profileName, String date,byte[] picture,int contactClass){
		this.activity = activity;
		this.contactClass = contactClass;
		this.profileName = profileName;
			this.date = date;
		this.picture = picture;
	}
	
	@Override
	public int getViewType() {
		// The adapter compares this ordinal (0) with its TYPE_ITEM constant to pick the row
		// layout.
		return MessageInfoAdapter.RowType.LIST_ITEM.ordinal();
	}

	@Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        // MessageInfoAdapter always passes a row it has already inflated or recycled, so this
        // inflation only runs for callers that pass null.
        if (convertView == null) {
            view = (View) inflater.inflate(R.layout.item_message_info_list, null);
        } else {
            view = convertView;
        }
        
        TextView tvProfileNmae = (TextView) view.findViewById(R.id.message_info_tv_profile_name);
        TextView tvMessage = (TextView) view.findViewById(R.id.message_info_tv_date);
        ImageView imgProfile = (ImageView) view.findViewById(R.id.message_info_img_profile);
        tvProfileNmae.setText(profileName);
        tvMessage.setText(date);
        
        // The icon is built at 48 by 48 using the contact class. With no picture bytes, the image
        // view is cleared so no image is left over from a recycled row.
        if (picture != null) {
			imgProfile.setImageBitmap(ProfileImageUtil.getIcon(activity,picture, 48, 48, contactClass,0));
		} else {
			imgProfile.setImageDrawable(null);
		}

        return view;
    }

}
