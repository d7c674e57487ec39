/*
 * Posts a cloud sign-in form and returns the raw response body. The server address and ports come
 * from the setting_infos preferences with built-in defaults, and the client comes from
 * HttpClientFactory with 5 s connect and read timeouts. The client's connection manager is shut
 * down on every exit path. Any failure, including a non-200 status, surfaces as
 * NetworkErrorException.
 */
package com.beltenor.base.lenovo.netdesk;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.wan.assets.HttpClientFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * Signs in to the cloud service: POST http://httpServer:httpPort/rest/v1/cloud/login.json with
 * the form fields name and password; the answer is JSON text holding "token".
 */
public class LenAccessCloudManager {

	private static final String LOGIN_PATH = "/rest/v1/cloud/login.json";

	/**
	 * Returns the body text on status 200, and the caller has to pull the token out of it.
	 */
	public String loginCloud(String user, String password) throws NetworkErrorException {
		Context context = ProviderRemoteService.getAroundApplicatinContext();
		// Fails before any network work when there is no application context or no user name.
		if (context == null || user == null || user.length() == 0) {
			throw new NetworkErrorException("no cloud account configured");
		}
		SharedPreferences preferences = context.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
		String host = preferences.getString("httpServer", "account.server.example");
		int httpPort = preferences.getInt("httpPort", 8080);
		int httpsPort = preferences.getInt("httpsPort", 8843);
		HttpClient client = null;
		try {
			client = HttpClientFactory.getInstance(httpPort, httpsPort);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
			HttpPost post = new HttpPost("http://" + host + ":" + httpPort + LOGIN_PATH);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name", user));
			// A null password is sent as an empty field rather than left out.
			params.add(new BasicNameValuePair("password", password == null ? "" : password));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check, and a missing entity gives "" rather than
			// an exception.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status != 200) {
				throw new NetworkErrorException("cloud sign-in answered " + status);
			}
			return body;
		} catch (NetworkErrorException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkErrorException(e);
		} finally {
			if (client != null) {
				// Runs after both success and failure, releasing the client's connections once the
				// body has been read.
				client.getConnectionManager().shutdown();
			}
		}
	}
}
