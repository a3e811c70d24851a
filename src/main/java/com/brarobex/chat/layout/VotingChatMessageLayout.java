/*
 * Renders a chat bubble for a voting message and, when it is tapped, opens the screen that fits
 * that voting. Both bind methods take the title from the message's local JSON and attach the same
 * openVote tap handler. openVote reads the voting id and asks the server for the voting. If the
 * voting is still open, checkifVoted asks a second time whether this user has already voted. The
 * result then decides between the percentage screen and the options screen. Each request shows a
 * progress dialog through a shared field, and its callback dismisses that dialog.
 */
package com.brarobex.chat.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.model.Voting;
import com.util.ApplicationStatics;
import com.util.PresistanceStore;
import com.util.serverconnections.group.CheckIfVotedBefore;
import com.util.serverconnections.group.GetVotingInfo;
import com.selrora.GetVotingOptionsActivity;
import com.selrora.VotingPercentageActivity;

import org.json.JSONObject;

public class VotingChatMessageLayout extends ChatMessageLayout {

    /**
     * Holds the dialog shown while a server request runs; the request's callback dismisses it and
     * sets the field back to null.
     */
    private ProgressDialog connectToServerProgressDialog = null;
    /**
     * Filled from the "votingId" key of the local JSON in openVote; if that parse fails it keeps
     * its previous value (0 on a new instance), and that value is what gets sent to the server.
     */
    private long votingId = 0;

    public VotingChatMessageLayout() {
    }

    public VotingChatMessageLayout(View v, Context context, int layoutType
            , int mediaType, boolean isGoupChat, ChatFragment chatFragment
            , ChatParentArrayAdapter parentArrayAdapter, boolean isGeneralChatInformation, boolean isNewMessage) {
        super(v, context, layoutType, mediaType, isGoupChat, chatFragment
                , parentArrayAdapter, isGeneralChatInformation, isNewMessage);
    }

    /**
     * Binds an outgoing vote bubble: no sender name, and the status icon is always the done
     * drawable. If the local JSON is malformed or has no "title", the button keeps whatever text
     * it already had.
     */
    @Override
    public void SendMessageLayout(int position, int headerPosition) {
        holder.position = position;
        SetChatDate(holder, position, chatRoomBean.getMessageDate());
        holder.senderName.setVisibility(View.GONE);

        holder.statusMedia.setVisibility(View.VISIBLE);
        holder.statusMedia.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_done));

        String votingDate = ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true);
        Log.i("votingDate", votingDate);
        holder.messageDate.setText(votingDate);
        JSONObject obj;
        try {
            obj = new JSONObject(chatRoomBean.getLocalMessageInformation());
            String title = obj.getString("title");
            holder.playButton.setText(title);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Tap handlers are attached only in a normal chat; in the general chat layout the bubble
        // stays inert and a header is drawn at the end instead.
        if (!isGeneralChatLayout) {
            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openVote();
                }
            });
            holder.voteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openVote();
                }
            });
        }
        // Only a star flag of exactly 1 shows the star; INVISIBLE rather than GONE keeps its space
        // reserved, so the bubble does not shift.
        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }
        if (this.isGeneralChatLayout) {
            SetMessageHeader(headerPosition);
        }
    }

    /**
     * Although this binds the receive layout, the sender number is still compared,
     * case-insensitively, with the stored own number; a match gets the outgoing background and
     * right alignment.
     */
    @Override
    public void RecieveMessageLayout(final int position, int headerPosition) {
        holder.position = position;
        SetChatDate(holder, position, chatRoomBean.getMessageDate());

        if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
            holder.voteWrapper.setBackgroundResource(R.drawable.msg_out);
        } else {
            holder.voteWrapper.setBackgroundResource(R.drawable.msg_in);
        }
        // In groups the name comes from the group model's display name, falling back to the
        // profile name when that is empty or the model is null; the colour is applied only when
        // the model exists.
        if (isGroup) {
            if (groupNameModel != null) {
                if (groupNameModel.getDisplayName().length() > 0) {
                    holder.senderName.setText(groupNameModel.getDisplayName());
                } else {
                    holder.senderName.setText(chatRoomBean.getFromProfileName());
                }
                holder.senderName.setTextColor(groupNameModel.getColor());
            } else {
                holder.senderName.setText(chatRoomBean.getFromProfileName());
            }

            holder.senderName.setVisibility(View.VISIBLE);
        } else {
            holder.senderName.setVisibility(View.GONE);
        }
        // Received bubbles never show a delivery status icon.
        holder.statusMedia.setVisibility(View.GONE);

        String startDate = ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true);
        holder.messageDate.setText(startDate);
        if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
            ((LinearLayout) holder.voteWrapper.getParent()).setGravity(Gravity.RIGHT);
        } else {
            ((LinearLayout) holder.voteWrapper.getParent()).setGravity(Gravity.LEFT);
        }
        holder.messageDate.setGravity(Gravity.LEFT);
        JSONObject obj;
        try {
            obj = new JSONObject(chatRoomBean.getLocalMessageInformation());
            String title = obj.getString("title");
            holder.playButton.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isGeneralChatLayout) {
            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openVote();
                }
            });
            holder.voteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openVote();
                }
            });
        }
        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }
        if (this.isGeneralChatLayout) {
            SetMessageHeader(headerPosition);
        }
    }

    /**
     * The voting id is read and the dialog shown before the request starts; the delegate is set
     * before getVoting so the callback is in place for the reply.
     */
    void openVote() {
        try {
            JSONObject obj = new JSONObject(chatRoomBean.getLocalMessageInformation()
                    .toString());
            votingId = obj.getInt("votingId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        connectToServerProgressDialog = ProgressDialog.show(context,
                context.getResources().getString(R.string.please_wait), context.getResources().getString(R.string.connecting),
                true);

        GetVotingInfo updateGroup = new GetVotingInfo(context);
        updateGroup.setDelegate(new GetVotingInfo.GetVotingInfoDelegate() {

            @Override
            public void PostExecute(String returnValue) {
                try {
                    if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {
                        connectToServerProgressDialog.dismiss();
                        connectToServerProgressDialog = null;
                    }
                    // The reply must look like {"returnValue":{"votings":{...}}}; if "votings" is
                    // not a JSON object, nothing opens, but the dialog has already been dismissed.
                    JSONObject groupObject = new JSONObject(returnValue);
                    JSONObject obj = groupObject.getJSONObject("returnValue");
                    if (obj.get("votings") instanceof JSONObject) {
                        Voting item = Voting.parse(obj.getJSONObject("votings"));
                        // check state of voting to open percentage activity or
                        // voting options activity
                        if (item.getState() == 0
                                || item.getState() == 2) {
                            startPerActivity(item);
                        } else {
                            // check whether this user voted before
                            checkifVoted(item, votingId);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        updateGroup.getVoting(context, votingId);
    }

    /**
     * Shows a new dialog for the second request; a reply of "false" opens the options screen,
     * "true" opens percentages, and any other string opens nothing.
     */
    void checkifVoted(final Voting item, long votingId) {
        connectToServerProgressDialog = ProgressDialog.show(context,
                context.getResources().getString(R.string.please_wait), context.getResources().getString(R.string.connecting),
                true);
        CheckIfVotedBefore check = new CheckIfVotedBefore(context);
        check.setDelegate(new CheckIfVotedBefore.CheckIfVotedBeforeDelegate() {

            @Override
            public void PostExecute(String returnString) {
                try {
                    if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {
                        connectToServerProgressDialog.dismiss();
                        connectToServerProgressDialog = null;
                    }
                    JSONObject obj = new JSONObject(returnString);
                    if (obj.getString("returnValue").equals("false")) {
                        // start voting options activity
                        startVotingOptionsActivity(item);
                    } else if (obj.getString("returnValue").equals("true")) {
                        // user voted before so start Per activity
                        startPerActivity(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        check.check(context, votingId);

    }

    /**
     * Casts context to Activity, so this layout must be built with an Activity context; the extras
     * use the same keys as startVotingOptionsActivity.
     */
    void startPerActivity(Voting item) {
        ((Activity) context).startActivity(new Intent(context, VotingPercentageActivity.class)
                .putExtra("votingId", item.getId())
                .putExtra("name", item.getName())
                .putExtra("description",
                        item.getDescription())
                .putExtra("state", item.getState())
                .putExtra("startDate",
                        item.getCreationDate())
                .putExtra("endDate", item.getClosingDate())
                .putExtra("type", item.getType()));
    }

    /**
     * Passes the same seven extras as startPerActivity, so both screens receive the voting under
     * identical keys.
     */
    void startVotingOptionsActivity(Voting item) {
        ((Activity) context)
                .startActivity(new Intent(context, GetVotingOptionsActivity.class)
                        .putExtra("votingId", item.getId())
                        .putExtra("name", item.getName())
                        .putExtra("description",
                                item.getDescription())
                        .putExtra("state", item.getState())
                        .putExtra("startDate", item.getCreationDate())
                        .putExtra("endDate", item.getClosingDate())
                        .putExtra("type", item.getType()));
    }

    /**
     * A layoutType of 0 inflates the send layout and any other value inflates the receive layout;
     * both must contain every id looked up below.
     */
    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent
            , ViewHolder holder, int layoutType, int position, boolean showSender) {
        View view;
        if (layoutType == 0) {
            view = inflater.inflate(R.layout.send_vote_layout, parent, false);
        } else {
            view = inflater.inflate(R.layout.receive_vote_layout, parent, false);
        }
        InitializeEssentialItems(view, holder);
        holder.mainWrapper = (LinearLayout) view
                .findViewById(R.id.mainWrapper);
        holder.voteWrapper = (RelativeLayout) view
                .findViewById(R.id.voteWrapper);
        holder.wrapperChatDate = (LinearLayout) view
                .findViewById(R.id.wrapperChatDate);
        holder.chatRoomMessageDate = (TextView) view
                .findViewById(R.id.chatroomMessageDates);
        holder.messageDate = (TextView) view
                .findViewById(R.id.messageDates);
        holder.senderName = (TextView) view
                .findViewById(R.id.senderName);
        holder.playButton = (Button) view
                .findViewById(R.id.open);
        holder.voteBtn = (ImageView) view
                .findViewById(R.id.voteBtn);
        holder.starImage = (ImageView) view.findViewById(R.id.starImage);
        holder.statusMedia = (ImageView) view
                .findViewById(R.id.media_status_image);

        holder.position = position;
        // Stores the holder as the view's tag so it can be fetched from the view later without new
        // lookups.
        view.setTag(holder);
        return view;
    }

    /**
     * Item clicks do nothing for votes; taps are handled by the openVote listeners.
     */
    @Override
    public void ItemClicked(long id, int position) {

    }

    /**
     * Inflated with a null parent because the view is handed to chatActivity. If the title cannot
     * be read, the preview keeps the layout's default text, but it is still shown.
     */
    @Override
    public void showReplyLayout() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.item_reply_container_voting,
                null);
        TextView txtMessageReply = (TextView) itemView
                .findViewById(R.id.item_reply_tv_text);
        try {
            JSONObject obj = new JSONObject(chatRoomBean.getLocalMessageInformation());
            txtMessageReply.setText("Vote: "+obj.getString("title"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        chatActivity.showReplyMessage(itemView, chatRoomBean);
    }

}
