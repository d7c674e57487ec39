package com.beltenor.base.services.fileProviders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.beltenor.base.android.http.IgrsHttpServer;
import com.beltenor.base.android.util.Config;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.android.util.IgrsType.FileType;
import com.beltenor.base.android.util.IgrsTypeHelper;
import com.beltenor.base.android.util.ResourceInfo;
import com.beltenor.base.util.CommonModelUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class IgrsResourceManager {
	private static final String TAG = IgrsResourceManager.class.getSimpleName();
	private static volatile IgrsResourceManager igrsResourceManager = null;

	/**
	 * Read once at class load; only the exact text true, after trimming, turns on debug logging.
	 */
	private static boolean DEBUG = Config.getKey("igrs.debug").trim().equals("true");

	private Context context;
	/** 设置共享的结果码 */
	private int setShareResult = 2001;

	/** 共享资源根目录 */
	private String shareRoot = null;
	/** 上次的共享资源根目录 */
	private String previousShareRoot = null;

	public String ipAddress;
	public int httpServerPort;

	/** 共享资源列表 */
	private List<ResourceInfo> sharedFilesList = new ArrayList<ResourceInfo>();


	private IgrsResourceManager() {
	}

	/**
	 * Double-checked locking on the class, together with the volatile field, creates a single
	 * instance even when first called from several threads.
	 */
	public static IgrsResourceManager getInstance() {

		if (igrsResourceManager == null) {
			synchronized (IgrsResourceManager.class) {

				if (igrsResourceManager == null) {
					/** 单例 */
					igrsResourceManager = new IgrsResourceManager();
				}
			}
		}
		return igrsResourceManager;
	}

	/**
	 * <p/>
	 * 描述：设置上下文和共享目录
	 * <p/>
	 * 
	 * @param applicationContext
	 * @param shareDir
	 *            用户设置要共享的目录
	 */
	public void setAccessShareDir(Context applicationContext, String shareDir) {
		this.context = applicationContext;
		this.shareRoot = shareDir;
	}

	/**
	 * 得到共享根目录
	 * 
	 * @return
	 */
	public String getShareRoot() {
		return shareRoot;
	}

	private String fileSeparator = "/";

	/**
	 * 清空共享资源
	 * 
	 * @return
	 */
	public int removeShare() {
		// Clears only the root; setShareResult is left as it was and 2000 is returned as a
		// constant.
		this.shareRoot = null;
		return 2000;
	}

	/** 清空上次的共享根目录 */
	public synchronized void setCleanPathPreviousShareRoot() {
		this.previousShareRoot = "";
	}

	/**
	 * 描述：根据局部共享路径，得到文件File对象
	 * <p/>
	 * 
	 * @param sharePath
	 * @return
	 */
	public File getFileBySharePath(String sharePath) {
		return new File(shareRoot, sharePath);
	}

	/** 通过共享目录得到共享文件列表 */
	public synchronized List<ResourceInfo> getSharedFilesList(String sharePath) {
		// Cached list: MediaStore is queried again only when the root differs from the one last
		// loaded. If sharing is off, the root is null or the SD card is unusable, the list is
		// emptied and the marker reset so the next valid call reloads.
		if (setShareResult == 2000 && shareRoot != null && CommonModelUtil.SDCardCanUse()) {
			// 判断本次的共享目录的跟和上次的根是否一致
			if (!shareRoot.equals(previousShareRoot)) {
				if (DEBUG)
					Log.d(TAG, "SetSharedFilesList start");
				sharedFilesList = getFileMediaMaterial();
				previousShareRoot = shareRoot;
				if (DEBUG)
					Log.d(TAG, "SetSharedFilesList over,sharePath=" + previousShareRoot);
			}
		} else {
			previousShareRoot = null;
			sharedFilesList.clear();
		}
		return sharedFilesList;
	}

	private List<ResourceInfo> getFileMediaMaterial() {
		FileType fileTypes[]={FileType.pic,FileType.video,FileType.music};
		Uri uri=null;
		List<ResourceInfo> resourceList=new LinkedList<ResourceInfo>();
		for (FileType fileType:fileTypes) {
			if (FileType.music == fileType) {
				uri =  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else if (FileType.pic == fileType) {
				uri =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if (FileType.video == fileType) {
				uri =  MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} 

			fillWithData(uri, resourceList, fileType);
		}
		
		return resourceList;
	}

	private void fillWithData(Uri uri, List<ResourceInfo> resourceList, FileType fileType) {
		ContentResolver resolver = this.context.getContentResolver();
		// One string holding three comma-separated names, so cursor columns 0, 1 and 2 are display
		// name, path and size.
		String columns[] = new String[] {
			" _display_name,_data,_size"
		};
		String selections = " _data like ?";
		
		// Prefix match on the stored path: a root of /sdcard/share or /sdcard/share/ both become
		// /sdcard/share/%, so a sibling such as /sdcard/shared does not match.
		String[] selectArgs = new String[] { shareRoot.endsWith("/") ? shareRoot + "%" : shareRoot + "/%" };
		String order = "_id asc ";

		Cursor cursor = resolver.query(uri, columns, selections, selectArgs, order);
		while (cursor.moveToNext()) {
			ResourceInfo resource = new ResourceInfo(cursor.getString(0), cursor.getString(1), getUrlBypath(cursor.getString(1)), cursor.getInt(2), false);
			resource.setType(fileType);
			resourceList.add(resource);
		}
		cursor.close();
	}

	/** 通过媒体库得到共享资源列表 */
	public synchronized List<ResourceInfo> getSharedFilesByMediaStore() {

		if (setShareResult == 2000 && shareRoot != null && CommonModelUtil.SDCardCanUse()) {
			if (DEBUG)
				Log.d(TAG, "SetSharedFilesList start");
			/** 找到全部共享资源 */
			sharedFilesList = getLocalResourceList(IgrsType.FileType.classics, 0, 10, null, null);
		}

		else {
			previousShareRoot = null;
			sharedFilesList.clear();
		}

		return sharedFilesList;
	}

	/**
	 * <p/>
	 * 描述: 根据浏览路径得到资源列表
	 * <p/>
	 * 
	 * @param sharePath
	 * @return
	 */
	public List<ResourceInfo> getSharedFilesByBrowsePath(String sharePath) {

		List<ResourceInfo> browsedFiles = new ArrayList<ResourceInfo>();
		if (setShareResult == 2000 && shareRoot != null) {
			// Joined as text: sharePath /music/ with root /sdcard/share gives
			// /sdcard/share/music/.
			File dir = new File(shareRoot + sharePath);

			// The canonical check runs first, so a path whose .. segments climb out of the root
			// yields an empty list.
			if (isWithinShareRoot(dir) && dir.exists() && dir.isDirectory()) {
				File files[] = dir.listFiles();
				for (File file : files) {
					if (file.canRead() && !file.isHidden()) {
						String title = file.getName();
						if (file.isDirectory()) {
							// Directory names end in /, so a returned share path such as /music/
							// plus Album/, giving /music/Album/, can be passed back in to browse
							// that folder.
							title = title + fileSeparator;
						}
						ResourceInfo resourceInfo = new ResourceInfo(title, sharePath + title, getUrlBySharePath(sharePath + title), file.length(), file.isDirectory());
						resourceInfo.setType(IgrsTypeHelper.getFileTypeByFile(file));
						browsedFiles.add(resourceInfo);
					}
				}
			}
		}

		return browsedFiles;
	}

	private boolean isWithinShareRoot(File file) {
		try {
			String root = new File(shareRoot).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Compares canonical paths; appending the separator stops a root of /sdcard/share from
			// accepting /sdcard/shared. Any IOException counts as outside.
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return path.equals(root) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 描述：根据局部共享路径，得到完整路径
	 * <p/>
	 * 
	 * @param sharePath
	 * @return
	 */
	public String getUrlBySharePath(String sharePath) {
		// This unencoded URL is kept only if encodePath throws; otherwise the encoded share path
		// is used.
		String url="http://" + ipAddress + ":" + httpServerPort + sharePath;
		try {
			url = "http://" + ipAddress + ":" + httpServerPort + CommonModelUtil.encodePath(sharePath);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * <p/>
	 * 描述: 根据文件得到访问URL
	 * <p/>
	 * 
	 * @param file
	 * @return
	 */
	public String getUrlByFile(File file) {
		String sharePath = getSharePathByFile(file);

		return getUrlBySharePath(sharePath);
	}

	/**
	 * <p/>
	 * 描述: 根据完整路径得到访问URL
	 * <p/>
	 * 
	 * @param path
	 * @return
	 */
	public String getUrlBypath(String path) {
		String sharePath = null;
		String url = null;
		// With no root set, null is returned before getSharePathByPath could dereference the root.
		if (shareRoot != null) {
			sharePath = getSharePathByPath(path);
			url = getUrlBySharePath(sharePath);
		}
		return url;
	}

	/**
	 * <p/>
	 * 描述：根据文件得到相对共享路径
	 * <p/>
	 * 
	 * @param file
	 * @return
	 */
	public String getSharePathByFile(File file) {
		String sharePath = null;
		if (shareRoot != null && file.exists()) {

			String path = file.getPath();

			sharePath = getSharePathByPath(path);

		}
		return sharePath;
	}

	/**
	 * <p/>
	 * 描述: 根据完整路径得到相对路径
	 * <p/>
	 * 
	 * @param path
	 * @return
	 */
	public String getSharePathByPath(String path) {
		String sharePath = null;

		// Root /sdcard/share and path /sdcard/share/a.jpg give /a.jpg; with root /sdcard/share/
		// the remainder a.jpg gets a leading slash. A path not starting with the root returns
		// null.
		if (path.startsWith(shareRoot)) {
			sharePath = path.substring(shareRoot.length());
			if (!sharePath.startsWith("/")) {
				sharePath = "/" + sharePath;
			}
		}
		return sharePath;
	}



	/**
	 * <p/>
	 * 描述: 根据文件类型、记录条数得到文件列表
	 * <p/>
	 * 
	 * @param fileType
	 * @param recordBegin
	 * @param pageCount
	 * @param conditions
	 * @param sqlSelect
	 * @return
	 */
	public List<ResourceInfo> getLocalResourceList(IgrsType.FileType fileType, int recordBegin, int pageCount, List<String> conditions, String sqlSelect) {
		if (CommonModelUtil.SDCardCanUse()) {
			Uri uri = null;
			if (IgrsType.FileType.music == fileType) {

				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else if (IgrsType.FileType.pic == fileType) {

				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if (IgrsType.FileType.video == fileType) {

				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if (IgrsType.FileType.classics == fileType || IgrsType.FileType.unknown == fileType) {
				// The three media tables are each queried with the same offset and count, so up to
				// three times pageCount entries come back in audio, picture, video order, and
				// conditions are not applied.
				List<ResourceInfo> resourceList = new ArrayList<ResourceInfo>();

				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				resourceList.addAll(fillWithDataWithPage(uri, FileType.music, recordBegin, pageCount, null, sqlSelect));
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				resourceList.addAll(fillWithDataWithPage(uri, FileType.pic, recordBegin, pageCount, null, sqlSelect));
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				resourceList.addAll(fillWithDataWithPage(uri, FileType.video, recordBegin, pageCount, null, sqlSelect));
				return resourceList;
			}

			return fillWithDataWithPage(uri, fileType, recordBegin, pageCount, conditions, sqlSelect);

		} else {

			return Collections.emptyList();
		}
	}

	private List<ResourceInfo> fillWithDataWithPage(Uri uri, FileType fileType, int recordStart, int pageCount, List<String> conditions, String sqlSelect) {
		List<ResourceInfo> resourceList = new ArrayList<ResourceInfo>();
		// Without a context or a non-empty root, an empty list is returned and nothing is queried.
		if (this.context != null && CommonModelUtil.hasLength(shareRoot)) {
			ContentResolver resolver = this.context.getContentResolver();
			String columns[] = new String[] {
					" _display_name,_data,_size,_id"
			};
			List<String> args = new ArrayList<String>();
			String selections = " _data like ?";
			if (shareRoot != null && !shareRoot.endsWith("/")) {
				args.add(shareRoot + "/%");
			} else {
				args.add(shareRoot + "%");
			}
			StringBuilder sb = new StringBuilder();
			sb.append(selections);
			// A non-empty sqlSelect is ANDed in as raw SQL and replaces the name conditions
			// entirely.
			if (sqlSelect != null && !sqlSelect.equalsIgnoreCase("")) {
				sb.append(" and ").append(sqlSelect);
			} else {
				int size = 0;
				if (conditions != null)
					size = conditions.size();

				if (conditions != null && size > 0) {
					sb.append(" and ");
					// Conditions [a, b] add and ( _display_name like ? or _display_name like ? )
					// with arguments %a and %b, matching names that end in either value; a single
					// condition has no parentheses.
					for (int i = 0; i < size; i++) {
						if (size == 1)
							sb.append("_display_name like ?");
						else if (i == 0) {
							sb.append(" (");
							sb.append(" _display_name like ?");
						} else if (i == conditions.size() - 1) {
							sb.append(" or _display_name like ?");
							sb.append(" )");
						} else {
							sb.append(" or ");
							sb.append(" _display_name like ?");
						}
						args.add("%" + conditions.get(i));

					}
				}
			}

			String[] selectArgs = args.toArray(new String[args.size()]);
			// Paging rides on the sort clause: recordStart 0 and pageCount 10 give _id asc limit
			// 0,10.
			String order = " _id asc limit  " + recordStart + "," + pageCount;
			ResourceInfo resource = null;
			long totalResourceSize = 0;
			long maxLengthResourceSize = 99 * 1024L;

			if (resolver != null) {
				Cursor cursor = resolver.query(uri, columns, sb.toString(), selectArgs, order);
				// 累计资源大小超过上限后停止读取
				while (cursor.moveToNext() && totalResourceSize <= maxLengthResourceSize) {
					resource = new ResourceInfo(cursor.getString(0), cursor.getString(1), getUrlBypath(cursor.getString(1)), cursor.getInt(2), false);
					resource.setType(fileType);
					resource.setTitle(cursor.getString(0));
					resource.setAddress(getUrlBypath(cursor.getString(1)));
					resourceList.add(resource);
					totalResourceSize = totalResourceSize + resource.getContentSize();
				}
				cursor.close();
			}
		}
		return resourceList;
	}

	public static String getFileNameByPath(String resourcePath) {
		String resourceName = resourcePath;
		// Text after the last slash: /a/b.mp3 gives b.mp3, and a path with no slash is returned
		// whole.
		int index = resourcePath.lastIndexOf('/');

		if (index != -1) {
			resourceName = resourcePath.substring(index + 1);
		}
		return resourceName;
	}

	/**
	 * 描述: 启动HTTP服务
	 * <p/>
	 * 
	 * @param applicationContext
	 * @param shareDir
	 *            用户设置要共享的目录
	 * @return
	 */
	public int setShare(Context applicationContext, String shareDir) {
		// Set to 2010 first, so a null context, a missing or non-directory path, or no local
		// address each return 2010; only when every check passes are the root, address, result and
		// port stored.
		setShareResult = 2010;
		File file = new File(shareDir);
		if (applicationContext != null && file.exists() && file.isDirectory()) {
			InetAddress inetAddress = CommonModelUtil.getInetAddress();
			if (inetAddress != null) {

				shareRoot = shareDir;
				ipAddress = inetAddress.getHostAddress();

				setShareResult = IgrsHttpServer.startHttpServer(shareDir);

				httpServerPort = IgrsHttpServer.port;

			}
		}
		this.context = applicationContext;
		return setShareResult;
	}

	/**
	 * 描述：设置本地路径共享，可以用来做集成
	 * <p/>
	 * 
	 * @param shareRoot
	 * @param applicationContext
	 * @return
	 */
	public int setLocalSharingByPath(String shareRoot, Context applicationContext) {
		// A running IgrsHttpServer is stopped before setShare restarts it on the new root.
		if(shareRoot!=null)
			IgrsHttpServer.stopHttpServer();
		this.shareRoot = shareRoot;
		return setShare(applicationContext, shareRoot);
	}
}
