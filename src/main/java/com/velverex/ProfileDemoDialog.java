package com.velverex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.As7ab.R;
import com.velverex.profile.ProfilePresistanceStore;

/**
 * Explains the profiles screen. It is shown as soon as it is built; "Don't show again" records the
 * skip, so ProfileSetting stops showing it.
 */
public class ProfileDemoDialog {

	public ProfileDemoDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.profile_demo_message))
				.setPositiveButton(context.getString(R.string.ok), null)
				.setNegativeButton(context.getString(R.string.profile_demo_skip), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ProfilePresistanceStore(context).demoDialogSkiped(true);
					}
				})
				.show();
	}
}
