/*
 * Connects this app to the IGRS base service and returns its TV peers. PadInit starts the provider
 * service and asks the proxy manager to connect, and the outcome arrives as a message on
 * netConnectHandler. On success the listener runs the setup steps: start the LAN service, register
 * notifyHandler, fetch both services, register iConnectionCallback and read the LAN state. On
 * failure the process is killed. When the LAN state changes, iConnectionCallback restarts native
 * discovery and raises wifichanged for that time, which DeviceService polls before it builds its
 * list.
 */
package com.dorbeNex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.beltenor.base.IProviderExporterService;
import com.beltenor.base.IgrsBaseConnectListener;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.appcallbacks.IConnectionCallback;
import com.beltenor.base.lan.IgrsLanInfo;
import com.beltenor.base.lan.beans.LanServiceBean;
import com.beltenor.base.services.lantransfer.IgrsBaseExporterLanService;

import java.util.ArrayList;
import java.util.List;

public class IGRSDeviceInterface {
	/**
	 * Singleton proxy manager; every call into the IGRS base goes through it.
	 */
	private IgrsBaseProxyManager igrsBaseProxyManager = IgrsBaseProxyManager.getInstance();
	private Context mcontext;
	private IgrsBaseConnectListener igrsBaseConnectListener = null;
	private IgrsBaseExporterLanService igrsBaseExporterLanService;
	private IProviderExporterService iProviderExporterService;
	private boolean serverConnecting = false;
	public boolean lanNetworkConnect = false;
	public boolean internetConnect = false;
	/**
	 * Reused on every getIGRSDevice call and returned directly, so callers hold this same object.
	 */
	ArrayList<IGRSDeviceInfo> igrsdeviceList=new ArrayList<IGRSDeviceInfo>();
	/**
	 * True only while onConnectionLanChanged is restarting native discovery.
	 */
	public boolean wifichanged=false;
	
    public void PadInit(Context c) {
    	mcontext=c;
    	// Setting the package makes this action resolve to a service inside this app.
    	Intent intent = new Intent("com.beltenor.base.IProviderExporterService").setPackage(c.getPackageName());
		mcontext.startService(intent);
		try {    		
            Log.i("dls:DeviceService", "connectToIgrsBaseService  try================");
    		// The connection result is delivered to netConnectHandler, using arg2 set to
    		// SERVICE_CONNECT_SUCCESS or SERVICE_CONNECT_FAILURE.
    		igrsBaseProxyManager.connectToIgrsBaseService(mcontext, netConnectHandler);
    		
		} catch (RemoteException e) {
            Log.i("dls:DeviceService", "connectToIgrsBaseService  catch================");
			// A RemoteException is turned into a failure message, so netConnectHandler takes the
			// same kill path as a failure reported by the proxy.
			Message msg = new Message();
        	msg.arg2 = GlobalControl.SERVICE_CONNECT_FAILURE;
			netConnectHandler.sendMessage(msg);
		}
        Log.i("dls:DeviceService", "connectToIgrsBaseService  out================");
		// The listener is assigned after the connect request; if a success message is handled
		// before this point, netConnectHandler finds it null and only logs.
		igrsBaseConnectListener = new IgrsBaseConnectListener() {
            @Override
            public void onServiceConnected() {
                // step 1: close or start igrslan service
                closeOrstartLanBaseService(47);
                // step 2:init handler to receive server data callback
                initHandlerCallBack();
                // step3:get lanNetworkService to operate  lanNetWork
                try {
                    // Returning here without a LAN service also skips steps 4 and 5, so no
                    // connection callback is registered and lanNetworkConnect is not read.
                    igrsBaseExporterLanService = igrsBaseProxyManager.getLanNetWorkService();
                    if (null == igrsBaseExporterLanService) {
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }
                // step4:get iProviderExporterService
                try {
                    iProviderExporterService = igrsBaseProxyManager.getConnectService();
                    if (iProviderExporterService != null) {
                        // Registering this callback is what lets LAN changes restart native
                        // discovery.
                        iProviderExporterService.registerConnectionCallback(iConnectionCallback);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // step5:get lanNetWorking status
                try {
                	if (iProviderExporterService != null) {
                		lanNetworkConnect = iProviderExporterService.isLanNetWorkConnecting();
                	}
                    
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onServiceDisconnected() {
            }
		};
        Log.i("dls:DeviceService", "connectToIgrsBaseService  111111");
    }

    /**
     * Unbinds from the IGRS base using the context stored by PadInit, so PadInit must have run
     * first.
     */
    public void PadUnInit() {
    	igrsBaseProxyManager.unBindOndestry(mcontext);
    	
    }
    
    //start receive data from igrs server
    private void initHandlerCallBack() {
        // Routes results published under this address to notifyHandler, which only logs them.
        igrsBaseProxyManager.registerIgrsProxyResultConnectHandler(
                "http://www.igrs.org/relocalAddress", notifyHandler);
    }
    
    /**
     * Sends a request to start the LAN service with the given action code and factory fields; no
     * reply handler is passed.
     */
    public void closeOrstartLanBaseService(int operatorAction) {
        LanServiceBean lanServiceBean = new LanServiceBean();
        lanServiceBean.setStartLanService(true);
        lanServiceBean.setOperterAction(operatorAction);
        lanServiceBean.setFactoryId("hisense");
        lanServiceBean.setFactoryName("hisense");       
        igrsBaseProxyManager.sendQueryBaseBean(lanServiceBean, null, null);
    }
    
    /**
     * Starts the base service by action only if no running service has the class name
     * ProviderRemoteService. Only the first 30 running services are checked, so one further down
     * the list counts as not running.
     */
    public void startIgrsBaseService() {
        // 取得activity管理器
        ActivityManager activityManager = (ActivityManager) mcontext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // 延伸出系统的正在运行的服务
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(30);
        boolean isServiceFound = IgrsBaseServiceIsStart(serviceList, "com.beltenor.base.ProviderRemoteService");
        if (!isServiceFound) {
        	mcontext.startService(new Intent("com.beltenor.base").setPackage(mcontext.getPackageName()));
            Log.i("dls:DeviceService", "start ProviderRemoteService");
        }     
    }
    
    /**
     * Linear scan that returns true at the first service whose component class name equals
     * className.
     */
    private boolean IgrsBaseServiceIsStart(List<ActivityManager.RunningServiceInfo> serviceList, String className) {
        for (int i = 0; i < serviceList.size(); i++) {
            // 通过循环,提取当前运行的服务中组件名等于className的Service().
            if (className.equals(serviceList.get(i).service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * On SERVICE_CONNECT_SUCCESS, runs the listener's setup steps. On SERVICE_CONNECT_FAILURE,
     * kills this process, so the log line after it does not get a chance to run. Any other arg2
     * value is only logged.
     */
    private Handler netConnectHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.i("dls:DeviceService", "notifyHandler0000:"+msg.arg2);
            if (msg.arg2 == GlobalControl.SERVICE_CONNECT_SUCCESS) {
                if (igrsBaseConnectListener != null) {
                    igrsBaseConnectListener.onServiceConnected();
                    Log.i("dls:DeviceService", "notifyHandler1111111");
                } else {
                    Log.i("dls:DeviceService", "igrsBaseConnectListener is null");
                }
            } else if (msg.arg2 == GlobalControl.SERVICE_CONNECT_FAILURE) {
            	android.os.Process.killProcess(android.os.Process.myPid());
            	Log.i("dls:DeviceService", "notifyHandler2222222");
            }
        }
    };
    
    private Handler notifyHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Without braces the condition guards only the log call, so this handler does nothing
            // but log.
            if(msg.what==GlobalControl.LOCAL_DEVICE_LIST_REFRESH)
            Log.i("dls:DeviceService", "notifyHandler" );
        }

    };
    
    /**
     * Called by the remote service over binder; each method only records state, except the LAN
     * change, which restarts discovery.
     */
    private IConnectionCallback iConnectionCallback = new IConnectionCallback.Stub() {

        @Override
        public void onConnectionChanged(boolean connected) throws RemoteException {
            serverConnecting = connected;
        }

        @Override
        public void onRunningException(boolean isSupported)
                throws RemoteException {
        }

        @Override
        public void serviceLoadingFinish() throws RemoteException {
        }

        @Override
        public void onConnectionInternetChanged(
                boolean internetConnectStatus) throws RemoteException {
            internetConnect = internetConnectStatus;
        }

        @Override
        public void onConnectionLanChanged(boolean lanConnectStatus) throws RemoteException {
        	lanNetworkConnect = lanConnectStatus;
            Log.i("dls:DeviceService:", "wificonnect changed========lanNetworkConnect:"+lanNetworkConnect );
        	// wifichanged brackets the restart: Uninit, then Init, then StartDiscovery.
        	// getXmlDeviceList waits on this flag so it does not read the device list mid-restart.
        	wifichanged=true;
        	jni_discovery.Uninit();
    	    jni_discovery.Init();
    		jni_discovery.StartDiscovery();
    		wifichanged=false;
        }
    };
    
    /**
     * Clears the shared list, then fills it with a host and service name for each friend whose
     * device type is tv. A missing LAN service, an empty friends list or a RemoteException leaves
     * it empty. An earlier returned reference is the same object, so it is emptied and refilled
     * too.
     */
    public ArrayList<IGRSDeviceInfo> getIGRSDevice(){
    	if(igrsdeviceList.size()>0)igrsdeviceList.clear();
    	try {
    		IgrsBaseExporterLanService lanService = igrsBaseProxyManager.getLanNetWorkService();
    		List<IgrsLanInfo> friends = lanService == null ? null : lanService.getFriendsList();
    		
    		if(friends != null && friends.size() > 0){
    		    Log.i("dls:DeviceService===============:", "searching igrsinfo2222===size:"+friends.size());
    		    for (IgrsLanInfo igrsLanInfo : friends) {
    		    	if (igrsLanInfo.getDeviceType() == IgrsType.DeviceType.tv) {
    		    		IGRSDeviceInfo igrsdeviceinfo=new IGRSDeviceInfo();
    		            Log.i("dls:DeviceService-getIgrsLanInfo===============:", "2222:"+igrsLanInfo.getHost());
    					igrsdeviceinfo.host=igrsLanInfo.getHost();
    					igrsdeviceinfo.serviceName=igrsLanInfo.getServiceName();
    					igrsdeviceList.add(igrsdeviceinfo);				
    				} 
    		     }
    		}

        	}catch (RemoteException e) {
        		e.printStackTrace();
        	}
   	return igrsdeviceList;	
    }    
}
