package com.brarobex.chat;

import android.util.SparseBooleanArray;

import com.model.ChatRoomBean;

/**
 * What the message row layouts and the action bar actions need from the adapter that shows a
 * conversation: the message bean at a position, the selected positions, and the flags folded from
 * the current selection that decide which actions the action mode offers.
 */
public interface ChatParentArrayAdapter {

    ChatRoomBean getItemBean(int position);

    SparseBooleanArray getmSelectedItemsIds();

    void setmSelectedItemsIds(SparseBooleanArray mSelectedItemsIds);

    void notifyDataSetChanged();

    boolean isStarOn();

    void setStarOn(boolean starOn);

    boolean isMediaDelete();

    void setMediaDelete(boolean mediaDelete);

    int getLayoutDirection();

    void setLayoutDirection(int layoutDirection);

    boolean getIsMessageDownloaded();

    void setIsMessageDownloaded(boolean isMessageDownloaded);

    boolean getIsMediaSelected();

    void setIsMediaSelected(boolean isMediaSelected);

    /**
     * Display name and colour of one group member, keyed by the member's phone number.
     */
    class GroupNameModel {
        private String phoneNumber;
        private String displayName;
        private int color;

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
