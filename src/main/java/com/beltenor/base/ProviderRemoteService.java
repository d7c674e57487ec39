/*
 * An Android service that builds a fixed set of modules by reflection when it is created, then
 * starts and supervises them. onCreate first launches a background upgrade check, but only when an
 * upgrade address is stored. It then loads, initializes and starts every module, in that order,
 * into an ordered map that the typed getters read. Binding is handed to the composer module. The
 * xmppResults handler forwards copies of result messages to the Messengers carried in their data.
 * A periodic task restarts stopped workers, trims the cache and posts a reconnect message until
 * onDestroy cancels it and tears the modules down.
 */
package com.beltenor.base;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.beltenor.base.android.util.TaskEngine;
import com.beltenor.base.common.ControlVarriableManger;
import com.beltenor.base.common.FronterPacketProcesser;
import com.beltenor.base.common.IModule;
import com.beltenor.base.common.ReaderThread;
import com.beltenor.base.common.StackProtocolCheck;
import com.beltenor.base.common.WriterThread;
import com.beltenor.base.conn.fileAccess.FileObserverModule;
import com.beltenor.base.providers.LayerIQPacketHandlerManager;
import com.beltenor.base.providers.RespondBusinessManager;
import com.beltenor.base.services.fileProviders.HttpFileResourceServer;
import com.beltenor.base.services.lantransfer.IgrsBaseLanService;
import com.beltenor.base.util.ParserServerConfig;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

public class ProviderRemoteService extends Service {
	private static final String TAG = ProviderRemoteService.class.getSimpleName();
	/**
	 * Shared engine that runs both the upgrade check and the periodic reconnection task.
	 */
	private TaskEngine taskEngine = TaskEngine.getInstance();
	private SharedPreferences mPreferences;
	/** Application aroundContext */
	private static Context context;

	/**
	 * Keyed by module class; LinkedHashMap keeps insertion order, so initialize, start and
	 * shutdown all follow the order of loadIModules. A getter returns null for any class that
	 * failed to load or was removed during initialize.
	 */
	private Map<Class, IModule> modules = new LinkedHashMap<Class, IModule>();
	private ClassLoader loader;
	/**
	 * Built eagerly so onStartCommand can touch the wifi count before modules load; loadModule
	 * stores this same instance under its class key instead of constructing a new one.
	 */
	private ControlVarriableManger controlVarriableManger = new ControlVarriableManger(
			ControlVarriableManger.class.getSimpleName());

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes, the cache size above which the periodic task empties the
	 * cache folder.
	 */
	private final long clearBorderSize = (1024 * 1024) * 2;

	private final TimerTask reconnectionMonister = new ReconnectionMonister();

	/** Set once the listener below is registered: it is static and lasts for the process. */
	private static final AtomicBoolean discoveryListenerAdded = new AtomicBoolean();

	@Override
	public IBinder onBind(Intent intent) {

		// compareAndSet lets only the first bind in the process register the listener, so later
		// binds do not add duplicates; each new Smack connection then gets a
		// ServiceDiscoveryManager.
		if (discoveryListenerAdded.compareAndSet(false, true)) XMPPConnection.addConnectionCreationListener(new ConnectionCreationListener() {

			public void connectionCreated(Connection connection) {
				new ServiceDiscoveryManager(connection);
			}
		});

		ComposeContainerExporterModule composer = getComposeContainerExporterModule();
		// With no composer module loaded, onBind returns null and the caller gets no binder.
		return composer == null ? null : getComposeContainerExporterModule().onBind(intent);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getBooleanExtra("auto_completed", false)) {
			// The count is later reset to 0 when a state report (what 45) shows the LAN is down.
			controlVarriableManger.getSystemWifiCount().set(3);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		mPreferences = getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
		// The empty default means no address is stored, which skips the upgrade check below.
		final String hostAddress = mPreferences.getString("upgradeAdress", "");
		String versionTemp = "";
		try {
			versionTemp = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final String versionNameCopy = versionTemp;
		// The check needs length above 1, so a one-character address is skipped as well.
		if (hostAddress.length() > 1)// 如果升级地址没有填写则不检测版本升级
		{
			// The version check runs on the task engine, away from the thread calling onCreate.
			taskEngine.submit((new Runnable() {
				public void run() {

					final StackProtocolCheck spc = new StackProtocolCheck(hostAddress, versionNameCopy, "igrs");
					if (spc.isCurrentVersionCheck()) { // 表示如果版本不是最新的
						Intent installIntent = new Intent("com.beltenor.base.installBaseStack");
						installIntent.putExtra("currentUpdateFileName", spc.fileName);
						installIntent.putExtra("projectApk", "IgrsBase.apk");
						installIntent.putExtra("fileSize", spc.fileSize);
						// NEW_TASK is required to start an activity from a Service context.
						installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(installIntent);
					}
				}
			}));
		}

		ComposeContainerExporterModule composer = getComposeContainerExporterModule();
		if (composer == null) { // 为空表示不是从composer中exportIntent 进入的
			loadingAssocaitionModule();
		}

		// The first run comes 25000 after scheduling and then repeats every 18000, in the units
		// TaskEngine uses.
		taskEngine.schedule(reconnectionMonister, 25000, 18000);

	}

	/**
	 * Every module is constructed before any is initialized, and every survivor is initialized
	 * before any is started, so one module can find another through the getters during initialize.
	 * Server configuration and the licence check come first.
	 */
	private synchronized void loadingAssocaitionModule() {
		loader = getClassLoader();
		ParserServerConfig parserServerConifg = new ParserServerConfig(this);
		parserServerConifg.initLoadServerCon();
		parserServerConifg.checkLicenceFileExits();
		loadIModules();
		initModules();
		startModules();
	}

	/**
	 * Static and set in onCreate, so this returns null until a service instance has been created.
	 */
	public static Context getAroundApplicatinContext() {
		return context;
	}

	/**
	 * Branch order decides the target: what 11 with arg1 21 is caught early and uses MSN_ACK,
	 * while other messages with arg1 21 fall to the MSN_RESULT branch. Example: what 13 with arg1
	 * 22 hits the arg1 == 22 branch, and what 13 with arg1 21 hits the arg1 == 21 branch; both are
	 * matched before the what 13 branch.
	 */
	private Handler xmppResults = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// forward a copy of the message to the messenger carried in its data
			Message reply = Message.obtain(msg);
			try {

				Bundle bundle = msg.getData();
				// Network-state report; it updates the manager's flags instead of replying.
				if (msg.what == 45) {
					boolean internet = bundle.getBoolean("internetState", false);
					boolean lan = bundle.getBoolean("lanState", false);
					getControlVarriableManger().updateNetCheckChanged(internet, lan);

					if (!lan)
						controlVarriableManger.getSystemWifiCount().getAndSet(0);
				} else if (msg.what == 10) {
					Messenger callback = bundle.getParcelable("MSN_ACK");
					if (callback != null)
						callback.send(reply);
				} else if (msg.what == 11 && msg.arg1 == 21) {
					Messenger callback = bundle.getParcelable("MSN_ACK");
					if (callback != null)
						callback.send(reply);
				} else if (msg.arg1 == 22) {
					Messenger callback = bundle.getParcelable("MSN_ACK");
					callback.send(reply);
				} else if (msg.arg1 == 21) {
					Messenger callback = bundle.getParcelable("MSN_RESULT");
					callback.send(reply);
				} else if ((msg.what == 11 || msg.what == 12) && msg.arg1 == 23) {
					Messenger callback = bundle.getParcelable("MSN_ACK");
					if (callback != null)
						callback.send(reply);
				} else if (msg.what == 14) {
					Messenger callback = bundle.getParcelable("MSN_ACK");
					if (callback != null)
						callback.send(reply);
				} else if (msg.what == 13) {
					// Only arg1 23 or 24 reach the MSN_ACK path; any other arg1 reaching this
					// branch uses MSN_RESULT.
					if (msg.arg1 != 23 && msg.arg1 != 24) {
						Messenger callback = bundle.getParcelable("MSN_RESULT");
						callback.send(reply);
					} else {
						Messenger callback = bundle.getParcelable("MSN_ACK");
						if (callback != null)
							callback.send(reply);
					}
				}

			} catch (RemoteException e) {
				// If the target process has died, send throws and the reply is dropped after
				// printing.
				e.printStackTrace();
			}
		}
	};

	public IgrsBaseLanService getIgrsBaseLanService() {
		return (IgrsBaseLanService) modules.get(IgrsBaseLanService.class);
	}

	public RespondBusinessManager getRespondBusinessManager() {
		return (RespondBusinessManager) modules.get(RespondBusinessManager.class);
	}

	public WriterThread getXmppWriteWorker() {
		return (WriterThread) modules.get(WriterThread.class);
	}

	public ReaderThread getReaderThreadWork() {
		return (ReaderThread) modules.get(ReaderThread.class);
	}

	public FileObserverModule getFileObserverModule() {
		return (FileObserverModule) modules.get(FileObserverModule.class);
	}

	public FronterPacketProcesser getFronterPacketProcesser() {
		return (FronterPacketProcesser) modules.get(FronterPacketProcesser.class);
	}

	public ControlVarriableManger getControlVarriableManger() {
		return (ControlVarriableManger) modules.get(ControlVarriableManger.class);
	}

	public LayerIQPacketHandlerManager getLayerIQPacketHandlerManager() {
		return (LayerIQPacketHandlerManager) modules.get(LayerIQPacketHandlerManager.class);
	}

	public ComposeContainerExporterModule getComposeContainerExporterModule() {
		return (ComposeContainerExporterModule) modules.get(ComposeContainerExporterModule.class);
	}

	public HttpFileResourceServer getHttpFileResourceServer() {
		return (HttpFileResourceServer) modules.get(HttpFileResourceServer.class);
	}

	public Handler getXMPPResultsHandler() {
		return xmppResults;
	}

	/**
	 * Invokes each declared one-parameter constructor through getConstructor, passing the class
	 * name. A constructor that is not public, or any other exception, is logged and leaves the
	 * class out of the map.
	 */
	private void loadModule(String name) {
		try {
			Class c = loader.loadClass(name);
			Constructor ctor[] = c.getDeclaredConstructors();
			for (int i = 0; i < ctor.length; i++) {
				// 只使用单参数的构造器
				Class paramTypes[] = ctor[i].getParameterTypes();
				if (paramTypes.length == 1) {
					IModule igrsModule = c == ControlVarriableManger.class ? controlVarriableManger : (IModule) c.getConstructor(paramTypes).newInstance(name); // one instance
					modules.put(c, igrsModule);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, String.valueOf(ex.getMessage()));
		}
	}

	/**
	 * Initialize all the modules
	 */
	private void initModules() {
		// The explicit iterator lets a module whose initialize throws be removed mid-loop without
		// a ConcurrentModificationException.
		Iterator<IModule> iterator = modules.values().iterator();
		while (iterator.hasNext()) {
			IModule module = iterator.next();
			boolean isInitialized = false;
			try {
				// Modules get the service itself, giving them the Context and the other modules'
				// getters.
				module.initialize(this);
			} catch (Exception exception) {
				exception.printStackTrace();
				iterator.remove();
				if (isInitialized) {
					module.stop();
					module.destroy();
				}
				Log.e(TAG, String.valueOf(exception.getMessage()));
			}
		}
	}

	private void startModules() {
		for (IModule module : modules.values()) {
			boolean isStart = false;
			try {
				// A module whose start throws is only printed and stays in the map.
				module.start();
			} catch (Exception exception) {
				if (isStart && module != null) {
					module.stop();
					module.destroy();
				}
				exception.printStackTrace();
			}
		}

		// Only a count of exactly 1 becomes 0; any other value, such as 3, is left unchanged.
		controlVarriableManger.getSystemWifiCount().compareAndSet(1, 0);
	}

	private void shutdownServer() {
		if (!modules.isEmpty()) {
			for (IModule module : modules.values()) {
				// Modules stop and are destroyed in load order, then the map is cleared so every
				// getter returns null afterwards.
				module.stop();
				module.destroy();
			}
			modules.clear();
			Log.e(TAG, "stop igrs base protocal ");
		}
	}

	private void loadIModules() {
		// The manager is loaded first, so it is initialized and started before every other module.
		loadModule(ControlVarriableManger.class.getName());
		loadModule(ComposeContainerExporterModule.class.getName());
		loadModule(RespondBusinessManager.class.getName());
		loadModule(LayerIQPacketHandlerManager.class.getName());
		loadModule(WriterThread.class.getName());
		loadModule(ReaderThread.class.getName());
		loadModule(FileObserverModule.class.getName());
		loadModule(FronterPacketProcesser.class.getName());
		loadModule(HttpFileResourceServer.class.getName());
		loadModule(IgrsBaseLanService.class.getName());
	}

	@Override
	public void onDestroy() {
		reconnectionMonister.cancel(); // it would throw on the emptied module map and end the shared timer
		shutdownServer();
		super.onDestroy();
	}

	private class ReconnectionMonister extends TimerTask {

		public void run() {
			if (getXmppWriteWorker() == null || getControlVarriableManger() == null) {
				// When loaded, the writer and manager are assumed present for the rest of this
				// run.
				return; // not loaded: there is nothing to reconnect
			}
			XMPPConnection mConn = getXmppWriteWorker().getXMPPConnection();
			if (mConn != null) {
				// A dead connection is emptied only while the manager's server door flag is false.
				if (!mConn.isConnected() && !getControlVarriableManger().getServerOpenCloseDoor().get()) {
					getXmppWriteWorker().emptyXMPPConnection();
				}
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Proceeds when wifi, mobile or the active network reports connected, checking each
			// for null first.
			if ((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
					|| (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected())
					|| (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo()
							.isConnected())) {

				Message reconnectMessage = new Message();
				Bundle data = new Bundle();
				reconnectMessage.what = 10;
				// MSN_ACK is put explicitly as null, so a handler reading it finds no reply
				// target.
				data.putParcelable("MSN_ACK", null);
				reconnectMessage.setData(data);
				if (getIgrsBaseLanService() != null && !getIgrsBaseLanService().isCheckRunning())
					getIgrsBaseLanService().reStart();

				if (!getXmppWriteWorker().isCheckRunning())
					getXmppWriteWorker().reStart();
				if (getReaderThreadWork() != null && !getReaderThreadWork().isCheckRunning())
					getReaderThreadWork().reStart();

				File filecache = getCacheDir();
				if (filecache != null && filecache.exists() && filecache.isDirectory()) {
					long cacheSize = 0;
					// Sums only the direct entries of the cache folder; the contents of nested
					// folders are not counted.
					for (File f : filecache.listFiles()) {
						cacheSize += f.length();
					}
					// Example: a 3,000,000-byte cache exceeds 2,097,152 and is emptied.
					// File.delete removes a folder only if it is empty, so non-empty subfolders
					// stay.
					if (cacheSize > clearBorderSize) {
						// 清除cache文件夹
						Log.i(TAG, "clear cache now :" + cacheSize);
						for (File f : getCacheDir().listFiles()) {
							f.delete();
						}
					}
				}
				// The reconnect message goes to the writer after the restarts above, so it reaches
				// a running writer.
				getXmppWriteWorker().mHandler.sendMessage(reconnectMessage);

			}

		}
	}
}
