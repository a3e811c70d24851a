/*
 * Edits which contacts are on the profile returned by
 * CachedContactsDAO.getCachedContactBySecondProfile, then saves the change. That query runs twice,
 * so one list stays as the original set while the other is edited. Rows leave the edited list
 * through NotifyChange and join it through ChooseContactsActivity results. On accept, a background
 * task calls updateAllToDefaultProfile, writes a profile id onto every contact in the edited list
 * and sets -1 on original members no longer present. It then marks those rows unsynced and runs a
 * server sync before closing. Contacts are matched by normalized phone number throughout.
 */
package com.velverex.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.meldeto.AssignProfileToContactsAdapter;
import com.brarobex.contacts.ChooseContactsActivity;
import com.controller.ContactsSyncController;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.model.CachedContactsBean;
import com.util.PresistanceStore;

import java.util.ArrayList;
import java.util.HashMap;

public class AssignProfileToContact extends AppCompatActivity {
    private AssignProfileToContactsAdapter mAdapter;
    private ListView mListView;
    private String mSearchTerm = "";
    private ArrayList<CachedContactsBean> assignProfileToContactsListViewValuesArr=new ArrayList<CachedContactsBean>();
    /**
     * The membership as it was at creation, loaded by a separate query. On accept it is compared
     * with the edited list to find the contacts to unassign, so it is never changed before then.
     */
    private ArrayList<CachedContactsBean> originalAssignProfileToContactsListViewValuesArr=new ArrayList<CachedContactsBean>();
    Bundle args = new Bundle();
    HashMap<String, String> SelectedContactsPhoneNumbers = new HashMap<String, String>();
    int minimumNumberOfSelectedContact = 0; // default to zero
    int maximumNumberOfSelectedContacts = 1000000;// default limit
    String[] selectedContactsId = {""};
    String[] emptyArry = {""};
    private RelativeLayout noContactLayout;


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            minimumNumberOfSelectedContact = bundle.getInt("minimumNumberOfSelectedContact", 0); // default to zero
            maximumNumberOfSelectedContacts = bundle.getInt("maximumNumberOfSelectedContacts", 1000000);//default high enough, similar to positive infinity
        }

        setContentView(R.layout.activity_choose_contacts_using_check_box_with_no_search);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        noContactLayout = (RelativeLayout)findViewById(R.id.layoutNoContact);
        TextView lblNoRecent = (TextView)findViewById(R.id.tvNoRecent);
        lblNoRecent.setText("No Contacts Assigned to this profile");
        assignProfileToContactsListViewValuesArr=CachedContactsDAO.getCachedContactBySecondProfile(this, AnasSQLiteHelper.getAnasSql(this));
        originalAssignProfileToContactsListViewValuesArr=CachedContactsDAO.getCachedContactBySecondProfile(this, AnasSQLiteHelper.getAnasSql(this));
        // If the "selectedContactsId" extra is missing, this falls back to emptyArry, a
        // one-element array holding an empty string.
        selectedContactsId = bundle != null ? bundle.getStringArray("selectedContactsId") : null;
        if (selectedContactsId == null)
            selectedContactsId = emptyArry;
        mListView = (ListView) findViewById(R.id.contacts_list_chooser);
        mListView.setFastScrollEnabled(true);
        mAdapter = new AssignProfileToContactsAdapter(this, R.layout.contactrow_button, assignProfileToContactsListViewValuesArr, this);
        mListView.setAdapter(mAdapter);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.actionbar_select_contacts_title_no_search, null);
        getSupportActionBar().setCustomView(v);

        ((ImageView) findViewById(R.id.action_accept_image)).setOnClickListener(new AcceptClickListener(this));
        ((ImageView) v.findViewById(R.id.action_choose_contact)).setOnClickListener(new ChooseClickListener(this));
        TextView actionTitle = (TextView) v.findViewById(R.id.action_title);
        actionTitle.setText(getResources().getString(R.string.profile_contacts));


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // See which child activity is calling us back.
        if (data == null)
            return;

        // Request code 1 is the chooser started by ChooseClickListener. The returned PHONE_NUMBER
        // is looked up in the cache by normalized number and appended, so each result adds one
        // contact. A null or empty number is ignored.
        if (requestCode == 1) {
            String selectedPhoneNumber = data.getStringExtra("PHONE_NUMBER");
            if (selectedPhoneNumber == null || selectedPhoneNumber.isEmpty())
                return;
            else {
                CachedContactsBean selectedContact = CachedContactsDAO.getCachedContactByNormailizedPhone(selectedPhoneNumber, AnasSQLiteHelper.getAnasSql(this));
                assignProfileToContactsListViewValuesArr.add(selectedContact);
                mAdapter.setListArray(assignProfileToContactsListViewValuesArr);
                mListView.invalidate();
            }

        }
    }

    /**
     * Returns true when the original member at originalProfileIndex has a normalized phone number
     * matching, ignoring case, any contact in the edited list. For example, with original [A,B]
     * and edited [B,C], index 0 gives false and index 1 gives true. Each call scans the whole
     * edited list, so the accept loop's cost grows with the product of both list sizes.
     */
    boolean isInNewAssignProfile(int originalProfileIndex)
    {
        for(int i=0;i<assignProfileToContactsListViewValuesArr.size();i++)
        {
            if(assignProfileToContactsListViewValuesArr.get(i).getNormalizedPhoneNumber()
                    .equalsIgnoreCase(originalAssignProfileToContactsListViewValuesArr.get(originalProfileIndex).getNormalizedPhoneNumber()))
                return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle presses on the action bar items
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            default:
                return false;

        }
    }

    /**
     * Collects the normalized phone numbers of the edited list in list order. ChooseClickListener
     * passes them to the chooser as "selectedContactsId".
     */
    ArrayList<String> getSelectedContacts() {
        ArrayList<String> selectedPhoneNumbers = new ArrayList<String>();
        for (int i = 0; i < assignProfileToContactsListViewValuesArr.size(); i++) {
            String selectedPhoneNumber =assignProfileToContactsListViewValuesArr.get(i).getNormalizedPhoneNumber();

                selectedPhoneNumbers.add(selectedPhoneNumber);


        }
        return selectedPhoneNumbers;
    }

    /**
     * Removes the row at position from the edited list and refreshes the list view. The original
     * list still holds that contact, so on accept it gets profile -1 unless it was added back.
     */
    public void NotifyChange(int position) {
        assignProfileToContactsListViewValuesArr.remove(position);
        mAdapter.notifyDataSetChanged();
        mListView.invalidate();

    }

    private class ChooseClickListener implements View.OnClickListener {
        final
        Activity context;

        public ChooseClickListener(Activity context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            ArrayList<String> selectedContacts = getSelectedContacts();
            // The bundle sets assignProfileQuery to true. It uses fixed limits of 0 and 1000000,
            // not the values this screen read from its own extras.
            String[] selectedIds = selectedContacts.toArray(new String[selectedContacts.size()]);
            Bundle bundle = new Bundle();
            bundle.putStringArray("selectedContactsId", selectedIds);
            bundle.putBoolean("assignProfileQuery", true);
            bundle.putInt("minimumNumberOfSelectedContact", 0); // default to zero
            bundle.putInt("maximumNumberOfSelectedContacts", 1000000);//default high enough, similar to positive infinity
            Intent chooseContactsIntent = new Intent(context, ChooseContactsActivity.class);
            chooseContactsIntent.putExtras(bundle);
            // Started from the held Activity with request code 1, so the picked number comes back
            // to onActivityResult.
            context.startActivityForResult(chooseContactsIntent, 1);

        }
    }

    private class AcceptClickListener implements View.OnClickListener {

        final Context context;

        public AcceptClickListener(Context context) {
            this.context = context;

        }

        @Override
        public void onClick(View view) {
            // A modal, indeterminate dialog stays up until the background work below ends.
            final ProgressDialog waitServerProgressDialog = ProgressDialog.show(
                    AssignProfileToContact.this,
                    getResources().getString(R.string.please_wait),
                    getResources().getString(com.As7ab.R.string.please_wait),
                    true);
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // updateAllToDefaultProfile runs first, so the per-contact writes that follow
                    // are the last ones applied. Each touched row is marked unsynced before being
                    // written.
                    CachedContactsDAO.updateAllToDefaultProfile(AnasSQLiteHelper.getAnasSql(context));
                    for(int i=0;i<assignProfileToContactsListViewValuesArr.size();i++) {
                        // Every kept or added contact gets the id that ProfilePresistanceStore
                        // returns for 1, cast to int.
                        assignProfileToContactsListViewValuesArr.get(i).setProfileId((int) new ProfilePresistanceStore(context).getProfileId(1));
                        assignProfileToContactsListViewValuesArr.get(i).setSyncStatus(false);
                        CachedContactsDAO.updateCachedContactProfile(assignProfileToContactsListViewValuesArr.get(i), AnasSQLiteHelper.getAnasSql(context));
                    }
                    for(int i=0;i<originalAssignProfileToContactsListViewValuesArr.size();i++)
                    {
                        if(!isInNewAssignProfile(i)) {
                            // An original member missing from the edited list gets profile id -1.
                            originalAssignProfileToContactsListViewValuesArr.get(i).setProfileId(-1);
                            originalAssignProfileToContactsListViewValuesArr.get(i).setSyncStatus(false);
                            CachedContactsDAO.updateCachedContactProfile(originalAssignProfileToContactsListViewValuesArr.get(i), AnasSQLiteHelper.getAnasSql(context));
                        }
                    }
                    ContactsSyncController controller = new ContactsSyncController(context);
                    PresistanceStore presistanceStore = new PresistanceStore(context);
                    // The enforce-sync flag is set to SERVER_SYNC just before the controller's
                    // Sync() runs.
                    presistanceStore.setEnforceSync(PresistanceStore.SERVER_SYNC);
                    int syncResult = controller.Sync();
                    if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                        waitServerProgressDialog.dismiss();
                    }
                    // Any non-negative sync result counts as success and becomes "0". A negative
                    // result becomes "ERROR".
                    if (syncResult >= 0) {
                        return "0";
                    } else {
                        return "ERROR";
                    }

                }

                @Override
                protected void onPostExecute(String result) {
                    // Both branches finish the screen, and only failure shows a toast. The local
                    // database writes above stay in place either way, since nothing here reverts
                    // them.
                    if (!result.equalsIgnoreCase("ERROR")) {
                        finish();

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.failed_to_assign_contact), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

            };
            // The thread pool executor lets this task run in parallel with other AsyncTasks
            // instead of waiting on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }


}
