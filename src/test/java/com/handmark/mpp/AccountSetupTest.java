/*
 * Runs a whole first start against the local content server and checks what reached it and what
 * the app kept. It then restarts the process and launches again to check that the account comes
 * back from disk. StandIn supplies the server, the launch and the restart, and the server records
 * each servlet's requests as parameter maps, looked up by servlet name.
 */
package com.handmark.mpp;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;

import java.math.BigInteger;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: account creation on the stand-in, then a restart that restores it from the cache files. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest
{
	@Test
	public void firstStartCreatesTheAccountAndASecondStartRestoresIt() throws Exception
	{
		ContentServer server = StandIn.server();
		StandIn.launch();

		// Exactly one account is made, the first feed request carries favfeed, and one browser
		// call fetches the bookmark tree.
		assertEquals(1, server.recorded("newUser").size());
		assertTrue(server.recorded("rss").get(0).containsKey("favfeed"));
		assertEquals(1, server.recorded("browser").size());
		String user = AppSettings.getInstance().getUser();
		assertTrue(user.length() > 0);
		assertNotNull(GroupDataCache.getInstance().getBookmarkById("G1"));
		assertTrue(ItemsDataCache.getInstance().getBookmarkItemById("G2").getItemsCount() > 0);

		// newUser's hash is the raw RSA block of the device id under the app's public key, in Base64
		Map<String, String> request = server.recorded("newUser").get(0);
		// Reads the unique parameter's bytes as an unsigned big-endian number, raises it to 17
		// modulo this modulus, and compares the result with the Base64-decoded hash read the same
		// way; signum 1 keeps a high leading bit from making either value negative.
		BigInteger modulus = new BigInteger("93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
		BigInteger sent = new BigInteger(1, Base64.getDecoder().decode(request.get("hash")));
		assertEquals(new BigInteger(1, request.get("unique").getBytes()).modPow(BigInteger.valueOf(17), modulus), sent);

		// The newUser count is read again from the same server object, so it staying at 1 shows
		// that the second start made no new account.
		StandIn.restart();
		StandIn.launch();

		assertEquals(1, server.recorded("newUser").size());
		assertEquals(user, AppSettings.getInstance().getUser());
		assertNotNull(GroupDataCache.getInstance().getBookmarkById("G1"));
		assertTrue(ItemsDataCache.getInstance().getBookmarkItemById("G2").getItemsCount() > 0);
	}
}
