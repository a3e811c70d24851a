/*
 * Shows one voting's options and submits the user's choice. init reads the voting's fields from
 * the extras sent by GetVotingActivity, fills the header and calls getVotingOptions, which loads
 * the options and binds them to a new GetVotingOptionsApdater. The adapter mirrors checked options
 * into the static votingOptionsLst, which onCreate clears, and the choose button sends that list
 * with the voting id through chooseVoting. A "true" reply closes this screen and opens
 * VotingPercentageActivity with the same extras; a "false" reply shows the voting_not_allowed
 * toast.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.model.Voting;
import com.model.VotingOptions;
import com.util.serverconnections.group.ChooseVotingOptions;
import com.util.serverconnections.group.GetVotingOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetVotingOptionsActivity extends AppCompatActivity {

    private ProgressDialog connectToServerProgressDialog = null;
    private Button choiceBttn ;
    private TextView nameTxt;
    private TextView startDateTxt ;
    private TextView endDateTxt ;
    private ListView lst;
    private ArrayList<VotingOptions> options ;
    private GetVotingOptionsApdater adapter ;
    /**
     * These come from the intent as ints. type goes to the adapter, where 1 means checkboxes with
     * several choices and other values mean a single choice.
     */
    private int state , votingId ,type;
    private String name , desc , startDate ,endDate ;
    private LinearLayout statusLayout ;
    private TextView statusTxt;
    /**
     * Static so the adapter can add and remove option ids directly. It holds the ids of the
     * checked options, and chooseVoting sends it as it is.
     */
    public static ArrayList<Long> votingOptionsLst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voting_options);
        // The selection is cleared once per creation, so a pause and resume keeps the checked ids.
        votingOptionsLst = new ArrayList<>();
        GetVotingOptionsApdater.selectedIndex = 0 ;
        init();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed, for example after backing out
        // during a request, is dismissed so it does not outlive its window.
        if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {
            connectToServerProgressDialog.dismiss();
        }
        connectToServerProgressDialog = null;
        super.onDestroy();
    }

    void init(){
        name = getIntent().getExtras().getString("name");
        desc = getIntent().getExtras().getString("description");
        // getInt yields 0 when a key is absent, so a missing state, votingId or type reads as 0.
        state = getIntent().getExtras().getInt("state");
        startDate = getIntent().getExtras().getString("startDate");
        endDate = getIntent().getExtras().getString("endDate");
        votingId = getIntent().getExtras().getInt("votingId");
        type = getIntent().getExtras().getInt("type");

        lst = (ListView)findViewById(R.id.lst);
        choiceBttn = (Button)findViewById(R.id.choiceBttn);
        endDateTxt = (TextView) findViewById(R.id.endDateTxt);
        nameTxt = (TextView) findViewById(R.id.nameTxt);
        startDateTxt = (TextView) findViewById(R.id.startDateTxt);
        statusTxt = (TextView) findViewById(R.id.statusTxt);
        statusLayout = (LinearLayout)findViewById(R.id.statusLayout);
        // The status row stays hidden, although its text is still filled in below.
        statusLayout.setVisibility(View.GONE);
        nameTxt.setText(name);
        statusTxt.setText(getString(R.string.voting_state) + " " +Voting.getStateString(this,state));
        startDateTxt.setText(getString(R.string.voting_startDate) +" " + startDate);
        endDateTxt.setText(getString(R.string.voting_closeDate) +" "+endDate);

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // Toggling the checkbox (hidden unless type 1) fires the adapter's listener,
                   // which updates votingOptionsLst.
                   CheckBox chBox = (CheckBox)view.findViewById(R.id.chBox);
                // Flipping the checkbox always changes its state here, so the adapter's listener
                // runs every time.
                if(chBox.isChecked()) {
                    chBox.setChecked(false);
                }
                else{
                    chBox.setChecked(true);

                }
                // The redraw makes each row show its option's checked flag again; for
                // single-choice types this clears the radio buttons of options the listener just
                // unchecked.
                adapter.notifyDataSetChanged();
            }
        });

        // The selection is not checked here and may be empty; the server's reply decides what
        // happens next.
        choiceBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseVoting();
            }
        });


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.voting_options));

        getVotingOptions();
    }


    void getVotingOptions(){
        // A fresh list for each load; the adapter gets this same list, so its setChecked calls
        // mark these objects.
        options = new ArrayList<>();
        connectToServerProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                getResources().getString(R.string.connecting), true);
        GetVotingOptions getVotingOptions = new GetVotingOptions(this);
        getVotingOptions.setDelegate(new GetVotingOptions.GetVotingOptionsDelegate() {
            @Override
            public void PostExecute(String returnValue) {
                try {
                    if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {

                        connectToServerProgressDialog.dismiss();
                        connectToServerProgressDialog = null;

                    }
                    JSONObject requestValue = new JSONObject(returnValue);
                   // getJSONObject throws when returnValue is not an object, for example an empty
                   // string. The catch then leaves the list without an adapter, with the dialog
                   // already closed.
                   JSONObject jObject = (JSONObject) requestValue.getJSONObject("returnValue");
                    // One option arrives as a bare object and several arrive as an array, the same
                    // shapes the votings reply uses.
                    if ((jObject.get("votingOptions") instanceof JSONObject)) {
                        VotingOptions option =  VotingOptions.parse((JSONObject) jObject.get("votingOptions"));
                        options.add(option);
                    } else if ((jObject.get("votingOptions") instanceof JSONArray)) {
                        JSONArray temp = (JSONArray) jObject.get("votingOptions");
                        for (int i = 0; i < temp.length(); i++) {
                            VotingOptions option =  VotingOptions.parse(temp.getJSONObject(i));
                            options.add(option);
                        }
                    }
                    // Passing type here lets the adapter choose checkbox or single-choice
                    // behaviour.
                    adapter = new GetVotingOptionsApdater(GetVotingOptionsActivity.this,options,type);
                    lst.setAdapter(adapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        getVotingOptions.getVotingGroup(this,votingId);
    }

    void chooseVoting(){
        connectToServerProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                getResources().getString(R.string.connecting), true);
        ChooseVotingOptions chooseVotingOptions = new ChooseVotingOptions(this);
        chooseVotingOptions.setDelegate(new ChooseVotingOptions.ChooseVotingOptionDelegate() {
            @Override
            public void PostExecute(String returnValue) {
                try {
                    if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {

                        connectToServerProgressDialog.dismiss();
                        connectToServerProgressDialog = null;

                    }
                    // The dialog is closed before parsing, so a malformed reply only prints its
                    // error.
                    JSONObject jObject = new JSONObject(returnValue);
                    if (jObject.getString("returnValue").equals("false")) {
                        // The duration literal 1 equals Toast.LENGTH_LONG. The screen and the
                        // current selection stay as they are, so the user can change the choice
                        // and submit again.
                        Toast.makeText(getApplicationContext(), getString(R.string.voting_not_allowed), 1).show();

                    } else if (jObject.getString("returnValue").equals("true")) {
                         // Finishing before starting the results screen means Back from the
                         // results returns to the votings list, which reloads in its onResume.
                         finish();
                        // The extras mirror GetVotingActivity.startPerActivity but carry the
                        // values this screen received, so state is the one from the list, not a
                        // refreshed value.
                        startActivity(new Intent(GetVotingOptionsActivity.this,VotingPercentageActivity.class)
                                .putExtra("votingId",votingId)
                                .putExtra("name",name)
                                .putExtra("description",desc)
                                .putExtra("state",state)
                                .putExtra("startDate",startDate)
                                .putExtra("endDate",endDate)
                                .putExtra("type",type));

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The ids currently in votingOptionsLst and the voting id are what the request carries.
        chooseVotingOptions.choose(this,votingOptionsLst,votingId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Only home is handled; this screen adds no menu items of its own.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

}
