/*
 * Tests the service sending recommends, commands, third-party queries and bookmark requests to
 * another XMPP client, and taking a playto from it. setUp logs the service in and starts "peer"
 * with resource devicetv; a listener records each GET IQ from igrsuser into got and answers it
 * with an empty result while answer is true. Tests read what was sent with next() and can make the
 * peer fall silent; the bookmark test also logs out and in again to show what the server keeps.
 */
package com.beltenor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.pakects.iqs.ResourceMutltiMediaIQ;
import com.beltenor.base.parcelable.ReferenceCmdInfoBean;
import com.beltenor.base.protocol.IQImplProvider;
import com.beltenor.base.services.commend.CommonInfoRecommendBean;
import com.beltenor.host.RobolectricHost;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Recommends to terminals, bookmarks and the jingle transfer request over the WAN. */
@RunWith(RobolectricTestRunner.class)
public class WanRecommendTest {

	private ServiceController<ProviderRemoteService> base;
	private IProviderExporterService api;
	private XMPPConnection peer;
	/** The IQ requests the peer got; it answers them while answer is true. */
	private final LinkedBlockingQueue<IQ> got = new LinkedBlockingQueue<IQ>();
	/**
	 * volatile because the Smack listener thread reads it while the test thread sets it.
	 */
	private volatile boolean answer = true;
	private final Peers.Replies replies = new Peers.Replies();

	@Before
	public void setUp() throws Exception {
		RobolectricHost.writeSettings();
		base = RobolectricHost.startBase();
		api = RobolectricHost.api();
		Peers.login(api);
		peer = Peers.wanPeer("peer", "devicetv");
		// The filter lets through only GET IQs whose sender starts with igrsuser@, which is what
		// the IQ cast in the listener relies on.
		peer.addPacketListener(p -> {
			got.add((IQ) p);
			if (answer)
				peer.sendPacket(IQ.createResultIQ((IQ) p));
		}, p -> p instanceof IQ && ((IQ) p).getType() == IQ.Type.GET && String.valueOf(p.getFrom()).startsWith("igrsuser@"));
	}

	@After
	public void tearDown() {
		peer.disconnect();
		base.destroy();
	}

	@Test
	public void recommendsMediaAndCommandsToTheTerminal() throws Exception {
		api.addFriends("peer", "peer", null, null);
		// Waits until the service's entry for peer carries a fullName key before recommending to
		// it.
		assertTrue(RobolectricHost.waitFor(() -> Peers.friend(api, "peer@localhost") != null
				&& Peers.friend(api, "peer@localhost").containsKey("fullName"), 10000));
		CommonInfoRecommendBean media = new CommonInfoRecommendBean();
		media.setTo("peer");
		media.setCid("c1");
		media.setGid("http://x/a.mp4");
		media.setPlayType(IgrsType.FileType.video);
		api.recommonedMultiMediaToTerminal(media, replies.messenger);
		// 2000 acknowledges the send; next() then takes the IQ the peer actually got.
		assertEquals(2000, replies.next(10000).arg1);
		String xml = next().getChildElementXML();
		// A video playType is written as type 2 in the playto element, after cid and gid.
		assertTrue(xml, xml.contains("playto\"><cid>c1</cid><gid>http://x/a.mp4</gid><type>2</type>"));

		ReferenceCmdInfoBean command = new ReferenceCmdInfoBean();
		command.setTo("peer");
		command.setCmdClass("AV");
		command.setCmdValue("up");
		api.recommonedCommandToTerminal(command, replies.messenger);
		assertEquals(2000, replies.next(10000).arg1);
		xml = next().getChildElementXML();
		assertTrue(xml, xml.contains("http://www.igrs.org/av/control") && xml.contains("class=\"AV\"") && xml.contains("value=\"up\""));

		// With the peer silent the command ends in 2001, hence the longer 15 s wait.
		answer = false;
		api.recommonedCommandToTerminal(command, replies.messenger);
		assertEquals(2001, replies.next(15000).arg1);
		// A name that is not in the roster gets 24.
		media.setTo("nobody");
		api.recommonedMultiMediaToTerminal(media, replies.messenger);
		assertEquals(24, replies.next(10000).arg1);
	}

	@Test
	public void recommendsToAThirdPartyInItsNamespace() throws Exception {
		// The provider registered for urn:third lets the peer's connection parse the IQ, so its
		// child XML can be compared.
		ProviderManager.getInstance().addIQProvider("query", "urn:third", new IQImplProvider("urn:third", "query"));
		assertEquals(2000, api.videoRecommendToThirdPart("peer", "<v>1</v>", "urn:third"));
		// The payload comes out wrapped in a query element in the given namespace.
		assertEquals("<query xmlns=\"urn:third\"><v>1</v></query>", next().getChildElementXML());
	}

	@Test
	public void givesAPlaytoToTheRegisteredCallback() throws Exception {
		Peers.Queries queries = new Peers.Queries();
		api.registerIgrsBaseQueryCallback(queries, "query", "http://www.igrs.org/av/playto");
		sendPlayto();
		// Only the inner payload of the playto reaches the registered app.
		assertEquals("<cid>c9</cid>", queries.next(10000).payload);
	}

	@Test
	public void answersAPlaytoWithoutCallback() throws Exception {
		// With no callback registered, the service still answers the SET with a RESULT that
		// carries the same packet id.
		IQ reply = (IQ) sendPlayto().nextResult(10000);
		assertNotNull(reply);
		assertEquals(IQ.Type.RESULT, reply.getType());
	}

	@Test
	public void keepsBookmarksAcrossLogins() throws Exception {
		// b is a with a prefix, so the two cids differ and are new on every run.
		String a = "a" + System.currentTimeMillis(), b = "b" + a;
		for (String cid : new String[] { a, b }) {
			// Each add waits for its own 2000 before the next one is sent.
			api.addBookMark("t" + cid, cid, "g", "10", "2", "i", 5, "CP", replies.messenger);
			assertEquals(2000, replies.next(15000).arg1);
		}
		assertTrue(bookmarks().containsAll(List.of(a, b)));
		api.deleteBookMark(a, replies.messenger);
		assertEquals(2000, replies.next(15000).arg1);
		api.deleteBookMark(a, replies.messenger);
		// The second delete of the same cid is refused with 2001.
		assertEquals(2001, replies.next(15000).arg1);
		api.disconnect(replies.messenger);
		assertEquals(21, replies.next(10000).arg1);
		// Once logged out, third-party recommends and bookmark adds both answer 2003, and the
		// local list is empty.
		assertEquals(2003, api.videoRecommendToThirdPart("peer", "", "urn:third"));
		api.addBookMark("t", "x", "g", "1", "2", "i", 5, "CP", replies.messenger);
		assertEquals(2003, replies.next(15000).arg1);
		assertTrue(bookmarks().isEmpty());
		// After the new login the list comes from the server again: b is still there and a stays
		// deleted.
		Peers.login(api);
		List<String> after = bookmarks();
		assertTrue(after.toString(), after.contains(b) && !after.contains(a));
	}

	@Test
	public void sendsAP2pPlaytoForAJingleTransfer() throws Exception {
		// A jingle transfer_file query turns into a playto to the given user, with cid p2p and the
		// file path as gid.
		Peers.query(api, replies, null, "http://www.igrs.org/jingle/transfer_file",
				"<path>/sdcard/a.mp3</path><user>peer@localhost</user>");
		String xml = next().getChildElementXML();
		assertTrue(xml, xml.contains("playto\"><cid>p2p</cid><gid>/sdcard/a.mp3</gid>"));
	}

	private IQ next() throws InterruptedException {
		// null if the peer got nothing within 30 s.
		return got.poll(30, TimeUnit.SECONDS);
	}

	private PacketCollector sendPlayto() {
		ResourceMutltiMediaIQ playto = new ResourceMutltiMediaIQ("<cid>c9</cid>");
		// Addressed to the full JID of the service's live connection, so the service must be
		// logged in, as setUp does.
		playto.setTo(base.get().getXmppWriteWorker().getXMPPConnection().getUser());
		playto.setType(IQ.Type.SET);
		// The collector is made before sending, so a reply with the same packet id cannot arrive
		// unseen.
		PacketCollector c = peer.createPacketCollector(new PacketIDFilter(playto.getPacketID()));
		peer.sendPacket(playto);
		return c;
	}

	private List<String> bookmarks() throws Exception {
		return api.getBatchBookMarkList().stream().map(m -> m.cid).collect(Collectors.toList());
	}
}
