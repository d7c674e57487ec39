/*
 * Checks folder sharing end to end against a base service started fresh for each test. Files are
 * shared through the binder API, fetched over HTTP from the addresses the listings hand out,
 * listed through a LAN adapter, and resolved or rescanned through base queries. setUp writes one
 * shared folder of visible media, a hidden file and one file outside it, and tearDown revokes the
 * share before destroying the service. The status helper lets tests check refusals by their HTTP
 * code.
 */
package com.beltenor.base.services.fileProviders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.beltenor.base.IProviderExporterService;
import com.beltenor.base.Peers.Queries;
import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.util.ResourceInfo;
import com.beltenor.base.lan.IgrsLanAdatper;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.base.util.IgrsTag;
import com.beltenor.host.RobolectricHost;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Sharing a folder of a picture, a song and a video: the binder calls, the HTTP server, lists, queries. */
@RunWith(RobolectricTestRunner.class)
public class FileSharingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The started base service; destroyed after each test.
	 */
	private ServiceController<ProviderRemoteService> base;
	private IProviderExporterService api;
	/**
	 * Path of the shared folder made in setUp.
	 */
	private String dir;
	/**
	 * Created on the first listing and reused by later listings in the same test.
	 */
	private IgrsLanAdatper lan;

	@Before
	public void setUp() throws Exception {
		RobolectricHost.writeSettings();
		base = RobolectricHost.startBase();
		api = RobolectricHost.api();
		File d = tmp.newFolder("share");
		dir = d.getPath();
		// new File(d, "../outside.jpg") resolves to the temporary root, so outside.jpg sits next
		// to the share, not in it, while .secret.jpg is a hidden file inside it.
		for (String name : new String[] {"a.jpg", "b.png", "song.mp3", "clip.mp4", ".secret.jpg", "../outside.jpg"})
			Files.write(new File(d, name).toPath(), ("bytes of " + name).getBytes());
	}

	@After
	public void tearDown() throws Exception {
		api.revokeSharingDirectory();
		base.destroy();
	}

	@Test
	public void setsGetsAndRevokesTheSharingDirectory() throws Exception {
		// Both a relative name and a folder that does not exist get 2010, and only the real folder
		// gets 2000.
		assertEquals(2010, api.setSharingDirectory(".share"));
		assertEquals(2010, api.setSharingDirectory(dir + "/missing"));
		assertEquals(2000, api.setSharingDirectory(dir));
		assertEquals(dir, api.getLocalSharingDirectory());
		assertEquals(2000, api.revokeSharingDirectory());
		// After revoking, the directory reads back as an empty string, not null.
		assertEquals("", api.getLocalSharingDirectory());
	}

	@Test
	public void servesTheListedFilesOnlyFromTheFolder() throws Exception {
		assertEquals(2000, api.setSharingDirectory(dir));
		List<ResourceInfo> all = list("classics", "0", "10", null);
		// Four files are listed: a.jpg, b.png, song.mp3 and clip.mp4, leaving out the hidden file
		// and the one outside the folder.
		assertEquals(4, all.size());
		for (ResourceInfo r : all)
			assertEquals("bytes of " + r.getTitle(), new String(new URL(r.getAddress()).openStream().readAllBytes()));
		String url = all.get(0).getAddress();
		String root = url.substring(0, url.indexOf('/', 7));
		assertTrue(root.startsWith("http://127.0.0.1:"));
		assertEquals(404, status(root + "/none.jpg"));
		// The hidden file exists on disk yet is answered 404, the same as a file that is absent.
		assertEquals(404, status(root + "/.secret.jpg"));
		// %2e%2e is the encoded form of "..", an attempt to climb out to outside.jpg, and it is
		// refused with 403 rather than 404.
		assertEquals(403, status(root + "/%2e%2e/outside.jpg"));
		api.revokeSharingDirectory();
		// Once the share is revoked, the listed address no longer accepts connections at all, so
		// opening it throws.
		assertThrows(IOException.class, () -> status(url));
	}

	@Test
	public void moduleServerOnPort10001ServesOnlyTheCurrentShare() throws Exception {
		File other = tmp.newFolder("other");
		Files.writeString(new File(other, "cello.flac").toPath(), "bytes of cello.flac");
		String server = "http://127.0.0.1:10001/";
		assertEquals(2000, api.setSharingDirectory(dir));
		assertEquals("bytes of a.jpg", new String(new URL(server + "a.jpg").openStream().readAllBytes()));
		assertEquals(2000, api.setSharingDirectory(other.getPath()));
		assertEquals("bytes of cello.flac", new String(new URL(server + "cello.flac").openStream().readAllBytes()));
		// After switching folders, a file of the previous share is 404 on the same fixed port.
		assertEquals(404, status(server + "a.jpg"));
		assertEquals(2000, api.revokeSharingDirectory());
		assertEquals(404, status(server + "cello.flac"));
	}

	@Test
	public void listsLocalResourcesByTypePageAndFilter() throws Exception {
		assertEquals(2000, api.setSharingDirectory(dir));
		assertEquals("[a.jpg, b.png]", names(list("pic", "0", "10", null)));
		assertEquals("[song.mp3]", names(list("music", "0", "10", null)));
		assertEquals("[clip.mp4]", names(list("video", "0", "10", null)));
		// pageStart 1 with pageCount 1 skips a.jpg and returns just the second picture.
		assertEquals("[b.png]", names(list("pic", "1", "1", null)));
		assertEquals("[b.png]", names(list("pic", "0", "10", ".png")));
		// The filter takes several comma-separated extensions.
		assertEquals("[a.jpg, b.png]", names(list("pic", "0", "10", ".png,.jpg")));
	}

	@Test
	public void answersTheLocalAddressOfASharedFile() throws Exception {
		assertEquals(2000, api.setSharingDirectory(dir));
		Queries queries = new Queries();
		api.registerIgrsBaseQueryCallback(queries, "query", IgrsTag.RELOCAL_ADDRESS);
		// The query asks for the address of one file in the share, given by its full local path in
		// a path element.
		api.sendIgrsBaseQuery(null, null, 1, new IgrsBaseQuery(null, null, 0, IgrsTag.RELOCAL_ADDRESS, "query",
				"<path>" + dir + "/song.mp3</path>"));
		String payload = queries.next(10000).payload;
		// The +5 skips the five characters of "<url>", leaving only the text between the tags.
		String url = payload.substring(payload.indexOf("<url>") + 5, payload.indexOf("</url>"));
		assertEquals("bytes of song.mp3", new String(new URL(url).openStream().readAllBytes()));
	}

	@Test
	public void reportsMediaChangesAndRescansOnRequest() throws Exception {
		Queries queries = new Queries();
		api.registerIgrsBaseQueryCallback(queries, "query", IgrsTag.MEDIOCHANGE);
		Application app = (Application) RobolectricHost.context();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, Uri.parse("file://" + dir)));
		RobolectricHost.idle();
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		// The first content change after a scanner start is reported, carrying the broadcast's
		// action.
		String change = queries.next(10000).payload;
		assertTrue(change, change.contains("<mediaDbChange>true</mediaDbChange><scanAction>" + Intent.ACTION_MEDIA_SCANNER_STARTED));
		app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		// A second change right after is not reported within 1.5 s.
		assertNull(queries.next(1500));

		assertEquals(2000, api.setSharingDirectory(dir));
		// An empty MEDIOCHANGE query with a share set makes the base broadcast a scan request for
		// the shared folder.
		api.sendIgrsBaseQuery(null, null, 2, new IgrsBaseQuery(null, null, 0, IgrsTag.MEDIOCHANGE, "query", ""));
		assertTrue(RobolectricHost.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
						&& ("file://" + dir).equals(i.getDataString())), 10000));
		// Counts the handler threads before the restart; the count must return to this value, so
		// the restart leaves no extra thread.
		long threads = handlerThreads();
		base.get().getFileObserverModule().reStart(); // the stopped module's thread ends
		assertTrue(RobolectricHost.waitFor(() -> handlerThreads() == threads, 5000));
	}

	/**
	 * Counts the live threads named handler_thread.
	 */
	private static long handlerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> "handler_thread".equals(t.getName())).count();
	}

	/**
	 * Builds the listing conditions from the four strings; a null filter is stored as null. The
	 * listing must return 2000, and its callback results are read right after the call, so they
	 * have to be delivered by then.
	 */
	private List<ResourceInfo> list(String type, String start, String count, String filter) {
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put("fileType", type);
		conditions.put("pageStart", start);
		conditions.put("pageCount", count);
		conditions.put("fileFilter", filter);
		List<ResourceInfo> found = new ArrayList<ResourceInfo>();
		if (lan == null)
			lan = IgrsLanAdatper.newInstance();
		assertEquals(2000, lan.getResourceList("", conditions, found::addAll));
		return found;
	}

	private static String names(List<ResourceInfo> list) {
		List<String> names = new ArrayList<String>();
		for (ResourceInfo r : list)
			names.add(r.getTitle());
		return names.toString();
	}

	/**
	 * Returns only the response code; an IOException escapes when no connection can be made, which
	 * the revoke check relies on.
	 */
	private static int status(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}
}
