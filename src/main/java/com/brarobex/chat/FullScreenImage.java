/*
 * Shows a contact's stored picture in a title-less dialog: the constructor builds the dialog and
 * decodes the bytes, and Show displays it.
 */
package com.brarobex.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Window;
import android.widget.ImageView;

import com.As7ab.R;
import com.model.CachedContactsBean;
import com.util.ProfileImageUtil;
import com.views.ScaleImageView;

public class FullScreenImage {
    private Dialog dialog;
    private Activity mActivity;
    FullScreenImage(Activity activity, CachedContactsBean cachedContactsBean){
        mActivity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.full_screen_image);
        final ScaleImageView fullImage = (ScaleImageView) dialog.findViewById(R.id.fullImage);
        Bitmap bitmap;
        bitmap = ProfileImageUtil.loadImageFromByteArray(cachedContactsBean.getPicture());
        // If the bytes do not decode, the dialog still opens, showing the layout's default image
        // content.
        if(bitmap != null) {
            fullImage.setImageBitmap(bitmap);
            fullImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
    void Show(){
        dialog.show();
    }
}
