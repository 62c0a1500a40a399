/*
 * Shows the login screen that AccountSetup starts for a result. The login button starts MppAuth on
 * a background thread and shows a progress dialog. The request reports back to onFinishedProgress,
 * which for call 322 stores either a cleared token or the typed credentials and token, then shows
 * an error or success dialog on the UI thread. Confirming success returns RESULT_OK, and cancel
 * returns RESULT_CANCELED. The "trial" choice stores a trial auth user, and error dialog state is
 * kept across recreation through the saved instance state.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppAuth;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;

// This Activity will display the login screen (for username and password)
// after giving the basic information on the screen.
public class AuthActivity extends Activity implements ISupportProgress
{
    /**
     * The dialog ids double as mResult values, so onFinishedProgress picks which dialog to show by
     * storing one of them.
     */
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_OK = 1;
    
    /**
     * Bundle keys for the error text and the dialog flag kept across recreation.
     */
    private static final String EXTRA_ERRORRESPONSE = "ERRORRESPONSE";
    private static final String EXTRA_DIALOGSHOWN = "DIALOGSHOWN";
    
    private EditText mUserName;
    private EditText mPassword;
    /**
     * Server response text: the error dialog's message on failure, and the stored auth token on
     * success.
     */
    private String mResponse = "";
    /**
     * True while the error dialog is up; saved and restored so that onStart shows the dialog again
     * after recreation.
     */
    private boolean mDialogShown = false;
    private ProgressDialog mProgressDialog;
    /**
     * -1 until a 322 completion sets DIALOG_ERROR or DIALOG_OK.
     */
    private int mResult = -1; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.auth_layout);
        
        if(savedInstanceState != null)
        {
            mResponse = savedInstanceState.getString(EXTRA_ERRORRESPONSE);
            mDialogShown = savedInstanceState.getBoolean(EXTRA_DIALOGSHOWN);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The views and listeners are looked up again on every onStart.
        mUserName = (EditText)findViewById(R.id.username);
        mPassword = (EditText)findViewById(R.id.password);
        
        findViewById(R.id.subscribe_layout).setOnClickListener(subscribeListener);
        findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
        findViewById(R.id.btn_done).setOnClickListener(loginListener);
        
        // The fields are prefilled with the saved auth credentials, except when the saved user is
        // the "trial" marker set by Try First.
        if(!AppSettings.getInstance().getAuthUser().equals("trial"))
        {
            mUserName.setText(AppSettings.getInstance().getAuthUser());
            mPassword.setText(AppSettings.getInstance().getAuthPassword());
        }
        
        View v = findViewById(R.id.password_layout);
        if(Configuration.userRegistrationEnableLostPassword())
        {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(forgotPasswordListener);
        }
        else
        {
            v.setVisibility(View.GONE);
        }
        
        v = findViewById(R.id.try_layout);
        if(Configuration.userRegistrationEnableTrials())
        {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(tryFirstListener);
        }
        else
        {
            v.setVisibility(View.GONE);
        }
        
        if(mDialogShown)
        {
            showDialog(DIALOG_ERROR);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // The dialog is dismissed here while mDialogShown is still true, so the saved flag makes
        // onStart show it again.
        if(mDialogShown)
        {
            dismissDialog(DIALOG_ERROR);
        }
        
        outState.putString(EXTRA_ERRORRESPONSE, mResponse);
        outState.putBoolean(EXTRA_DIALOGSHOWN, mDialogShown);
    }


    
    // OnClickListener for the Login button
    View.OnClickListener loginListener = new View.OnClickListener()
    {    
        public void onClick(View v)
        {
            String username = mUserName.getText().toString();
            String password = mPassword.getText().toString();
            
            // An empty username or password does nothing, and no message is shown.
            if (username.length() > 0 && password.length() > 0)
            {
                // This activity is passed as the progress listener, so the result arrives in
                // onFinishedProgress.
                MppAuth mpp = new MppAuth(AuthActivity.this, username, password);
                Thread thread = new Thread(mpp);
                thread.start();
                showProgressDialog();
            }                
        }
    };
    
    // OnClickListener for the cancel button
    View.OnClickListener cancelListener = new View.OnClickListener()
    {    
        public void onClick(View v)
        {
            Intent i = new Intent();
            // AccountSetup finishes itself when it receives RESULT_CANCELED.
            setResult(RESULT_CANCELED, i);
            finish();
        }
    };
    
    // OnCLickListener for Forgot Password
    View.OnClickListener forgotPasswordListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            
            i.setData(Uri.parse(Configuration.userRegistrationLostPasswordURL()));
            
            startActivity(i);
        }            
    };
    
    // OnCLickListener for Try First
    View.OnClickListener tryFirstListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A non-empty auth user passes AccountSetup's registration check, so the app goes on
            // to account setup without logging in.
            AppSettings.getInstance().setAuthUser("trial");
            AppSettings.getInstance().setAuthPassword("");
            
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
        }            
    };
    
    // OnCLickListener for the Subscribe link
    View.OnClickListener subscribeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse(Configuration.userRegistrationSubscribeURL());
            
            i.setData(data);
            startActivity(i);
        }            
    };

    /**
     * Created once and reused on later logins; it cannot be cancelled, so the screen waits until
     * the completion callback dismisses it.
     */
    public ProgressDialog showProgressDialog()
    {
        if (mProgressDialog == null)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setTitle(R.string.auth_login_title);
            progress.setMessage(getResources().getString(R.string.auth_login_msg));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            mProgressDialog = progress; 
        }
        mProgressDialog.show();
        return mProgressDialog;
    }    

    private void dismissProgressDialog()
    {
        try
        {
            // Dismissing a dialog that is no longer attached throws IllegalArgumentException,
            // which is swallowed.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }
        catch (IllegalArgumentException e)
        {
            // ignore that we tried to dismiss a non-existant dialog
        }
    }
    
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_ERROR:
            {
                // The flag is set when the dialog is built, and the error message is taken from
                // mResponse at that time.
                mDialogShown = true;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.auth_login_fail_title)
                        .setMessage(mResponse)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    /* Ok button */
                                    mDialogShown = false;
                                    dialog.dismiss();
                                }
                            }).create();
                break;
            }
            case DIALOG_OK:
            {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.auth_login_success_title)
                        .setMessage(getResources().getString(R.string.auth_login_success))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Success returns RESULT_OK and, when a user id is stored,
                                    // starts an RSS refresh with no handler, so nothing observes
                                    // its result.
                                    Intent i = new Intent();
                                    setResult(RESULT_OK, i);
                                    if(AppSettings.getInstance().getUser().length() > 0)
                                    {
                                        MppRSS mpp = new MppRSS(null, true);
                                        Thread thread = new Thread(mpp);
                                        thread.start();
                                    }
                                    finish();
                                }
                            }).create();
                break;
            }
        }

        return dialog;
    }

    public void onStartProgress(MppServerBase response)
    {
    }

    public void onFinishedProgress(MppServerBase response, int status_code)
     {
         // Only call 322 updates the stored credentials and mResult; other ids fall through and
         // show whatever mResult already holds.
         final int callId = response.getCallId(); 
         switch (callId)
         {
            case 322:
                 dismissProgressDialog();
                 mResponse = response.getResponeString();    
                 if (response.isResponeError())
                 {
                     // Failure clears the auth token and sets the WL flag to "0"; success saves
                     // the typed credentials, keeps the response string as the token and sets the
                     // flag to "1".
                     AppSettings.getInstance().setAuthToken("");
                     AppSettings.getInstance().setAuthWL("0");
                     mResult = DIALOG_ERROR;
                 }
                 else
                 {
                     AppSettings.getInstance().setAuthUser(mUserName.getText().toString());
                     AppSettings.getInstance().setAuthPassword(mPassword.getText().toString());
                     AppSettings.getInstance().setAuthToken(mResponse);
                     AppSettings.getInstance().setAuthWL("1");
                     mResult = DIALOG_OK;
                 }
                 break;
            default:
                break;               
        }

        // showDialog is moved onto the UI thread because this callback comes from the request
        // side.
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                showDialog(mResult);
            }
        });
    }

    public void onAccountError(MppServerBase response)
    {
    }

    @Override
    public void onCommandCompleted(ISupportSupercall command)
    {
    }

    @Override
    public void onCommandError(ISupportSupercall command)
    {
    }
}
