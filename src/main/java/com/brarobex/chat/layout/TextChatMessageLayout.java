/*
 * Binds plain-text and text-reply chat messages into a list row and builds the text preview shown
 * when replying to one. initView inflates the row and fills a ViewHolder. RecieveMessageLayout or
 * SendMessageLayout then binds the current chatRoomBean into that holder: background, reply
 * styling, link preview, deleted and missed-call styling, emoji text, sender name, date, alignment
 * and star. resetMessageStyle must run before the deleted or missed-call styling on each bind,
 * because it undoes what an earlier bind left on the same TextView.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.brarobex.chat.attachment.Video.UI.AndroidUtilities;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.model.CachedContactsBean;
import com.velverex.SettingsActivity;
import com.util.ApplicationStatics;
import com.util.ImagesCache.ImageLoader;
import com.util.PresistanceStore;
import com.views.Emoji;

import org.json.JSONObject;

import java.util.regex.Pattern;

public class TextChatMessageLayout extends ChatMessageLayout {

    /**
     * Value 10 selects reply handling: the text is read from the JSON payload at currentMsg.msg,
     * and the bubble gets a flat background color and a fixed width.
     */
    int mediaSubType;
    /**
     * Used for resources and display density; only the first and third constructors set it.
     */
    Context appContext;

    public TextChatMessageLayout(View view, Context context, int i, int j, boolean isGroup,
                                 ChatFragment chatActivity, ChatParentArrayAdapter chatArrayAdapter, boolean publicGroup,boolean isGeneralChatLayout) {
        super(view, context, i, j, isGroup, chatActivity, chatArrayAdapter, publicGroup,isGeneralChatLayout);
        appContext = context;
    }

    public TextChatMessageLayout() {

    }

    /**
     * Sets only the layout type, subtype and context, without a row view or holder.
     */
    public TextChatMessageLayout(Context context, int i, int j) {
        layoutType = i;
        mediaSubType = j;
        appContext = context;
    }



    @Override
    public void RecieveMessageLayout(int position, int previousDateCheckPosition) {
        try {

            SetChatDate(holder, position, chatRoomBean.getMessageDate());
            // A message is treated as the user's own when its sender equals the stored
            // international phone number, ignoring case.
            if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(
                    context).getInternationalPhoneNumber()))// This is my message
            {
                holder.wrapper.setBackgroundResource(R.drawable.msg_out);
            } else {
                holder.wrapper.setBackgroundResource(R.drawable.msg_in);
            }

            // Reply rows drop the bubble drawable and the unread marker, and use a flat color that
            // depends on who sent the message.
            if (mediaSubType == 10) {
                holder.wrapperUnReadMessages.setVisibility(View.GONE);
                holder.wrapper.setBackgroundResource(0);
                if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(
                        context).getInternationalPhoneNumber()))// This is my message
                {
                    holder.wrapper.setBackgroundColor(holder.wrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
                } else {
                    holder.wrapper.setBackgroundColor(holder.wrapper.getResources().getColor(R.color.White));
                }
                holder.wrapper.setPadding(0, 1, 0, 1);
                holder.mainWrapper.setPadding(0, 0, 0, 0);

                // Converts 270 dp to pixels with rounding, for example 270 * 2.0 + 0.5 = 540.5,
                // which becomes 540 px at density 2.0.
                int dps = 270;
                float scale = appContext.getResources().getDisplayMetrics().density;
                int pixels = (int) (dps * scale + 0.5f);

                LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams) holder.wrapper
                        .getLayoutParams();
                layoutparam.width = pixels;

                holder.wrapper.setLayoutParams(layoutparam);

            } else {
                if (isGroup) {
                }
            }

            // The text size follows the user's font setting, in sp.
            holder.commentMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsActivity.getFontSize(context));
            String textMessage = null;

            // Reply messages carry their text inside a JSON payload
            if (mediaSubType == 10) {
                // A payload without currentMsg or msg throws here, and the outer catch then skips
                // the rest of the text binding.
                JSONObject replyJsonObject = new JSONObject(chatRoomBean.getMessageText());
                textMessage = replyJsonObject.getJSONObject("currentMsg").getString("msg");
            } else {
                textMessage = chatRoomBean.getMessageText();
            }

            // Both preview containers are hidden first, so a row bound again for another message
            // starts without an old preview.
            holder.urlLayout.setVisibility(View.GONE);
            holder.urlLayout2.setVisibility(View.GONE);

            Pattern pattern = Patterns.WEB_URL;
            // matches() needs the whole text to be a web address, so a message with other words
            // around an address gets no preview.
            if (chatRoomBean.getMediaType() != 12 && pattern.matcher(textMessage).matches()) {

                holder.urlLayout.setBackgroundColor(holder.urlLayout.getResources().getColor(R.color.WhiteGhost));
                ImageLoader.getInstance(context).DisplayImage(null, textMessage, holder.urlImage, 4, holder.urlDescription, holder.urlDomain, holder.urlLayout, holder.urlLayout2);
            } else {
                holder.urlLayout.setVisibility(View.GONE);
            }

            // A deleted message replaces its text after the URL check, which skips deleted
            // messages, so a deleted link starts no preview load.
            resetMessageStyle();
            if (chatRoomBean.getMediaType() == 12) {

                holder.commentMessage.setTypeface(null, Typeface.ITALIC);
                holder.commentMessage.setTextColor(appContext.getResources().getColor(R.color.gray));
                // The italic style and gray color set here are reset by resetMessageStyle on
                // other binds.
                textMessage = " This message was deleted  ";

            }

            if (chatRoomBean.getMediaType() == 13) {
                Drawable img = appContext.getResources().getDrawable(R.drawable.missed_call);
                // The bounds are raw pixels and do not scale with density. The drawable is
                // cleared on other binds by resetMessageStyle.
                img.setBounds(0, 0, 60, 60);
                holder.commentMessage.setCompoundDrawables(img, null, null, null);
            }

            // Emoji are drawn at the dp size of the font setting and aligned with the TextView's
            // current font metrics.
            CharSequence faceCharSequence = Emoji.replaceEmoji(textMessage, holder.commentMessage.getPaint()
                    .getFontMetricsInt(), AndroidUtilities.dp(SettingsActivity.getFontSize(context)));

            holder.commentMessage.setText(faceCharSequence);
            holder.commentMessage.invalidate();
        } catch (Exception e) {
            e.getMessage();
        }

        // In groups, the name saved in cached contacts for the sender's phone is preferred over
        // the sender's profile name, and the group's color is applied when a groupNameModel
        // exists.
        if (isGroup) {
            CachedContactsBean contactsBean = CachedContactsDAO.getCachedContactByNormailizedPhone(
                    chatRoomBean.getMessageFrom(), AnasSQLiteHelper.getAnasSql(context));
            if (groupNameModel != null) {
                if (contactsBean != null) {
                    holder.senderName.setText(contactsBean.getDisplayName());
                } else {
                    holder.senderName.setText(chatRoomBean.getFromProfileName());
                }
                holder.senderName.setTextColor(groupNameModel.getColor());
            } else {
                if (contactsBean != null) {
                    holder.senderName.setText(contactsBean.getDisplayName());
                } else {
                    holder.senderName.setText(chatRoomBean.getFromProfileName());
                }
            }
            holder.senderName.setVisibility(View.VISIBLE);
        } else {
            holder.senderName.setVisibility(View.GONE);
        }
        holder.messageDate.setText(ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true));

        // Received rows never show the delivery status icon.
        holder.statusImage.setVisibility(View.GONE);

        // Gravity 5 (right) places own messages on the right and gravity 3 (left) places others on
        // the left.
        if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(
                context).getInternationalPhoneNumber()))// This is my message
        {
            ((LinearLayout) holder.wrapper.getParent()).setGravity(5);
        } else {
            ((LinearLayout) holder.wrapper.getParent()).setGravity(3);
        }

        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the star's space, so the row width does not change
            // with starring.
            holder.starImage.setVisibility(View.INVISIBLE);
        }
        // The date header is only set up in the general chat layout.
        if (isGeneralChatLayout) {
            SetMessageHeader(previousDateCheckPosition);
        }

    }

    @Override
    public void SendMessageLayout(int position, int previousDateCheckPosition) {
        try {

            SetChatDate(holder, position, chatRoomBean.getMessageDate());
            // Set before the reply check, which replaces it with a flat color for subtype 10.
            holder.wrapper.setBackgroundResource(R.drawable.msg_out);
            if (mediaSubType == 10) {
                holder.wrapperUnReadMessages.setVisibility(View.GONE);
                holder.wrapper.setBackgroundResource(0);
                holder.wrapper.setBackgroundColor(holder.wrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
                holder.wrapper.setPadding(0, 1, 0, 1);
                holder.mainWrapper.setPadding(0, 0, 0, 0);

                int dps = 270;
                float scale = appContext.getResources().getDisplayMetrics().density;
                int pixels = (int) (dps * scale + 0.5f);

                LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams) holder.wrapper
                        .getLayoutParams();
                layoutparam.width = pixels;

                holder.wrapper.setLayoutParams(layoutparam);

            } else {
                if (isGroup) {
                }
            }

            holder.commentMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsActivity.getFontSize(context));
            String textMessage = null;

            // Reply messages carry their text inside a JSON payload
            if (mediaSubType == 10) {
                JSONObject replyJsonObject = new JSONObject(chatRoomBean.getMessageText());
                textMessage = replyJsonObject.getJSONObject("currentMsg").getString("msg");
            } else {
                textMessage = chatRoomBean.getMessageText();
            }

            holder.urlLayout.setVisibility(View.GONE);
            holder.urlLayout2.setVisibility(View.GONE);

            Pattern pattern = Patterns.WEB_URL;

            if (chatRoomBean.getMediaType() != 12 && pattern.matcher(textMessage).matches()) {

                // Sent previews use a green background, where received ones use WhiteGhost.
                holder.urlLayout.setBackgroundColor(holder.urlLayout
                        .getResources().getColor(R.color.GreenMediaReplyBackground1));
                ImageLoader.getInstance(context).DisplayImage(null, textMessage, holder.urlImage, 4, holder.urlDescription, holder.urlDomain, holder.urlLayout, holder.urlLayout2);

            } else {
                holder.urlLayout.setVisibility(View.GONE);
            }

            // Runs before the deleted styling so that styling is the last one applied on this
            // bind.
            resetMessageStyle();
            if (chatRoomBean.getMediaType() == 12) {
                holder.commentMessage.setTypeface(null, Typeface.ITALIC);
                holder.commentMessage.setTextColor(appContext.getResources().getColor(R.color.gray));
                textMessage = " You deleted this message     ";
            }

            // The emoji-processed result is what setText below receives.
            CharSequence faceCharSequence = Emoji.replaceEmoji(textMessage, holder.commentMessage.getPaint()
                    .getFontMetricsInt(), AndroidUtilities.dp(SettingsActivity.getFontSize(context)));

            // Italic is set again after emoji processing.
            if (chatRoomBean.getMediaType() == 12) {
                holder.commentMessage.setTypeface(null, Typeface.ITALIC);
            }

            holder.commentMessage.setText(faceCharSequence);
            holder.commentMessage.invalidate();
        } catch (Exception e) {
        }

        holder.senderName.setVisibility(View.GONE);
        holder.statusImage.setVisibility(View.VISIBLE);
        holder.messageDate.setText(ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true));
        // Chooses the status icon for this message's delivery state.
        checkStatus(chatRoomBean, holder.statusImage, false);

        ((LinearLayout) holder.wrapper.getParent()).setGravity(5);

        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }

        if (isGeneralChatLayout) {
            SetMessageHeader(previousDateCheckPosition);
        }

    }

    @Override
    public View initView(LayoutInflater vi, ViewGroup parent, ViewHolder currentVH, int layoutType, int position, boolean clickListenerRequired) {
        View view = null;
        view = vi.inflate(R.layout.listitem_chat, parent, false);
        currentVH.wrapper = (LinearLayout) view.findViewById(R.id.wrapper);
        currentVH.mainWrapper = (LinearLayout) view.findViewById(R.id.mainWrapper);

        InitializeEssentialItems(view, currentVH);
        currentVH.messageDate = (TextView) view.findViewById(R.id.messageDates);

        currentVH.senderName = (TextView) view.findViewById(R.id.senderName);
        currentVH.commentMessage = (TextView) view.findViewById(R.id.comments);
        currentVH.urlDescription = (TextView) view.findViewById(R.id.urlDescription);
        currentVH.urlDomain = (TextView) view.findViewById(R.id.urlDomain);
        currentVH.urlImage = (ImageView) view.findViewById(R.id.urlImage);
        currentVH.starImage = (ImageView) view.findViewById(R.id.starImage);
        currentVH.urlLayout = (LinearLayout) view.findViewById(R.id.urlLayout);
        currentVH.urlLayout2 = (LinearLayout) view.findViewById(R.id.urlLayout2);

        // With Linkify.ALL, setText turns web addresses, emails, phone numbers and map addresses
        // into tappable links.
        currentVH.commentMessage.setAutoLinkMask(Linkify.ALL);

        currentVH.statusImage = (ImageView) view.findViewById(R.id.statusImage);

        currentVH.position = position;
        view.setTag(currentVH);
        return view;
    }

    @Override
    public void showReplyLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View replyContainer = layoutInflater.inflate(R.layout.item_reply_container_text, null);

        TextView textView = (TextView) replyContainer.findViewById(R.id.item_reply_tv_text);

        // Reply-type messages take their text from the JSON payload, as in the bind methods. A
        // null text would throw.
        String message = chatRoomBean.getMessageText();
        if (mediaSubType == 10) {
            try {
                // If the payload fails to parse, message keeps the raw stored text.
                message = new JSONObject(message).getJSONObject("currentMsg").getString("msg");
            } catch (Exception e) {
            }
        }

        CharSequence faceCharSequence = null;

        // The preview is capped at 100 UTF-16 chars without splitting a surrogate pair, though an
        // emoji sequence can still be split.
        if (message.length() > 100)
            message = message.substring(0, Character.isHighSurrogate(message.charAt(99)) ? 99 : 100);

        faceCharSequence = Emoji.replaceEmoji(message, textView.getPaint()
                .getFontMetricsInt(), AndroidUtilities.dp(SettingsActivity.getFontSize(context)));

        textView.setText(faceCharSequence);

        // The fragment receives the inflated container, which has no parent yet.
        chatActivity.showReplyMessage(replyContainer, chatRoomBean);
    }

    /**
     * Returns the message TextView to its plain style: restores the default text colors, clears
     * italic and removes any compound drawable.
     */
    private void resetMessageStyle() {
        // The view's tag under R.id.comments holds the colors read on the first call. Later calls
        // restore them, undoing the gray set for deleted messages.
        Object defaultColors = holder.commentMessage.getTag(R.id.comments);
        if (defaultColors == null) {
            holder.commentMessage.setTag(R.id.comments, holder.commentMessage.getTextColors());
        } else {
            holder.commentMessage.setTextColor((ColorStateList) defaultColors);
        }
        Typeface typeface = holder.commentMessage.getTypeface();
        // Only an italic typeface is replaced, so other typefaces stay as they are.
        if (typeface != null && typeface.isItalic()) {
            holder.commentMessage.setTypeface(null, Typeface.NORMAL);
        }
        holder.commentMessage.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Taps on text rows do nothing here.
     */
    @Override
    public void ItemClicked(long id, int pos) {

    }

}
