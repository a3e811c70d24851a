package com.meldeto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A Fragment showing one ExpandableListView, the way ListFragment shows a ListView. An adapter
 * set before the view exists is kept and put on the list when the view is created.
 */
public class ExpandableListFragment extends Fragment {

	private ExpandableListView mList;
	private ExpandableListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ExpandableListView(getActivity());
		mList.setId(android.R.id.list);
		if (mAdapter != null) {
			mList.setAdapter(mAdapter);
		}
		return mList;
	}

	@Override
	public void onDestroyView() {
		mList = null;
		super.onDestroyView();
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}

	public ExpandableListView getListView() {
		return mList;
	}
}
