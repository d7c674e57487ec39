/*
 * Asks a version service over HTTP for the latest release of a named app and reports whether it is
 * newer than the running version. The constructor fixes the query URL. isCurrentVersionCheck runs
 * the GET and hands the reply body to PullParserServerUtil together with this object. It then
 * reads hostVersion and compares it part by part with currentVersion.
 */
package com.beltenor.base.common;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 用来校验网络上最新版本信息
 */
public class StackProtocolCheck {

	public String hostAddress;
	public String hostVersion;
	public String fileName;
	public int fileSize = 0;
	private String currentVersion;

	public StackProtocolCheck(String hostUrl, String softVersion, String projectName) {
		super();		
		this.hostAddress = hostUrl;		
		this.currentVersion = softVersion;
		// Example: hostUrl "H" and project "app" give "H/VersionQuery?appName=app"; projectName is
		// appended as is, without URL encoding.
		this.hostAddress = hostAddress+"/"+"VersionQuery?appName="+projectName;
	}

	public boolean isCurrentVersionCheck() {
		boolean canUpdate = false;
		HttpParams httpParameters = new BasicHttpParams();
		  //设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParameters,30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		    HttpGet request = new HttpGet(hostAddress);
		try {
			HttpResponse response = httpClient.execute(request);

			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity()); // 得到返回的字符串
				PullParserServerUtil.parserVersionFromXMl(result, this);		
				// A null hostVersion, or one of five characters or fewer, leaves canUpdate false.
				if ((hostVersion != null && (hostVersion.length() > 5) )){					
					// Compared part by part, numbers as numbers ("1.10.0" is after "1.9.0"), other
					// parts lexically and case-insensitively.
					String[] host = hostVersion.split("\\."), current = currentVersion.split("\\.");
					int compare = 0;
					for (int i = 0; compare == 0 && i < Math.max(host.length, current.length); i++) {
						// Missing parts count as "0", so "1.2" against "1.2.0" compares equal and
						// gives false.
						String h = i < host.length ? host[i] : "0", c = i < current.length ? current[i] : "0";
						// If either side is not all digits the comparison is textual: "10" against
						// "9a" is negative because '1' sorts before '9'.
						compare = h.matches("\\d+") && c.matches("\\d+") ? Long.compare(Long.parseLong(h), Long.parseLong(c))
								: h.compareToIgnoreCase(c);
					}
					if (compare > 0) {
							canUpdate = true;
					}else if (compare  <  0) {
						canUpdate = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return canUpdate;
	}
}
