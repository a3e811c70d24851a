/*
 * Backs the votings list with an adapter whose rows can be narrowed by name. The constructor
 * copies the given rows into temporarylist, which keeps every row, while rowItem holds the rows on
 * screen. The filter matches names in temporarylist against the typed text, and publishResults
 * points rowItem at the result and redraws. getView fills each row's name, dates and state text
 * through a reused holder.
 */
package com.selrora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.As7ab.R;
import com.model.Voting;

import java.util.ArrayList;

public class GetVotingApdater extends BaseAdapter implements Filterable {
    Context context;
    /**
     * This starts as the caller's own list, so getItem returns the caller's objects and
     * GetVotingActivity can find them with indexOf; after filtering it points to a filter result
     * instead.
     */
    ArrayList<Voting> rowItem;
    /**
     * A snapshot taken at construction; the filter does not see items added to the caller's list
     * later.
     */
    ArrayList<Voting> temporarylist;

    public GetVotingApdater(Context context,
                             ArrayList<Voting> rowItem ) {
        this.context = context;
        this.rowItem = rowItem;
         this.temporarylist = new ArrayList<Voting>();
         for(int i = 0 ; i<rowItem.size(); i++)
         {
             temporarylist.add(rowItem.get(i));
         }

    }
    /**
     * Caches the four TextViews so that findViewById runs only when a row view is first inflated.
     */
    public class ViewHolder {
        TextView txtName;
        TextView status ;
        TextView createDate ;
        TextView endDate ;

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
        // Returns the index of the first equal element, which equals position unless an earlier
        // row is equal to this one.
        return rowItem.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.voting_item, null);

            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.createDate = (TextView) convertView.findViewById(R.id.createDate);
            holder.endDate = (TextView) convertView.findViewById(R.id.endDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Voting voting = rowItem.get(position);

        String endDate = voting.getClosingDate() ;
        String startDate = voting.getCreationDate();

        holder.txtName.setText(voting.getName());

        holder.endDate.setText(context.getString(R.string.voting_closeDate) + " " +endDate);
        holder.createDate.setText(context.getString(R.string.voting_startDate) + " "+startDate);
        // The state label comes from Voting.getStateString, which the options screen also uses for
        // its header.
        holder.status.setText(Voting.getStateString(context,voting.getState()));


        return convertView;
    }



    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // With empty search text this becomes temporarylist itself, so every row shows
                // again.
                rowItem = (ArrayList<Voting>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<Voting> FilteredArrList = new ArrayList<Voting>();

                // Null or empty text restores the full list; clearing the search box brings back
                // all rows.
                if (constraint == null || constraint.length() == 0) {
                    results.values = temporarylist;
                    results.count = temporarylist.size();
                } else {

                     for(int counter=0; counter < temporarylist.size();counter++) {

                        String data = temporarylist.get(counter).getName();
                         Voting voting = temporarylist.get(counter);
                         // A case-insensitive substring match on the name: typing "bud" keeps a
                         // voting named "Budget".
                         if(data.toLowerCase().contains(constraint.toString().toLowerCase()))
                         {
                             FilteredArrList.add(voting);
                        }
                    }

                    results.values = FilteredArrList;
                    results.count = FilteredArrList.size();
                }
                return results;
            }

        }; // end filter class.
        return filter;
    }

}
