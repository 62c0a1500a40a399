/*
 * Dialog-style screen that lets the user pick an article text size from a list of radio rows. The
 * adapter builds one item per entry of two parallel string-array resources (label and font size),
 * and onCreate preselects the row whose size equals the one stored in AppSettings. Tapping a row
 * moves the single selection; OK writes the chosen size back to AppSettings, and both buttons
 * finish with RESULT_OK, telling the caller which button was pressed through the SelectedButton
 * extra (0 for OK, 1 for cancel). Callers may relabel either button by passing string resource ids
 * as extras.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.widget.BaseCustomListAdapter;

public class TextSizeActivity extends Activity {
	private static final String NEGATIVEBUTTONTEXT = "NegativeButtonText";
	private static final String POSITIVEBUTTONTEXT = "PositiveButtonText";
	private static final String SELECTEDITEMPOSITION = "SelectedItemPosition";
	private static final String SELECTEDBUTTON = "SelectedButton";  // Positive or Negative
	private SingleChoiceAdapter mAdapter;
	
    View.OnClickListener mOnClickOK = new View.OnClickListener() {
        public void onClick(View v) {
        	// -1 here means no row is selected because the saved size matched none; the stored
        	// text size is then left unchanged, but -1 is still returned to the caller as the
        	// position.
        	int selPosition =  mAdapter.getSelectedItemPosition();
        	if (selPosition >= 0) {
        		SingleChoiceItem item = (SingleChoiceItem)mAdapter.getItem(selPosition);
        		AppSettings.getInstance().setTextSize(item.mFontSize);
        	}
        	Intent intent = new Intent();
        	intent.putExtra(SELECTEDITEMPOSITION, selPosition);  
        	intent.putExtra(SELECTEDBUTTON, 0); // Positive button
        	setResult(RESULT_OK, intent);
        	finish();
          }
    };
    
    View.OnClickListener mOnClickCancel = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent intent = new Intent();
        	intent.putExtra(SELECTEDBUTTON, 1);  // Negative button 
        	// Cancel also reports RESULT_OK, so the caller must read SelectedButton to tell the
        	// buttons apart; this result carries no position extra.
        	setResult(RESULT_OK, intent);
        	finish();
        }
    };
    
    AdapterView.OnItemClickListener myOnClickListener = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		SingleChoiceItem item = (SingleChoiceItem)mAdapter.getItem(position);
    		// Tapping the row that is already selected does nothing, so the list is not refreshed
    		// needlessly.
    		if (!item.mSelected) {
    			mAdapter.setSelectedItem(item);
    		}
    	}
    };
    
	class SingleChoiceAdapter extends BaseCustomListAdapter {
		private final Context mContext;

		public SingleChoiceAdapter(Context context) {
			mContext = context;
			// The two arrays are parallel: entry i of the label array is shown at the size parsed
			// from entry i of the value array. The label array must therefore be at least as long
			// as the value array, and every value must parse as a float, or the constructor
			// throws.
			String[] items = mContext.getResources().getStringArray(R.array.select_text_size);
			String[] itemValues = mContext.getResources().getStringArray(R.array.select_text_size_values);
			float fsize;
			if (itemValues != null) {
				for (int i=0; i < itemValues.length; i++) {
					fsize = Float.parseFloat(itemValues[i]);
	        		addItem(items[i], fsize);					
				}
			}			
		}

        public void addItem(String value, float fsize) {
        	mItems.add(new SingleChoiceItem(value, false, fsize));
        }

		public void setSelectedFontSize(float fsize) {
			final int count = mItems.size();
			SingleChoiceItem item;
			for (int i = 0; i < count; i++) {
				item = (SingleChoiceItem)mItems.get(i);
				// Exact float comparison: a stored size of 14.0 selects only a row whose value
				// parses to exactly 14.0. If none match, no row is selected; if several values are
				// equal, all of them are marked.
				if (item.mFontSize == fsize) {
					item.mSelected = true;
				} else {
					item.mSelected = false;
				}
			}
			onChanged();			
		}

		public int getSelectedItemPosition() {
			SingleChoiceItem item;
			final int count = mItems.size();
			for (int i=0; i < count; i++) {
				item = (SingleChoiceItem) mItems.get(i);
				if (item.mSelected) {
					// Returns the first selected row, so when duplicate sizes are all marked by
					// setSelectedFontSize, the lowest index wins.
					return i;
				}
			}
			return -1;
		}
		
        public void setSelectedItem(SingleChoiceItem item) {
        	final int count = mItems.size();
        	SingleChoiceItem singleChoiceItem;
           	// Clearing every item before marking the new one keeps at most one row selected.
           	for (int i=0; i < count; i++) {
        		singleChoiceItem = (SingleChoiceItem)mItems.get(i);
        		singleChoiceItem.mSelected = false;
        	}
           	item.mSelected = true;
           	onChanged();         	
        }
			
		/**
		 * With a single view type, any recycled convertView already has the singlechoice_item
		 * layout and can be reused directly.
		 */
		public int getItemViewType(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SingleChoiceItem item = (SingleChoiceItem) getItem(position);
			View newView;
			if (convertView != null) {
				newView = convertView;
			} else {
				newView = LayoutInflater.from(mContext).inflate(R.layout.singlechoice_item, null);
			}
			TextView tv = (TextView) newView.findViewById(R.id.singlechoice_item_text);
			tv.setText(item.mValue);
			// TextView.setTextSize(float) takes scaled pixels, so each row previews its own size.
			tv.setTextSize(item.mFontSize);
			RadioButton bv = (RadioButton) newView.findViewById(R.id.singlechoice_item_btn);
			bv.setChecked(item.mSelected);
			return newView;
		}
	}	
		
	class SingleChoiceItem {

		public String mValue;
		public boolean mSelected;
		public float  mFontSize = 0;

		public SingleChoiceItem(String value, boolean selected, float fsize) {

			mValue = value;
			mSelected = selected;
			mFontSize = fsize;
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.singlechoice_activity);
        
        // Set title
        TextView tv = (TextView) findViewById(R.id.dialog_title);
        tv.setText(R.string.article_text_size);
        
        ListView list = (ListView) findViewById(R.id.content);
        mAdapter = new SingleChoiceAdapter(this);
        // Select the currently saved text size
        mAdapter.setSelectedFontSize(AppSettings.getInstance().getTextSize());
        
        // A missing extra yields 0, which keeps the label from the layout; any non-zero value is
        // used as a string resource id.
        int btnTextId = getIntent().getIntExtra(POSITIVEBUTTONTEXT, 0);
		Button leftBtn = (Button) findViewById(R.id.ok_btn);
		if (btnTextId != 0) {
			leftBtn.setText(btnTextId);
		}
		leftBtn.setOnClickListener(mOnClickOK);

        btnTextId = getIntent().getIntExtra(NEGATIVEBUTTONTEXT, 0);
		Button rightBtn = (Button) findViewById(R.id.cancel_btn);
		if (btnTextId != 0) {
			rightBtn.setText(btnTextId);
		}
		rightBtn.setOnClickListener(mOnClickCancel);
        
        list.setOnItemClickListener(myOnClickListener);
        // The adapter already holds its preselection when it is attached, so the first draw shows
        // the saved size checked.
        list.setAdapter(mAdapter);
    }
}
