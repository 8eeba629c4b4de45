/*
 * Gathers device facts for the LongTooth layer: a subnet broadcast address from Wi-Fi DHCP data, a
 * machine id cached in private shared preferences, and a log bridge, all read through the Context
 * given at construction.
 */
package xpod.longtooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

class DeviceInfo{	
	
	private Context context;
	
	DeviceInfo(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Returns one address, the Wi-Fi broadcast address or, if computing it throws, the local host;
	 * the list is empty only when both fail.
	 */
	public List<InetAddress> getLocalAddresses(){
		List<InetAddress> list = new ArrayList<InetAddress>();
		try{
			WifiManager myWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();
	        int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask )
	       | ~ myDhcpInfo.netmask;

	        byte[] quads = new byte[4];
	        for (int k = 0; k < 4; k++){
	        	quads[k] = (byte) (broadcast >> (k * 8));
	        }
	        list.add(InetAddress.getByAddress(quads));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		if(list.size() == 0){
			try{
				list.add(InetAddress.getLocalHost());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return list;

	}
	
	/**
	 * Checks the cached id, then the telephony id, then the Wi-Fi MAC; stores the first non-blank
	 * one, else returns null so later calls retry.
	 */
	public String getMachineId()
	{
		final SharedPreferences settings = context.getSharedPreferences( 
                "lt_machine_id",  
                Context.MODE_PRIVATE);
		String deviceId = settings.getString("id", "");
		if(deviceId == null || deviceId.trim().length() == 0){
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm!=null){
				deviceId = tm.getDeviceId();
			}
			
	    	if(deviceId == null || deviceId.trim().length() == 0){
	    		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    		if(wifi!=null){
	    			deviceId = wifi.getConnectionInfo().getMacAddress();
	    		}
	    	}
	    	
			if(deviceId != null && deviceId.trim().length() > 0){
				SharedPreferences.Editor editor = context.getSharedPreferences( 
			                "lt_machine_id",  
			                Context.MODE_PRIVATE).edit(); 
			        editor.putString("id", deviceId); 
			        editor.commit();
			}else{
				deviceId = null;
			}
		}		    	
		return deviceId;    	
	}	

	/**
	 * Writes to the Android log only at Logger level DEBUG or above; Logger.debug always receives
	 * the message.
	 */
	public void logMessage(String msg) {
		if(Logger.getLoggerLevel()>=Logger.DEBUG){
			Log.i("LongTooth",msg);
		}
		Logger.debug("LongTooth", msg);	
    }
}
