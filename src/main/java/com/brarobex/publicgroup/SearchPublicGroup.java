/*
 * Shows a list of public groups and loads it one page at a time from the server, either unfiltered
 * or filtered by the name typed into the search box. Both queries send lastGroupId as a cursor and
 * maxRow as the page size. Each response is parsed into PublicGroupModel entries that are appended
 * to publicGroupListView_Values_Arr, and the id of the last parsed entry becomes the next cursor.
 * The scroll listener asks for the next page when the bottom of the list is reached, and it uses
 * queryType to choose which query to repeat. lastGroupId and lastIdSent are static, so onCreate
 * resets both before the first load.
 */
package com.brarobex.publicgroup;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.meldeto.PublicGroupRowAdapter;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.attachment.Video.UI.AndroidUtilities;
import com.util.ApplicationStatics;
import com.util.serverconnections.group.GetPublicGroupInformation;
import com.util.serverconnections.group.GetPublicGroupInformationByGroupName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPublicGroup extends AppCompatActivity {

    /**
     * Assigned in initComponent, which must run before the adapter is attached to it.
     */
    ListView listViewPublicGroup;
    /**
     * Page size sent with both the unfiltered request and the name request.
     */
    final int maxRow = 50;
    /**
     * The cursor most recently sent by the scroll listener. onScroll keeps firing while the list
     * sits at the bottom, and comparing this value with lastGroupId stops the same page from being
     * requested again.
     */
    private static String lastIdSent = "";
    /**
     * Id of the last group parsed, used as the paging cursor. Because it is static, its value is
     * shared across activity instances.
     */
    public static  String lastGroupId = "";
    EditText etSearchValue;
    ImageButton btnSearch;

    /**
     * 0 means the unfiltered list and 1 means a name search. The two query methods set it, and the
     * scroll listener reads it to decide which query fetches the next page.
     */
    private int queryType = 0;
    private PublicGroupRowAdapter adapter;
    /**
     * Backing list for the adapter. It can be replaced by a new ArrayList, so
     * adapter.setGroupsList is called after every parse to hand over the current instance.
     */
    private ArrayList<PublicGroupModel> publicGroupListView_Values_Arr = new ArrayList<PublicGroupModel>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_group_search);
        // setStatusBarColor exists only from API level 21, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        // Must run before listViewPublicGroup.setAdapter below, because it assigns that field.
        initComponent();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle("Channels");
        // The static cursors keep their values from an earlier instance, so they are cleared here
        // so the first request starts from the beginning.
        lastGroupId = "";
        lastIdSent = "";
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ListView publicGroupListView = (ListView)findViewById(R.id.listViewContacts);
        adapter = new PublicGroupRowAdapter( SearchPublicGroup.this, R.layout.publicgrouprowlayout, publicGroupListView_Values_Arr);

        listViewPublicGroup.setAdapter( adapter );
        listViewPublicGroup.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int s) {
            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // Bottom reached when the last visible row is the last row. For example, with
                // total 20, first 14 and visible 6, 14 + 6 == 20 fires the check; first > 0
                // requires that the list has been scrolled.
                if (first > 0 && (first + visible == total)) {
                    // Requests a page only when a response has moved the cursor since the last
                    // request and at least one group has been parsed.
                    if (!lastGroupId.equalsIgnoreCase(lastIdSent) && lastGroupId.length() > 0) {
                        lastIdSent = lastGroupId;
                        // This condition is either you do search by name or get all data (default: call getPublicGroupInfo)
                        // queryType = 0 (generic search)
                        if (queryType == 0)
                            getPublicGroupInfo();
                        else
                            getPublicGroupInformationByName(false);
                    }
                }
            }

        });

        // First page: unfiltered, with an empty cursor.
        getPublicGroupInfo();
    }

    private void initComponent()
    {
        etSearchValue = (EditText)findViewById(R.id.etSearch);
        etSearchValue.clearFocus();
        AndroidUtilities.hideKeyboard(etSearchValue);
        btnSearch = (ImageButton)findViewById(R.id.imgBtnSearch);
        listViewPublicGroup = (ListView)findViewById(R.id.listViewPublicGroup);

        etSearchValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action always starts a fresh name search, which clears
                // earlier results and the cursor.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getListOfPublicGroup(etSearchValue);
                    return true; // consume.
                }
                return false; // pass on to other listeners.
            }
        });
    }

    /**
     * Requests one unfiltered page after lastGroupId, and the delegate appends the parsed groups.
     * It never clears the list, so a caller that starts over replaces
     * publicGroupListView_Values_Arr and resets the cursors first.
     */
    public void getPublicGroupInfo(){


        queryType = 0;
        GetPublicGroupInformation publicGroup = new GetPublicGroupInformation(this);
        publicGroup.setDelegate(new GetPublicGroupInformation.PublicGroupDelegate() {
            @Override
            public void PostExecute(String result) {
                // A null result, or "ERROR" in any letter case, leaves the list unchanged, as does
                // an empty string.
                if (result != null && !result.equalsIgnoreCase("ERROR")) {
                    if (result.length() > 0) {
                        Log.i("SearchPublicGroup", result);
                        parseGroupResult(result);
                        adapter.setGroupsList(publicGroupListView_Values_Arr);
                        listViewPublicGroup.invalidate();
                    }
                }
            }
        });
        publicGroup.GetPublicGroupRequest(lastGroupId, maxRow);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.create:
                Intent intentChat = new Intent(SearchPublicGroup.this, CreatePublicGroup.class);
                // Opens the group creation screen with request code 1.
                startActivityForResult(intentChat, 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Any result from the started activity closes this screen, whatever the request code or
        // result code.
        finish();
    }

    public void getListOfPublicGroup(View v)
    {
        // true marks this as a new search, so paging restarts from the first page.
        getPublicGroupInformationByName(true);
    }

    /**
     * clearList true starts a new search: the cursor is reset before the request and the list is
     * replaced when the reply arrives. false fetches the next page and appends it.
     */
    public void getPublicGroupInformationByName(final boolean clearList)
    {
        // Here we check if user has not entered a name then return all public groups ignore search
        String groupName = IsValidSearchGroupName();
        // An empty name after trimming falls back to the unfiltered list from the start. The fresh
        // list reaches the adapter only when getPublicGroupInfo's response is parsed.
        if (groupName.length() == 0) {
            publicGroupListView_Values_Arr = new ArrayList<>();
            lastGroupId ="";
            lastIdSent ="";
            getPublicGroupInfo();
            return;
        }
        queryType = 1;
        if (clearList) {
            lastIdSent = "";
            lastGroupId = "";
        }
        GetPublicGroupInformationByGroupName publicGroup = new GetPublicGroupInformationByGroupName(this);
        publicGroup.setDelegate(new GetPublicGroupInformationByGroupName.PublicGroupByNameDelegate() {
            @Override
            public void PostExecute(String result) {

                if (result != null && !result.equalsIgnoreCase("ERROR")) {
                    // The list is replaced only when the reply arrives, so old results stay on
                    // screen until then. An error reply leaves them in place.
                    if (clearList)
                        publicGroupListView_Values_Arr = new ArrayList<PublicGroupModel>();
                    parseGroupResult(result);
                    adapter.setGroupsList(publicGroupListView_Values_Arr);
                    listViewPublicGroup.invalidate();
                }

            }
        });
        // The cursor is empty after a reset, which asks for the first page of matches.
        publicGroup.GetPublicGroupRequestByName(maxRow, ApplicationStatics.getUTF8(groupName), lastGroupId);

    }

    /**
     * Returns the search text trimmed by ChatFragment.getTrimmedString. When that is empty it also
     * shows a toast, and callers test the length themselves.
     */
    private String IsValidSearchGroupName()
    {
        EditText etGroupName = (EditText)findViewById(R.id.etSearch);
        String groupName = etGroupName.getText().toString();

        groupName = ChatFragment.getTrimmedString(groupName);
        if (groupName.length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.Public_group_name_not_empty), Toast.LENGTH_SHORT).show();
            return groupName;
        }
        return groupName;
    }

    /**
     * "groupsInformation" may be a single object or an array. Entries are processed in order, so
     * lastGroupId ends as the id of the last one. A missing key or malformed JSON is caught and
     * printed, and any entries already added stay in the list.
     */
    public void parseGroupResult(String result)
    {
        try {

            if (result != null)
            {
                JSONObject groupResponseJson = new JSONObject(result);
                Object object =  groupResponseJson.get("groupsInformation");
                if (object instanceof JSONObject) {
                    JSONObject groupInformation = (JSONObject)object;
                    processGroupInformationObject(groupInformation);
                }
                else if (object instanceof JSONArray)
                {
                    JSONArray groupsInformation = (JSONArray)object;
                    for (int i = 0; i < groupsInformation.length(); i++)
                    {
                        JSONObject groupInformation = groupsInformation.getJSONObject(i);
                        processGroupInformationObject(groupInformation);
                    }
                }


            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * groupId and groupName are required, and if either is missing the JSONException is caught and
     * the entry is skipped. lastGroupId is set before groupName is read, so an entry with an id
     * but no name still moves the cursor without being added.
     */
    void processGroupInformationObject(JSONObject groupInformation){
        try {

            PublicGroupModel newGroup = new PublicGroupModel();
            String groupId = groupInformation.getString("groupId");
            lastGroupId = groupId;
            newGroup.setGroupId(groupId);
            String groupName = groupInformation.getString("groupName");
            newGroup.setGroupName(groupName);
            // Each optional text field is preset to "" and overwritten only when the key is
            // present and not JSON null.
            newGroup.setPictureUrl("");
            if (!groupInformation.isNull("pictureUri"))
                newGroup.setPictureUrl(groupInformation.getString("pictureUri"));
            newGroup.setOwnerAuthenticated("");
            if (!groupInformation.isNull("ownerAuthenticated"))
                newGroup.setOwnerAuthenticated(groupInformation.getString("ownerAuthenticated"));
            newGroup.setOwnerName("");
            if (!groupInformation.isNull("ownerName"))
                newGroup.setOwnerName(groupInformation.getString("ownerName"));
            newGroup.setDescription("");
            if (!groupInformation.isNull("description"))
                newGroup.setDescription(groupInformation.getString("description"));
            // The member count is set only when present, otherwise the model keeps its own
            // default.
            if (!groupInformation.isNull("numberOfGroupMembers"))
                newGroup.setNumberOfGroupMembers(groupInformation.getLong("numberOfGroupMembers"));
            publicGroupListView_Values_Arr.add(newGroup);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
