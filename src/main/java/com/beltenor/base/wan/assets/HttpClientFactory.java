/*
 * Assembles a DefaultHttpClient over a pooled connection manager whose scheme registry maps http
 * to plain sockets on httpPort and https to TLS sockets on httpsPort. The TLS sockets come from a
 * context whose trust manager accepts each chain. A route planner fills in the registered port
 * when a URL gives none, and a response interceptor reads each body into memory before the caller
 * sees it. Each call builds a new context, registry and pool, so callers keep the returned client
 * rather than asking again.
 */
package com.beltenor.base.wan.assets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the HTTP client of the account server: http on httpPort, https on httpsPort (also for
 * URLs that give no port), any server certificate accepted, responses read into memory so that
 * callers need not consume them.
 */
public class HttpClientFactory {

	public static HttpClient getInstance(int httpPort, int httpsPort) throws KeyManagementException,
			NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new TrustAllManager() }, null);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", httpPort, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", httpsPort, new TrustAllSocketFactory(context)));

		// The pool shares this registry, so each route gets its sockets from the factory
		// registered for its scheme.
		DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
		// httpclient 4.5 routes a URL without port to 80/443; take the scheme's port instead
		client.setRoutePlanner(new DefaultHttpRoutePlanner(registry) {
			@Override
			public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context)
					throws HttpException {
				if (target != null && target.getPort() < 0) {
					target = new HttpHost(target.getHostName(), schemeRegistry.getScheme(target).getDefaultPort(),
							target.getSchemeName());
				}
				return super.determineRoute(target, request, context);
			}
		});
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) throws IOException {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The body is read to its end here, inside execute, so it sits whole in memory
					// and can be read more than once.
					response.setEntity(new BufferedHttpEntity(entity));
				}
			}
		});
		return client;
	}

	/**
	 * Both check methods return without throwing for any input, so every presented chain is
	 * accepted.
	 */
	private static class TrustAllManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * TLS sockets from the given context, without host name check. (The SSLSocketFactory of
	 * httpclient is not used: Android's older class of that name comes first on a device and
	 * under Robolectric.)
	 */
	private static class TrustAllSocketFactory implements SchemeLayeredSocketFactory {

		/**
		 * Built once from the context, so every socket made here shares its trust manager.
		 */
		private final javax.net.ssl.SSLSocketFactory factory;

		TrustAllSocketFactory(SSLContext context) {
			this.factory = context.getSocketFactory();
		}

		@Override
		public Socket createSocket(HttpParams params) throws IOException {
			return factory.createSocket();
		}

		@Override
		public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpParams params) throws IOException {
			// Takes the socket from createSocket when the manager passes one, otherwise makes its
			// own.
			Socket sock = socket != null ? socket : factory.createSocket();
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			// A timeout of 0 in the params means no limit for connect and for reads; the handshake
			// right after makes a TLS failure surface here as an IOException rather than on the
			// first read.
			sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			((SSLSocket) sock).startHandshake();
			return sock;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
				throws IOException {
			// Layers TLS over an already open socket, such as a tunnel through a proxy; autoClose
			// true closes that socket together with the TLS one.
			SSLSocket sock = (SSLSocket) factory.createSocket(socket, target, port, true);
			sock.startHandshake();
			return sock;
		}

		@Override
		public boolean isSecure(Socket sock) {
			// Every socket from this factory is TLS, so any socket is reported secure.
			return true;
		}
	}
}
