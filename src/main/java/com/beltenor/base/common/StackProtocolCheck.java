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
		// The query address is built from the base url passed in, so hostAddress ends as base +
		// "/VersionQuery?appName=" + projectName.
		this.hostAddress = hostAddress+"/"+"VersionQuery?appName="+projectName;
	}

	public boolean isCurrentVersionCheck() {
		boolean canUpate = false;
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
				// Versions of five characters or fewer, or a missing version, leave the result
				// false without comparing.
				if ((hostVersion != null && (hostVersion.length() > 5) )){					
					// The comparison is lexical and case-insensitive, not numeric, so "1.10.0"
					// sorts before "1.9.0".
					if (hostVersion.compareToIgnoreCase(currentVersion) > 0) {
							canUpate = true;
					}else if (hostVersion.compareToIgnoreCase(currentVersion)  <  0) {
						canUpate = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canUpate;
	}
}
