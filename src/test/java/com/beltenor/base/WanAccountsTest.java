/*
 * Covers account registration, friend management, device binding and the service's answers to
 * device, user and password queries, against an XMPP server at 127.0.0.1. Each test starts a fresh
 * service and logs it in through Peers.login; a second Smack client, kept in other, plays the
 * friend or the bound device and is disconnected in tearDown. Results come back three ways: return
 * codes of binder calls, Messages collected by replies, and queries handed to a registered
 * callback.
 */
package com.beltenor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Message;

import com.beltenor.base.android.util.DeviceInfo;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.base.services.callbacks.IFetchDeviceListCallBack;
import com.beltenor.base.services.callbacks.IPickupNetFriendsCallBack;
import com.beltenor.host.RobolectricHost;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Friends, accounts and bound devices over the WAN, the service logged in as igrsuser. */
@RunWith(RobolectricTestRunner.class)
public class WanAccountsTest {

	private ServiceController<ProviderRemoteService> base;
	private IProviderExporterService api;
	private XMPPConnection other;
	/**
	 * One collector for every bind and query call in a test; each next() takes the oldest Message,
	 * so calls and reads have to stay paired in order.
	 */
	private final Peers.Replies replies = new Peers.Replies();

	@Before
	public void setUp() throws Exception {
		RobolectricHost.writeSettings();
		base = RobolectricHost.startBase();
		api = RobolectricHost.api();
		Peers.login(api);
	}

	@After
	public void tearDown() {
		// Only the tests that need a second client set other.
		if (other != null)
			other.disconnect();
		base.destroy();
	}

	@Test
	public void registersNewNamesOnly() throws Exception {
		// A time-based name, so each run registers an account the server has not seen before.
		String name = "u" + System.currentTimeMillis();
		assertEquals(2000, api.registerUserPasswordOnServer(name, RobolectricHost.PASSWORD));
		// Logging in with the new name between the two calls shows the first registration made a
		// usable account before the duplicate is refused.
		Peers.wanPeer(name).disconnect();
		assertEquals(2008, api.registerUserPasswordOnServer(name, RobolectricHost.PASSWORD));
		assertEquals(2010, api.registerUserPasswordOnServer("", "x"));
	}

	@Test
	public void addsRenamesAndDeletesAFriend() throws Exception {
		other = Peers.wanPeer("friend", "test");
		LinkedBlockingQueue<ContentValues> changes = new LinkedBlockingQueue<ContentValues>();
		// Every friends update is queued, so the test can look for one caused by a particular
		// presence.
		api.registerIPickupNetFriendsCallBack(new IPickupNetFriendsCallBack.Stub() {
			@Override
			public void processNetFriendsUpdate(ContentValues values, int op, int type) {
				changes.add(values);
			}
		});
		// One group is given, and it then has to appear in getFriendsGroup.
		assertTrue(api.addFriends("friend", "Fr", null, new String[] { "mates" }));
		assertNotNull(waitForFriend("friend@localhost", "Fr"));
		assertTrue(api.getFriendsGroup().contains("mates"));
		assertTrue(api.updateFriendsNickName("friend", "Fred"));
		assertNotNull(waitForFriend("friend@localhost", "Fred"));
		// Clearing drops the updates from the add and the rename, so only changes caused by the
		// presence below count.
		changes.clear();
		Presence away = new Presence(Presence.Type.available, "out", 0, Presence.Mode.away);
		other.sendPacket(away);
		// The friend's away presence has to reach the callback as a change for its bare JID.
		assertTrue(RobolectricHost.waitFor(() -> changes.stream().anyMatch(v -> "friend@localhost".equals(v.getAsString("jid"))), 10000));
		assertTrue(api.deleteFriends("friend"));
		assertTrue(RobolectricHost.waitFor(() -> Peers.friend(api, "friend@localhost") == null, 10000));
		// With the friend gone, only the default group is left.
		assertEquals(List.of("myfriends"), api.getFriendsGroup());
		// Deleting or renaming someone who is no longer on the roster returns false.
		assertFalse(api.deleteFriends("friend"));
		assertFalse(api.updateFriendsNickName("friend", "x"));
	}

	@Test
	public void bindsAndUnbindsAnOnlineDevice() throws Exception {
		// The account may be left from an earlier run, so both the new-account code and the
		// already-exists code are accepted.
		int code = api.registerUserPasswordOnServer("#dev1", RobolectricHost.PASSWORD);
		assertTrue(code == 2000 || code == 2008);
		// The device logs in first, so it is online when bound.
		other = Peers.wanPeer("#dev1", "devicetv");
		api.userBindDevice("#dev1", "1234", replies.messenger);
		Message m = replies.next(10000);
		// what tells which request the reply belongs to; arg1 carries the result code.
		assertEquals(34, m.what);
		assertEquals(2000, m.arg1);
		assertTrue(RobolectricHost.waitFor(() -> boundDevice("#dev1") != null, 10000));
		assertEquals(IgrsType.DeviceStatus.online, boundDevice("#dev1").status);
		api.userUnBindDevice("#dev1", "1234", replies.messenger);
		assertEquals(2000, replies.next(10000).arg1);
		assertTrue(RobolectricHost.waitFor(() -> boundDevice("#dev1") == null, 10000));
		// A name without the leading # is refused with 2001, for binding and for unbinding alike.
		api.userBindDevice("dev1", "1234", replies.messenger);
		assertEquals(2001, replies.next(10000).arg1);
		api.userUnBindDevice("dev1", "1234", replies.messenger);
		assertEquals(2001, replies.next(10000).arg1);
		api.userBindDevice("#nobody", "1234", replies.messenger); // no such account
		assertEquals(2017, replies.next(10000).arg1);
		// Unbinding an unknown account gives 2001, not the 2017 that binding gives.
		api.userUnBindDevice("#nobody", "1234", replies.messenger);
		assertEquals(2001, replies.next(10000).arg1);
	}

	@Test
	public void answersDeviceUserAndPasswordQueries() throws Exception {
		Peers.Queries results = new Peers.Queries();
		String ns = "http://www.igrs.org/device/request_reply";
		// One collector for both namespaces, so the results have to be read in the order the
		// queries go out.
		api.registerIgrsBaseQueryCallback(results, "query", ns);
		api.registerIgrsBaseQueryCallback(results, "query", "http://www.igrs.org/user/user_request");
		api.registerUserPasswordOnServer("#dev2", RobolectricHost.PASSWORD);
		// #dev2 is bound while still offline.
		api.userBindDevice("#dev2", "1", replies.messenger);
		assertEquals(2000, replies.next(10000).arg1);
		// With requestOnlyOnLine false the reply lists every bound device, offline ones included.
		Peers.query(api, replies, null, ns, "<requestOnlyOnLine>false</requestOnlyOnLine>");
		IgrsBaseQuery q = results.next(10000);
		assertTrue(q.payload, q.payload.contains("<name>#dev2</name>"));
		// only online devices asked for: #dev2 is listed once it has logged in
		Peers.query(api, replies, null, ns, "<requestOnlyOnLine>true</requestOnlyOnLine>");
		assertFalse(results.next(10000).payload.contains("#dev2"));
		other = Peers.wanPeer("#dev2", "devicetv");
		// Waits until the service lists the device as bound before asking for online devices
		// again.
		assertTrue(RobolectricHost.waitFor(() -> boundDevice("#dev2") != null, 10000));
		Peers.query(api, replies, null, ns, "<requestOnlyOnLine>true</requestOnlyOnLine>");
		q = results.next(10000);
		assertTrue(q.payload, q.payload.matches(".*<name>#dev2</name>.*<status>online</status>.*"));
		api.userUnBindDevice("#dev2", "1", replies.messenger);
		// Takes the unbind answer, so the next replies.next reads the reply to the password
		// change.
		replies.next(10000);

		Peers.query(api, replies, null, "http://www.igrs.org/user/user_request", "<ID>f1</ID>");
		q = results.next(10000);
		// The reply carries the logged-in user name and a 32-character lowercase hex token.
		assertTrue(q.payload, q.payload.matches(".*<username>igrsuser</username><token>[0-9a-f]{32}</token>.*"));

		String name = "p" + System.currentTimeMillis();
		// A new account with password "old", so the change below starts from a known state.
		api.registerUserPasswordOnServer(name, "old");
		String change = "<user>" + name + "</user><oldPassword>%s</oldPassword><password>" + RobolectricHost.PASSWORD + "</password>";
		Peers.query(api, replies, null, "http://www.igrs.org/av/update_user_password", String.format(change, "wrong"));
		assertEquals(35, replies.next(10000).arg1);
		Peers.query(api, replies, null, "http://www.igrs.org/av/update_user_password", String.format(change, "old"));
		assertEquals(21, replies.next(10000).arg1);
		// Logging in with PASSWORD afterwards shows that the server took the new password.
		Peers.wanPeer(name).disconnect();

		// the sign-in refuses a wrong password: the user name still comes, the token stays empty
		RobolectricHost.context().getSharedPreferences("setting_infos", 0).edit().putString("pref_igrs_password", "bad").commit();
		Peers.query(api, replies, null, "http://www.igrs.org/user/user_request", "");
		assertTrue(results.next(10000).payload.contains("<username>igrsuser</username><token></token>"));
	}

	/**
	 * Polls until the entry exists with the given name, then returns it; after a timeout it
	 * returns whatever entry is there, even under another name, or null.
	 */
	private ContentValues waitForFriend(String jid, String name) {
		RobolectricHost.waitFor(() -> Peers.friend(api, jid) != null && name.equals(Peers.friend(api, jid).getAsString("name")), 10000);
		return Peers.friend(api, jid);
	}

	/**
	 * Asks for the bound-device list through a callback and returns the entry with this name, or
	 * null; the Messages sent to the Replies made here are never read.
	 */
	private DeviceInfo boundDevice(String name) {
		LinkedBlockingQueue<List<DeviceInfo>> lists = new LinkedBlockingQueue<List<DeviceInfo>>();
		try {
			api.getBindDeviceResource(new IFetchDeviceListCallBack.Stub() {
				@Override
				public void processResource(List<DeviceInfo> devices) {
					lists.add(devices);
				}
			}, new Peers.Replies().messenger);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Waits up to 5 s for the callback, then matches the delivered list by device name.
		RobolectricHost.waitFor(() -> !lists.isEmpty(), 5000);
		return lists.poll().stream().filter(d -> name.equals(d.name)).findFirst().orElse(null);
	}
}
