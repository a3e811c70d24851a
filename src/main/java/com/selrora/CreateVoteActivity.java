package com.selrora;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.As7ab.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Form for a new vote in a group (opened by GetVotingActivity with the extras "groupId" and
 * "phoneNumber"): title, duration in days, single or multiple choice and the options. The vote is
 * shown in PreviewVoteActivity, which sends it with CreateNewVoting; once it is sent (result 1)
 * this screen closes too.
 */
public class CreateVoteActivity extends AppCompatActivity {

	private static final int PREVIEW_VOTE = 1;

	private EditText nameEditText;
	private EditText durationEditText;
	private EditText optionEditText;
	private CheckBox multipleChoiceChBox;
	private ArrayList<String> options = new ArrayList<String>();
	private ArrayAdapter<String> optionsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_vote);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.create_voting));

		nameEditText = (EditText) findViewById(R.id.voteNameEditText);
		durationEditText = (EditText) findViewById(R.id.voteDurationEditText);
		optionEditText = (EditText) findViewById(R.id.voteOptionEditText);
		multipleChoiceChBox = (CheckBox) findViewById(R.id.voteMultipleChoiceChBox);

		optionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
		((ListView) findViewById(R.id.optionsLst)).setAdapter(optionsAdapter);

		findViewById(R.id.addOptionBttn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String option = optionEditText.getText().toString().trim();
				if (option.length() > 0) {
					options.add(option);
					optionsAdapter.notifyDataSetChanged();
					optionEditText.setText("");
				}
			}
		});

		findViewById(R.id.previewVoteBttn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previewVote();
			}
		});
	}

	/**
	 * A vote needs a title, a duration of at least one day and at least two options. Type 1 is a
	 * multiple choice vote, type 0 a single choice one; a new vote is in progress (state 1) from
	 * today.
	 */
	void previewVote() {
		String name = nameEditText.getText().toString().trim();
		int durationInDays = 0;
		try {
			durationInDays = Integer.parseInt(durationEditText.getText().toString().trim());
		} catch (NumberFormatException e) {
		}
		if (name.length() == 0 || durationInDays < 1 || options.size() < 2) {
			Toast.makeText(this, getString(R.string.invalid_entry), Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(this, PreviewVoteActivity.class);
		intent.putExtra("groupId", getIntent().getStringExtra("groupId"));
		intent.putExtra("phoneNumber", getIntent().getStringExtra("phoneNumber"));
		intent.putExtra("name", name);
		intent.putExtra("state", 1);
		intent.putExtra("startDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		intent.putExtra("endDate", durationInDays);
		intent.putExtra("type", multipleChoiceChBox.isChecked() ? 1 : 0);
		intent.putStringArrayListExtra("options", options);
		startActivityForResult(intent, PREVIEW_VOTE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PreviewVoteActivity sets result 1 once it has sent the vote.
		if (requestCode == PREVIEW_VOTE && resultCode == 1)
			finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
