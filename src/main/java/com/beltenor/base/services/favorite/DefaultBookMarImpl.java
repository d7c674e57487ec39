/*
 * Adds, deletes and pages through bookmarks held in the account's private storage on the server.
 * Adds and deletes run on TaskEngine and report a result code to the listener. Each one reads the
 * whole stored list, edits it and writes it all back under a lock shared by every instance.
 * Reading goes through BookMarkProvider and writing through BookMarkData.toXML, so the attribute
 * names used by the two must stay in step.
 */
package com.beltenor.base.services.favorite;

import com.beltenor.base.android.bookmark.BookMarkInfo;
import com.beltenor.base.android.listener.IgrsResultListener;
import com.beltenor.base.android.util.TaskEngine;
import com.beltenor.base.util.IgrsTag;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Bookmarks kept in the account's private XML storage on the server (XEP-0049):
 * &lt;bookmark xmlns="igrs:bookmark"&gt;&lt;program id cid gid title filesize type imgurl
 * timestamp CP/&gt;...&lt;/bookmark&gt;. A bookmark's id is its cid; adding the same cid again
 * replaces it. Result codes: 2000 done, 2001 failed, 2003 not logged in.
 */
public class DefaultBookMarImpl {

	private static final String NAMESPACE = "igrs:bookmark";

	/** Serialises the read-modify-write of the stored list. */
	private static final Object LOCK = new Object();

	static {
		// The jabber:iq:private IQ parser and the bookmark data parser are both registered when
		// the class loads, so getPrivateData replies for the bookmark element are parsed by
		// BookMarkProvider.
		ProviderManager.getInstance().addIQProvider("query", "jabber:iq:private",
				new PrivateDataManager.PrivateDataIQProvider());
		PrivateDataManager.addPrivateDataProvider(IgrsTag.bookmark, NAMESPACE, new BookMarkProvider());
	}

	/**
	 * May be null, in which case getBookMarkList returns an empty list and add or delete report
	 * 2003.
	 */
	private final XMPPConnection connection;

	public DefaultBookMarImpl(XMPPConnection connection) {
		this.connection = connection;
	}

	public void addBookMark(String title, String cid, String gid, String filesize, String type, String imgurl,
			int timestamp, String contentProvider, final IgrsResultListener listener) {
		final BookMarkInfo info = new BookMarkInfo();
		// The cid doubles as the bookmark id, which is what makes a second add with the same cid
		// replace the first.
		info.bookId = cid;
		info.title = title;
		info.cid = cid;
		info.gid = gid;
		info.filesize = filesize;
		info.type = type;
		info.imgurl = imgurl;
		info.timestamp = timestamp;
		info.contentProvider = contentProvider;
		TaskEngine.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				// Runs on a TaskEngine thread, where the listener is called directly, so the
				// listener must not be null.
				listener.result(change(info, info.bookId));
			}
		});
	}

	public void deleteBookMark(final String bookId, final IgrsResultListener listener) {
		TaskEngine.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				listener.result(change(null, bookId));
			}
		});
	}

	/**
	 * One page of the stored bookmarks (pages counted from 0); pageSize 0 or less gives all. An
	 * empty list when they cannot be read.
	 */
	public List<BookMarkInfo> getBookMarkList(int currentPage, int pageSize) {
		List<BookMarkInfo> all;
		if (connection == null) {
			return new ArrayList<BookMarkInfo>();
		}
		try {
			all = read(new PrivateDataManager(connection));
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<BookMarkInfo>();
		}
		if (pageSize <= 0) {
			return all;
		}
		// The page window is clamped. With 5 bookmarks and pageSize 2, page 1 gives from 2 to 4
		// (items 2 and 3), page 3 gives from 5 to 5 (empty), and a negative page is treated as 0.
		int from = Math.min(Math.max(currentPage, 0) * pageSize, all.size());
		int to = Math.min(from + pageSize, all.size());
		// Copied so the caller does not hold a subList view of the list read here.
		return new ArrayList<BookMarkInfo>(all.subList(from, to));
	}

	/**
	 * Removes the bookmark with the given id and, when added is not null, stores added in its
	 * place. Deleting an unknown id fails.
	 */
	private int change(BookMarkInfo added, String bookId) {
		if (connection == null || !connection.isAuthenticated()) {
			return 2003;
		}
		// Held across read, edit and write, so two changes from this process cannot each write
		// back a list that drops the other's edit.
		synchronized (LOCK) {
			try {
				PrivateDataManager manager = new PrivateDataManager(connection);
				List<BookMarkInfo> list = read(manager);
				boolean found = false;
				// Walks backwards so that remove(i) does not shift entries still to be visited,
				// and removes every entry with the id, not just the first. A null bookId matches
				// entries whose id is null.
				for (int i = list.size() - 1; i >= 0; i--) {
					String id = list.get(i).bookId;
					if (id == null ? bookId == null : id.equals(bookId)) {
						list.remove(i);
						found = true;
					}
				}
				if (added != null) {
					// The new entry goes to the end, so a replaced bookmark moves to the last
					// position.
					list.add(added);
				} else if (!found) {
					// Nothing is written when a delete finds no entry.
					return 2001;
				}
				// The whole edited list is written back, replacing what was stored.
				manager.setPrivateData(new BookMarkData(list));
				return 2000;
			} catch (XMPPException e) {
				e.printStackTrace();
				return 2001;
			} catch (IllegalStateException e) {
				// logged out meanwhile
				return 2003;
			}
		}
	}

	private static List<BookMarkInfo> read(PrivateDataManager manager) throws XMPPException {
		PrivateData data = manager.getPrivateData(IgrsTag.bookmark, NAMESPACE);
		List<BookMarkInfo> list = new ArrayList<BookMarkInfo>();
		// Any result other than BookMarkData leaves the list empty. The entries are copied into a
		// new list so that edits do not change the parsed object.
		if (data instanceof BookMarkData) {
			list.addAll(((BookMarkData) data).list);
		}
		return list;
	}

	private static class BookMarkData implements PrivateData {

		final List<BookMarkInfo> list;

		BookMarkData(List<BookMarkInfo> list) {
			this.list = list;
		}

		@Override
		public String getElementName() {
			return IgrsTag.bookmark;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}

		@Override
		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append('<').append(IgrsTag.bookmark).append(" xmlns=\"").append(NAMESPACE).append("\">");
			for (BookMarkInfo info : list) {
				buf.append('<').append(IgrsTag.program);
				attribute(buf, IgrsTag.id, info.bookId);
				attribute(buf, IgrsTag.cid, info.cid);
				attribute(buf, IgrsTag.gid, info.gid);
				attribute(buf, IgrsTag.title, info.title);
				attribute(buf, IgrsTag.filesize, info.filesize);
				attribute(buf, IgrsTag.type, info.type);
				attribute(buf, IgrsTag.imgurl, info.imgurl);
				// Null fields are left out by attribute, but timestamp is an int and is always
				// written.
				attribute(buf, IgrsTag.timestamp, String.valueOf(info.timestamp));
				attribute(buf, IgrsTag.contentProvider, info.contentProvider);
				buf.append("/>");
			}
			buf.append("</").append(IgrsTag.bookmark).append('>');
			return buf.toString();
		}

		private static void attribute(StringBuilder buf, String name, String value) {
			if (value != null) {
				// Values are XML-escaped so quotes or ampersands in a title keep the attribute
				// well formed.
				buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
			}
		}
	}

	/** Reads &lt;bookmark&gt; up to its end tag. */
	private static class BookMarkProvider implements PrivateDataProvider {

		@Override
		public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
			List<BookMarkInfo> list = new ArrayList<BookMarkInfo>();
			int depth = parser.getDepth();
			int event = parser.next();
			// Stops at the END_TAG reported at the bookmark element's own depth. Program END_TAGs
			// are one level deeper and pass through.
			while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				if (event == XmlPullParser.START_TAG && IgrsTag.program.equals(parser.getName())) {
					BookMarkInfo info = new BookMarkInfo();
					info.bookId = parser.getAttributeValue("", IgrsTag.id);
					info.cid = parser.getAttributeValue("", IgrsTag.cid);
					info.gid = parser.getAttributeValue("", IgrsTag.gid);
					info.title = parser.getAttributeValue("", IgrsTag.title);
					info.filesize = parser.getAttributeValue("", IgrsTag.filesize);
					info.type = parser.getAttributeValue("", IgrsTag.type);
					info.imgurl = parser.getAttributeValue("", IgrsTag.imgurl);
					info.contentProvider = parser.getAttributeValue("", IgrsTag.contentProvider);
					try {
						// A missing timestamp passes null to parseInt, which throws
						// NumberFormatException, so it reads as 0 like a non-numeric one.
						info.timestamp = Integer.parseInt(parser.getAttributeValue("", IgrsTag.timestamp));
					} catch (NumberFormatException e) {
						info.timestamp = 0;
					}
					list.add(info);
				}
				event = parser.next();
			}
			return new BookMarkData(list);
		}
	}
}
