/*
 * Shows an about screen whose text block lists the version, an optional environment, the user
 * account, the device model and the distribution, plus the configuration property list while
 * diagnostics are on. In onCreate, the content-license and terms buttons appear only when
 * configuration enables them and supplies a non-empty link, and each opens SimpleWebDialog with a
 * title resource and a URL. A long press on the splash view opens a dialog that flips the
 * diagnostics flag and then calls updateText again, so the text shows the new state at once.
 */
package com.handmark.mpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

public class AboutActivity extends BaseActivity {

	
	
	/**
	 * Sets the layout before any lifecycle call; onCreate expects that layout's views to be
	 * present once super.onCreate returns.
	 */
	public AboutActivity(){
		setActivityLayoutId(R.layout.about);
	}
	
	
	/**
	 * Intent extra keys under which the title resource id and the URL are passed to
	 * SimpleWebDialog.
	 */
	private static final String DIALOGTITLEID = "DialogTitleId";
	private static final String WEBVIEWURL = "WebViewUrl";
	
    private static final int DIALOG_ENABLEDIAG = 1;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the feature off, the whole button bar is hidden. Otherwise each button is hidden on
        // its own if its link is empty, so only buttons with a link get a listener.
        if(!Configuration.termsConditionsAboutEnabled())
        {
        	findViewById(R.id.button_bar).setVisibility(View.GONE);
        }
        else
        {
            Button b_content = (Button)findViewById(R.id.content_btn);
            if(Configuration.getContentLiscenseLink().length() == 0)
            {
            	b_content.setVisibility(View.GONE);
            }
            else
            {
            	b_content.setOnClickListener(mOnClickContent);
            }

            Button b_terms = (Button)findViewById(R.id.terms_btn);
            if(Configuration.getTermsConditionsLink().length() == 0)
            {
            	b_terms.setVisibility(View.GONE);
            	
            }
            else
            {
            	b_terms.setOnClickListener(mOnClickTerms);
            }
        	
        }
        View v = findViewById(R.id.splash);
        v.setOnLongClickListener(mOnLongClick);
        updateText();
    }
    
    /**
     * Builds the whole text again on each call, since it runs both from onCreate and after the
     * diagnostics toggle. For example, version name "2.0" and environment "beta" give a first line
     * of the version label, " 2.0 beta". An empty environment drops both the space and the value.
     */
    private void updateText()
    {
    	String envir = Configuration.getEnvironment();
    	StringBuilder info = new StringBuilder("");
    	info.append(getString(R.string.version));
    	info.append(" ");
    	info.append(Configuration.getVersionName());
    	if(envir.length() != 0)
    	{
        	info.append(" ");
    		info.append(envir);
    	}	
    	info.append("\n");
    	
    	info.append(getString(R.string.account));
    	info.append(" ");
    	info.append(AppSettings.getInstance().getUser());
    	info.append("\n");
    	
    	info.append(getString(R.string.device));
    	info.append(" ");
    	info.append(Build.MODEL);
    	info.append("\n");
    	
    	info.append("dist");
    	info.append(" ");
    	info.append(Configuration.getDistribution());
    	info.append("\n");

    	// With diagnostics on, a blank line and the configuration property dump follow the four
    	// info lines.
    	if(Diagnostics.getInstance().isEnabled()){
    		info.append("\n");
    	
    		info.append("Android properties.xml/client.config");
    		info.append("\n");
    		info.append(Configuration.getPropertyList());
    	}
    	
    	TextView content = (TextView)findViewById(R.id.account_info);
    	content.setText(info.toString());
    }
   
    /**
     * Returns true so the long press is consumed; the dialog id is built in onCreateDialog.
     */
    View.OnLongClickListener mOnLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
        	showDialog(DIALOG_ENABLEDIAG);
        	return true;
        } 
    };
   
    View.OnClickListener mOnClickContent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Intent intent = new Intent(AboutActivity.this, SimpleWebDialog.class);
			intent.putExtra(DIALOGTITLEID, R.string.content_licenses);
			intent.putExtra(WEBVIEWURL, Configuration.getContentLiscenseLink());
			startActivity(intent);
        }        	
    };
    
    View.OnClickListener mOnClickTerms = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Intent intent = new Intent(AboutActivity.this, SimpleWebDialog.class);
			intent.putExtra(DIALOGTITLEID, R.string.terms_conditions);
			intent.putExtra(WEBVIEWURL, Configuration.getTermsConditionsLink());
			startActivity(intent);
        }        	
    };
        
    
    /**
     * Only DIALOG_ENABLEDIAG is handled; any other id returns null. The prompt wording is picked
     * from the diagnostics state at the moment the dialog is built.
     */
    protected Dialog onCreateDialog(int id)
    {
        LayoutInflater factory;
        View textEntryView;
		TextView tView;
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ENABLEDIAG:

            factory = LayoutInflater.from(this);
            textEntryView = factory.inflate(R.layout.simple_white_text, null);
			tView = (TextView)textEntryView.findViewById(R.id.simple_text);
			if(Diagnostics.getInstance().isEnabled()){
				tView.setText("Disable application diagnostics?");
			}else{
				tView.setText("Enable application diagnostics?");
			}
        	
            dialog = new AlertDialog.Builder(this)
                .setTitle("Diagnostics")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(textEntryView)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                		// Inverts the current flag, then rebuilds the text so the property list
                		// appears or disappears.
                		Diagnostics.getInstance().setEnabled(!Diagnostics.getInstance().isEnabled(), true);
                        updateText();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
            break;
        }
        return dialog;
    }
    
}
