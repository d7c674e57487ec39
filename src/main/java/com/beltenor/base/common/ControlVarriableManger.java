/*
 * Keeps the shared network-control state of the service: LAN and WAN switch flags, auto-login
 * flags, a Wi-Fi readiness counter and a Wi-Fi lock. It also reacts to connectivity results.
 * initialize must run first, because it stores the ProviderRemoteService and loads the flags from
 * preferences. start then registers the connectivity and shutdown receivers and starts proxy
 * sharing, and destroy unregisters both receivers. updateNetCheckChanged, reached through the
 * handler or called directly, records the check results, stops the LAN service when the LAN drops
 * or the Wi-Fi SSID or IP address changes, and reports the states to the connection callbacks.
 */
package com.beltenor.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.appcallbacks.IConnectionCallback;
import com.beltenor.base.conn.NetConnectReceiver;
import com.beltenor.base.lan.beans.IpChangeBean;
import com.beltenor.base.protocol.IQImpl;
import com.beltenor.base.services.lantransfer.IgrsBaseLanService;
import com.beltenor.base.util.CommonModelUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.IQ;

/**
 * 
 * 系统各变量的控制类
 *
 */

public class ControlVarriableManger extends BaseModule{
	
	private static final String TAG = ControlVarriableManger.class.getName();

	private final AtomicBoolean serverOpenCloseDoor = new AtomicBoolean(false); //外网服务开关
	
	private final AtomicBoolean autoWanServerLogin = new AtomicBoolean(true); //外网是否登录
	
	private final AtomicBoolean autoServerLogin = new AtomicBoolean(false); //是否可以自动登录
	
	private final AtomicBoolean lanOpenCloseDoor = new AtomicBoolean(false) ;//lan服务的开关变量
	
	private final AtomicBoolean lanFirstFinished = new AtomicBoolean(false) ;//lan服务的第一次服务运行
	
	/**
	 * Starts at 1. isBeginingSatisfied reports true only once this drops to 0 or below, which the
	 * shutdown receiver and a failed LAN check in the handler cause.
	 */
	private final AtomicInteger systemWifiCount = new AtomicInteger(1);  // system wifi is matter
	
	/**
	 * Has a single permit, so at most one caller that acquires it can hold it at a time.
	 */
	private Semaphore startSemaphore = new Semaphore(1);
	
	private SharedPreferences mPreferences;
	
	private ProviderRemoteService providerRemoteService;
	
	private NetConnectReceiver netConnectReceiver;
	
	public Semaphore getStartSemaphore() {
		return startSemaphore;
	}


	public ControlVarriableManger(String moduleName) {
		super(moduleName);
	}
	
	  
    private AtomicInteger wifiLockCounter = new AtomicInteger(0);  // wifi锁的计算器
    private String currentSSID = "";         //当前的wifi热点
	private WifiManager.WifiLock wifiLock;
	/**
	 * Both values read true until the first updateNetCheckChanged call stores real results.
	 */
	private boolean internetCheckConnect = true;
	private boolean lanCheckConnect = true;
	
/**
 * 网络检查类成型初始化方法
 */
   @Override
   public void initialize(ProviderRemoteService server) {
    	super.initialize(server);
    	providerRemoteService = server;
    	mPreferences = providerRemoteService.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
		boolean autoLogin = mPreferences.getBoolean("boot_auto_completed", false);
		// The WAN auto-login flag is overwritten from storage with a default of false, replacing
		// its initial true.
		autoWanServerLogin.set(mPreferences.getBoolean("wan_boot_auto_completed", false));
		autoServerLogin.set(autoLogin);
		// Resets the counter to 1 only if a shutdown or failed LAN check had set it to 0; any
		// other value is kept.
		systemWifiCount.compareAndSet(0, 1);
		// The device type defaults to the value 2 when it is not stored. Only a tv device restores
		// the LAN and WAN switch states (default true); other devices keep both switches false.
		IgrsType.DeviceType deviceType = IgrsType.DeviceType.getTypeByValue(mPreferences.getInt("deviceType", 2));
		if (deviceType == IgrsType.DeviceType.tv)
		{
			lanOpenCloseDoor.set(mPreferences.getBoolean("lan_start_close_status", true));
			serverOpenCloseDoor.set(mPreferences.getBoolean("wan_start_close_status", true));
		}
    }
    
	@Override
	public void start() throws IllegalStateException {
		super.start();
		IntentFilter netConnectionFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		netConnectionFilter
				.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		netConnectReceiver = new NetConnectReceiver(
				providerRemoteService.getXMPPResultsHandler());
		providerRemoteService.registerReceiver(netConnectReceiver, netConnectionFilter);
		
		providerRemoteService.registerReceiver(shutDown, new IntentFilter(
				Intent.ACTION_SHUTDOWN));
	   
		IgrsBaseLanService lanService = providerRemoteService.getIgrsBaseLanService();
		lanService.startProxySharingDirectory();
	
	}
	
	// shutDownReceive
	private BroadcastReceiver shutDown = new BroadcastReceiver() {
		// Acts only if the LAN service is running or still executing. It then clears the LAN
		// switch and zeroes the counter before stopping the service.
		@Override
		public void onReceive(Context context, Intent intent) {
			IgrsBaseLanService lanService = providerRemoteService.getIgrsBaseLanService();
			if (lanService != null
					&& (lanService.isRunning() || lanService.isExecuting())) {

				lanOpenCloseDoor.compareAndSet(true, false);
				systemWifiCount.set(0);
				lanService.stop();
			}
		}
	};
	
	 /**
	  * Asks the media scanner to rescan the external storage directory. If that is null, it uses
	  * the path saved under "shareDirectory" instead, and only if the path exists.
	  */
	 BroadcastReceiver sdcardMounted = new BroadcastReceiver()
	    {

	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            File directory = Environment.getExternalStorageDirectory();
	            if (directory == null)
	            {
	                String shareDirectory = mPreferences.getString("shareDirectory", "");
	                directory = new File(shareDirectory);
	            }
	            if (directory != null && directory.exists())
	            {
	                providerRemoteService.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
	                        + directory.getAbsolutePath())));
	            }
	        }
	    };
	    
	
	    /**
	     * Unregisters the two receivers that start registered, so it must follow start.
	     * Unregistering a receiver that was never registered throws IllegalArgumentException.
	     */
	    @Override
    public void destroy()
    {
	    providerRemoteService.unregisterReceiver(shutDown);
	    providerRemoteService.unregisterReceiver(netConnectReceiver);
    }


	public boolean isInternetCheckConnect() {
		return internetCheckConnect;
	}


	public boolean isLanCheckConnect() {
		return lanCheckConnect;
	}


	/**
	 * Returns the live flag object, so callers change the shared state directly, for example with
	 * compareAndSet.
	 */
	public AtomicBoolean getServerOpenCloseDoor()
	   {
		return serverOpenCloseDoor;
	   }
	   
	public AtomicBoolean getAutoServerLogin()
	 {
		return autoServerLogin;
	 }
   
	public AtomicBoolean getLanOpenCloseDoor() {
		return lanOpenCloseDoor;
	}
	
	public AtomicBoolean getLanFirstFinished() {
		return lanFirstFinished;
	}

	public AtomicInteger getSystemWifiCount() {
		return systemWifiCount;
	}

	private String ipAddress;
	/**
	 * Message 45 carries the two check results under "internetState" and "lanState", each false
	 * when missing. A false LAN result also zeroes the counter after the update. Any exception is
	 * printed and the message is dropped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bundle bundle = msg.getData();
				switch (msg.what) {
				case 45:
					boolean internetCouldConnected = bundle.getBoolean("internetState", false);
					boolean localNetWorkCanConnected = bundle.getBoolean("lanState", false);
					updateNetCheckChanged(internetCouldConnected, localNetWorkCanConnected);
					if (!localNetWorkCanConnected) {
						systemWifiCount.getAndSet(0);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The order matters: store both states, release the Wi-Fi lock on LAN loss, notify internet
	 * listeners, handle the LAN service, then notify LAN listeners last so they see the service
	 * state after any stop.
	 */
	public void updateNetCheckChanged(boolean networkConnectState,
			boolean lanConnectState) {
		internetCheckConnect = networkConnectState;
		lanCheckConnect = lanConnectState;
		if (!lanCheckConnect) {
			// Zeroing first makes the release call below decrement the counter to -1. That
			// releases and drops the lock however many acquires were counted, and the counter is
			// then clamped back to 0.
			if (wifiLockCounter.get() > 0) {
				wifiLockCounter.getAndSet(0);
			}
			keepOrReleaseWifiLock(false);
		}
		notifyWanNetworkConnectionListeners(networkConnectState);
		//外网断开之后要清空队列
		if (!networkConnectState) {
			providerRemoteService.getXmppWriteWorker().emptyXMPPConnection();
		}
		// lan
		IgrsBaseLanService igrsBaseLanService = providerRemoteService.getIgrsBaseLanService();
		if (!lanConnectState && igrsBaseLanService != null) {
			if (igrsBaseLanService.isRunning()
					|| igrsBaseLanService.isExecuting()) {
				// The compareAndSet pair leaves the switch false during stop if it was true.
				// Afterwards it is true either way: true goes to false and back to true, and false
				// stays false and then becomes true.
				lanOpenCloseDoor.compareAndSet(true, false);
				igrsBaseLanService.stop();
				lanOpenCloseDoor.compareAndSet(false, true);
			}
			// 判断是否当前连接的wifi热点发生了变化
		} else if (CommonModelUtil.isWifiEnableAndConnected(providerRemoteService)) {
			WifiManager wifiManager = (WifiManager) providerRemoteService
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				WifiInfo info = wifiManager.getConnectionInfo();
				// currentSSID starts empty, so the first connected SSID already counts as a change
				// and stops a running LAN service. The comparison ignores case.
				if (info.getSSID() != null
						&& !info.getSSID().equalsIgnoreCase(currentSSID)) {
					currentSSID = info.getSSID();
					if (igrsBaseLanService != null
							&& (igrsBaseLanService.isRunning() || igrsBaseLanService
									.isExecuting())) {
						lanOpenCloseDoor.compareAndSet(true, false);
						igrsBaseLanService.stop();
						lanOpenCloseDoor.compareAndSet(false, true);
					}
				}
			} else {
				// Reached when the Wi-Fi manager is missing or reports Wi-Fi disabled. Change is
				// then detected by host address, and the first address also differs from the
				// initial null ipAddress.
				InetAddress inetAddress = CommonModelUtil.getInetAddress();
				if (inetAddress != null
						&& !inetAddress.getHostAddress().equals(ipAddress)
						&& igrsBaseLanService != null
						&& (igrsBaseLanService.isRunning() || igrsBaseLanService
								.isExecuting())  ) {
					lanOpenCloseDoor.compareAndSet(true, false);
					igrsBaseLanService.stop();
					lanOpenCloseDoor.compareAndSet(false, true);
				}
				if (inetAddress != null) {
					IpChangeBean ipChangeBean = new IpChangeBean();//ip地址改变的时候
					// The change flag is set only if an address was recorded earlier, so it stays
					// unset on the first report. The bean is then sent to the reader thread's
					// packet processing as a RESULT-type IQ.
					if (ipAddress != null){
						ipChangeBean.setIpchange(true);
					}
					ipAddress = inetAddress.getHostAddress();
					ipChangeBean.setIpAddressChange(ipAddress);
					IQImpl ipChangeIQ = new IQImpl(ipChangeBean.getChildElement(), ipChangeBean.getNamespace(), ipChangeBean.payloadToXML());
					ipChangeIQ.setType(IQ.Type.RESULT);
					providerRemoteService.getReaderThreadWork().processPacket(
							ipChangeIQ);
				}
			}
		}
		// Reports true only when the LAN check passed and the LAN service exists and is running.
		notifyLanConnectionListeners(lanConnectState
				&& igrsBaseLanService != null && igrsBaseLanService.isRunning() ? true
				: false);
	}
	
	    // notify the net work state changed
	    private void notifyLanConnectionListeners(final boolean couldConnected)
	    {
	        // Reads each callback by index between beginBroadcast and finishBroadcast, from the
	        // last to the first. A RemoteException from one callback is ignored and the loop
	        // continues, so finishBroadcast is still reached.
	        final int N = providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks.beginBroadcast();
	        for (int i = N; i > 0; i--)
	        {
	            try
	            {
	            	IConnectionCallback callback = providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks.getBroadcastItem(i - 1);
	                if (callback != null)
	                {
	                	callback.onConnectionLanChanged(couldConnected);
	                }
	            }
	            catch (RemoteException e)
	            {
	            }catch(SecurityException securityException){
	            	securityException.printStackTrace();
	            }
	        }
	        providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks.finishBroadcast();
	    }
	    
	  //服务初始化完成发广播
	    public void notifyLanLoadingFinishListeners()
	    {
	        // Same walk as the LAN notifier, except that a RemoteException is printed.
	        final int N = providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks.beginBroadcast();
	        for (int i = N; i > 0; i--)
	        {
	            try
	            {
	            	IConnectionCallback callback = providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks.getBroadcastItem(i - 1);
	                if (callback != null)
	                {
	                	callback.serviceLoadingFinish();
	                }
	            }
	            catch (RemoteException e)
	            {
	            	e.printStackTrace();
	            }catch(SecurityException securityException){
	            	securityException.printStackTrace();
	            }
	        }
	        providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks.finishBroadcast();
	    }

	    
	    private void notifyWanNetworkConnectionListeners(final boolean couldConnected)
	    {
	        final int N = providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks.beginBroadcast();
	        for (int i = N; i > 0; i--)
	        {
	            try
	            {
	            	IConnectionCallback callback = providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks.getBroadcastItem(i - 1);
	                if (callback != null)
	                {
	                	callback.onConnectionInternetChanged(couldConnected);
	                }
	            }
	            catch (RemoteException e)
	            {
	            }catch(SecurityException securityException){
	            	securityException.printStackTrace();
	            }
	        }
	        providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks.finishBroadcast();
	    }

	  /**
		 * lan服务重启的问题,系统内的是否满足重启wifi服务
		 */
	  public boolean isBeginingSatisfied() {
			// Returns true only when the counter is 0 or below and Wi-Fi is enabled and connected.
			// For example, at the initial value 1 it returns false, and after a shutdown sets the
			// counter to 0 on a connected network it returns true.
			if (systemWifiCount.intValue() > 0
					|| !CommonModelUtil.isWifiEnableAndConnected(providerRemoteService)) {
				return false;
			}
			return true;
		}
	    
	  /**
		 * 设置是否休眠的时候软件retain wifi网络
		 * @param isAcquireLock TURE 表示拿锁    false 表示释放锁
		 */
		public void keepOrReleaseWifiLock(boolean isAcquireLock) {
			synchronized (this) {
				if (isAcquireLock) {
					// The lock is created only while the LAN check passes and is not reference
					// counted, so one release frees it. wifiLockCounter does the counting instead.
					if (wifiLock == null && lanCheckConnect) {
						WifiManager wifiManager = (WifiManager) providerRemoteService
								.getSystemService(Context.WIFI_SERVICE);
						if (wifiManager != null) {
							wifiLock = wifiManager.createWifiLock(TAG);
							wifiLock.setReferenceCounted(false);
						}
					}
					if (lanCheckConnect) {
						if (wifiLock != null && !wifiLock.isHeld()) {
							wifiLock.acquire();
						}
						// Counts each acquire even when the lock is already held. Two acquires
						// leave 2, and the first release only lowers it to 1 and keeps the lock.
						wifiLockCounter.incrementAndGet();
					}
				} else if (wifiLockCounter.decrementAndGet() <= 0 && wifiLock != null) {
					// Releasing counts down; the last release frees the held lock and drops it.
					if (wifiLock.isHeld()) {
						wifiLock.release();
					}
					wifiLock = null;
				}
				// A release with nothing acquired takes the counter to -1. This resets it to 0 so
				// the next acquire counts from 1.
				if (wifiLockCounter.get() < 0) {
					wifiLockCounter.getAndSet(0);
				}
			}
		}
		public AtomicBoolean getAutoWanServerLogin() {
			return autoWanServerLogin;
		}

	   
}
