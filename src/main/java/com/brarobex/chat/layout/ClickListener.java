/*
 * Wires the tap handlers on a chat row's media controls and sets those controls' visibility from
 * the message status. Upload and download each get a cancel handler on imgCancel and a retry
 * handler on their failed icon. These handlers share static maps in ChatMessageLayout keyed by
 * message id: progressHandlerMap to find a running transfer, audioVideoRetryHandlerMap to mark
 * retries, and canelVideoEncodingMessageMap to flag a video encoding cancel. Status changes go
 * through ChatRoomDAO, and when the current activity is a ChatActivity its first fragment's loader
 * is restarted so the list redraws. ShowMediaIndication turns the numeric status into the matching
 * set of visible indicators.
 */
package com.brarobex.chat.layout;

import anas.chat.client.ProgressHandler;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatArrayAdapter;
import com.brarobex.chat.ChatFragment;
import com.dao.ChatRoomDAO;
import com.model.ChatRoomBean;
import com.dalvetec.PendingMessages;
import com.util.MyApp;

public class ClickListener {
    /**
     * Both listeners capture this holder and bean; binding again replaces the earlier listeners on
     * the same views.
     */
    public void setUploadClickListener(final Context context, final ViewHolder holder, final ChatRoomBean chatRoomBean) {
        holder.imgCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Scrolling is disabled on every tap, even when there is nothing to cancel.
                ChatArrayAdapter.chatActivity.DisableListViewScrolling();

                // Only for media type 2: if the encoding map already has an entry for this
                // message, its value is overwritten with "1"; no entry is created otherwise.
                if (chatRoomBean.getMediaType() == 2) {

                    String message = ChatMessageLayout.canelVideoEncodingMessageMap.get(chatRoomBean.getMessageID());
                    Log.i("ClickListener", "Found item in canelVideoEncodingMessageMap");

                    if (message != null) {
                        Log.i("ClickListener", "cancel succeeded");
                        ChatMessageLayout.canelVideoEncodingMessageMap.put(chatRoomBean.getMessageID(), "1");
                    }

                }

                // The retry marker is removed whether or not a transfer is found.
                ChatMessageLayout.audioVideoRetryHandlerMap.remove(chatRoomBean.getMessageID());
                ProgressHandler handler = ChatMessageLayout.progressHandlerMap.get(chatRoomBean.getMessageID());
                if (handler != null) {
                    // The view and the stored status change only when cancel() reports success;
                    // otherwise the tap ends here.
                    if (handler.cancel()) {
                        Log.i("ClickListener", "found progress handler");

                        holder.mediaMessageProgress.setVisibility(View.GONE);
                        ChatMessageLayout.audioVideoProgressHandlerMap.remove(chatRoomBean.getMessageID());
                        holder.imgCancel.setVisibility(View.GONE);
                        holder.mediaMessageFailed.setVisibility(View.VISIBLE);
                        holder.mediaMessageProgress.setProgress(0);
                        holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                        holder.mediaIndicationContainer.setBackground(context.getResources().getDrawable(R.drawable.toast_frame));
                        holder.videoPlay.setVisibility(View.GONE);
                        // ShowMediaIndication draws status 110 with the retry icon on the framed
                        // background.
                        chatRoomBean.setMessageStatus(110);
                        ChatRoomDAO.updateMessageStatus(chatRoomBean, context);
                        FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
                        ChatFragment chatFragment = null;
                        if (currentActivity instanceof ChatActivity) {
                            // Takes the first fragment from the support manager and casts it,
                            // which assumes that fragment is the ChatFragment.
                            chatFragment = (ChatFragment) currentActivity.getSupportFragmentManager().getFragments().get(0);
                            chatFragment.RestartLoader(-1);
                        }

                    }


                } else {
                    Log.i("ClickListener", "Can not find progress handler");
                }
            }
        });

        // The bean is stored as the tag so the background task can read it through v.getTag().
        holder.mediaMessageFailed.setTag(chatRoomBean);
        holder.mediaMessageFailed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A message in status 112 ignores retry taps.
                if (chatRoomBean.getMessageStatus() == 112) {
                    return;

                }

                // The view switches to the progress state before any upload work starts.
                holder.mediaMessageProgress.setProgress(0);
                holder.mediaMessageProgress.setVisibility(View.VISIBLE);
                holder.imgCancel.setVisibility(View.VISIBLE);
                holder.mediaMessageFailed.setVisibility(View.GONE);
                holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setBackground(null);
                ChatArrayAdapter.chatActivity.DisableListViewScrolling();
                // Status 111 is drawn as in progress by ShowMediaIndication, so a redraw keeps the
                // progress view.
                chatRoomBean.setMessageStatus(111);
                ChatRoomDAO.updateMessageStatus(chatRoomBean, context);
                FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
                ChatFragment chatFragment = null;
                if (currentActivity instanceof ChatActivity) {
                    chatFragment = (ChatFragment) currentActivity.getSupportFragmentManager().getFragments().get(0);
                    chatFragment.RestartLoader(-1);
                }

                // The retry marker is set first. If a transfer for this id is already registered,
                // no second upload is started.
                ChatMessageLayout.audioVideoRetryHandlerMap.put(chatRoomBean.getMessageID(), 1);
                ProgressHandler handler = ChatMessageLayout.progressHandlerMap.get(chatRoomBean.getMessageID());
                if (handler != null) {
                    return;
                }

                // THREAD_POOL_EXECUTOR lets this upload run in parallel with other AsyncTasks
                // instead of queuing behind them on the serial default.
                new AsyncTask<String, String, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        // The int status is turned into a string; onPostExecute treats only "1" as
                        // success.
                        int status = PendingMessages
                                .SendUploadRequestByChatRoom((ChatRoomBean) v.getTag(),
                                        context, false);
                        return String.valueOf(status);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // On "1", progress, cancel and retry are hidden; any other result restores
                        // the retry view. No status is written to the database here.
                        if (result.equalsIgnoreCase("1")) {
                            holder.mediaMessageProgress.setVisibility(View.GONE);
                            holder.imgCancel.setVisibility(View.GONE);
                            holder.mediaMessageFailed.setVisibility(View.GONE);

                            // The play icon is shown only for media type 2.
                            if (chatRoomBean.getMediaType() == 2) {

                                holder.mediaIndicationContainer
                                        .setVisibility(View.VISIBLE);
                                holder.mediaIndicationContainer.setBackground(null);
                                holder.videoPlay.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.mediaMessageProgress.setVisibility(View.GONE);
                            holder.imgCancel.setVisibility(View.GONE);
                            holder.mediaMessageFailed.setVisibility(View.VISIBLE);
                            holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                            holder.mediaIndicationContainer.setBackground(
                                    context.getResources().getDrawable(R.drawable.toast_frame));
                            holder.videoPlay.setVisibility(View.GONE);
                        }
                    }
                }.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{});

            }
        });
    }

    /**
     * Mirrors the upload wiring, but uses mediaMessageFailedDownload as the retry icon, status 109
     * and updateMessageStatusAndText.
     */
    public void setDownloadClickListener(final Context context, final ViewHolder holder, final ChatRoomBean chatRoomBean) {
        holder.imgCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ChatMessageLayout.audioVideoRetryHandlerMap.remove(chatRoomBean.getMessageID());

                ProgressHandler handler = ChatMessageLayout.progressHandlerMap.get(chatRoomBean.getMessageID());
                ChatArrayAdapter.chatActivity.DisableListViewScrolling();
                // Unlike upload cancel, the result of cancel() is ignored: whenever a transfer
                // exists, the view and status switch to failed.
                if (handler != null) {
                    handler.cancel();
                    holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                    holder.mediaIndicationContainer.setBackground(context.getResources().getDrawable(R.drawable.toast_frame));
                    holder.mediaMessageProgress.setVisibility(View.GONE);
                    holder.imgCancel.setVisibility(View.GONE);
                    holder.mediaMessageFailedDownload.setVisibility(View.VISIBLE);
                    // ShowMediaIndication has no case for 109, so a redraw falls into its default
                    // branch, which leaves mediaMessageFailedDownload untouched.
                    chatRoomBean.setMessageStatus(109);
                    ChatRoomDAO.updateMessageStatusAndText(chatRoomBean, context);
                    FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
                    ChatFragment chatFragment = null;
                    if (currentActivity instanceof ChatActivity) {
                        chatFragment = (ChatFragment) currentActivity.getSupportFragmentManager().getFragments().get(0);
                        chatFragment.RestartLoader(-1);
                    }
                }
            }
        });

        holder.mediaMessageFailedDownload.setTag(chatRoomBean);
        holder.mediaMessageFailedDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same guard as the upload retry: status 112 ignores taps.
                if (chatRoomBean.getMessageStatus() == 112) {
                    return;

                }

                ChatArrayAdapter.chatActivity.DisableListViewScrolling();

                holder.mediaMessageProgress.setProgress(0);
                holder.mediaMessageProgress.setVisibility(View.VISIBLE);
                holder.imgCancel.setVisibility(View.VISIBLE);
                holder.mediaMessageFailedDownload.setVisibility(View.GONE);
                holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setBackground(null);

                // Unlike the upload retry, no status is written before the download starts. As
                // there, an existing transfer for this id stops a second one from starting.
                ChatMessageLayout.audioVideoRetryHandlerMap.put(chatRoomBean.getMessageID(), 1);

                ProgressHandler handler = ChatMessageLayout.progressHandlerMap.get(chatRoomBean.getMessageID());
                if (handler != null) {
                    return;
                }

                new AsyncTask<String, String, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        int status = PendingMessages.SendDownloadRequestByChatRoom((ChatRoomBean) v.getTag(), context, false);
                        return String.valueOf(status);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        // Here "0" is the success value, unlike the upload's "1". On success every
                        // indicator, including the container, is hidden.
                        if (result.equalsIgnoreCase("0")) {
                            holder.mediaMessageProgress.setVisibility(View.GONE);
                            holder.imgCancel.setVisibility(View.GONE);
                            holder.mediaMessageFailedDownload.setVisibility(View.GONE);
                            holder.mediaIndicationContainer.setVisibility(View.GONE);
                        } else {

                            holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                            holder.mediaIndicationContainer.setBackground(context.getResources().getDrawable(R.drawable.toast_frame));
                            holder.mediaMessageProgress.setVisibility(View.GONE);
                            holder.imgCancel.setVisibility(View.GONE);
                            holder.mediaMessageFailedDownload.setVisibility(View.VISIBLE);
                        }
                        // The loader is restarted after both outcomes, whereas upload retry
                        // restarts it only before the task runs.
                        FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
                        ChatFragment chatFragment = null;
                        if (currentActivity instanceof ChatActivity) {
                            chatFragment = (ChatFragment) currentActivity.getSupportFragmentManager().getFragments().get(0);
                            chatFragment.RestartLoader(-1);
                        }

                    }
                }.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{});

            }
        });
    }

    /**
     * shouldShowPlayButton matters only for statuses 1, 3 and 6. videoPlay and videoDuration are
     * set only in that branch, and mediaMessageFailedDownload is never set here.
     */
    public void ShowMediaIndication(final Context context, final ViewHolder holder, ChatRoomBean chatRoomBean, int shouldShowPlayButton) {
        int status = chatRoomBean.getMessageStatus();
        switch (status) {
            case 1:
            case 3:
            case 6:
                holder.mediaMessageProgress.setVisibility(View.GONE);
                holder.imgCancel.setVisibility(View.GONE);
                holder.mediaMessageFailedCompletely.setVisibility(View.GONE);
                holder.mediaMessageFailed.setVisibility(View.GONE);
                holder.mediaIndicationContainer.setVisibility(View.GONE);
                // Example: status 3 with shouldShowPlayButton 1 reshows the container without a
                // background and shows play and duration; with 0 the container stays hidden.
                if (shouldShowPlayButton == 1) {
                    holder.mediaIndicationContainer
                            .setVisibility(View.VISIBLE);
                    holder.mediaIndicationContainer.setBackground(null);
                    holder.videoPlay.setVisibility(View.VISIBLE);
                    holder.videoDuration.setVisibility(View.VISIBLE);
                }
                break;
            // 106 and 111 show the progress bar and cancel button on a plain container.
            case 106:
            case 111:
                holder.mediaMessageProgress.setVisibility(View.VISIBLE);
                holder.imgCancel.setVisibility(View.VISIBLE);
                holder.mediaMessageFailedCompletely.setVisibility(View.GONE);
                holder.mediaMessageFailed.setVisibility(View.GONE);
                holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setBackground(null);
                break;
            case 110:
                holder.mediaMessageProgress.setVisibility(View.GONE);
                holder.imgCancel.setVisibility(View.GONE);
                holder.mediaMessageFailedCompletely.setVisibility(View.GONE);
                holder.mediaMessageFailed.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setBackground(context.getResources().getDrawable(R.drawable.toast_frame));
                break;
            // The failed-completely icon is hidden and then shown, so it ends visible; this is the
            // status that both retry handlers ignore.
            case 112:
                holder.mediaMessageProgress.setVisibility(View.GONE);
                holder.imgCancel.setVisibility(View.GONE);
                holder.mediaMessageFailedCompletely.setVisibility(View.GONE);
                holder.mediaMessageFailed.setVisibility(View.GONE);
                holder.mediaMessageFailedCompletely.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setBackground(context.getResources().getDrawable(R.drawable.toast_frame));
                break;
            // Every other status, for example 109 or 0, hides all the indicators set in this
            // method.
            default:
                holder.mediaMessageProgress.setVisibility(View.GONE);
                holder.imgCancel.setVisibility(View.GONE);
                holder.mediaMessageFailedCompletely.setVisibility(View.GONE);
                holder.mediaMessageFailed.setVisibility(View.GONE);
                holder.mediaIndicationContainer.setVisibility(View.GONE);
                break;
        }
    }









}
