/*
 * Hosts a four-tab ViewPager of chats, public groups, recent items and contacts, linked to a
 * TabLayout, and styles the support action bar. onCreateView creates the adapter and stores it and
 * the pager in static fields that other classes can reach. When a page is selected, open action
 * modes from the recents fragment and from the chat and public-group long-click handlers are
 * finished, so they do not carry over to the new tab.
 */
package com.brarobex.contacts;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.As7ab.R;

public class ContactsListFragment extends Fragment {

    public static final String TAG = "ContactsListFragment";

    /**
     * Static, so it always points to the pager from the most recent onCreateView and is replaced
     * each time the view is recreated.
     */
    public static ViewPager viewPager;

    public static TabsPagerAdapter mAdapter;

    private ActionBar actionBar;

    /**
     * Tab positions; they must match the cases in TabsPagerAdapter.getItem, where 2 is Recents and
     * 3 is the contacts list.
     */
    final int chats =0;
    final int contacts = 3;
    final int channels=1;
    final int callLogs=2;

    public static ContactsListFragment newInstance() {
        return new ContactsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.contacts_list_fragment, container, false);
        viewPager = (ViewPager)rootView.findViewById(R.id.pager);

        // Initialization
        actionBar =((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.BlueCustom)));

        mAdapter = new TabsPagerAdapter(getActivity().getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        if(Build.VERSION.SDK_INT >= 14) {
            actionBar.setHomeButtonEnabled(false);
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),R.color.BlueCustom)));

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.BlueCustom)));

        // this for showing back button
        if( Build.VERSION.SDK_INT >= 14) {
            actionBar.setHomeButtonEnabled(true);
        }
        actionBar.setDisplayShowCustomEnabled(true);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // close any open action modes before switching pages
                FragmentPagerAdapter adapater = mAdapter;
                // FragmentPagerAdapter tags each fragment as android:switcher:<pager id>:<item
                // id>, and getItemId defaults to the position. This lookup therefore finds the
                // Recents fragment at position 2 without keeping a reference to it.
                Fragment recentFragment = ((AppCompatActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + adapater.getItemId(callLogs));
                if(recentFragment != null && recentFragment instanceof Recents){
                    ((Recents) recentFragment).FinishActionMode();
                }

                // These action modes are static fields on the handler classes, so they are
                // finished here whichever tab opened them.
                if(ChatListLongClickMenueHandler.mActionMode != null){
                    ChatListLongClickMenueHandler.mActionMode.finish();
                }
                if(PublicGroupListClickMenueHandler.mActionMode != null){
                    PublicGroupListClickMenueHandler.mActionMode.finish();
                }
                viewPager.setCurrentItem(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("ChatListFragment", "OptionItemSelected");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment receive onOptionsItemSelected, which only logs and then defers to the
        // default handling.
        setHasOptionsMenu(true);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment with the position's tag exists yet.
     * Each tab's fragment is therefore created once per fragment manager and reused afterwards.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            switch (index) {
                case 0:
                    // Chats fragment
                    return new ChatsList();
                case 1:
                    // Public Group fragment activity
                    return new PublicGroupList();
                case 2:
                    // Recent fragment activity
                    return new Recents();
                case 3:
                    // Contacts fragment
                    return new MySimpleCursorTreeActivity();
            }

            // Not reached for positions 0 to 3, since getCount limits the pager to four pages.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return getString(R.string.chats);
                case 1:
                    return getString(R.string.public_group);
                case 2:
                    return getString(R.string.recent);
                case 3:
                    return getString(R.string.contacts);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem and getPageTitle, or pages would get a
            // null fragment or title.
            return 4;
        }

    }

}
