/*
 * Checks, under Robolectric, two rules of the subscription client: which expiration dates in a
 * subscription answer leave the subscription valid, and which login answers and HTTP statuses
 * leave a user logged in. Both helpers first put the client into a known state and then feed it
 * one answer. The subscription helper always starts from a valid subscription, and the login
 * helper starts from whatever the previous login left. That way each assertion depends only on the
 * answer under test. The login helper also checks that UserID.xml exists exactly when the user is
 * logged in.
 */
package com.lanretro.rcs.pdfviewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.rcs.pdfviewer.subscription.RCSLogin;
import com.lanretro.rcs.pdfviewer.subscription.RCSSubscriptionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest extends OptionsTestBase {

	/** The check answered these expiration dates, after one that was valid. */
	boolean validAfterAnswer(String... expirations) {
		Vector<RCSSubscriptionItem> valid = new Vector<RCSSubscriptionItem>();
		valid.add(new RCSSubscriptionItem());
		// A date far in the future in the full date-and-time form, so the validity asserted just
		// below can only come from this answer.
		valid.get(0).setExpirationDate("2099-12-31 23:59:59");
		client().subscriptionSuccess(valid, false);
		assertTrue(client().isSubscriptionValid());
		Vector<RCSSubscriptionItem> items = new Vector<RCSSubscriptionItem>();
		for (String expiration : expirations) {
			RCSSubscriptionItem item = new RCSSubscriptionItem();
			item.setExpirationDate(expiration);
			items.add(item);
		}
		client().subscriptionSuccess(items, false);
		return client().isSubscriptionValid();
	}

	@Test
	public void aSubscriptionIsValidUntilItsExpiryInTheConfiguredPattern() {
		startToHome();
		assertTrue(validAfterAnswer("2099-01-01 00:00:00"));
		// a valid subscription alone, without a login, leaves the pages locked
		assertFalse(galleryEnabled());
		// A past date, a date without its time, a different field order, a bare year, a null date
		// and an empty list all come out invalid, so only the full date-and-time form of a future
		// date counts.
		assertFalse(validAfterAnswer("2020-01-31 23:59:59"));
		assertFalse(validAfterAnswer("2099-12-31"));
		assertFalse(validAfterAnswer("31/12/2099 23:59:59"));
		assertFalse(validAfterAnswer("2099"));
		assertFalse(validAfterAnswer((String) null));
		assertFalse(validAfterAnswer());
		// only the first subscription counts
		assertFalse(validAfterAnswer("2020-01-31 23:59:59", "2099-12-31 23:59:59"));
	}

	/** The login server gave this answer with this HTTP status: is the user logged in and stored? */
	boolean loggedInAfter(int status, String answer) throws Exception {
		RCSLogin login = new RCSLogin(client(), main, MARIO, "attivo2099");
		// The answer body is parsed first, and the HTTP status is only handed over when the call
		// completes below.
		login.parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)), null, null);
		HTTPUtility http = new HTTPUtility();
		http.statusCode = status;
		// The status decides as well: the test's 500 case turns even a complete success answer
		// into a failed login.
		login.onRemoteCallComplete(null, http);
		// Gives queued work 200 ms, so the stored file is written or removed before it is checked.
		host.run(200);
		boolean in = client().getLoginItem() != null && client().getLoginItem().isStatusSuccess();
		// After a failure that follows a success, this demands that UserID.xml is gone, not just
		// that the login item reports failure.
		assertTrue(in == file("UserID.xml").exists());
		return in;
	}

	@Test
	public void theLoginAnswerTellsSuccessFromFailure() throws Exception {
		startToHome();
		String success = "<root><runaid>R1001</runaid><name>Mario</name><surname>Rossi</surname>"
				+ "<token expire=\"2099-12-31\">T1001</token></root>";
		// Each failing answer comes right after a success, so it must undo a stored login: an
		// error element, a runaid with an error, no runaid or token, a 500 status, and XML cut off
		// mid-tag.
		assertTrue(loggedInAfter(200, success));
		assertTrue(read("UserID.xml").contains("<token expire=\"2099-12-31\">T1001</token>"));
		assertFalse(loggedInAfter(200, "<root><error><code>401</code><desc>Password errata</desc></error></root>"));
		assertTrue(loggedInAfter(200, success));
		assertFalse(loggedInAfter(200, "<root><runaid>R1001</runaid><error><code>401</code></error></root>"));
		assertTrue(loggedInAfter(200, success));
		assertFalse(loggedInAfter(200, "<root><name>Mario</name></root>"));
		assertTrue(loggedInAfter(200, success));
		assertFalse(loggedInAfter(500, success));
		assertTrue(loggedInAfter(200, success));
		assertFalse(loggedInAfter(200, "<root><runaid>R1001</runaid"));
	}
}
