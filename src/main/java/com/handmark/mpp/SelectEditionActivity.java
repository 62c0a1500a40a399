package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Edition;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.goal.R;

/**
 * Lets the user pick one of the configured editions and stores it with Configuration.setEdition.
 * During the first setup ("InitialSetup") AccountSetup goes on with RESULT_OK and closes on
 * RESULT_CANCELED. A later change drops the categories and restarts at AccountSetup, which then
 * creates the account for the new edition.
 */
public class SelectEditionActivity extends Activity {

	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.singlechoice_activity);
		((TextView) findViewById(R.id.dialog_title)).setText(R.string.edition);

		int count = Configuration.getEditionSelectionCount();
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			labels[i] = Configuration.getEditionSelection(i).Label;
		}

		mList = (ListView) findViewById(R.id.content);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));

		// The saved edition starts checked; during the first setup none is saved yet.
		Edition current = Configuration.isEditionSet() ? Configuration.getCurrentEdition() : null;
		for (int i = 0; i < count; i++) {
			if (Configuration.getEditionSelection(i) == current) {
				mList.setItemChecked(i, true);
			}
		}

		findViewById(R.id.ok_btn).setOnClickListener(mOnClickOK);
		findViewById(R.id.cancel_btn).setOnClickListener(mOnClickCancel);
	}

	View.OnClickListener mOnClickOK = new View.OnClickListener() {
		public void onClick(View v) {
			int position = mList.getCheckedItemPosition();
			// Nothing checked yet: OK waits for a choice.
			if (position == ListView.INVALID_POSITION) {
				return;
			}
			String locale = Configuration.getEditionSelection(position).locale;
			boolean changed = !Configuration.isEditionSet() || !Configuration.getEdition().equals(locale);
			Configuration.setEdition(locale);

			if (changed && !getIntent().getBooleanExtra("InitialSetup", false)) {
				// The categories belong to the old edition; with none left AccountSetup creates
				// the account again under the new one.
				GroupDataCache.getInstance().clearBookmarks();
				Intent intent = new Intent(SelectEditionActivity.this, AccountSetup.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
			setResult(Activity.RESULT_OK, new Intent());
			finish();
		}
	};

	View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
		}
	};
}
