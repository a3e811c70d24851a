/*
 * Adapter that shows one list row per voting option, with its name, its vote count and its share
 * of all votes as a whole-number percentage. Rows are recycled by keeping a ViewHolder in each row
 * view's tag. Each getView call sums getTimesSelected over the whole list before it divides this
 * option's count by that total.
 */
package com.selrora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.As7ab.R;
import com.model.VotingOptions;

import java.util.List;

public class GetVotingPercentageApdater extends BaseAdapter {
	private Context context;
	private List<VotingOptions> rowItem;

	public GetVotingPercentageApdater(Context context, List<VotingOptions> rowItem) {
		this.context = context;
		this.rowItem = rowItem;
	}

	public class ViewHolder {
		TextView txtName;
		TextView noOfVotesTxt;
		TextView perTxt;

	}

	@Override
	public int getCount() {
		return rowItem.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf compares with equals, so the id equals position unless an earlier element is
		// equal to this one.
		return rowItem.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = mInflater.inflate(R.layout.voting_percentage_item, null);

			holder.txtName = (TextView) view.findViewById(R.id.txtName);
			holder.noOfVotesTxt = (TextView) view.findViewById(R.id.noOfVotesTxt);
			holder.perTxt = (TextView) view.findViewById(R.id.perTxt);

			// Storing the holder in the tag lets recycled views skip the findViewById lookups.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}

		VotingOptions options = rowItem.get(position);
		// The total is summed again each time a row is bound, so each bind costs one pass over the
		// list.
		double total = 0;
		for (int i = 0; i < rowItem.size(); i++) {
			total += rowItem.get(i).getTimesSelected();
		}

		// The int cast truncates: 1 of 3 votes gives 33.33, which shows as 33%, so shown values
		// can add up to less than 100. With non-negative counts, a zero total means every count is
		// zero, so the zero branch gives 0%.
		int perc;

		// Share of all votes for this option, guarding against a vote with no selections yet
		if (total == 0)
			perc = options.getTimesSelected() * 100;
		else
			perc = (int) (((double) options.getTimesSelected() / total) * 100d);
		holder.perTxt.setText(perc + "%");
		// The count is followed by the localized votes string.
		holder.noOfVotesTxt.setText(options.getTimesSelected() + " " + context.getString(R.string.votes));
		holder.txtName.setText(options.getName());

		return view;
	}


}
