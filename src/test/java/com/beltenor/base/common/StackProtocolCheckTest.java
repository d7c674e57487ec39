package com.beltenor.base.common;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check against the replacement server: newer only, and only a version of over 5 characters. */
@RunWith(RobolectricTestRunner.class)
public class StackProtocolCheckTest {

	/**
	 * The file the update URL serves. UPDATE_INFO must be set, or Path.of gets null and the class
	 * fails to load.
	 */
	static final Path UPDATE = Path.of(System.getenv("UPDATE_INFO"));

	@After
	public void restore() throws Exception {
		// Rewrites the file after every test, because the 404 case deletes it and the next check
		// would find nothing.
		Files.writeString(UPDATE, "hostVersion=1.0.0.1\nfileName=IgrsBase.apk\nfileSize=123\n");
	}

	/** "updates fileName fileSize" for what the server offers to version 1.0.0.0. */
	private String offer(String version, String size) throws Exception {
		if (version != null)
			Files.writeString(UPDATE, "hostVersion=" + version + "\nfileName=f.apk\nfileSize=" + size + "\n");
		else
			Files.delete(UPDATE); // the server answers 404
		StackProtocolCheck c = new StackProtocolCheck("http://127.0.0.1:8080", "1.0.0.0", "igrs");
		return c.isCurrentVersionCheck() + " " + c.fileName + " " + c.fileSize;
	}

	@Test
	public void onlyANewerVersionIsOffered() throws Exception {
		assertEquals("true f.apk 77", offer("1.0.0.1", "77"));
		assertEquals("false f.apk 77", offer("1.0.0.0", "77"));
		assertEquals("false f.apk 77", offer("0.9.9.9", "77"));
		assertEquals("false f.apk 77", offer("1.0.1", "77")); // 5 characters do not count
		assertEquals("false f.apk 0", offer("1.0.0.1", "7x")); // bad reply
		assertEquals("false null 0", offer(null, null));
		offer("1.0.0.10", "77"); // parts compare as numbers
		assertTrue(new StackProtocolCheck("http://127.0.0.1:8080", "1.0.0.9", "igrs").isCurrentVersionCheck());
	}
}
