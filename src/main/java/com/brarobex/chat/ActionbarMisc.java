/*
 * Applies the chat screen's action-bar commands to the messages selected in a
 * ChatParentArrayAdapter: copy, delete, star, forward, share and open message info. Each command
 * walks the adapter's selection map, skips entries whose value is false, and passes each remaining
 * key to getItemBean to read its ChatRoomBean. Deletes and stars write through ChatRoomDAO, and
 * both delete paths then rebuild the chat room summary from the newest remaining message through
 * UpdateChatRoomInformation. Forwarding builds a JSON payload {"msg":[{type,textMsg,localInfo}]}
 * and hands it to a contact picker. All methods are static and keep no state between calls.
 */
package com.brarobex.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brarobex.contacts.ChooseContactsUsingCheckBoxActivity;
import com.brarobex.messageInfo.MessageInfoActivity;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.model.ChatRoomBean;
import com.util.MessageParser;
import com.util.PresistanceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class ActionbarMisc {
    /**
     * Joins the text of the selected messages with newlines and puts the result on the clipboard
     * as plain text. For reply messages only the inner currentMsg.msg text is copied.
     */
    public static void ActionMessagecopy(Activity activity,
                                         ChatParentArrayAdapter mChatArrayAdapter) {
        // The count uses size(), which counts every entry in the map, including ones whose value
        // is false. With 3 entries the toast reads "3 Messages copied"; with one entry or none it
        // reads "Message copied".
        Toast toast = Toast
                .makeText(
                        activity,
                        mChatArrayAdapter.getmSelectedItemsIds().size() > 1 ? mChatArrayAdapter
                                .getmSelectedItemsIds().size()
                                + " Messages copied " : "Message copied",
                        Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        StringBuffer copiedMessage = new StringBuffer();
        for (int i = 0; i < mChatArrayAdapter.getmSelectedItemsIds().size(); i++) {
            if (mChatArrayAdapter.getmSelectedItemsIds().valueAt(i)) {
                String msgText;
                ChatRoomBean chatItemBean = mChatArrayAdapter.getItemBean(mChatArrayAdapter
                        .getmSelectedItemsIds().keyAt(i));
                msgText = mChatArrayAdapter
                        .getItemBean(mChatArrayAdapter.getmSelectedItemsIds().keyAt(i)).getMessageText();
                // media type 10: reply message, the text sits in "currentMsg"
                if (chatItemBean.getMediaType() == 10) {
                    // If the stored text is not JSON, or lacks currentMsg or msg, the exception is
                    // swallowed and the raw stored text is copied instead.
                    try {
                        JSONObject obj = new JSONObject(chatItemBean.getMessageText());
                        JSONObject currentMsg = obj.getJSONObject("currentMsg");
                        msgText = currentMsg.getString("msg");
                    } catch (Exception e) {
                    }
                }
                // Example: selected "hi" and "yo" build "hi\nyo\n", which is trimmed below to
                // "hi\nyo".
                copiedMessage.append(msgText + "\n");
            }
        }
        ClipboardManager clipboard = (ClipboardManager) activity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Math.max keeps the end index at 0 for an empty buffer; without it, substring(0, -1)
        // would throw.
        ClipData clip = ClipData.newPlainText("label", copiedMessage.toString()
                .substring(0, Math.max(0, copiedMessage.toString().length() - 1)));
        // Strips the trailing "\n" added after the last copied message. If no selected entry has a
        // true value, the buffer is empty and an empty clip is set.
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Shows a dialog with delete-for-everyone, delete-for-me and cancel. Each button finishes the
     * action mode before dismissing the dialog.
     */
    public static void DeleteChatMessage(final ActionMode mode,
                                         final ChatFragment chatFragment,
                                         final ChatParentArrayAdapter mChatArrayAdapter) {
        final MaterialDialog communityCreationDialog = new MaterialDialog.Builder(
                chatFragment.getActivity()).title("Delete message(s)?").titleColor(chatFragment.getResources().getColor(R.color.BlueActionBar)).customView(R.layout.dialog_delete_msg, false)
                .build();
        View script = communityCreationDialog.getCustomView();
        TextView tvdelete_for_everyone = (TextView) script
                .findViewById(R.id.delete_for_everyone);
        // Delete-for-everyone is offered only when the adapter's layout direction is 0 and
        // isMediaDelete() is false. Otherwise the option is hidden, leaving delete-for-me and
        // cancel.
        if (mChatArrayAdapter.getLayoutDirection() == 0
                && !mChatArrayAdapter.isMediaDelete()) {
            tvdelete_for_everyone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeleteForEveryOne(chatFragment, mChatArrayAdapter);
                    mode.finish();
                    communityCreationDialog.dismiss();
                }

            });
        } else {
            tvdelete_for_everyone.setVisibility(View.GONE);
        }
        TextView tvdelete_for_me = (TextView) script
                .findViewById(R.id.delete_for_me);
        tvdelete_for_me.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DeleteForMe(chatFragment, mChatArrayAdapter);
                // DeleteForMe does not restart the loader itself, so the list is refreshed here.
                // DeleteForEveryOne restarts it on its own.
                chatFragment.RestartLoader(-1);
                mode.finish();
                communityCreationDialog.dismiss();
            }

        });
        TextView tvcancel = (TextView) script.findViewById(R.id.cancel);

        tvcancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mode.finish();
                communityCreationDialog.dismiss();
            }
        });
        communityCreationDialog.show();
    }

    /**
     * Turns each selected message into a type-12 row instead of removing it, then broadcasts that
     * row to the current chat contact. It then refreshes the summary, restarts the loader and
     * issues a pending-message request. With a null fragment nothing happens.
     */
    static void DeleteForEveryOne(final ChatFragment fragment,
                                  final ChatParentArrayAdapter mChatArrayAdapter) {
        if (fragment != null) {
            // Walks the selection from the last index down to 0. Each bean is reloaded from the
            // database by message id, so the update works on the stored row rather than the
            // adapter's copy.
            for (int i = mChatArrayAdapter.getmSelectedItemsIds().size() - 1; i >= 0; i--) {
                if (mChatArrayAdapter.getmSelectedItemsIds().valueAt(i)) {
                    String msgID = mChatArrayAdapter.getItemBean(
                            mChatArrayAdapter.getmSelectedItemsIds().keyAt(i)).getMessageID();
                    ChatRoomBean chatRoomBean = ChatRoomDAO.getChatByMessageId(msgID, fragment.getActivity());
                    // media type 12: message deleted for everyone
                    chatRoomBean.setMediaType(12);
                    // The text is replaced by the message's own id, so the stored row and the
                    // broadcast bean no longer carry the original content.
                    chatRoomBean.setMessageText(msgID);
                    chatRoomBean.setMessageStatus(0);
                    ChatRoomDAO.updateMessageStatusAndTextAndMediaType(chatRoomBean, fragment.getActivity());
                    fragment.chatHelper.SendBroadcastMessages(fragment.getActivity(),
                            chatRoomBean, fragment.parentActivity.contactToChatWith);
                }
            }
            // The summary is rebuilt only after every selected row has been updated, so it
            // reflects the final state of the last message.
            UpdateChatRoomInformation(fragment.parentActivity.contactToChatWith.getNormalizedPhoneNumber(), fragment.getActivity());
            fragment.RestartLoader(-1);
            fragment.sendChatPendingMessageRequest(fragment.getActivity(), fragment.parentActivity.getChatCursorLoader(), false);
        }
    }

    /**
     * Rebuilds the chat room summary for userId from the newest remaining message. If no message
     * is left, for example after deleting all of them for me, the summary is not updated.
     */
    static void UpdateChatRoomInformation(String userId, Activity activity) {
        ChatRoomBean chatRoomBean = ChatRoomDAO.getLastChatRoomMessage(userId, activity);
        if (chatRoomBean != null) {
            // A type-12 row holds its id as text, so a display string is swapped in before saving.
            // Direction 1 gives "  This message was deleted  "; any other direction gives "  You
            // deleted this message  ". The change only reaches ChatRoomInformationDAO, not the
            // chat table.
            if (chatRoomBean.getMediaType() == 12) {
                if (chatRoomBean.getMessageLayoutDirection() == 1) {
                    chatRoomBean.setMessageText("  This message was deleted  ");
                } else {
                    chatRoomBean.setMessageText("  You deleted this message  ");
                }
            }
            ChatRoomInformationDAO.updateChatRoom(ChatRoomInformationDAO.getchatRoomInformationBean(chatRoomBean, null), activity);
        }
    }

    /**
     * Removes the selected rows locally by message id, with no broadcast, then refreshes the
     * summary. Unlike DeleteForEveryOne, it does not check the fragment for null.
     */
    static void DeleteForMe(final ChatFragment fragment,
                            final ChatParentArrayAdapter mChatArrayAdapter) {

        for (int i = mChatArrayAdapter.getmSelectedItemsIds().size() - 1; i >= 0; i--) {
            if (mChatArrayAdapter.getmSelectedItemsIds().valueAt(i)) {
                String msgID = mChatArrayAdapter.getItemBean(
                        mChatArrayAdapter.getmSelectedItemsIds().keyAt(i)).getMessageID();
                ChatRoomDAO.deleteChatMessage(msgID, fragment.getActivity());
            }
        }
        UpdateChatRoomInformation(fragment.parentActivity.contactToChatWith.getNormalizedPhoneNumber(), fragment.getActivity());
    }

    /**
     * Gives every selected message the same star value: 1 if the adapter's isStarOn() is true,
     * otherwise 0. Each bean is reloaded by id before updateStarMessage. The list is not reloaded
     * here.
     */
    public static void StarChatMessages(Activity activity,
                                        ChatParentArrayAdapter mChatArrayAdapter) {
        for (int i = mChatArrayAdapter.getmSelectedItemsIds().size() - 1; i >= 0; i--) {
            if (mChatArrayAdapter.getmSelectedItemsIds().valueAt(i)) {
                ChatRoomBean chatRoomBean = ChatRoomDAO.getChatByMessageId(
                        mChatArrayAdapter.getItemBean(mChatArrayAdapter.getmSelectedItemsIds().keyAt(i)).getMessageID()
                        , activity);
                chatRoomBean.setMessageStar(mChatArrayAdapter.isStarOn() ? 1 : 0);
                ChatRoomDAO.updateStarMessage(chatRoomBean, activity);
            }
        }
    }


    /**
     * Wraps one bean into the same single-entry payload that ForwardChatMessage builds, with null
     * text or local info stored as "". The picker is launched even if a put throws, in which case
     * the array is empty.
     */
    public static void ForwardImage(ChatRoomBean chatRoomBean, Activity a) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject message = new JSONObject();
        try {
            message.put("type", chatRoomBean.getMediaType());
            if (chatRoomBean.getMessageText() != null)
                message.put("textMsg", chatRoomBean.getMessageText());
            else
                message.put("textMsg", "");
            if (chatRoomBean.getLocalMessageInformation() != null)
                message.put("localInfo", chatRoomBean.getLocalMessageInformation());
            else
                message.put("localInfo", "");
            jsonArray.put(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("msg", jsonArray);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        LaunchChooseContactsActivity(a, jsonObject.toString());
    }

    /**
     * Collects the selected messages in ascending map order into the forward payload. The picker
     * opens only if at least one message passes the filter below.
     */
    public static void ForwardChatMessage(Activity a,
                                          ChatParentArrayAdapter mChatArrayAdapter, Context context) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        PresistanceStore prefs = new PresistanceStore(context);
        for (int i = 0; i < mChatArrayAdapter.getmSelectedItemsIds().size(); i++) {
            if (mChatArrayAdapter.getmSelectedItemsIds().valueAt(i)) {
                int type;
                String msg;
                ChatRoomBean chatItemBean = mChatArrayAdapter.getItemBean(mChatArrayAdapter
                        .getmSelectedItemsIds().keyAt(i));
                String messageFrom = chatItemBean.getMessageFrom();
                String messageStatusInfo = chatItemBean.getLocalMessageInformation();
                type = chatItemBean.getMediaType();
                // media of other senders (types 1, 4, 2) is only forwarded once downloaded
                if (prefs.getInternationalPhoneNumber().equalsIgnoreCase(messageFrom) || MessageParser.isMediaDownloadedFromMessageInfo(messageStatusInfo) || type != 1 && type != 4 && type != 2) {
                    msg = mChatArrayAdapter
                            .getItemBean(mChatArrayAdapter.getmSelectedItemsIds().keyAt(i)).getMessageText();
                    if (type == 10) {
                        try {
                            JSONObject obj = new JSONObject(msg);
                            JSONObject currentMsg = obj.getJSONObject("currentMsg");
                            // A reply is forwarded as its inner message, with the inner type and
                            // text replacing type 10. The same test is rerun on the inner type,
                            // still using the outer sender and local info. An unparsable reply is
                            // skipped.
                            type = currentMsg.getInt("type");
                            if (prefs.getInternationalPhoneNumber().equalsIgnoreCase(messageFrom) || MessageParser.isMediaDownloadedFromMessageInfo(messageStatusInfo) || type != 1 && type != 4 && type != 2) {
                                msg = currentMsg.getString("msg");
                            } else {
                                continue;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                } else {
                    continue;
                }
                JSONObject message = new JSONObject();
                try {
                    message.put("type", type);
                    if (msg != null)
                        message.put("textMsg", msg);
                    else
                        message.put("textMsg", "");
                    // localInfo always comes from the outer bean, even when a reply was unwrapped.
                    if (messageStatusInfo != null)
                        message.put("localInfo", messageStatusInfo);
                    else
                        message.put("localInfo", "");
                    jsonArray.put(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            jsonObject.put("msg", jsonArray);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (jsonArray.length() > 0)
            LaunchChooseContactsActivity(a, jsonObject.toString());
    }

    /**
     * Starts the contact picker for result with request code 13, which the calling activity's
     * onActivityResult receives. The extra under "anasFriendQuery" is an SQL fragment beginning
     * with AND that filters on contact_type, contact_class and failed_to_Create.
     */
    private static void LaunchChooseContactsActivity(Activity a, String com) {
        Intent pickContactIntent = new Intent(a, ChooseContactsUsingCheckBoxActivity.class);
        pickContactIntent.putExtra("forwardedMsgExtra", com);
        pickContactIntent.putExtra("anasFriendQuery",
                " AND ((contact_type = 2 AND contact_class = 0) OR (contact_class = 2) OR (contact_class = 1 AND failed_to_Create = 0)) ");
        a.startActivityForResult(pickContactIntent, 13);
    }

    /**
     * Opens MessageInfoActivity with the message id and the view layout as extras. It is not
     * started for a result.
     */
    public static void launchMessageInfoActivity(Activity activity, String chatID, int viewLayout) {
        Intent msgInfo = new Intent(activity, MessageInfoActivity.class);
        msgInfo.putExtra("msgId", chatID);
        msgInfo.putExtra("msgViewId", viewLayout);
        activity.startActivity(msgInfo);
    }

    /**
     * Shares the media of a selected message through the system chooser. The type, sender and
     * texts are overwritten on each selected entry, so they come from the last selected entry in
     * map order.
     */
    public static void ShareMedia(Activity activity,
                                  ChatParentArrayAdapter mChatArrayAdapter, Context context) {
        int mediaType = 0;
        String filePath = null;
        String from = null;
        String localInformation = null;
        String msgText = null;
        for (int i = 0; i < mChatArrayAdapter.getmSelectedItemsIds().size(); i++) {
            if (mChatArrayAdapter.getmSelectedItemsIds().valueAt(i)) {
                ChatRoomBean chatItemBean = mChatArrayAdapter
                        .getItemBean(mChatArrayAdapter.getmSelectedItemsIds().keyAt(
                                i));
                from = chatItemBean.getMessageFrom();
                localInformation = chatItemBean.getLocalMessageInformation();
                msgText = chatItemBean.getMessageText();
                JSONObject localInfo;
                try {
                    // Null local info is parsed as "{}", so neither key is found and filePath
                    // keeps its previous value. ORIGINAL_URI is preferred over ORIGINAL_PATH.
                    localInfo = new JSONObject(localInformation != null ? localInformation : "{}");
                    if (!localInfo.isNull(MessageParser.ORIGINAL_URI))
                        filePath = localInfo.getString(MessageParser.ORIGINAL_URI);
                    else if (!localInfo.isNull(MessageParser.ORIGINAL_PATH))
                        // a file path is shared as a content URI of the app's FileProvider
                        filePath = FileProvider.getUriForFile(context, "com.As7ab.provider",
                                new File(localInfo.getString(MessageParser.ORIGINAL_PATH))).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mediaType = chatItemBean.getMediaType();
            }
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        // media type 8 is shared as text
        if (mediaType == 8) {
            share.setType("text/*");
            share.putExtra(Intent.EXTRA_TEXT, msgText);
            context.startActivity(Intent.createChooser(share, "Share Media"));
        } else {
            // Types 4, 2 and 1 map to image, video and audio. Any other type leaves the MIME type
            // unset.
            if (mediaType == 4) {
                share.setType("image/*");
            }
            if (mediaType == 2) {
                share.setType("video/*");
            }
            if (mediaType == 1) {
                share.setType("audio/*");
            }
            // The read-permission flag lets the receiving app open a FileProvider content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no path was found, the stream extra is put as null.
            share.putExtra(Intent.EXTRA_STREAM, filePath != null ? Uri.parse(filePath) : null);
            context.startActivity(Intent.createChooser(share, "Share Media"));
        }
    }
}
