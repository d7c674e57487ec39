package com.beltenor.base.services.fileProviders.handlers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.stream.ChunkedFile;
import org.jboss.netty.util.CharsetUtil;

/**
 * Serves the files under the root directory by GET, at the paths that
 * IgrsResourceManager.getUrlBySharePath gives them.
 */
public class BasicAccessHttpHandler extends SimpleChannelUpstreamHandler {

	/**
	 * Read once per request into a local, so one request always sees a single root even if it is
	 * set meanwhile.
	 */
	private volatile String rootDir;

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		HttpRequest request = (HttpRequest) e.getMessage();
		// Only GET is served; any other method gets 405 and the connection is closed.
		if (request.getMethod() != HttpMethod.GET) {
			sendError(e.getChannel(), HttpResponseStatus.METHOD_NOT_ALLOWED);
			return;
		}
		String root = rootDir;
		// No root (or "", which would make the request path absolute) serves nothing.
		if (root == null || root.length() == 0) {
			sendError(e.getChannel(), HttpResponseStatus.NOT_FOUND);
			return;
		}
		String path = request.getUri();
		// The query is cut at the first '?' before decoding, so an encoded "%3F" stays part of the
		// file name.
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		try {
			// Inverse of CommonModelUtil.encodePath: only %XX escapes are decoded.
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (IllegalArgumentException ex) {
			// A malformed escape such as "%zz" or a trailing "%" gives 400.
			sendError(e.getChannel(), HttpResponseStatus.BAD_REQUEST);
			return;
		}
		File file = new File(root, path);
		// Canonical paths resolve ".." and symbolic links; with root /sd/share, "/../x" becomes
		// /sd/x and gets 403.
		String rootPath = new File(root).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as /sd/share2 from passing as inside
		// /sd/share.
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		if (!filePath.equals(rootPath) && !filePath.startsWith(prefix)) {
			sendError(e.getChannel(), HttpResponseStatus.FORBIDDEN);
			return;
		}
		// Directories, including the root itself, and hidden files get 404.
		if (!file.isFile() || file.isHidden()) {
			sendError(e.getChannel(), HttpResponseStatus.NOT_FOUND);
			return;
		}
		RandomAccessFile raf;
		try {
			// The file can vanish or become unreadable after the checks; that also gives 404.
			raf = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException ex) {
			sendError(e.getChannel(), HttpResponseStatus.NOT_FOUND);
			return;
		}
		long length = raf.length();
		String type = URLConnection.guessContentTypeFromName(file.getName());
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		HttpHeaders.setContentLength(response, length);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, type == null ? "application/octet-stream" : type);
		Channel channel = e.getChannel();
		// The header goes first; ChunkedWriteHandler then streams the file in 8192-byte chunks of
		// the length read above.
		channel.write(response);
		ChannelFuture future = channel.write(new ChunkedFile(raf, 0, length, 8192));
		// A keep-alive connection stays open for the next request; otherwise it closes after the
		// last chunk.
		if (!HttpHeaders.isKeepAlive(request)) {
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// Any error closes the channel without sending a response.
		e.getChannel().close();
	}

	/**
	 * Every error closes the connection, even on keep-alive; the body is the status text, e.g.
	 * "404 Not Found\r\n".
	 */
	private static void sendError(Channel channel, HttpResponseStatus status) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
		response.setContent(ChannelBuffers.copiedBuffer(status.toString() + "\r\n", CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		channel.write(response).addListener(ChannelFutureListener.CLOSE);
	}
}
