package com.beltenor.base.android.http;

import com.beltenor.base.services.fileProviders.helpers.StaticFileServerPipelineFactory;
import com.beltenor.base.util.CommonModelUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * HTTP file server for a sharing directory set by IgrsResourceManager, apart from the module
 * HttpFileResourceServer (which holds port 10001): it binds a free port on the Wi-Fi address.
 */
public class IgrsHttpServer {

	/** Port of the running server. */
	public static int port;

	private static ServerBootstrap bootstrap;
	private static Channel serverChannel;

	/** Serves dir; returns 2000, or 2010 when it cannot bind. */
	public static synchronized int startHttpServer(String dir) {
		// Any earlier server is shut down first, so at most one runs and port names the latest
		// one.
		stopHttpServer();
		InetAddress address = CommonModelUtil.getInetAddress();
		// With no local address nothing is started, and the earlier server has already been
		// stopped.
		if (address == null) {
			return 2010;
		}
		StaticFileServerPipelineFactory factory = new StaticFileServerPipelineFactory();
		factory.setBascicDir(dir);
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(factory);
		try {
			// Port 0 lets the system pick a free port; the real number is read back after binding.
			serverChannel = bootstrap.bind(new InetSocketAddress(address, 0));
		} catch (ChannelException e) {
			// Releases the thread pools of the half-built bootstrap. port keeps its previous
			// value.
			stopHttpServer();
			return 2010;
		}
		port = ((InetSocketAddress) serverChannel.getLocalAddress()).getPort();
		return 2000;
	}

	public static synchronized void stopHttpServer() {
		if (bootstrap == null) {
			return;
		}
		if (serverChannel != null) {
			// Waits for the close to finish before the bootstrap's executors are released.
			serverChannel.close().awaitUninterruptibly();
		}
		bootstrap.releaseExternalResources();
		bootstrap = null;
		serverChannel = null;
	}
}
