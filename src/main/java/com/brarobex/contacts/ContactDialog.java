/*
 * Builds and shows a dialog of actions for one cached contact: open a chat, start a call through
 * the chat screen, open contact info from the picture, or toggle the star that assigns the contact
 * to a profile. The constructor copies the bean's profile id into newProfileId. The star listener
 * only edits that field and the icon. The real change waits for dismissal, when the dismiss
 * listener compares newProfileId with the bean and, if they differ, runs assignContactToProfile in
 * the background to save the id, force a server sync and reload the list. Blocked contacts get an
 * unblock prompt instead of chat or call, and callers must call Show after construction.
 */
package com.brarobex.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ContactInfoActivity;
import com.controller.ContactsSyncController;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ContactTypeDAO;
import com.model.CachedContactsBean;
import com.velverex.profile.ProfilePresistanceStore;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.serverconnections.BlockContact;
import com.views.RoundedImageView;

public class ContactDialog {
	private Dialog dialog;
	private Context context;
	private MySimpleCursorTreeActivity mActivity;
	private CachedContactsBean contactBean;
	/**
	 * Profile id chosen in the dialog, compared with the bean's id on dismissal; toggling the star
	 * twice brings it back to the start value, so nothing is saved.
	 */
	private long newProfileId;
	/**
	 * Set by the favorite listener and read by the dismiss listener to decide whether the contact
	 * list must be reloaded.
	 */
	private boolean favoriteChanged = false;
	
	ContactDialog(MySimpleCursorTreeActivity activity, Context cntext, final CachedContactsBean cacheBean) {
		context = cntext;
		mActivity = activity;
      	contactBean = cacheBean;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.contact_dialog);
        
        TextView contactName = (TextView) dialog.findViewById(R.id.contactDisplayName);
        contactName.setText(cacheBean.getDisplayName());

        RoundedImageView profileImage = (RoundedImageView) dialog.findViewById(R.id.profileImageView);
        // The picture is decoded and made clickable only when bytes exist; a null or empty array
        // leaves the layout's default image and no link to the info screen. A failed decode still
        // attaches the click listener.
        if (cacheBean.getPicture() != null && cacheBean.getPicture().length > 0) {
        	Bitmap bitmap = ProfileImageUtil.loadImageFromByteArray(cacheBean.getPicture());
        	if (bitmap != null) {
        		profileImage.setImageBitmap(bitmap);
            }

        	profileImage.setOnClickListener(new ImageProfileClickListener(cacheBean));
        }
        TextView profileName = (TextView) dialog.findViewById(R.id.ProfileName);
        // A null or empty profile name falls back to the display name rather than leaving the
        // field with the layout's text.
        if (cacheBean.getProfileName() != null && !cacheBean.getProfileName().isEmpty()) {
        	profileName.setText(cacheBean.getProfileName());
        } else {
        	profileName.setText(cacheBean.getDisplayName());
        }
        ImageButton chatImage = (ImageButton) dialog.findViewById(R.id.chatImageView);
        chatImage.setOnClickListener(new ChatClickListener(cacheBean));
        ImageButton freeCallImg = (ImageButton) dialog.findViewById(R.id.freeCallImageView);
        freeCallImg.setOnClickListener(new FreeCallClickListener(context,cacheBean));
        // Working copy of the profile id: the star listener edits it and it is written back only
        // on dismissal.
        newProfileId = cacheBean.getProfileId();
   		Log.i("ProfileID", "" + newProfileId);
        // the star marks whether the contact is assigned to a profile (-1 means none)
        TextView starView = (TextView) dialog.findViewById(R.id.isFavoriteContact);
        if (newProfileId == -1) {
	        starView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.star_blue_box), null, null, null);
        } else {
	        starView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.star_orange_box), null, null, null);
        }
        starView.setOnClickListener(new ChangeProfileClickListener(context, cacheBean, starView));
		// The chat, call and picture buttons all end in dialog.dismiss, so this listener runs on
		// every exit and a pending profile change is saved even when the user leaves through
		// another action.
		dialog.setOnDismissListener(new OnContactDialogDismissListener(activity, context));
    }

	void Show() {
		dialog.show();
	}

    /**
     * Static so any screen can show the same unblock prompt. Cancel only closes it, while Unblock
     * sends the request and marks the bean unblocked only when the delegate reports success, so a
     * failed request leaves the in-memory contact blocked.
     */
    public static void DisplayAlertBlockUser(String message, final CachedContactsBean contactToChatWith, final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(context.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        builder.setPositiveButton(context.getResources().getString(R.string.Unblock), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog , int which) {
                //send the block request to server to unblock
                BlockContact blockContact = new BlockContact(context);
                blockContact.setDelegate(new BlockContact.BlockContactDelegate() {
                    @Override
                    public void PostExecute(boolean success) {
                        if (success) {
                            contactToChatWith.setBlockStatus(false);
                        }
                    }
                });
                blockContact.SendBlockrequest(false, context,contactToChatWith.getNormalizedPhoneNumber());
                // The alert closes right after sending; the bean is updated later, from
                // PostExecute, when the result arrives.
                dialog.cancel();
            }

        });
        builder.show();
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
			// The bean still holds the old id here, because assignContactToProfile is what writes
			// the new one, so a star toggled back to its starting state triggers no save or sync.
			if (newProfileId != contactBean.getProfileId()) {
				assignContactToProfile();
			}
		}		
	}
	
	/**
	 * Shows an indeterminate progress dialog, then on a pool thread writes newProfileId into the
	 * bean and the cached-contacts table, flags a server sync and runs Sync. A non-negative result
	 * reloads the list, anything else shows a failure toast; the bean and local table keep the new
	 * id even if the sync fails.
	 */
	private void assignContactToProfile() {
        final ProgressDialog waitServerProgressDialog = ProgressDialog.show(context,
                context.getResources().getString(R.string.please_wait),
                context.getResources().getString(R.string.please_wait), true);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				// The int cast keeps only the low 32 bits of newProfileId.
				contactBean.setProfileId((int)newProfileId);
				CachedContactsDAO.updateCachedContactProfile(contactBean, AnasSQLiteHelper.getAnasSql(context));
				ContactsSyncController contactsController = new ContactsSyncController(context);
				PresistanceStore presistData = new PresistanceStore(context);
				// The flag is set before Sync is called, so Sync runs with it already stored.
				presistData.setEnforceSync(PresistanceStore.SERVER_SYNC);
				int iRetVal = contactsController.Sync();

		// close the progress bar dialog
                if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                    waitServerProgressDialog.dismiss();
                }

				// check response
				if (iRetVal >= 0) {
					return "0";
				}
				return "ERROR";
			}

			@Override
			protected void onPostExecute(String err) {
				if(!err.equalsIgnoreCase("ERROR")){
					mActivity.RestartLoader(-1);
				}else{
					//Handle errors
					Toast t = Toast.makeText(context, context.getResources().getString(R.string.failed_to_assign_contact), Toast.LENGTH_SHORT);
					t.show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
	}
	
	
	/**
	 * Flips the bean's favorite flag and star image, saves the flag by normalized phone number,
	 * recounts favorites to set whether the favorite group has contacts, and sets favoriteChanged
	 * so dismissal reloads the list.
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
				starButton.setImageResource(R.drawable.star_blue_box);			
	            contactBean.setFavorite(false);
            }else{
            	contactBean.setFavorite(true);
				starButton.setImageResource(R.drawable.star_orange_box);	
            }

			AnasSQLiteHelper.getDatabaseVersion(context);

			UpdateCachedContact(AnasSQLiteHelper.getAnasSql(context),  contactBean);
			UpdateFavoriteGroup(AnasSQLiteHelper.getAnasSql(context),  contactBean);

			favoriteChanged = true;
		}
		
		void UpdateCachedContact(AnasSQLiteHelper db, CachedContactsBean cacheBean) {
			CachedContactsDAO.updateCachedContactFavorite(cacheBean.getNormalizedPhoneNumber(), cacheBean.isFavorite(), db);
	    }
		
	    void UpdateFavoriteGroup(AnasSQLiteHelper db, CachedContactsBean cacheBean) {
	    	// Recounting from the table, rather than adding or subtracting one, keeps the group
	    	// flag right even after other edits; for example, unstarring the only favorite gives a
	    	// count of 0 and a flag of 0.
	    	int numberOfFavorites = CachedContactsDAO.getNumberOfFavoriteContacts(db);
            if (numberOfFavorites > 0) {
	            ContactTypeDAO.updateFavoriteGroupHasContacts(1, db);
            } else {
            	ContactTypeDAO.updateFavoriteGroupHasContacts(0, db);
            }
	    }
	}
	
	/**
	 * Only switches newProfileId between -1 and the id from getProfileId(1) and updates the star
	 * icon. Nothing is stored until the dialog is dismissed.
	 */
	private class ChangeProfileClickListener implements View.OnClickListener{
		private CachedContactsBean contactBean;
		private TextView starView ;
		Context context ;
		
		public ChangeProfileClickListener(Context context, CachedContactsBean bn, TextView starvw){
			contactBean = bn;
			starView = starvw;		
			this.context = context;
		}
		
		@Override
		public void onClick(View v) {
			if (newProfileId == -1) {
		        starView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.star_orange_box), null, null, null);        	
				ProfilePresistanceStore profilePresistStore = new ProfilePresistanceStore(context);
				newProfileId = profilePresistStore.getProfileId(1);
			}else{
		        starView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.star_blue_box), null, null, null);
				newProfileId = -1;
			}
		}
	}
	
	/**
	 * For an unblocked contact, opens ChatActivity with started_from_call set to Y when the app
	 * reports being online, or shows a connection error when offline. Both of those paths dismiss
	 * the dialog; a blocked contact gets the unblock prompt and the dialog stays open behind it.
	 */
	public class FreeCallClickListener implements View.OnClickListener{
		CachedContactsBean cachedContactbean;
		Context context;
		
		public FreeCallClickListener(Context context, CachedContactsBean cacheObj)  {
			cachedContactbean = cacheObj;
			this.context = context;
		}
		
		@Override
		public void onClick(View v) {
			if(!cachedContactbean.isBlocked()) {
				if (((MyApp)context.getApplicationContext()).isOnline(context)) {
					Intent viewMessage = new Intent(context , ChatActivity.class);
					viewMessage.putExtra("contactPhoneNumber", cachedContactbean.getNormalizedPhoneNumber());
					viewMessage.putExtra("started_from_call", "Y");
					context.startActivity(viewMessage);
				}
				else {
					((MyApp) context.getApplicationContext()).displayDialogConnectionError(context, context.getResources().getString(R.string.connection_error));
				}
				dialog.dismiss();
			} else {
				DisplayAlertBlockUser(context.getResources().getString(R.string.can_not_make_call) + " "
						+ cachedContactbean.getDisplayName(), cachedContactbean, context);
			}
		}
	}

	private class ChatClickListener implements View.OnClickListener{
		CachedContactsBean cachedContactbean;
		
		public ChatClickListener(CachedContactsBean cacheObj)  {
			cachedContactbean = cacheObj;
		}
		
		@Override
		public void onClick(View v) {
		    // Unlike the call button, no online check is made before the chat screen opens.
		    if (!cachedContactbean.isBlocked()) {
                Intent intent = new Intent(context , ChatActivity.class) ;
                intent.putExtra("contactPhoneNumber", cachedContactbean.getNormalizedPhoneNumber());
                context.startActivity(intent);
                dialog.dismiss();
            }else{
                DisplayAlertBlockUser(context.getResources().getString(R.string.can_not_send_message)+" "
                        +cachedContactbean.getDisplayName(),cachedContactbean,context);
            }
		}
	}
	
	/**
	 * Reachable only when the contact has picture bytes, because the constructor attaches this
	 * listener only in that branch.
	 */
	private class ImageProfileClickListener implements View.OnClickListener{
		CachedContactsBean cachedContactbean;
		
		public ImageProfileClickListener(CachedContactsBean cacheObj)  {
			cachedContactbean = cacheObj;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context , ContactInfoActivity.class) ;
            intent.putExtra("contactPhoneNumber", cachedContactbean.getNormalizedPhoneNumber());
            context.startActivity(intent);
            dialog.dismiss();
		}
		
	}
	
	private class AnasOutClickListener implements View.OnClickListener{
		CachedContactsBean cachedContactbean;
		
		public AnasOutClickListener(CachedContactsBean cacheObj) {
			cachedContactbean = cacheObj;
		}
		
		@Override
		public void onClick(View v) {
		}
	}
}
