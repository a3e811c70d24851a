/*
 * Builds and shows a dialog for a contact who is offered an invite instead of chat or call, with a
 * favorite star and an invite button. Unlike ContactDialog, each tap on the star writes to the
 * database at once and sets favoriteChanged. The dismiss listener reads that flag to reload the
 * owning list. Every listener uses the outer dialog and context fields, so callers construct the
 * dialog and then call Show.
 */
package com.brarobex.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ContactTypeDAO;
import com.model.CachedContactsBean;
import com.velverex.DrawerSettingsUtils;
import com.util.ProfileImageUtil;
import com.views.ScaleImageView;

public class ContactDialogNoneFriend {
	private Dialog dialog;
	private Context context;
	private MySimpleCursorTreeActivity mActivity;
	private boolean favoriteChanged = false;
	
	ContactDialogNoneFriend(MySimpleCursorTreeActivity activity, Context cntext, final CachedContactsBean contactBean) {
		context = cntext;
		mActivity = activity;

        dialog = new Dialog(context);
		// Registered before the content is set. This order is harmless because the listener reads
		// favoriteChanged only when the dialog closes.
		dialog.setOnDismissListener(new OnContactDialogDismissListener(activity, context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.contact_dialog_none_friend);
        
        TextView contactName = (TextView) dialog.findViewById(R.id.contactDisplayName);
        contactName.setText(contactBean.getDisplayName());

        ScaleImageView profileImage = (ScaleImageView) dialog.findViewById(R.id.profileImageView);
        // setIcon runs only when picture bytes exist, and receives 56 by 56, the contact class and
        // the default picture id; otherwise the layout's image stays.
        if (contactBean.getPicture() != null && contactBean.getPicture().length > 0) {
            ProfileImageUtil.setIcon(context, profileImage,  contactBean.getPicture(), 56, 56, contactBean.getContactClass(), contactBean.getDefaultPictureID());
        }
        TextView profileName = (TextView) dialog.findViewById(R.id.ProfileName);
        if (contactBean.getProfileName() != null && !contactBean.getProfileName().isEmpty()) {
        	profileName.setText(contactBean.getProfileName());
        } else {
        	profileName.setText(contactBean.getDisplayName());
        }
        
        ImageButton inviteImg = (ImageButton) dialog.findViewById(R.id.inviteImageView);
        inviteImg.setOnClickListener(new InviteClickListener(contactBean));
        
        ImageButton favoriteContact = (ImageButton) dialog.findViewById(R.id.isFavoriteContact);
        // The first icon matches the bean's flag: blue when not a favorite, orange when it is.
        if (!contactBean.isFavorite()) {
        	favoriteContact.setImageResource(R.drawable.ic_star_blue);
        }else{
        	favoriteContact.setImageResource(R.drawable.ic_star_orange);
        }
        favoriteContact.setOnClickListener(new FavoriteClickListener(context, contactBean, favoriteContact));
        
        ImageButton anasOutImg = (ImageButton) dialog.findViewById(R.id.anasOutImageView);
        anasOutImg.setOnClickListener(new AnasOutClickListener(contactBean));
    }
	
	void Show() {
		dialog.show();
	}
	
	private class OnContactDialogDismissListener implements DialogInterface.OnDismissListener {

		private Context context;
		MySimpleCursorTreeActivity mActivity;
		
		OnContactDialogDismissListener(MySimpleCursorTreeActivity activity, Context ctx) {
			context = ctx;
			mActivity = activity;
		}
		
		@Override
		public void onDismiss(DialogInterface arg0) {
			if (favoriteChanged) {
				mActivity.RestartLoader(-1);
			}
		}		
	}
	
	/**
	 * Each tap flips the flag and icon, saves the flag by normalized phone number, then recounts
	 * all favorites. For example, if this contact was the only favorite, unstarring it makes the
	 * count 0 and clears the favorite group's has-contacts flag.
	 */
	private class FavoriteClickListener implements View.OnClickListener{
		private CachedContactsBean contactBean;
		private ImageButton starButton ;
		Context context ;
		public FavoriteClickListener(Context context,CachedContactsBean bn,ImageButton starbtn ){
            contactBean = bn;
            starButton = starbtn;
            this.context = context ;
		}
		@Override
		public void onClick(View v) {
            if (contactBean.isFavorite()) {
				starButton.setImageResource(R.drawable.ic_star_blue);			
	            contactBean.setFavorite(false);
            }else{
            	contactBean.setFavorite(true);
				starButton.setImageResource(R.drawable.ic_star_orange);	
            }

			AnasSQLiteHelper.getDatabaseVersion(context);

			UpdateCachedContact(AnasSQLiteHelper.getAnasSql(context),  contactBean);
			UpdateFavoriteGroup(AnasSQLiteHelper.getAnasSql(context),  contactBean);

			// Never reset, so toggling twice still reloads the list on dismissal.
			favoriteChanged = true;
		}
		
		void UpdateCachedContact(AnasSQLiteHelper db, CachedContactsBean cacheBean) {
			CachedContactsDAO.updateCachedContactFavorite(cacheBean.getNormalizedPhoneNumber(), cacheBean.isFavorite(), db);
	    }
		
	    void UpdateFavoriteGroup(AnasSQLiteHelper db, CachedContactsBean cacheBean) {
	    	int numberOfFavorites = CachedContactsDAO.getNumberOfFavoriteContacts(db);
            if (numberOfFavorites > 0) {
	            ContactTypeDAO.updateFavoriteGroupHasContacts(1, db);
            } else {
            	ContactTypeDAO.updateFavoriteGroupHasContacts(0, db);
            }
	    }		
	}
	
	private class AnasOutClickListener implements View.OnClickListener{
		CachedContactsBean cachedContactbean;
		
		public AnasOutClickListener(CachedContactsBean cacefriendbean) {
			cachedContactbean = cacefriendbean;
		}
		
		@Override
		public void onClick(View v) {
			Intent viewMessage = new Intent(context , ChatActivity.class);
			viewMessage.putExtra("contactPhoneNumber", cachedContactbean.getNormalizedPhoneNumber());
			// Dismissing here runs the dismiss listener, which reloads the list if the star was
			// toggled.
			dialog.dismiss();
		}
		
	}
	
	private class InviteClickListener implements View.OnClickListener{
		CachedContactsBean cachedContactbean;
		
		public InviteClickListener(CachedContactsBean cacefriendbean) {
			cachedContactbean = cacefriendbean;
		}
		
		@Override
		public void onClick(View v) {
			DrawerSettingsUtils.LaunchTellFriend(context);
			// Closing the dialog after the launch call also runs the reload check in the dismiss
			// listener.
			dialog.dismiss();
		}
		
	}
}
