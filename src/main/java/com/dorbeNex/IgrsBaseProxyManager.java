package com.dorbeNex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.beltenor.base.IProviderExporterService;
import com.beltenor.base.appcallbacks.IgrsBaseIgrsQueryCallback;
import com.beltenor.base.lan.beans.LanServiceBean;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.base.services.lantransfer.IgrsBaseExporterLanService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client side of the igrs base service (ProviderRemoteService): one binding for the whole process,
 * shared by every IGRSDeviceInterface.
 */
public class IgrsBaseProxyManager {
	private static IgrsBaseProxyManager instance;

	private volatile IProviderExporterService service;
	/** Application context the binding was made with; null while not bound. */
	private Context bindContext;
	/** Handlers still waiting for the connection. */
	private final List<Handler> waitingHandlers = new ArrayList<Handler>();
	private final List<ResultCallback> resultCallbacks = new ArrayList<ResultCallback>();
	private final AtomicInteger queryId = new AtomicInteger();

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The lock pairs with connectToIgrsBaseService, so a handler added while the
			// connection comes in is either notified here or sees the service set.
			synchronized (IgrsBaseProxyManager.this) {
				service = IProviderExporterService.Stub.asInterface(binder);
				for (Handler h : waitingHandlers) {
					sendConnected(h);
				}
				waitingHandlers.clear();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bindContext is kept, so the binding stays and later callers wait in the queue for a
			// reconnection instead of binding again.
			service = null;
		}
	};

	/** Posts each query result of one namespace to a handler, with what LOCAL_DEVICE_LIST_REFRESH. */
	private static class ResultCallback extends IgrsBaseIgrsQueryCallback.Stub {
		final String namespace;
		final Handler handler;

		ResultCallback(String namespace, Handler handler) {
			this.namespace = namespace;
			this.handler = handler;
		}

		@Override
		public void processIgrsQuery(IgrsBaseQuery iq) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(GlobalControl.LOCAL_DEVICE_LIST_REFRESH, iq));
		}
	}

	private IgrsBaseProxyManager() {
	}

	public static synchronized IgrsBaseProxyManager getInstance() {
		if (instance == null) {
			instance = new IgrsBaseProxyManager();
		}
		return instance;
	}

	/**
	 * Binds the base service. h is later sent a message with arg2 SERVICE_CONNECT_SUCCESS; when
	 * already connected that message is posted at once. Throws when the service cannot be bound.
	 */
	public synchronized void connectToIgrsBaseService(Context c, Handler h) throws RemoteException {
		if (service != null) {
			sendConnected(h);
			return;
		}
		// A handler is queued once, however often it asks.
		if (!waitingHandlers.contains(h)) {
			waitingHandlers.add(h);
		}
		// Binds only once; calls made while the binding is pending just add their handler.
		if (bindContext == null) {
			Context app = c.getApplicationContext();
			Intent intent = new Intent("com.beltenor.base.IProviderExporterService").setPackage(app.getPackageName());
			if (!app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				// Clears every waiting handler, including those of earlier callers; none of them
				// gets a message.
				waitingHandlers.clear();
				throw new RemoteException("cannot bind com.beltenor.base.IProviderExporterService");
			}
			bindContext = app;
		}
	}

	private static void sendConnected(Handler h) {
		Message msg = h.obtainMessage();
		msg.arg2 = GlobalControl.SERVICE_CONNECT_SUCCESS;
		h.sendMessage(msg);
	}

	/** Throws while not connected or when the base service has no LAN service. */
	public IgrsBaseExporterLanService getLanNetWorkService() throws RemoteException {
		IProviderExporterService s = service;
		if (s == null) {
			throw new RemoteException("not connected to the igrs base service");
		}
		IgrsBaseExporterLanService lan = s.getLanService();
		if (lan == null) {
			throw new RemoteException("the igrs base service has no LAN service");
		}
		return lan;
	}

	/** The base service, or null while not connected. */
	public IProviderExporterService getConnectService() {
		return service;
	}

	/** Sends the bean as a query to the base service; does nothing while not connected. */
	public void sendQueryBaseBean(LanServiceBean bean, Handler ack, Handler result) {
		IProviderExporterService s = service;
		if (s == null) {
			return;
		}
		// The query carries the bean's namespace, child element and payload XML.
		IgrsBaseQuery query = new IgrsBaseQuery(null, null, 1, bean.getNamespace(), bean.getChildElement(),
				bean.payloadToXML());
		try {
			s.sendIgrsBaseQuery(ack == null ? null : new Messenger(ack), result == null ? null : new Messenger(result),
					queryId.getAndIncrement(), query);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has the queries of namespace (element "query") that reach the base service's callbacks
	 * posted to h; replaces an earlier registration of the same namespace and handler.
	 */
	public synchronized void registerIgrsProxyResultConnectHandler(String namespace, Handler h) {
		IProviderExporterService s = service;
		if (s == null) {
			// Nothing is registered while not connected; the caller gets no sign of it.
			return;
		}
		try {
			for (ResultCallback old : resultCallbacks) {
				if (old.namespace.equals(namespace) && old.handler == h) {
					// Safe to remove inside the loop only because the loop breaks right after.
					resultCallbacks.remove(old);
					s.unregisterIgrsBaseQueryCallback(old, "query", namespace);
					break;
				}
			}
			ResultCallback callback = new ResultCallback(namespace, h);
			// The new callback is kept only after the remote registration succeeds.
			s.registerIgrsBaseQueryCallback(callback, "query", namespace);
			resultCallbacks.add(callback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** Drops the result handlers and the binding. */
	public synchronized void unBindOndestry(Context c) {
		IProviderExporterService s = service;
		if (s != null) {
			for (ResultCallback callback : resultCallbacks) {
				try {
					s.unregisterIgrsBaseQueryCallback(callback, "query", callback.namespace);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		resultCallbacks.clear();
		// Handlers still waiting never get the connect message.
		waitingHandlers.clear();
		if (bindContext != null) {
			bindContext.unbindService(connection);
			bindContext = null;
		}
		service = null;
	}
}
