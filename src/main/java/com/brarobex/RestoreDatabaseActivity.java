/*
 * Runs the step that offers to restore chat history from a backup before account setup continues.
 * The activity is only a container: on first creation it adds PlaceholderFragment, which offers a
 * restore or a skip. A restore runs on a background thread and does the steps in a fixed order:
 * delete the "anasDB" database, build a fresh one through InitDb, restore the backup through
 * DailyBackupIntent, then clear cached contacts. The container then switches to a finish fragment,
 * or to a failure fragment if any step throws. The finish and failure screens and the skip dialog
 * all hand control to SetupAccountWithChatServer.
 */
package com.brarobex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;
import com.controller.InitDb;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;

import java.io.File;

public class RestoreDatabaseActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressDialog waitServerProgressDialog;
    private Button btnContinue, btnRestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because the framework throws once
        // content has been set, so this order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.restore_db_container);
        // On recreation, for example after a configuration change, the fragment manager restores
        // the fragment that is already in the container. Adding it again would stack a second
        // copy, so the fragment is added only when there is no saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.db_container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public void onClick(View view) {

    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener {

        /**
         * The framework rebuilds fragments through a public no-argument constructor, so this
         * constructor has to stay even though it is empty.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view to
            // db_container itself.
            View rootView = inflater.inflate(R.layout.activity_restore_db, container, false);
            Button btnRestore = (Button) rootView.findViewById(R.id.btnRestore);
            btnRestore.setOnClickListener(this);

            Button btnNoThanks = (Button) rootView.findViewById(R.id.btnNoThanks);
            btnNoThanks.setOnClickListener(this);

            return rootView;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnRestore:
                    restoreMessages();
                    break;
                case R.id.btnNoThanks:
                    // Skipping does not go straight on. It shows a confirmation, and passing false
                    // keeps the Restore button in that dialog as a second chance.
                    displayConfirmation(getResources().getString(R.string.message_lost_confirm), false);
                    break;
            }
        }

        /**
         * getDatabasePath only resolves the name to a file in the app's database directory, so
         * this tests for the file without opening or creating a database.
         */
        private boolean doesDatabaseExist(ContextWrapper context, String databaseName) {
            File dbFile = context.getDatabasePath(databaseName);
            return dbFile.exists();
        }

        /**
         * Try to Restore DB
         */
        private void restoreMessages() {
            // The dialog is created on the UI thread before the task starts and is final so the
            // task's onPostExecute can dismiss it; true makes it indeterminate.
            final ProgressDialog waitServerProgressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.please_wait), getActivity().getResources().getString(R.string.retore_your_messages), true);
            AsyncTask<Void, Void, String> databaseCopyingAsync = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    Log.i("Database Version", AnasSQLiteHelper.getDatabaseVersion(getActivity()) + "");
                    // The steps run in this order: the old database is deleted first, InitDb then
                    // builds a fresh one, and the backup is restored into it. Cached contacts are
                    // cleared last, so they are removed from the database as it stands after the
                    // restore.
                    try {
                        // check if database exist
                        doesDatabaseExist(getActivity(), "anasDB");
                        // delete database
                        getActivity().deleteDatabase("anasDB");
                        //InitalizeDatabaseHelper
                        InitDb initDb = new InitDb(1);
                        // The argument 1 is passed as it stands; createClass receives the activity
                        // as its context.
                        initDb.createClass(getActivity());
                        // restore from backup
                        DailyBackupIntent.restoreDB("Put PassPhrase here");
                        // delete cached contacts
                        CachedContactsDAO.deleteAllCachedContacts(AnasSQLiteHelper.getAnasSql(getActivity()));
                    } catch (Exception e) {
                        // show the failure screen
                        e.printStackTrace();
                        // An exception from any step lands here, so a partial restore still ends
                        // on the failure screen rather than the finish screen.
                        return null;
                    }

                    // A null result means a step failed; any other value means every step
                    // succeeded.
                    return "";
                }

                @Override
                protected void onPostExecute(String s) {
                    // Stop the progressDialog
                    if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                        // onPostExecute runs on the UI thread, which is why the dialog is
                        // dismissed here and not in doInBackground.
                        waitServerProgressDialog.dismiss();
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    // When every step succeeds, the container is replaced by
                    // RestoreFinishPlaceholder with a slide-in and slide-out animation.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.db_container, s != null ? new RestoreFinishPlaceholder() : new RestoreFailedFinishPlaceholder()).commitAllowingStateLoss();
                }
            };
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks rather than
            // waiting in the default serial queue.
            databaseCopyingAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Show confirmation dialog
         *
         * @param strMessage  message
         * @param restoreView if true, the restore button is not shown
         */
        public void displayConfirmation(String strMessage, boolean restoreView) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.confirm);
            alertDialogBuilder.setMessage(strMessage);
            // The dialog is not cancelable, so the user has to choose one of its buttons to move
            // on.
            alertDialogBuilder.setCancelable(false);
            // Restore btn
            if (!restoreView)
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.restore), new DialogInterface.OnClickListener() {
                    // This handler is registered only when restoreView is false. It starts the
                    // same restore as the main Restore button.
                    public void onClick(DialogInterface dialog, int id) {
                        restoreMessages();
                    }
                });
            // Don't restore btn
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.dont_restore), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Declining closes the dialog and starts account setup without any restore, so
                    // the old messages are not brought back.
                    dialog.cancel();
                    Log.i("Database Version", AnasSQLiteHelper.getDatabaseVersion(getActivity()) + "");
                    SetupAccountWithChatServer setupAccountWithChatServer = new SetupAccountWithChatServer();
                    setupAccountWithChatServer.StartWithoutRestore(getActivity());
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * restore placeholder if failed to
     */
    public static class RestoreFailedFinishPlaceholder extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The failure layout shows the same congratulations drawable as the finish screen.
            View rootView = inflater.inflate(R.layout.restore_db_failure, container, false);
            ImageView ivProfilePic = (ImageView) rootView.findViewById(R.id.profileIimageView);
            ivProfilePic.setBackground(getResources().getDrawable(R.drawable.congratulations_db_restore));
            TextView tvDontRestore = (TextView) rootView.findViewById(R.id.do_not_restore);
            TextView tvExit = (TextView) rootView.findViewById(R.id.exit);

            tvDontRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetupAccountWithChatServer setupAccountWithChatServer = new SetupAccountWithChatServer();
                    // Continuing after a failed restore goes through the same contactsSync step as
                    // the success path.
                    setupAccountWithChatServer.contactsSync(getActivity());
                }
            });

            tvExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finishAffinity closes every activity in this task, and System.exit then ends
                    // the process.
                    getActivity().finishAffinity();
                    System.exit(0);
                }
            });
            return rootView;
        }
    }

    /**
     * Restore finished fragment
     */
    public static class RestoreFinishPlaceholder extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The finish screen waits for the user's Continue tap before moving on to contact
            // sync.
            View rootView = inflater.inflate(R.layout.restore_msg_finish, container, false);
            ImageView ivProfilePic = (ImageView) rootView.findViewById(R.id.profileIimageView);
            ivProfilePic.setBackground(getResources().getDrawable(R.drawable.congratulations_db_restore));
            Button btnContinue = (Button) rootView.findViewById(R.id.btnContinue);
            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetupAccountWithChatServer setupAccountWithChatServer = new SetupAccountWithChatServer();
                    setupAccountWithChatServer.contactsSync(getActivity());
                }
            });
            return rootView;
        }
    }

    /**
     * Backup restoring fragment
     */
    public static class BackupRestoringPlaceholder extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // This uses the finish layout as the backdrop while the restore runs under the
            // progress dialog.
            View rootView = inflater.inflate(R.layout.restore_msg_finish, container, false);

            return rootView;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // onActivityCreated runs once the host activity exists, so getActivity() is available
            // when the dialog is shown and the restore starts without any user action.
            final ProgressDialog waitServerProgressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.please_wait), getActivity().getResources().getString(R.string.setup_account), true);
            AsyncTask<Void, Void, String> restoringDB = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    // The sequence matches restoreMessages. A failed step returns null, which
                    // leads to RestoreFailedFinishPlaceholder.
                    Log.i("Database Version", AnasSQLiteHelper.getDatabaseVersion(getActivity()) + "");
                    try {
                        // delete database
                        getActivity().deleteDatabase("anasDB");
                        //InitalizeDatabaseHelper
                        InitDb initDb = new InitDb(1);
                        initDb.createClass(getActivity());
                        // restore from backup
                        DailyBackupIntent.restoreDB("Put PassPhrase here");
                        // delete cached contacts
                        CachedContactsDAO.deleteAllCachedContacts(AnasSQLiteHelper.getAnasSql(getActivity()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }

                    return "";
                }

                @Override
                protected void onPostExecute(String s) {
                    // Stop the progressDialog
                    if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                        waitServerProgressDialog.dismiss();
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.db_container, s != null ? new RestoreFinishPlaceholder() : new RestoreFailedFinishPlaceholder()).commitAllowingStateLoss();
                }
            };
            // This runs on the thread pool for the same reason as restoreMessages, and
            // onPostExecute dismisses the dialog.
            restoringDB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
