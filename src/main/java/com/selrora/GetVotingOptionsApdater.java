/*
 * Fills each option row with its name and checked state, and keeps every option's checked flag in
 * step with the id list the activity submits. The activity flips a row's checkbox on tap, and the
 * listener attached here does the bookkeeping. With type 1, checking an option adds it to the
 * list. With any other type, checking one first clears every other flag and the list, so it ends
 * up holding only the last choice.
 */
package com.selrora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.As7ab.R;
import com.model.VotingOptions;

import java.util.List;

/**
 * Binds voting options to rows. Checkbox changes are mirrored into
 * GetVotingOptionsActivity.votingOptionsLst.
 */
public class GetVotingOptionsApdater extends BaseAdapter {
    /**
     * The activity resets this once in onCreate.
     */
    public static int selectedIndex = 0;

    private Context context;
    private List<VotingOptions> rowItem;

    /**
     * 1 means checkboxes with several choices; any other value means a single choice.
     */
    private int type ;
    public GetVotingOptionsApdater(Context context,
                             List<VotingOptions> items , int type) {
        this.context = context;
        this.rowItem = items;
        this.type = type;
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
        // Equals position unless an earlier option compares equal to this one.
        return rowItem.indexOf(getItem(position));
    }

    public class ViewHolder {
        TextView txtName;
        RadioButton rdBtn;
        CheckBox chBox ;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.voting_options_item, null);

            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.rdBtn = (RadioButton) convertView.findViewById(R.id.rdBtn);
            holder.chBox = (CheckBox) convertView.findViewById(R.id.chBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VotingOptions rowItems = rowItem.get(position);

        holder.txtName.setText(rowItems.getName());

         // Only type 1 shows checkboxes; the checkbox of every type tracks selections.
             // The old listener is removed before the row shows its item's state, and the new one
             // reports changes for the current position.
             holder.chBox.setOnCheckedChangeListener(null);
             holder.chBox.setChecked(rowItems.isChecked());
             // The radio button shows the same flag but has no listener; it only changes when a
             // redraw rebinds the row after the checkbox flips.
             holder.rdBtn.setChecked(rowItems.isChecked());
             holder.chBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                 @Override
                 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                     // Unchecking removes the first list entry matching this option's id and
                     // clears its flag. If the id is not in the list, neither the list nor the
                     // flag changes.
                     if(! isChecked)
                     {
                         for(int i = 0 ; i < GetVotingOptionsActivity.votingOptionsLst.size(); i++){
                              // The Long from the list is unboxed and compared numerically with
                              // the option id, so 7L matches id 7.
                              if(GetVotingOptionsActivity.votingOptionsLst.get(i) == rowItem.get(position).getId()){
                                  rowItem.get(position).setChecked(false);
                                  GetVotingOptionsActivity.votingOptionsLst.remove(i);
                                  return;
                              }
                         }

                          return;
                     }

                     // Other types are single-choice: the option chosen last replaces the others.
                     if (type != 1) {
                         for (VotingOptions option : rowItem)
                             option.setChecked(false);
                         // Clearing the list leaves room for only the new id; the activity's
                         // notifyDataSetChanged then redraws the other rows unchecked.
                         GetVotingOptionsActivity.votingOptionsLst.clear();
                     }
                     rowItem.get(position).setChecked(true);

                     // The id is widened to long to match the Long list that chooseVoting sends.
                     GetVotingOptionsActivity.votingOptionsLst.add((long) rowItem.get(position).getId());
                     return;
                 }
             });
         // Other types keep the layout's default visibility. A recycled view never needs
         // resetting, because one adapter always has a single type.
         if(type ==1)
         {
             holder.chBox.setVisibility(View.VISIBLE);
             holder.rdBtn.setVisibility(View.GONE);



         }
        return convertView;
    }
}
