/*
 * Takes comma-separated stock symbols and sends them for the stock group named by the "StocksGrp"
 * extra. The add click normalizes the input and runs MppRSSStocks on a new thread with MyHandler
 * as its progress listener, and MyHandler posts Runnables back to the UI thread. When nothing
 * comes back invalid, a toast reports nSymbolsAdded and the activity closes. Otherwise the invalid
 * symbols go back into the box and their count is subtracted, so the total counts only accepted
 * symbols across retries. For example, "A,B,C" adds 3, a returned "C" leaves 2, and a corrected
 * single symbol brings it to 3.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppRSSStocks;
import com.handmark.mpp.server.MppServerBase;

public class AddSymbolsActivity extends Activity
{
	/**
	 * Created during construction on the UI thread, so its posts run there.
	 */
	private final MyHandler myHandler = new MyHandler();
	private int nSymbolsAdded = 0;
	private String myStocksGrp = "";
	
	private static final String WEBVIEWURL = "WebViewUrl";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String helpURL = Configuration.getProperty("add_symbol_help_url");
		setContentView(R.layout.add_symbols);
		myStocksGrp = getIntent().getStringExtra("StocksGrp");
		
		Button button = (Button) findViewById(R.id.stock_add);
		if (button != null) { button.setOnClickListener(mOnClickAdd); }

		// Without a help URL, the help button is hidden and the add button gets wrap-content size,
		// weight 0 and 50px side padding in place of sharing the row.
		if(helpURL.equals(""))
		{
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            params.weight = 0;
            button.setPadding(50, 0,50, 0);
            button.setLayoutParams(params);
			
			Button button1 = (Button)findViewById(R.id.stock_help);
			button1.setVisibility(View.GONE);
		}
		else
		{
			Button button1 = (Button) findViewById(R.id.stock_help);
			if (button1 != null) { button1.setOnClickListener(mOnClickHelp); }
		}
		
		ProgressBar pBroatscastProgress = (ProgressBar)findViewById(R.id.stock_progress);
		if(null != pBroatscastProgress)
		{
			pBroatscastProgress.setVisibility(View.GONE);
		}		
	}
	

    View.OnClickListener mOnClickAdd = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            EditText symbols = (EditText) findViewById(R.id.stock_symbols);
            String addsymbols = symbols.getText().toString();
            // Normalization example: " aapl, msft " becomes "AAPL,MSFT" after uppercasing,
            // trimming and removing spaces, and splits into 2. An empty box still counts 1, since
            // splitting "" yields one empty element.
            String symuc = addsymbols.toUpperCase();
            symuc = symuc.trim();
            String symuc1 = symuc.replace(" ", "");
            String[] sym_array = symuc1.split(",");
            nSymbolsAdded += sym_array.length;
            
            
            MppRSSStocks ps = new MppRSSStocks(myHandler, myStocksGrp);
            // The whole comma-joined string is handed over as a single item; only the local count
            // splits it.
            ps.addStocksItem(symuc1);
            Thread t = new Thread(ps);
            t.start();
        }
    };

    View.OnClickListener mOnClickHelp = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
	        String helpURL = Configuration.getProperty("add_symbol_help_url");
			Intent intent = new Intent(AddSymbolsActivity.this, SimpleWebActivity.class);
			intent.putExtra(WEBVIEWURL, helpURL);
			startActivity(intent);
        }        	
    };
    
	
    
    private final Runnable mStartProgressTask = new Runnable() {
        public void run() {
        	ProgressBar progress = (ProgressBar) findViewById(R.id.stock_progress);
        	if(progress != null) { progress.setVisibility(View.VISIBLE); } 
                    
        	TextView message = (TextView) findViewById(R.id.stock_message);
        	if(message != null){
        		message.setText(R.string.retrievingquotes);
        		message.setTextColor(Color.WHITE);
        	}
        }
    };
    
    
    /**
     * Runs on the UI thread with the server's invalid symbols in the same comma-separated form, or
     * "" when all were accepted.
     */
    private class FinishedProgressTask implements Runnable {
    	String invalidSymbols;
    	
    	FinishedProgressTask(String symbols){
    		invalidSymbols = symbols;
    	}
    	
        public void run() {
            if(invalidSymbols.length() == 0)
            {
            	// The count is filled into the symbolsadded format string.
            	String message = String.format(getResources().getText(R.string.symbolsadded).toString(), nSymbolsAdded);
	            Toast.makeText(AddSymbolsActivity.this, message, Toast.LENGTH_SHORT).show();
        		finish();
            }
            else
            {    
                ProgressBar progress = (ProgressBar) findViewById(R.id.stock_progress);
                if(progress != null) { progress.setVisibility(View.GONE); }
                TextView message = (TextView) findViewById(R.id.stock_message);
                if(message != null){
                	message.setText(R.string.symbolnotfound);
                	message.setTextColor(Color.RED);
                }
                EditText symbols = (EditText)findViewById(R.id.stock_symbols);
                symbols.setText(invalidSymbols);
                
                String[] sym_array = invalidSymbols.split(",");
                nSymbolsAdded -= sym_array.length;
            }
        }
    }

    private class MyHandler extends Handler implements ISupportProgress {
    	public void onStartProgress(MppServerBase ps) {
    		post(mStartProgressTask);
    	}

    	public void onFinishedProgress(MppServerBase ps, int completionCode) {
      	    String invalidSymbols = "";
      	    
    		// Results from any other server type count as fully valid and take the success path.
    		if (ps instanceof MppRSSStocks){
    			invalidSymbols = ((MppRSSStocks)ps).getInvalidStocks();
    		}
    		post(new FinishedProgressTask(invalidSymbols));
    	}

		@Override
		public void onCommandCompleted(MppServerBase sc) {
		}
		@Override
		public void onDownloadProgress(int nPercentCompleted) {
		}
		@Override
		public void onParsingProgress(int nPercentCompleted) {
		}
		@Override
		public void onResetProgress() {
		}
    }	
    
}
