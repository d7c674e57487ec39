package com.beltenor.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.beltenor.base.ProviderRemoteService;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network, storage and naming helpers of the base stack.
 */
public class CommonModelUtil {

	/** Wi-Fi is switched on and the Wi-Fi network is connected. */
	public static boolean isWifiEnableAndConnected(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing system service counts as not connected.
		if (wifiManager == null || connectivityManager == null || !wifiManager.isWifiEnabled())
			return false;
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/**
	 * The Wi-Fi address, else the first site-local IPv4 address of an interface that is up, else
	 * null.
	 */
	public static InetAddress getInetAddress() {
		Context context = ProviderRemoteService.getAroundApplicatinContext();
		try {
			if (context != null) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
					// WifiInfo gives the address as an int with the first byte lowest.
					int ip = wifiManager.getConnectionInfo().getIpAddress();
					// 0 means Wi-Fi has no address; the interface scan follows.
					if (ip != 0) {
						// E.g. ip 0x0100A8C0 gives bytes C0, A8, 00, 01, which is 192.168.0.1.
						return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8),
								(byte) (ip >> 16), (byte) (ip >> 24) });
					}
				}
			}
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp())
					continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Site-local means 10/8, 172.16/12 or 192.168/16; loopback and IPv6 addresses
					// are skipped.
					if (address instanceof Inet4Address && address.isSiteLocalAddress())
						return address;
				}
			}
		} catch (Exception e) {
			// Any failure here gives null.
			e.printStackTrace();
		}
		return null;
	}

	/** External storage is mounted for reading and writing. */
	public static boolean SDCardCanUse() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** URL-encodes each segment of the path in UTF-8, keeping the '/' separators. */
	public static String encodePath(String path) throws UnsupportedEncodingException {
		// The limit -1 keeps empty segments, so leading and trailing '/' survive.
		String[] segments = path.split("/", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < segments.length; i++) {
			if (i > 0)
				sb.append('/');
			// URLEncoder turns a space into '+', so it becomes %20; a literal '+' is %2B. E.g.
			// "/my dir/a+b.mp3" gives "/my%20dir/a%2Bb.mp3".
			sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
		}
		return sb.toString();
	}

	public static boolean hasLength(String text) {
		return text != null && text.length() > 0;
	}

	/** Splits a comma-separated suffix list, e.g. ".mp3,.jpg"; null or "" gives an empty list. */
	public static List<String> getAccessFilterBySuffix(String filter) {
		List<String> suffixes = new ArrayList<String>();
		if (filter == null)
			return suffixes;
		// Items are trimmed and blank ones dropped, so ".mp3, ,.jpg" gives [".mp3", ".jpg"].
		for (String item : filter.split(",")) {
			if (item.trim().length() > 0)
				suffixes.add(item.trim());
		}
		return suffixes;
	}

	public static String getBareJIDName(String name, String host) {
		// A null name or host becomes the text "null".
		return name + "@" + host;
	}

	/** The full JID of a user's device: name@host/devicetv; without a host, the name itself. */
	public static String getFullDeviceName(String jid, String host) {
		if (host == null)
			return jid;
		return jid + "@" + host + "/devicetv";
	}
}
