/*
 * Shows public groups as list rows and lets the user join one by long-pressing a row. getView
 * binds each model to a recycled row through a ViewHolder kept as the view's tag, draws a colored
 * initial badge and attaches a popup menu whose join item calls joinPublicGroup. That method sends
 * the join request and caches the group info off the main thread, then adds the user's own number
 * as a member and finishes the hosting activity. Rows come from the data field rather than
 * ArrayAdapter's own storage, so getCount and getItem are overridden to read it.
 */
package com.meldeto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.CreateGroup;
import com.brarobex.chat.GroupUtils;
import com.brarobex.publicgroup.PublicGroupModel;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.util.PresistanceStore;
import com.util.serverconnections.group.JoinPublicGroupContact;
import com.views.cuboidcirclebutton;

import java.util.ArrayList;

public class PublicGroupRowAdapter extends ArrayAdapter<PublicGroupModel>
		implements View.OnClickListener {

	/**
	 * Backing list for every row; the superclass is built without it, so only this reference
	 * decides what is shown.
	 */
	private ArrayList<PublicGroupModel> data;
	/**
	 * Each instance keeps the inflater of the context it was built with.
	 */
	private LayoutInflater inflater;
	private int res;
	/**
	 * Shared scratch slot that each getView call overwrites with the model of the row being bound.
	 */
	PublicGroupModel tempValues = null;
	int i = 0;
	private Context context;

	/************* CustomAdapter Constructor *****************/
	public PublicGroupRowAdapter(Context context, int textViewResourceId,
			ArrayList<PublicGroupModel> formInformationsList) {

		/********** Take passed values **********/
		super(context, textViewResourceId);
		// The list is kept by reference, so later changes to the caller's list show up after
		// notifyDataSetChanged.
		data = formInformationsList;
		this.context = context;
		this.res = textViewResourceId;
		/*********** Layout inflator to call external xml layout () **********************/
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Swaps the whole backing list and asks the attached list view to redraw from it.
	 */
	public void setGroupsList(ArrayList<PublicGroupModel> groups) {
		this.data = groups;

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	public PublicGroupModel getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Ids are row positions, so they change when the list is replaced.
		return position;
	}

	/********* Create a holder Class to contain inflated xml file elements *********/
	public static class ViewHolder {

		public TextView groupNameTv;
		public TextView ownerNameTv;
		public ImageView ownerAuthenticatedImage;
		public String groupName;
		public String groupId;
		public String ownerAuthenticated;
		public String ownerName;
		public ImageView image;
		public cuboidcirclebutton profileButton;
		public String description;

	}

	/******************* called when rendering the list ********************/
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if (convertView == null) {

			// A new row is inflated only when there is no recycled view; otherwise the cached
			// holder skips the findViewById lookups.
			vi = inflater.inflate(res, null);

			/*************** View Holder Object to contain the row layout elements ***********/

			holder = new ViewHolder();
			holder.groupNameTv = (TextView) vi.findViewById(R.id.textViewName);
			holder.ownerNameTv = (TextView) vi
					.findViewById(R.id.textViewMessage);

			holder.ownerAuthenticatedImage = (ImageView) vi
					.findViewById(R.id.imageViewOnwerStatus);
			holder.image = (ImageView) vi
					.findViewById(R.id.groupProfileImageView);
			holder.profileButton = (cuboidcirclebutton) vi
					.findViewById(R.id.groupProfileButton);

			/************ Store holder on the view ************/
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		if (data.size() <= 0) {

		} else {

			// A recycled view still carries the previous row's holder, so every holder field is
			// rewritten here.
			tempValues = null;
			tempValues = (PublicGroupModel) data.get(position);

			holder.groupName = tempValues.getGroupName();
			holder.groupNameTv.setText(tempValues.getGroupName());
			holder.ownerNameTv.setText(tempValues.getOwnerName());

			holder.groupId = tempValues.getGroupId();
			holder.ownerAuthenticated = tempValues.getOwnerAuthenticated();
			// The badge shows only for the value "1" in any case; INVISIBLE keeps its space so row
			// layouts stay aligned.
			if(holder.ownerAuthenticated.equalsIgnoreCase("1"))
				holder.ownerAuthenticatedImage.setVisibility(View.VISIBLE);
			else
			{
				holder.ownerAuthenticatedImage.setVisibility(View.INVISIBLE);
			}
			holder.ownerName = tempValues.getOwnerName();
			holder.description = tempValues.getDescription();
			setProfileButton(context,
					holder.profileButton, position, tempValues.getGroupName());
			// The group picture is always hidden, leaving the letter badge in its place.
			holder.image.setVisibility(View.INVISIBLE);
			vi.setOnLongClickListener(new View.OnLongClickListener() {  
			    public boolean onLongClick(View view) {  
					// The holder is read from the pressed view at press time, so it gives the
					// group currently bound to that view, not the one bound when the listener was
					// set.
					final ViewHolder holder = (ViewHolder) view.getTag();

			    	
			    	PopupMenu  popup         = new PopupMenu(getContext(),view);
	                MenuInflater inflater    = popup.getMenuInflater();
	                inflater.inflate(R.menu.join_public_group, popup.getMenu());              
	                popup.show();
	                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	                    
	                    public boolean onMenuItemClick(MenuItem item) {                   	               
	                        switch (item.getItemId()) {
	                        case R.id.menu_join:
	                        		  joinPublicGroup(holder.groupId,holder.groupName);
	                        	 
	                            return true;
	                        default:
	                            return false;
	                        }
	                    }
	                });
			        // Returning false reports the long press as unhandled, so other long-click
			        // handling can still run after the menu opens.
			        return false;  
			    }  
			});  
		}

		return vi;
	}

	// Shows the first letter of the name on a circle colored by row position
	private void setProfileButton(Context context,
			cuboidcirclebutton button, int position, String name) {
		// An empty name leaves the button as it was, including any letter and color from a
		// recycled row.
		if (name.length() == 0)
			return;
		TypedArray array = context.getResources().obtainTypedArray(
				R.array.colorsprofilebutton);
		int[] colors = new int[array.length()];
		for (int index = 0; index < array.length(); index++) {
			colors[index] = array.getColor(index, 0);
		}
		array.recycle();
		button.setVisibility(View.VISIBLE);
		button.setText(name.substring(0, 1).toUpperCase());
		button.setTextColor(context.getResources().getColor(R.color.White));
		button.setTextSize(30.0f);
		// The color cycles through the array by position; with 5 colors, row 7 gets index 7 % 5 =
		// 2, the same as row 2.
		button.setCircle_color(colors[position % colors.length]);
		button.setCircle_hover_color(colors[position % colors.length]);
		button.setColorAnimation(colors[position % colors.length],
				colors[position % colors.length]);
	}

	/******************** OnClick Listener ****************************/
	public void onClick(View v) {
		Log.i("CustomAdapter", "=====Row button clicked=====");
	}

	public void joinPublicGroup( final String groupId,
			final String groupName) {
		// The dialog blocks the screen until onPostExecute dismisses it.
		final ProgressDialog waitServerProgressDialog = ProgressDialog
				.show(context, context.getResources().getString(
						R.string.please_wait),
						context.getResources().getString(R.string.please_wait),
						true);

		// The task runs on the shared thread pool, so it does not wait behind other AsyncTasks on
		// the serial executor.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
				String response = new JoinPublicGroupContact(context)
						.addContact(groupId);
				// A response is treated as success unless it is null or "ERROR" in any case; only
				// then is the group info cached.
				if (response != null && !response.equalsIgnoreCase("ERROR"))
					AddGroupToDB(context,groupId);
				return response;

			}

			@Override
			protected void onPostExecute(String response) {
				if (waitServerProgressDialog != null
						&& waitServerProgressDialog.isShowing())
					waitServerProgressDialog.dismiss();

				// The same success test is repeated here because the UI steps must run on the main
				// thread.
				if (response != null && !response.equalsIgnoreCase("ERROR")) {

					Toast.makeText(
							context,
							context.getResources().getString(R.string.You_JOINED)
                                    + ": " + groupName, Toast.LENGTH_SHORT).show();
					// One-element list holding the current user's international number, passed as
					// the new member list.
					ArrayList<String> ArrayList = new ArrayList<String>(1);

					ArrayList.add(new PresistanceStore(context)
							.getInternationalPhoneNumber());

					// The context is cast to Activity to close the screen, so the adapter must be
					// built with an Activity.
					CreateGroup.AddGroupMembers(context, null, groupId, ArrayList);
					((Activity) context).finish();
				}

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs on the background thread and asks the server for this single group's information.
	 */
	public void AddGroupToDB(Context context,String  groupId) {
		// we request to get info about that group
		ArrayList<String> groups = new ArrayList<String>();
		groups.add(groupId);
		String messageStatus = new GroupUtils(context).getGroupsInformation(
				groups, false);
		if (!messageStatus.equalsIgnoreCase("ERROR")) {
				
			// The cached contact is looked up by the group id as its normalized phone key.
			com.model.CachedContactsBean userCursor = CachedContactsDAO.getCachedContactByNormailizedPhone(
					groupId, AnasSQLiteHelper.getAnasSql(context));

			if (userCursor != null) {
				context.getResources().getString(R.string.You_JOINED);
			} // end if cursor != null
		}

	}
	
	
}
