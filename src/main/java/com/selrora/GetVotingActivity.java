/*
 * Lists a group's votings, filters them by name as the user types, and sends a tapped voting
 * either to a results screen or to the options screen. init reads groupId, phoneNumber and isAdmin
 * from the launching intent and wires up the list, the search box and the action bar. onResume
 * then calls getVoting, which reloads the list from the server each time the screen comes back.
 * Votings in state 0 or 2 open VotingPercentageActivity directly; for other states, checkifVoted
 * first asks the server whether this user already voted. Admins get a menu item that opens
 * CreateVoteActivity for the same group.
 */
package com.selrora;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.As7ab.R;
import com.model.Voting;
import com.util.serverconnections.group.CheckIfVotedBefore;
import com.util.serverconnections.group.GetVotingsForGroup;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetVotingActivity extends AppCompatActivity {

    private ProgressDialog connectToServerProgressDialog = null;
    private boolean isAdmin = false ;
    private ListView lst;
    private TextView emptyTxt ;
    private EditText inputSearch ;
    /**
     * getVoting replaces this with a new adapter after each successful load, so the listeners read
     * the field when they run instead of keeping a reference to one adapter.
     */
    private GetVotingApdater adpater ;
    /**
     * Holds the unfiltered votings in display order; startPerActivity, startVotingOptionsActivity
     * and checkifVoted all take an index into this list, not an adapter row.
     */
    private ArrayList<Voting> votings ;
    private String groupId ,phoneNumber ;
 @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voting);
        init();
    }

    void init(){
        lst = (ListView)findViewById(R.id.lst);
        emptyTxt = (TextView) findViewById(R.id.emptyTxt);
        inputSearch = (EditText)findViewById(R.id.inputSearch);
        votings=new ArrayList<>();
        adpater = new GetVotingApdater(this,votings);
        lst.setAdapter(adpater);
        // The launching intent must carry these extras, because getExtras() is used without a null
        // check.
        groupId = getIntent().getExtras().getString("groupId");
        phoneNumber = getIntent().getExtras().getString("phoneNumber");
        isAdmin = getIntent().getExtras().getBoolean("isAdmin");

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list may be filtered, so map the row back to its index in votings
                int index = votings.indexOf(adpater.getItem(position));
                // The index is -1 when the tapped row is not in the current votings. This happens
                // after getVoting has replaced votings with an empty list while the old adapter is
                // still on screen.
                if (index < 0) return;
                // States 0 and 2 skip the voted-before check and go straight to the percentage
                // screen; any other state goes through the server check.
                if(votings.get(index).getState() == 0 || votings.get(index).getState() == 2)
                {
                    startPerActivity(index);

                }
                else{
                    checkifVoted(index);
                }

            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                if(adpater!=null)
                    adpater.getFilter().filter(cs);

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // setStatusBarColor exists only from Lollipop on; the flag change makes the window draw
        // its own status bar background in that colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        // The theme must provide an action bar, because the result is used without a null check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.voting));
    }

    /**
     * Sends the same seven extras as startVotingOptionsActivity. position must index votings, so
     * callers map adapter rows back to votings first.
     */
    void startPerActivity(int position){
        startActivity(new Intent(GetVotingActivity.this,VotingPercentageActivity.class)
                .putExtra("votingId", votings.get(position).getId())
                .putExtra("name",votings.get(position).getName())
                .putExtra("description",votings.get(position).getDescription())
                .putExtra("state",votings.get(position).getState())
                .putExtra("startDate",votings.get(position).getCreationDate())
                .putExtra("endDate",votings.get(position).getClosingDate())
                .putExtra("type",votings.get(position).getType()));
    }

    /**
     * GetVotingOptionsActivity.init reads these keys back, with getInt for votingId, state and
     * type, so the keys and value types must match there.
     */
    void startVotingOptionsActivity(int position){
        startActivity(new Intent(GetVotingActivity.this,GetVotingOptionsActivity.class)
                .putExtra("votingId", votings.get(position).getId())
                .putExtra("name",votings.get(position).getName())
                .putExtra("description",votings.get(position).getDescription())
                .putExtra("state",votings.get(position).getState())
                .putExtra("startDate",votings.get(position).getCreationDate())
                .putExtra("endDate",votings.get(position).getClosingDate())
                .putExtra("type",votings.get(position).getType()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means a voting created or voted on in a child screen appears
        // when the user returns.
        getVoting() ;
    }

    void getVoting(){
        connectToServerProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                getResources().getString(R.string.connecting), true);
        // A fresh list replaces votings at once, but the shown adapter keeps the previous list
        // until a successful reply builds a new one; the click handler's index check covers that
        // gap.
        votings = new ArrayList<>();

        GetVotingsForGroup getVotingsForGroup = new GetVotingsForGroup(this);
        getVotingsForGroup.setDelegate(new GetVotingsForGroup.GetVotingsForGroupDelegate() {
            @Override
            public void PostExecute(String returnValue) {
                try {
                    // The dialog is dismissed before parsing, so it closes even when the reply is
                    // malformed and the catch swallows the error.
                    if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {

                        connectToServerProgressDialog.dismiss();
                        connectToServerProgressDialog = null;

                    }
                    JSONObject requestValue = new JSONObject(returnValue);
                    // An empty returnValue string means the group has no votings: the empty text
                    // is shown and the list keeps whatever adapter it had.
                    if (requestValue.getString("returnValue").equals("")) {

                        emptyTxt.setVisibility(View.VISIBLE);
                    } else {

                        emptyTxt.setVisibility(View.GONE);

                        JSONObject jObject = (JSONObject) requestValue.getJSONObject("returnValue");
                        // One voting arrives as a bare object and several arrive as an array; any
                        // other type adds nothing, and an empty list is shown.
                        if ((jObject.get("votings") instanceof JSONObject)) {

                           Voting  voting =  Voting.parse((JSONObject) jObject.get("votings"));
                            votings.add(voting);
                        } else if ((jObject.get("votings") instanceof JSONArray)) {

                            JSONArray temp = (JSONArray) jObject.get("votings");
                            for (int i = 0; i < temp.length(); i++) {
                                Voting  voting =  Voting.parse(temp.getJSONObject(i));
                                votings.add(voting);

                            }
                        }
                        // Server order is reversed for display; a reply of A, B, C is listed as C,
                        // B, A.
                        Collections.reverse(votings);
                        // The new adapter shows every loaded row, and the text already in
                        // inputSearch is not applied to it again.
                        adpater = new GetVotingApdater(GetVotingActivity.this,votings);
                        lst.setAdapter(adpater);
                    }

                } catch (Exception e) {
                    // Any JSON or parsing failure is only printed; by this point the dialog is
                    // already closed.
                    e.printStackTrace();
                }


            }
        });
        getVotingsForGroup.getVotingGroup(this,groupId);
    }



    /**
     * Asks the server whether the user already voted on votings[position]. A reply of "false"
     * opens the options screen to vote, "true" opens the results, and any other reply does
     * nothing. position is final so the callback uses the index from the tap.
     */
    void checkifVoted(final int position){
        connectToServerProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                getResources().getString(R.string.connecting), true);
        CheckIfVotedBefore checkIfVotedBefore = new CheckIfVotedBefore(this);
        checkIfVotedBefore.setDelegate(new CheckIfVotedBefore.CheckIfVotedBeforeDelegate() {
            @Override
            public void PostExecute(String returnValue) {
                try {
                    if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {

                        connectToServerProgressDialog.dismiss();
                        connectToServerProgressDialog = null;

                    }
                    JSONObject jObject = new JSONObject(returnValue);
                    if (jObject.getString("returnValue").equals("false")) {
                        startVotingOptionsActivity(position);

                    } else if (jObject.getString("returnValue").equals("true")) {
                        startPerActivity(position);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        checkIfVotedBefore.check(this, votings.get(position).getId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only home reports the item as handled; create_vote starts its screen and then reaches
        // return false.
        switch (id){
            case android.R.id.home :
                finish();
                return true;

            case  R.id.create_vote :
                Intent intent = new Intent(this,CreateVoteActivity.class);
                // CreateVoteActivity gets the same group and phone number this screen was started
                // with.
                intent.putExtra("groupId",groupId);
                intent.putExtra("phoneNumber",phoneNumber);
                startActivity(intent);
                break;
        }
     return false ;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Non-admins get no create item. isAdmin is already set because init runs in onCreate,
        // before the options menu is built.
        if(isAdmin){
        getMenuInflater().inflate(R.menu.create_voting, menu);
    }
        return super.onCreateOptionsMenu(menu);
    }
}
