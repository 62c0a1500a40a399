package com.handmark.mpp;

import android.widget.EditText;
import android.widget.ListAdapter;

import com.handmark.gateway.widget.GatewayNavigator;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search on the gateway screen (navigator 10), as its remote's search button runs it */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	@Test
	public void searchBarFindsAServerItemByAWordOfItsText() throws Exception
	{
		StandIn.server();
		Configuration.SetProperty("navigator_layout", "10");
		ContentListActivity home = (ContentListActivity) StandIn.launch();
		((GatewayNavigator) home.getNavigator()).startSearch();
		EditText bar = home.findViewById(R.id.searchbar_text);

		// under 3 characters nothing is searched
		bar.setText("co");
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(StandIn.server().recorded("search").isEmpty());

		// "countries" is only in the text of an item of a category this account has not subscribed
		bar.setText("countries");
		StandIn.until(() -> shown(home, "120001"));

		Map<String, String> sent = StandIn.server().recorded("search").get(0);
		assertEquals("countries", sent.get("key"));
		assertEquals("100", sent.get("f"));
		assertEquals("GSEARCH", home.getContentView().getAdapter().getContentId());
	}

	/** Whether the current screen lists the item. */
	private static boolean shown(ContentListActivity home, String id)
	{
		ListAdapter a = home.getContentView().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof BaseItem && ((BaseItem) a.getItem(i)).getId().equals(id))
				return true;
		return false;
	}
}
