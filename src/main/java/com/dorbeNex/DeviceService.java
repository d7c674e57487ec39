/*
 * Serves other processes over a binder call with an XML list of nearby devices, built from two
 * sources. One is a string from native discovery in jni_discovery, with records split by '#' and
 * fields by '&'. The other is the TV list that IGRSDeviceInterface reads from the IGRS LAN
 * service. Native records come first, and any IGRS entry that matches one by host or service name
 * is dropped. The IGRS entries left over are added with fixed capability values chosen by model
 * name. Discovery starts on the first request made while Wi-Fi is connected, and onDestroy stops
 * and uninitializes it.
 */
package com.dorbeNex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class DeviceService extends Service {
	/**
	 * Last XML produced by getXmlDeviceList; it is static, so every instance of the service shares
	 * it.
	 */
	private static String m_deviceList="";
	/**
	 * Link to the IGRS base service; getIGRSDevice supplies the TV entries, and its wifichanged
	 * flag is polled before building the list.
	 */
	IGRSDeviceInterface myinterface=new IGRSDeviceInterface();
	/**
	 * After the first request this refers to the same ArrayList that myinterface keeps internally,
	 * so removals made here also change that list.
	 */
	ArrayList<IGRSDeviceInfo> igrsdeviceList=new ArrayList<IGRSDeviceInfo>();
	Intent intent=new Intent();
	boolean iswifiopen=false;
	/**
	 * Set once discovery and PadInit have run, so later requests do not initialize them again.
	 */
	boolean isInit=false;

	 @Override
	    public void onCreate() {
	        super.onCreate();
	        Log.i("dls:DeviceService", "start service 3rd_02");
	        if(iswifiopen){
	        	isInit=true;
	        	myinterface.PadInit(this);
	        	jni_discovery.Init();
	        	jni_discovery.StartDiscovery();
	        	if(igrsdeviceList.size()>0)igrsdeviceList.clear();
	        }
	        
	    }
	    
	    /**
	     * Scans every entry from getAllNetworkInfo and returns true at the first one whose type
	     * name is "WIFI" and is connected; returns false when the manager or the array is null.
	     */
	    public boolean isWiFiActive() {  
	    	boolean result=false;    	
		    ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);	      
		    if (connectivity != null) {  
		        NetworkInfo[] infos = connectivity.getAllNetworkInfo();  
		        if (infos != null) {  
		            for (NetworkInfo ni : infos) {  
		                if (ni.getTypeName().equals("WIFI") && ni.isConnected()) {      
		                    	result=true;
		                   break;
		                }  
		            }  
		        }  
		    }
		  
		    return result;  
		} 
	
		/**
		 * Synchronized so concurrent binder calls build the list one at a time, since they share
		 * igrsdeviceList and m_deviceList. Returns the XML document and also stores it in
		 * m_deviceList.
		 */
		public synchronized String getXmlDeviceList(){
	      Log.d("dls:DeviceService", "===========getXmlDeviceList: " );
	      // Wi-Fi state is read fresh on every request; the second isWiFiActive call on the next
	      // line only feeds the log.
	      iswifiopen=isWiFiActive();
	      Log.i("dls:DeviceService","isWiFiActive:"+isWiFiActive());
	      if(iswifiopen){
	    	  // Discovery starts on the first request with Wi-Fi; a Wi-Fi change restarts it
	    	  // (onConnectionLanChanged).
	    	  if(!isInit){
	    		  isInit=true;
	    		  myinterface.PadInit(this);
	    		  jni_discovery.Init();
	    		  jni_discovery.StartDiscovery();
	    		  if(igrsdeviceList.size()>0)igrsdeviceList.clear();
	    	  }
	    	  // Waits while onConnectionLanChanged is restarting discovery: retrytime goes 1, 2,
	    	  // 3, 4 after each one-second sleep and the loop breaks at 4, so it waits at most
	    	  // about four seconds.
	    	  int retrytime=0;
	    	  while((myinterface.wifichanged)){
	    		  Log.d("dls:DeviceService", "wifi change wait " );
	    		  SystemClock.sleep(1000);
	    		  retrytime++;
	    		  if(retrytime>3)break;
	    		 
	    	  }
	    	  // Clearing here also empties myinterface's list once the two share it; getIGRSDevice
	    	  // refills that same list and returns it.
	    	  if(igrsdeviceList.size()>0)igrsdeviceList.clear();
	          igrsdeviceList=myinterface.getIGRSDevice();
	           Log.d("dls:DeviceService", "===========igrsdeviceList size333333: " +igrsdeviceList.size());
	          String deviceInfo=null;
	          String [] splitStrArray;
	          ArrayList<String> saveIpList=new ArrayList<String>();
	          StringBuffer bf = new StringBuffer();
	          bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	          bf.append("<Device_list>");
	          Log.i("dls:DeviceService","11111");
	          String deviceList=jni_discovery.getDeviceList();
	          
	          Log.d("dls:DeviceService", "deviceList "+deviceList );
	          // Index 0 is skipped, so any text before the first '#' is ignored; for "#A#B" the
	          // split gives ["", "A", "B"] and only A and B are parsed.
	          splitStrArray = deviceList.split("#");
	          for(int i=1;i<splitStrArray.length;i++){
	        	  deviceInfo=splitStrArray[i];
	        	  String [] deviceArray=deviceInfo.split("&");
	        	  Log.i("dls:DeviceService", "deviceInfo length: "+deviceArray.length);
	        	  // Field layout: 0 ip, 1 type/name, 2 playertype, 3 screenswitch, 4 irsupport, 5
	        	  // tv2padtype, 6 sourceinfo, 7 pad2tvtype, 8 to 12 extended types. Records with
	        	  // fewer than seven fields are logged and skipped.
	        	  if(deviceArray.length<7){
	        		  Log.e("dls:DeviceService", "get device list error: "+deviceArray.length );
	        		  continue;
	        	  }else{
	        		  int version=0;
	        		  String igrstype="0";
	        		  // Only a record with exactly 13 fields sets version 3 and gets its extended
	        		  // fields 8 to 12 copied; lengths 8 to 12 get zeros for those.
	        		  if(deviceArray.length==13){
	        			  version=3;
	        		  }
	        		  String igrsname=deviceArray[1];
	        		  String pad2tvType="1";
	        		  // With exactly seven fields there is no field 7, so pad2tvType keeps its
	        		  // default "1".
	        		  if(deviceArray.length==7){
	        			  Log.e("dls:DeviceService", "deviceinfo num: "+deviceArray.length);
	        		  }else{
	        			  pad2tvType=deviceArray[7];
	        		  }
	        		  
	        		  // A matching IGRS entry is removed so the leftover loop below does not emit
	        		  // the same device twice. A host match also marks the device as IGRS and
	        		  // takes its alias from the IGRS service name. A match on service name only
	        		  // removes the entry and keeps the native alias and igrstype "0".
	        		  if(igrsdeviceList.size()>0){
		        		  for(int j=0;j<igrsdeviceList.size();j++){
		        			  IGRSDeviceInfo igrsdeviceinfo=igrsdeviceList.get(j); 
		        			  Log.i("dls:DeviceService", "igrsdeviceinfo.host:"+igrsdeviceinfo.host+" ,deviceInfo"+deviceArray[0]);
		        			  if(igrsdeviceinfo.host.equals(deviceArray[0])){
		        				  Log.i("dls:DeviceService", "remove:"+igrsdeviceinfo.host);
		        				  igrstype="1";
		        				  igrsname=igrsdeviceinfo.serviceName;
		        				  // After remove(j), j steps back, so the entry that moved into
		        				  // slot j is compared against this record too.
		        				  igrsdeviceList.remove(j--);
		        			  }else if(igrsdeviceinfo.serviceName.equals(deviceArray[1])){
		        				  igrsdeviceList.remove(j--);
		        			  }
		        		  }	
		        	  }
	        		  
	        		  bf.append("<Device>");
		        	  bf.append("<ip>"+escapeXml(deviceArray[0])+"</ip>");
		        	  saveIpList.add(deviceArray[0]);
		        	  bf.append("<alias>"+escapeXml(igrsname)+"</alias>");
		        	  bf.append("<type>");
		        	  // The type is field 1 without its last two characters, so a 7-character name
		        	  // gives its first 5. A name of two characters or fewer leaves the element
		        	  // empty.
		        	  if(deviceArray[1].length()-2>0){
		        		  bf.append(escapeXml(deviceArray[1].substring(0, deviceArray[1].length()-2)));
		        	  }
		        	  bf.append("</type>");
		              bf.append("<sourceinfo>"+escapeXml(deviceArray[6])+"</sourceinfo>");
		              bf.append("<playertype>"+escapeXml(deviceArray[2])+"</playertype>");
		              bf.append("<screenswitch>"+escapeXml(deviceArray[3])+"</screenswitch>");
		              bf.append("<irsupport>"+escapeXml(deviceArray[4])+"</irsupport>");
		              bf.append("<tv2padtype>"+escapeXml(deviceArray[5])+"</tv2padtype>");
		              bf.append("<pad2tvtype>"+escapeXml(pad2tvType)+"</pad2tvtype>");
		              // Not escaped because igrstype is only ever "0" or "1".
		              bf.append("<igrstype>"+igrstype+"</igrstype>");
		        	  if(version==3){
		        		  bf.append("<remotectrltype>"+escapeXml(deviceArray[8])+"</remotectrltype>");
		        		  bf.append("<inputmethodtype>"+escapeXml(deviceArray[9])+"</inputmethodtype>");
		        		  bf.append("<tvconvergencetype>"+escapeXml(deviceArray[10])+"</tvconvergencetype>");
		        		  bf.append("<gamectrltype>"+escapeXml(deviceArray[11])+"</gamectrltype>");
		        		  bf.append("<voicectrltype>"+escapeXml(deviceArray[12])+"</voicectrltype>");
		        	  }else{
		        		  bf.append("<remotectrltype>"+0+"</remotectrltype>");
		        		  bf.append("<inputmethodtype>"+0+"</inputmethodtype>");
		        		  bf.append("<tvconvergencetype>"+0+"</tvconvergencetype>");
		        		  bf.append("<gamectrltype>"+0+"</gamectrltype>");
		        		  bf.append("<voicectrltype>"+0+"</voicectrltype>");
		        	  }
		              bf.append("</Device>");
	        	  }  			
	          }
	          //deal left data
	          for(int j=0;j<igrsdeviceList.size();j++){
	        	  Log.e("dls:DeviceService", "deal left  igrsdeviceList:"+igrsdeviceList.size());
	        	  IGRSDeviceInfo igrsdeviceinfo=igrsdeviceList.get(j); 
	        	  String ip="";
	        	  String alias="";
	        	  String type="0";
	        	  String sourceinfo="";
	        	  String playertype="";
	        	  String screenswitch="";
	        	  String irsupport="";
	        	  String tv2padtype="";
	        	  String pad2tvtype="";
	        	  String igrstype="";
	        	  if(igrsdeviceinfo.serviceName.contains("TVK560")||
	        			  igrsdeviceinfo.serviceName.contains("TVK580")||
	        			  igrsdeviceinfo.serviceName.contains("TVK520")){
	        		  ip=igrsdeviceinfo.host;
	        		  alias=igrsdeviceinfo.serviceName;
	        		  sourceinfo="ATV:0;DTV:1;VIDEO1:2;VIDEO2:3;YPbPr:4;HDMI1:5;HDMI2:6;HDMI3:7;VGA:8";
	        		  playertype="2";
	        		  screenswitch="1";
	        		  irsupport="0";
	        		  tv2padtype="3";
	        		  pad2tvtype="1";
	        		  igrstype="1";
	        	  }else if(igrsdeviceinfo.serviceName.contains("TVXT770")){
	        	  //XT770
	        		  ip=igrsdeviceinfo.host;
	        		  alias=igrsdeviceinfo.serviceName;
	        		  sourceinfo="ATV:0;DTV:1;VIDEO1:2;VIDEO2:3;YPbPr:4;HDMI1:5;HDMI2:6;HDMI3:7;VGA:8";
	        		  playertype="0";
	        		  screenswitch="1";
	        		  irsupport="1";
	        		  tv2padtype="1";
	        		  pad2tvtype="1";
	        		  igrstype="1";
	        	  }else if(igrsdeviceinfo.serviceName.contains("TVXT710")){
	        	  //XT710
	        		  ip=igrsdeviceinfo.host;
	        		  alias=igrsdeviceinfo.serviceName;
	        		  sourceinfo="ATV:0;DTV:1;VIDEO1:2;VIDEO2:3;YPbPr:4;HDMI1:5;HDMI2:6;HDMI3:7;VGA:8;DMP:9";
	        		  playertype="1";
	        		  screenswitch="1";
	        		  irsupport="1";
	        		  tv2padtype="1";
	        		  pad2tvtype="1";
	        		  igrstype="1";
	        	  }else if(igrsdeviceinfo.serviceName.contains("PX2000")){
	        	  //PX2000
	        		  ip=igrsdeviceinfo.host;
	        		  alias=igrsdeviceinfo.serviceName;
	        		  sourceinfo="AV IN:0;HDMI IN:1";
	        		  playertype="2";
	        		  screenswitch="0";
	        		  irsupport="0";
	        		  tv2padtype="3";
	        		  pad2tvtype="1";
	        		  igrstype="1";
	        	  }else{
	        		  ip=igrsdeviceinfo.host;
	        		  alias=igrsdeviceinfo.serviceName;
	        		  sourceinfo="ATV:0;DTV:1;VIDEO1:2;VIDEO2:3;YPbPr:4;HDMI1:5;HDMI2:6;HDMI3:7;VGA:8;DMP:9";
	        		  playertype="0";
	        		  screenswitch="0";
	        		  irsupport="0";
	        		  tv2padtype="0";
	        		  pad2tvtype="0";
	        		  igrstype="1";
	        	  }
	        	  bf.append("<Device>");
	        	  bf.append("<ip>"+escapeXml(ip)+"</ip>");
	        	  saveIpList.add(ip);
	        	  bf.append("<alias>"+escapeXml(alias)+"</alias>");
	        	  // Only ip and alias come from the remote entry and are escaped; the other values
	        	  // are literals from the branches above, and type is always "0".
	        	  bf.append("<type>"+type+"</type>");
	        	  bf.append("<sourceinfo>"+sourceinfo+"</sourceinfo>");
	        	  bf.append("<playertype>"+playertype+"</playertype>");
	        	  bf.append("<screenswitch>"+screenswitch+"</screenswitch>");
	        	  bf.append("<irsupport>"+irsupport+"</irsupport>");
	        	  bf.append("<tv2padtype>"+tv2padtype+"</tv2padtype>");
	        	  bf.append("<pad2tvtype>"+pad2tvtype+"</pad2tvtype>");
	        	  bf.append("<igrstype>"+igrstype+"</igrstype>");
	        	  String remotectrltype="0";
	        	  String inputmethodtype="0";
	        	  String tvconvergencetype="0";
	        	  String gamectrltype="0";
	        	  String voicectrltype="0";
	        	  bf.append("<remotectrltype>"+remotectrltype+"</remotectrltype>");
        		  bf.append("<inputmethodtype>"+inputmethodtype+"</inputmethodtype>");
        		  bf.append("<tvconvergencetype>"+tvconvergencetype+"</tvconvergencetype>");
        		  bf.append("<gamectrltype>"+gamectrltype+"</gamectrltype>");
        		  bf.append("<voicectrltype>"+voicectrltype+"</voicectrltype>");
	        	  bf.append("</Device>");
	          }
	          bf.append("</Device_list>");
	          m_deviceList = bf.toString();
	          Log.d("dls:DeviceService:deviceList:", m_deviceList );	
	      	}else{
	    	  // Without Wi-Fi an empty Device_list is returned, and discovery is neither started
	    	  // nor queried.
	    	  StringBuffer bfempty = new StringBuffer();
	          bfempty.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	          bfempty.append("<Device_list>");
	          bfempty.append("</Device_list>");
	          m_deviceList = bfempty.toString();
	          Log.d("dls:DeviceService:deviceList:", m_deviceList );
	      }
	          return m_deviceList;
	}

	/**
	 * Returns null for null, which the string concatenations above would print as "null";
	 * otherwise TextUtils.htmlEncode escapes the XML-special characters.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return TextUtils.htmlEncode(value);
	}
	 @Override
	    public void onDestroy() {
	        Log.i("dls:DeviceService:", "onDestroy");
	        jni_discovery.StopDiscovery();
	        jni_discovery.Uninit();
	        super.onDestroy();
	        
	    }

	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new stub, but every stub calls into this same service instance.
		return new UserServiceImpl();
	}
	
    /**
     * Binder implementation of IDeviceService; getUsers returns the device XML rather than user
     * data.
     */
    public class UserServiceImpl extends IDeviceService.Stub {
    	
		@Override
		public String getUsers() throws RemoteException {
			return getXmlDeviceList();
		}

	}
    
}
