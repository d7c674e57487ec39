/*
 * Runs a Netty HTTP server on port 10001 for the share directory saved under shareDirectory in the
 * setting_infos preferences, and keeps the IgrsResourceManager singleton's root, address and port
 * in step with it. initialize and start each reread that preference. start binds on a TaskEngine
 * task and keeps its Future, so destroy can wait for that task before closing the channel and
 * releasing the bootstrap. stop pushes the current root into the pipeline factory, its handlers
 * and the manager, or clears the manager's share when the root is empty.
 */
package com.beltenor.base.services.fileProviders;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.util.TaskEngine;
import com.beltenor.base.common.BaseModule;
import com.beltenor.base.services.fileProviders.handlers.BasicAccessHttpHandler;
import com.beltenor.base.services.fileProviders.helpers.StaticFileServerPipelineFactory;
import com.beltenor.base.util.CommonModelUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class HttpFileResourceServer extends BaseModule {

	private TaskEngine taskEngine = TaskEngine.getInstance();
	/** channel工厂 */
	private StaticFileServerPipelineFactory factory;
	/** 服务器通道 */
	private volatile Channel serverChannel;
	/** 共享目录的根 */
	private volatile String sharingRoot;
	/** jboss 服务器启动参数 */
	private ServerBootstrap bootstrap;
	/** The start task: destroy() closes the server only once it has bound. */
	private volatile Future<?> starting;
	private ProviderRemoteService server;

	public String getSharingRoot() {
		return sharingRoot;
	}

	public void setSharingRoot(String sharingRoot) {
		this.sharingRoot = sharingRoot;
	}

	private final int port = 10001;
	private ChannelGroup allChannels = new DefaultChannelGroup();
	/**
	 * Countdown for isCheckRunning; starting at 3 means the first real channel check happens on
	 * the fourth call.
	 */
	private volatile int waitCounter = 3;
	private IgrsResourceManager igrsResourceManager = IgrsResourceManager.getInstance();

	public HttpFileResourceServer(String moduleName) {
		super(moduleName);
	}

	@Override
	public void initialize(ProviderRemoteService server) {
		super.initialize(server);
		this.server = server;
		SharedPreferences sp =  server.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
		this.sharingRoot = sp.getString("shareDirectory", "");
		igrsResourceManager.setAccessShareDir(server, sharingRoot);
		igrsResourceManager.httpServerPort = port;
	}

	@Override
	public boolean isCheckRunning() {
		// Calls one to three only decrement and report running; the fourth resets the counter to 3
		// and returns whether the channel exists and is bound, so a failed start shows up within
		// four calls.
		if (waitCounter == 0) {
			// 每隔几次调用才真正检查一次通道状态
			waitCounter = 3;
			return serverChannel != null && serverChannel.isBound();
		}
		waitCounter--;
		return true;
	}

	@Override
	public void start() throws IllegalStateException {
		// Binding runs on the task engine, so start returns before the port is open and
		// serverChannel stays null until the task finishes.
		starting = taskEngine.submit(new Runnable() {

			public void run() {
				SharedPreferences sp =  server.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
				sharingRoot = sp.getString("shareDirectory", "");
				
				InetAddress inetAddress = CommonModelUtil.getInetAddress();
				// Without a local address nothing is bound, so serverChannel stays null and the
				// next real isCheckRunning check returns false.
				if (inetAddress == null) {
					Log.e(HttpFileResourceServer.class.getSimpleName(), "no local address: port " + port + " is not bound");
					return;
				}
				igrsResourceManager.ipAddress = inetAddress.getHostAddress();
				igrsResourceManager.setAccessShareDir(server, sharingRoot);
				
				// Configure the server.
				bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
						Executors.newCachedThreadPool()));
				bootstrap.setOption("reuseAddress", true);
				bootstrap.setOption("child.tcpNoDelay", true);
				bootstrap.setOption("child.keepAlive", true);
				bootstrap.setOption("connectTimeoutMillis", 30000);

				// Set up the event pipeline factory.

				factory =  new StaticFileServerPipelineFactory();
				factory.setBascicDir(sharingRoot);
				bootstrap.setPipelineFactory(factory);
				
				// Bind and start to accept incoming connections.
				serverChannel = bootstrap.bind(new InetSocketAddress(igrsResourceManager.ipAddress, port));
				allChannels.add(serverChannel);

			}
		});
	}

	@Override
	public void stop() {
		// After a start, this retargets the factory and each handler it holds to the current root
		// without rebinding the port.
		if (bootstrap != null && factory.arrayList != null) {
			factory.setBascicDir(sharingRoot);
			for (BasicAccessHttpHandler handler : factory.arrayList) {
				handler.setRootDir(sharingRoot);
			}
		}
		if(sharingRoot!=null && !"".equalsIgnoreCase(sharingRoot)){
			igrsResourceManager.setAccessShareDir(server,sharingRoot);
		}
		else
			igrsResourceManager.removeShare();
	}

	@Override
	public void destroy() {
		if(factory !=null)
		{
			factory=null;
		}
		if (starting != null) {
			// A second task first blocks on the start Future, so a bind still in progress finishes
			// before the channel is closed; errors from the start task are printed and cleanup
			// goes on.
			taskEngine.submit(new Runnable() {

				@Override
				public void run() {
					try {
						starting.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (serverChannel != null)
						serverChannel.close();
					if (allChannels != null)
						allChannels.clear();
					if(bootstrap!=null)
						bootstrap.releaseExternalResources();
					bootstrap = null;
				}
			});

		}
	}
}
