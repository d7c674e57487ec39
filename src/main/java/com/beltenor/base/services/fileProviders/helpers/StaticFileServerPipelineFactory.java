package com.beltenor.base.services.fileProviders.helpers;

import com.beltenor.base.services.fileProviders.handlers.BasicAccessHttpHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

/**
 * Builds the pipeline of each accepted connection: HTTP codec, then a file handler rooted at the
 * basic directory.
 */
public class StaticFileServerPipelineFactory implements ChannelPipelineFactory {

	/** Handlers of the open connections; pipelines are built on Netty threads while others iterate it. */
	public final List<BasicAccessHttpHandler> arrayList = new CopyOnWriteArrayList<BasicAccessHttpHandler>();

	/**
	 * Read when each pipeline is built, so a new directory applies only to later connections.
	 */
	private volatile String basicDir;

	public void setBascicDir(String basicDir) {
		this.basicDir = basicDir;
	}

	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("decoder", new HttpRequestDecoder());
		// Bodies up to 65536 bytes are merged into one HttpRequest, which is what the handler
		// casts to; a larger body raises an error and the connection is closed.
		pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		// Sits between encoder and handler so ChunkedFile writes become buffers before encoding.
		pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
		// One handler per connection; it leaves the list when its channel closes.
		BasicAccessHttpHandler handler = new BasicAccessHttpHandler() {
			@Override
			public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
				arrayList.remove(this);
				super.channelClosed(ctx, e);
			}
		};
		handler.setRootDir(basicDir);
		arrayList.add(handler);
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
