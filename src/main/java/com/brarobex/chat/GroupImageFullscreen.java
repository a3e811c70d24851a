package com.brarobex.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.As7ab.R;
import com.brarobex.ChooseAppToGetImageDialog;
import com.dao.CachedContactsDAO;
import com.model.CachedContactsBean;
import com.util.AnasFragmentActivity;
import com.util.ProfileImageUtil;

/**
 * Shows the picture of the group named by the "groupId" extra over the whole screen, for the
 * group's owner. Edit lets the owner take, pick or remove the picture; that choice is handed back
 * to the caller unchanged (RESULT_OK with the new image as the data Uri, or with no Uri to remove
 * the picture). Back returns RESULT_CANCELED.
 */
public class GroupImageFullscreen extends AnasFragmentActivity {

    private static final int CHOOSE_IMAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_image_fullscreen);

        String groupId = getIntent().getStringExtra("groupId");
        CachedContactsBean group = CachedContactsDAO.getContactInfo(this, groupId);
        setTitle(group.getDisplayName());

        ImageView groupImage = (ImageView) findViewById(R.id.group_image_fullscreen);
        Bitmap bitmap = ProfileImageUtil.loadImageFromByteArray(group.getPicture());
        if (bitmap != null)
            groupImage.setImageBitmap(bitmap);

        Button editButton = (Button) findViewById(R.id.group_image_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupImageFullscreen.this, ChooseAppToGetImageDialog.class);
                intent.putExtra("HAS_IMAGE", true);
                startActivityForResult(intent, CHOOSE_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_IMAGE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data != null ? data : new Intent());
            finish();
        }
    }
}
