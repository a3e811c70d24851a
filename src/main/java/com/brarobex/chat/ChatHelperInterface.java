/*
 * Declares what a ChatFragment hands off to a helper: picking the chat menu, saying whether the
 * chat is a group, handling a returned Intent with an operation string, drawing the action bar
 * title, online status and last seen, and sending broadcast messages.
 */
package com.brarobex.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.model.CachedContactsBean;
import com.model.ChatRoomBean;

public interface ChatHelperInterface {

    public int getChatMenu();

    public boolean isGroup();

    public void ProcessResultFrommGroupInfo(ChatFragment chatFragment,
                                            Intent data, String operation);

    public void ActionBarListener(ChatFragment chatFragment);

    public void setActionbarTitle(ChatFragment chatFragment, boolean setToSquare, Context context, Drawable simpleImageDrawable);

    public void showOnlineStatus(ChatFragment chatFragment, String TitleString, Drawable simpleImageDrawable);

    public void SendBroadcastMessages(Context context, ChatRoomBean crb, CachedContactsBean ch);

    public void setlastSeen(ChatFragment chatFragment, boolean setToSquare, Context context);
}
