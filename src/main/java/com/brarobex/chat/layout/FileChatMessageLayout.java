/*
 * Binds a chat row that shows a file attachment, in either a sent or a received layout, and
 * carries out the user's taps on it. initView inflates the row and fills the ViewHolder; the
 * layout then fills it through SendMessageLayout or RecieveMessageLayout. Both read chatRoomBean's
 * JSON message text and local info, and size the row by media subtype and group mode. They draw
 * progress from the shared per-message maps and attach click handlers. Taps start or cancel a
 * background transfer through PendingMessages, or open the local file. Transfers record a new
 * status through ChatRoomDAO, then restart the chat fragment's loader so the list rebinds with
 * that status.
 */
package com.brarobex.chat.layout;

import anas.chat.client.ProgressHandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatArrayAdapter;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.dao.ChatRoomDAO;
import com.model.ChatRoomBean;
import com.dalvetec.PendingMessages;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.Utilities;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file row has two binding paths, one for sent and one for received messages. Both paths rely
 * on the holder and chatRoomBean that the parent sets before the bind call, and on the progress
 * and handler maps keyed by message ID.
 */
public class FileChatMessageLayout extends ChatMessageLayout {

    /**
     * This context is used only for screen density when converting dp sizes to pixels, separate
     * from the parent's context field.
     */
    Context layoutContext;
    /**
     * Subtype 10 changes both the look of the row and where the file JSON sits: its fields are
     * nested as a JSON string under currentMsg.msg instead of being the top-level message text.
     */
    int mediaSubType;
    /**
     * Both flags default to true and are applied at the end of each bind, so turning one off hides
     * the view even after the bind made it visible.
     */
    protected boolean isDateVisible = true;
    protected boolean isStatusVisible = true;
    /**
     * Set to true when a transfer is started or shown in progress, and set to false for sent rows
     * in a settled state.
     */
    boolean cancelEnabled;

    public FileChatMessageLayout() {
        //Empty Constructor
    }

    /**
     * Stores only the context, type and subtype, with no view, so no holder is bound by this
     * constructor.
     */
    public FileChatMessageLayout(
            Context context,
            int layoutType,
            int mediaSubType) {

        this.layoutType = layoutType;
        this.mediaSubType = mediaSubType;
        this.layoutContext = context;
    }

    /**
     * Passes every argument to the parent, which sets up the view and adapter state; the context
     * is also kept for density lookups.
     */
    public FileChatMessageLayout(
            View view,
            Context c,
            int layoutType,
            int mediaSubType,
            boolean isGeneralChatLayout,
            ChatFragment chatFragment,
            ChatParentArrayAdapter chatArrayAdapter,
            boolean isGroup,
            boolean openful) {

        super(view, c, layoutType, mediaSubType, isGeneralChatLayout, chatFragment, chatArrayAdapter, isGroup, openful);
        this.layoutContext = c;
    }

    /**
     * Toggled by Play: the first tap opens the document and sets it, and the next tap only clears
     * it.
     */
    private boolean isPlay = false;

    @Override
    public void ItemClicked(long chatId, int requestType) {
    }

    /**
     * Resets the progress bar from the shared maps so a recycled row never shows another message's
     * numbers. A missing entry gives 0 for both max and progress.
     */
    void refreshRequest() {

        if (audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()) != null) {
            holder.seekbar.setMax(audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()));
        } else {
            holder.seekbar.setMax(0);
        }
        if (audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()) != null) {
            holder.seekbar.setProgress(audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()));
        } else {
            holder.seekbar.setProgress(0);
        }

    }

    /**
     * Bind order matters: the date and progress are set first, then size and background, then
     * status views and click handlers. The title and the visibility flags come last so they
     * override the earlier settings.
     */
    @Override
    public void RecieveMessageLayout(int position, int layoutPosition) {
        holder.position = position;

        SetChatDate(holder, position, chatRoomBean.getMessageDate());

        refreshRequest();

        // The sender is compared with the device owner's international number ignoring case, to
        // pick the outgoing or incoming bubble.
        if ((chatRoomBean.getMessageFrom()).equalsIgnoreCase((new PresistanceStore(context)).getInternationalPhoneNumber())) {
            holder.fileWrapper.setBackgroundResource(R.drawable.msg_out);

        } else {
            holder.fileWrapper.setBackgroundResource(R.drawable.msg_in);
        }

        // Subtype 10 drops the bubble drawable for a flat color and a fixed size. For example, at
        // density 1.5 the width is 250*1.5+0.5 = 375.5, truncated to 375 px, and the height is
        // 78*1.5+0.5 = 117.5, giving 117 px.
        if (mediaSubType == 10) {
            holder.wrapperUnReadMessages.setVisibility(View.GONE);
            holder.fileWrapper.setBackgroundResource(0);
            if ((chatRoomBean.getMessageFrom()).equalsIgnoreCase((new PresistanceStore(context)).getInternationalPhoneNumber())) {
                holder.fileWrapper.setBackgroundColor(holder.fileWrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
            } else {
                holder.fileWrapper.setBackgroundColor(holder.fileWrapper.getResources().getColor(R.color.White));
            }
            holder.fileWrapper.setPadding(0, 1, 0, 1);
            holder.mainWrapper.setPadding(0, 0, 0, 0);
            // Adding 0.5 before the int cast rounds to the nearest pixel instead of always
            // truncating down.
            float scale = layoutContext.getResources().getDisplayMetrics().density;
            int pixels = (int) (250 * scale + 0.5f);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.fileWrapper.getLayoutParams();
            layoutParams.width = pixels;

            pixels = (int) (78 * scale + 0.5f);
            layoutParams.height = pixels;
            holder.fileWrapper.setLayoutParams(layoutParams);
        } else if (isGroup) {
            float scale = layoutContext.getResources().getDisplayMetrics().density;
            int pixels = (int) (270 * scale + 0.5f);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.fileWrapper.getLayoutParams();
            layoutParams.width = pixels;

            pixels = (int) (85 * scale + 0.5f);
            layoutParams.height = pixels;
            holder.fileWrapper.setLayoutParams(layoutParams);
        }

        //////////////////////////////////////
        //Handling Status
        //
        holder.statusMedia.setVisibility(View.GONE);
        holder.messageDate.setText(ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true));
        holder.messageDate.setGravity(Gravity.LEFT);
        // In groups the display name from groupNameModel is preferred, with its color. An empty
        // display name or a missing model falls back to the sender's profile name.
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
            holder.senderName.setVisibility(View.INVISIBLE);
        }
        // All three transfer views are hidden first, so each branch below only has to turn on what
        // it needs.
        holder.upload_image.setVisibility(View.GONE);
        holder.seekbar.setVisibility(View.GONE);
        holder.imgCancel.setVisibility(View.GONE);


        // Status 108 is treated like a downloaded file for this check, but it shows the cancel
        // icon and live progress instead of the finished state.
        if ((MessageParser.isMediaDownloadedFromMessageInfo(chatRoomBean.getLocalMessageInformation())) || (chatRoomBean.getMessageStatus()) == 108) {


            if (chatRoomBean.getMessageStatus() == 108) {
                holder.imgCancel.setVisibility(View.VISIBLE);
                holder.seekbar.setVisibility(View.VISIBLE);
                cancelEnabled = true;
                if (audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()) != null) {
                    holder.seekbar.setMax(audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()));
                } else {
                    holder.seekbar.setMax(0);
                }
                if (audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()) != null) {
                    holder.seekbar.setProgress(audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()));
                } else {
                    holder.seekbar.setProgress(0);
                }
            } else {
                // For a downloaded file the bar is set full at 100 of 100, though it stays hidden
                // because of the earlier GONE.
                holder.seekbar.setIndeterminate(false);
                holder.seekbar.setMax(100);
                holder.seekbar.setProgress(100);
            }


        } else {
            // When the file is not downloaded, the upload_image icon is shown as the tap target.
            // The JSON is parsed from the nested or the top-level body by subtype, and a parse
            // error is only logged.
            try {
                holder.upload_image.setVisibility(View.VISIBLE);
                JSONObject files_qoute = null;
                if (mediaSubType == 10) {
                    JSONObject uploadBody = new JSONObject(chatRoomBean.getMessageText());
                    uploadBody = uploadBody.getJSONObject("currentMsg");
                    uploadBody = new JSONObject(uploadBody.getString("msg"));

                    files_qoute = uploadBody;
                } else {
                    files_qoute = new JSONObject(chatRoomBean.getMessageText());
                }
                Utilities.bytesToSize(files_qoute.getLong("estimatedSize"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }


        // Click handlers are attached only outside the general chat layout, so rows in that layout
        // do not react to taps here.
        if (!isGeneralChatLayout) {
            holder.file_frame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    downloadFile();
                }
            });

            holder.title.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    downloadFile();

                }
            });
            holder.upload_image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    downloadFile();

                }
            });

            holder.imgCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    CancelDownload();

                }
            });

        }

        /////////////////////////////////////////
        // end handling status
        //
        String currentNumber = (new PresistanceStore(context)).getInternationalPhoneNumber();
        String senderNumber = chatRoomBean.getMessageFrom();
        // Own messages are pushed to the right of the parent LinearLayout and others to the left,
        // which assumes the wrapper's parent is a LinearLayout.
        if (senderNumber.equalsIgnoreCase(currentNumber)) {
            ((LinearLayout) holder.fileWrapper.getParent()).setGravity(Gravity.RIGHT);
        } else {
            ((LinearLayout) holder.fileWrapper.getParent()).setGravity(Gravity.LEFT);
        }

        Log.i("FileBody", "FileBody" + chatRoomBean.getMessageText());

        // The title comes from the message text's filename field, not from the local path as in
        // sent rows.
        setTitleRecive(mediaSubType);

        if (!isDateVisible) {
            holder.messageDate.setVisibility(View.GONE);
        }

        if (!isStatusVisible) {
            holder.statusMedia.setVisibility(View.GONE);
        }
        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }
        // The general layout also gets a header for the row's position.
        if (isGeneralChatLayout)
            SetMessageHeader(layoutPosition);
    }

    /**
     * Removes the retry mark and cancels any running transfer handler. It then records status 109
     * and refreshes the list. Removing the handler from the map matters because downloadFile
     * returns early while an entry exists.
     */
    void CancelDownload() {
        audioVideoRetryHandlerMap.remove(chatRoomBean.getMessageID());
        ProgressHandler fileRequest = progressHandlerMap.get(chatRoomBean.getMessageID());
        if (fileRequest != null) {
            fileRequest.cancel();
            progressHandlerMap.remove(chatRoomBean.getMessageID());
        }


        try {
            JSONObject files_qoute = null;
            if (mediaSubType == 10) {
                JSONObject uploadBody = new JSONObject(chatRoomBean.getMessageText());
                uploadBody = uploadBody.getJSONObject("currentMsg");
                uploadBody = new JSONObject(uploadBody.getString("msg"));

                files_qoute = uploadBody;
            } else {
                files_qoute = new JSONObject(chatRoomBean.getMessageText());
            }
            Utilities.bytesToSize(files_qoute.getLong("estimatedSize"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        chatRoomBean.setMessageStatus(109);
        // Both status and text are written, so the stored row matches the status set in the bean.
        ChatRoomDAO.updateMessageStatusAndText(chatRoomBean, context);
        FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
        if (currentActivity instanceof com.brarobex.chat.ChatActivity) {
            // Assumes the first fragment of ChatActivity is the ChatFragment; a different fragment
            // at index 0 would cause a ClassCastException.
            ChatFragment chatFragment = (ChatFragment) ((ChatActivity) currentActivity).getSupportFragmentManager().getFragments().get(0);
            chatFragment.RestartLoader(-1);
        }

    }

    /**
     * A tap does nothing at status 112. For a file not yet downloaded it queues a download;
     * otherwise it opens the local file through Play.
     */
    void downloadFile() {
        if ((chatRoomBean.getMessageStatus()) == 112) {
            return;
        }
        if (!MessageParser.isMediaDownloadedFromMessageInfo(chatRoomBean.getLocalMessageInformation())) {

            cancelEnabled = true;
            ChatArrayAdapter.chatActivity.DisableListViewScrolling();
            // The retry mark is set before the duplicate check, so a repeated tap while a handler
            // exists still records it but starts no second request.
            audioVideoRetryHandlerMap.put(chatRoomBean.getMessageID(), 1);
            if (progressHandlerMap.get(chatRoomBean.getMessageID()) != null) {
                return;
            }
            // The request runs on the thread pool so it neither blocks the UI nor waits behind
            // other serial AsyncTasks. Its int result is returned as a string to onPostExecute on
            // the main thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    int requestState = PendingMessages.SendDownloadRequestByChatRoom(chatRoomBean, context, false);
                    return String.valueOf(requestState);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // Only result 0 triggers a list reload here; uploads reload on result 1
                    // instead.
                    if (s.equalsIgnoreCase("0")) {
                        FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
                        if (currentActivity instanceof ChatActivity) {
                            ChatFragment chatFragment = (ChatFragment) ((ChatActivity) currentActivity).getSupportFragmentManager().getFragments().get(0);
                            chatFragment.RestartLoader(-1);
                        }
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            Play();
        }
    }

    /**
     * The argument may be the local-info JSON or a plain path. If the JSON parse or the field
     * lookup fails, the raw string itself is used as the file path.
     */
    public void openDocument(String file) {
        String fileName = file;
        Log.i("extension", "extension" + file);
        try {
            JSONObject object = new JSONObject(file);
            fileName = object.getString(MessageParser.PROCESSED_FILE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        File file1 = new File(fileName);

        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);

        // With no dot, lastIndexOf gives -1, so the whole name becomes the extension. An unknown
        // extension makes mimeType null, and the intent then carries no type.
        String extension = file1.getName().substring(file1.getName().lastIndexOf(".") + 1).toLowerCase();
        String mimeType = myMime.getMimeTypeFromExtension(extension);

        Log.i("extension", "extension" + extension);
        Log.i("extension", "extension" + extension);
        Uri uri;
        // From API 23 the file is shared through a FileProvider content URI with a read grant, so
        // the viewer app can open it. Older versions pass a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(context,
                    "com.As7ab.provider",//This should match with manifest provider android:authorities attribute.
                    file1);
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file1);
        }

        newIntent.setDataAndType(uri, mimeType);
        // A missing viewer app or another launch failure is only logged, so a tap may open
        // nothing.
        try {
            context.startActivity(newIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Uri data;
    /**
     * Static, so it is shared by every file row, and it starts empty.
     */
    public static String currentMediaId = "";

    void Play() {
        if (currentMediaId != chatRoomBean.getMessageID())
            isPlay = false;

        // With isPlay false the local file is opened and the flag set. With it true the call only
        // clears the flag, so taps alternate between opening and doing nothing while the ID check
        // keeps it set. Both layout types open the same local info.
        if (!isPlay) {

            if (this.layoutType == 0) {
                openDocument(chatRoomBean.getLocalMessageInformation());
            } else {
                openDocument(chatRoomBean.getLocalMessageInformation());
            }
            isPlay = true;
        } else {
            isPlay = false;
        }
    }

    /**
     * Builds the reply preview text from estimatedSize at the top level of the message text. For
     * example, 3500000 bytes / 1024 = 3417 KB, which is at least 1024, so 3417 / 1024 = 3 gives
     * "File (3 Mb)". Integer division truncates at each step.
     */
    @Override
    public void showReplyLayout() {
        View replyLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_reply_container_file, null);
        TextView tP = (TextView) replyLayout.findViewById(R.id.item_reply_tv_text);

        try {

            JSONObject object = new JSONObject(chatRoomBean.getMessageText());
            long l = object.getLong("estimatedSize") / 1024;

            String byteString = "";
            if (l >= 1024) {
                l = l / 1024;
                byteString = l + " Mb";
            } else {
                byteString = l + " Kb";
            }

            tP.setText("File (" + byteString + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The preview is handed to the activity even when the size could not be read, in which
        // case the text keeps its layout default.
        chatActivity.showReplyMessage(replyLayout, chatRoomBean);
    }

    /**
     * Takes the title from the processed local path instead of the message text. For example,
     * "/sdcard/docs/report.pdf" has its last slash at 12 and its dot at 19, so the title is the
     * substring from 13 to 19, "report".
     */
    void setTitleSent() {
        String filePath = "";
        try {
            JSONObject currentMsg = new JSONObject(chatRoomBean.getLocalMessageInformation());
            filePath = currentMsg.getString(MessageParser.PROCESSED_FILE_NAME);
            // A file name with no dot is shown whole as the title.
            int dotIndex = filePath.lastIndexOf('.');
            int fileNameStart = filePath.lastIndexOf('/') + 1;
            // A dot that belongs to a folder, as in "/a.b/readme", comes before the name start, so
            // the end moves to the path's length and the title is "readme".
            if (dotIndex < fileNameStart) {
                dotIndex = filePath.length();
            }
            String documentName = filePath.substring(fileNameStart, dotIndex);
            holder.title.setText(documentName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the filename field from the nested or top-level JSON by subtype. On any parse error
     * the title keeps its previous text, which can be left over from a recycled row.
     */
    void setTitleRecive(int mediaSubType) {
        try {
            JSONObject files_qoute = null;
            if (mediaSubType == 10) {
                JSONObject uploadBody = new JSONObject(chatRoomBean.getMessageText());
                uploadBody = uploadBody.getJSONObject("currentMsg");
                uploadBody = new JSONObject(uploadBody.getString("msg"));

                files_qoute = uploadBody;

            } else {
                files_qoute = new JSONObject(chatRoomBean.getMessageText());

            }
            Log.i("getMessageText", "getMessageText" + files_qoute.toString());


            String newTitle = files_qoute.getString("filename");
            holder.title.setText(newTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layoutType argument is passed on to SetMessageHeader as the row position for general
     * layouts.
     */
    @Override
    public void SendMessageLayout(int position, int layoutType) {
        holder.position = position;
        SetChatDate(holder, position, chatRoomBean.getMessageDate());

        // Sent subtype 10 rows always use the outgoing color and are 60 dp high, shorter than the
        // 78 dp received variant.
        if (mediaSubType == 10) {
            holder.wrapperUnReadMessages.setVisibility(View.GONE);
            holder.fileWrapper.setBackgroundResource(0);
            holder.fileWrapper.setBackgroundColor(holder.fileWrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
            holder.fileWrapper.setPadding(0, 1, 0, 1);
            holder.mainWrapper.setPadding(0, 0, 0, 0);
            float scale = layoutContext.getResources().getDisplayMetrics().density;
            int pixels = (int) (250 * scale + 0.5f);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.fileWrapper.getLayoutParams();
            layoutParams.width = pixels;

            pixels = (int) (60 * scale + 0.5f);
            layoutParams.height = pixels;
            holder.fileWrapper.setLayoutParams(layoutParams);
        } else if (isGroup) {
            float scale = layoutContext.getResources().getDisplayMetrics().density;
            int pixels = (int) (270 * scale + 0.5f);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.fileWrapper.getLayoutParams();
            layoutParams.width = pixels;

            pixels = (int) (75 * scale + 0.5f);
            layoutParams.height = pixels;
            holder.fileWrapper.setLayoutParams(layoutParams);
        }

        refreshRequest();

        // Transfer views start hidden and the sender name is always hidden for own messages. Each
        // status branch below then shows only its views.
        setTitleSent();
        holder.upload_image.setVisibility(View.GONE);
        holder.seekbar.setVisibility(View.GONE);
        holder.imgCancel.setVisibility(View.GONE);
        holder.senderName.setVisibility(View.GONE);
        // Statuses 111 and 106 show live progress with a cancel icon. When no max is stored yet,
        // the bar is set indeterminate with max 0.
        if ((chatRoomBean.getMessageStatus()) == 111 || (chatRoomBean.getMessageStatus()) == 106) {
            holder.seekbar.setVisibility(View.VISIBLE);
            holder.imgCancel.setVisibility(View.VISIBLE);
            holder.upload_image.setVisibility(View.GONE);
            cancelEnabled = true;

            if (audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()) != null) {
                holder.seekbar.setMax(audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()));
                holder.seekbar.setIndeterminate(false);
            } else {
                holder.seekbar.setMax(0);
                holder.seekbar.setIndeterminate(true);

            }
            if (audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()) != null) {
                holder.seekbar.setProgress(audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()));
            } else {
                holder.seekbar.setProgress(0);
            }

        } else {
            // Any other status clears cancelEnabled. Status 110 shows the upload icon as the tap
            // target, 112 shows the bar and cancel icon, and anything else is shown as finished,
            // with a full but hidden bar.
            cancelEnabled = false;

            if ((chatRoomBean.getMessageStatus()) == 110) {
                holder.upload_image.setVisibility(View.VISIBLE);
                holder.seekbar.setVisibility(View.GONE);
                holder.imgCancel.setVisibility(View.GONE);
            } else if ((chatRoomBean.getMessageStatus()) == 112) {
                holder.seekbar.setVisibility(View.VISIBLE);
                holder.imgCancel.setVisibility(View.VISIBLE);

            } else {
                holder.upload_image.setVisibility(View.GONE);
                holder.imgCancel.setVisibility(View.GONE);
                holder.seekbar.setVisibility(View.GONE);
                holder.seekbar.setIndeterminate(false);
                holder.seekbar.setMax(100);
                holder.seekbar.setProgress(100);

                if (!isPlay) {
                    chatRoomBean.getMessageStatus();
                }
            }

        }
        holder.statusMedia.setVisibility(View.VISIBLE);
        holder.messageDate.setText(ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true));


        // As in received rows, taps are wired only outside the general layout; here they start or
        // retry an upload, or cancel it.
        if (!isGeneralChatLayout) {
            holder.file_frame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    UploadFile();
                }
            });

            holder.title.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    UploadFile();
                }
            });

            holder.upload_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View arg0) {
                    UploadFile();

                }
            });

            holder.imgCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    CancelUpload();

                }
            });
        }

        // Sets the delivery status icon. Sent rows are then always right-aligned, whatever the
        // sender field holds.
        checkStatus(chatRoomBean, holder.statusMedia, false);
        ((LinearLayout) holder.fileWrapper.getParent()).setGravity(Gravity.RIGHT);


        if (!isDateVisible) {
            holder.messageDate.setVisibility(View.GONE);
        }

        if (!isStatusVisible) {
            holder.statusMedia.setVisibility(View.GONE);
        }

        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }
        if (isGeneralChatLayout)
            SetMessageHeader(layoutType);


    }


    /**
     * Cancels any running upload handler and stores status 110, the one state UploadFile accepts
     * to start again. A cancelled upload can therefore be retried with one more tap.
     */
    void CancelUpload() {
        audioVideoRetryHandlerMap.remove(chatRoomBean.getMessageID());
        ProgressHandler fileRequest = progressHandlerMap.get(chatRoomBean.getMessageID());
        if (fileRequest != null) {
            fileRequest.cancel();
            progressHandlerMap.remove(chatRoomBean.getMessageID());
        }
        chatRoomBean.setMessageStatus(110);
        ChatRoomDAO.updateMessageStatus(chatRoomBean, context);
        FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
        if (currentActivity instanceof ChatActivity) {
            ChatFragment chatFragment = (ChatFragment) ((ChatActivity) currentActivity).getSupportFragmentManager().getFragments().get(0);
            chatFragment.RestartLoader(-1);
        }
    }

    /**
     * A tap does nothing at status 112. Only status 110 starts an upload; every other status opens
     * the local file through Play.
     */
    void UploadFile() {
        if ((chatRoomBean.getMessageStatus()) == 112) {
            return;
        }
        if ((chatRoomBean.getMessageStatus()) == 110) {

            cancelEnabled = true;
            ChatArrayAdapter.chatActivity.DisableListViewScrolling();
            audioVideoRetryHandlerMap.put(chatRoomBean.getMessageID(), 1);
            // An existing handler for this message means a transfer is already running, so no
            // second request is sent.
            if (progressHandlerMap.get(chatRoomBean.getMessageID()) != null) {
                return;
            }
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    int requestState = PendingMessages.SendUploadRequestByChatRoom(chatRoomBean, context, false);
                    // Cleared on the background thread as soon as the send call returns, whatever
                    // its result.
                    cancelEnabled = false;
                    return String.valueOf(requestState);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // The list reloads only when the upload call returns 1.
                    if (s.equalsIgnoreCase("1")) {
                        FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
                        if (currentActivity instanceof ChatActivity) {
                            ChatFragment chatFragment = (ChatFragment) ((ChatActivity) currentActivity).getSupportFragmentManager().getFragments().get(0);
                            chatFragment.RestartLoader(-1);
                        }
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            Play();
        }

    }

    /**
     * Reads the caption from the cp field. A missing field throws JSONException, which is
     * swallowed, so the caption view is left unchanged. An empty caption hides the view with GONE.
     */
    public void SetCaption(final ChatRoomBean chatRoomBean, final ViewHolder viewHolder) {
        String caption = "";
        try {
            JSONObject object = new JSONObject(chatRoomBean.getMessageText());
            caption = object.get("cp").toString().trim();
            viewHolder.message.setVisibility(View.INVISIBLE);
            if (caption != null && caption.length() > 0) {
                viewHolder.message.setVisibility(View.VISIBLE);
                // A caption of 7 characters or fewer is not scanned for a link. An http link is
                // looked for first, and https only if there is none.
                if (caption.length() > 7) {
                    int startIndex = caption.indexOf("http://");
                    if (startIndex == -1) {
                        startIndex = caption.indexOf("https://");
                    }
                    if (startIndex >= 0) {
                        String httpString = "";
                        int endIndex = 0;
                        if (startIndex == 0) {
                            endIndex = caption.indexOf(" ", startIndex);
                            endIndex = endIndex < 0 ? caption.length() : endIndex;
                            httpString = caption.substring(startIndex, endIndex);
                            startIndex = caption.length();
                        } else {
                            int spaceIndex = caption.indexOf(" ", startIndex);
                            httpString = caption.substring(startIndex, spaceIndex < 0 ? caption.length() : spaceIndex);
                        }

                        // Keep the caption text without the link and store the link separately
                        if (startIndex > 0 && startIndex >= endIndex) {
                            caption = caption.substring(endIndex, startIndex);
                            // The extracted link is stored in the bean's local info under
                            // captionHttp; only the bean in memory is changed here.
                            chatRoomBean.setLocalMessageInformation(MessageParser.addFieldToMessageInfo(chatRoomBean.getLocalMessageInformation(), "captionHttp", httpString));
                        }
                    }
                }
                viewHolder.message.setText(caption);
                // Linkify is applied to the whole remaining caption, so any other URLs, numbers or
                // addresses in it still become links.
                viewHolder.message.setAutoLinkMask(Linkify.ALL);
            } else {
                viewHolder.message.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * A resource of 0 inflates the send layout and any other value the receive layout. The
     * essential items are initialized before the file-specific views are looked up.
     */
    @Override
    public View initView(LayoutInflater inflator, ViewGroup parent, ViewHolder v, int resource, int position, boolean isGeneralChatLayout) {
        View row = null;
        if (resource == 0) {
            row = inflator.inflate(R.layout.send_file_layout, parent, false);
        } else {
            row = inflator.inflate(R.layout.receive_file_layout, parent, false);
        }

        InitializeEssentialItems(row, v);

        v.seekbar = (ProgressBar) row.findViewById(R.id.audio_seek);
        v.messageDate = (TextView) row.findViewById(R.id.messageDates);
        v.fileWrapper = (LinearLayout) row.findViewById(R.id.fileWrapper);
        v.starImage = (ImageView) row.findViewById(R.id.starImage);
        v.file_frame = (ImageView) row.findViewById(R.id.file_frame);
        v.mainWrapper = (LinearLayout) row.findViewById(R.id.mainWrapper);
        v.message = (TextView) row.findViewById(R.id.message);
        v.layoutStatus = (LinearLayout) row.findViewById(R.id.layout_status);
        v.senderName = (TextView) row.findViewById(R.id.senderName);
        v.upload_image = (ImageView) row.findViewById(R.id.upload_image);
        v.imgCancel = (ImageView) row.findViewById(R.id.media_delete);
        v.statusMedia = (ImageView) row.findViewById(R.id.media_status_image);
        v.title = (Button) row.findViewById(R.id.fileTitle);
        v.position = position;

        // The holder is stored as the row's tag so recycled rows can be bound again without new
        // lookups.
        row.setTag(v);
        return row;
    }

    /**
     * Takes effect on the next bind, since the flag is read only at the end of the layout methods.
     */
    public void setDateVisible(boolean isDateVisible) {
        this.isDateVisible = isDateVisible;
    }

    /**
     * Like the date flag, this is read only when a row is bound, so a change shows after the next
     * bind.
     */
    public void setStatusVisible(boolean isStatusVisible) {
        this.isStatusVisible = isStatusVisible;
    }
}
