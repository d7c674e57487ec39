/*
 * Sends account and device registration, removal and password-change requests to a remote REST
 * server as URL-encoded form POSTs and returns the HTTP status code, and looks up a device's full
 * host name with an XML GET. One shared instance holds the server host, both ports and the HTTP
 * client. One of the initServerConfig overloads must run first, because the POST helpers and the
 * lookup read those fields directly. Each public request method builds a name/value list from the
 * asset's getters and hands it to execute, which attaches the list as the request body and sends
 * it with fixed timeouts.
 */
package com.beltenor.base.wan;

import android.content.SharedPreferences;
import android.util.Xml;

import com.beltenor.base.android.util.TaskEngine;
import com.beltenor.base.wan.assets.AssetUser;
import com.beltenor.base.wan.assets.DeviceAsset;
import com.beltenor.base.wan.assets.HttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccountAccessManager {

    private static Logger logger = Logger
            .getLogger(AccountAccessManager.class.getName());
    /**
     * Created eagerly when the class loads; with the private constructor, getInstance is the only
     * way to reach it, so the host, ports and client set once are seen by every caller.
     */
    private static AccountAccessManager accountAccessManager = new AccountAccessManager();
    private HttpClient client;

    private String host;
    private int httpPort;
    private int httpsPort;
    private TaskEngine taskEngine = TaskEngine.getInstance();

    private final String userRegisterUrl = "/rest/v1/user/register.xml";
    private final String deviceRegisterUrl = "/rest/v1/device/register.xml";

    private final String userRemoveUrl = "/rest/v1/user/remove.xml";
    private final String deviceRemoveUrl = "/rest/v1/device/remove.xml";

    private final String userModifyUrl = "/rest/v1/user/modify.xml";
    private final String deviceModifyUrl = "/rest/v1/device/modify.xml";

    /**
     * Query path for the host-name lookup; unlike the POST paths, it is fetched over plain HTTP on
     * httpPort.
     */
    private final String path = "/rest/v1/igrsid.xml";

    private AccountAccessManager() {
    }

    public static AccountAccessManager getInstance() {
        return accountAccessManager;
    }

    /**
     * Stores the endpoint but builds the client only the first time: a later call with other ports
     * updates the host and port fields yet keeps the client made for the first ports. Exceptions
     * from the factory propagate to the caller.
     */
    public void initServerConfig(String host, int httpPort, int httpsport)
            throws Exception {
        this.host = host;
        this.httpPort = httpPort;
        this.httpsPort = httpsport;
        if (client == null)
            client = HttpClientFactory.getInstance(httpPort, httpsport);
    }

    /**
     * Reads the endpoint from preferences, falling back to the built-in defaults when a key is
     * absent, and replaces the client. Returns false if the factory throws a key-management or
     * algorithm error; by then host and ports are already overwritten, while the previous client
     * is kept.
     */
    public boolean initServerConfig(SharedPreferences mPreferences) {
        boolean success = false;
        host = mPreferences.getString("httpServer",
                "account.server.example");
        httpPort = mPreferences.getInt("httpPort",
                8080);
        httpsPort = mPreferences.getInt("httpsPort",
                8843);
        try {
            client = HttpClientFactory.getInstance(httpPort, httpsPort);
            success = true;
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return success;

    }

    /**
     * Sends the form fields name, password and domain; the URL carries the configured httpsPort
     * explicitly.
     */
    public int register(AssetUser user) throws IOException {
        HttpPost httpPost = new HttpPost("https://" + host + ":" + httpsPort
                + userRegisterUrl);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", user.getName()));
        params.add(new BasicNameValuePair("password", user.getPassword()));
        params.add(new BasicNameValuePair("domain", user.getDomain()));
        return execute(httpPost, params);
    }

    /**
     * Sends the identity fields plus the verification code and the device info: the type as its
     * enum constant name, the vendor code and the model. device.getInfo() must not be null, or
     * building the list throws before anything is sent.
     */
    public int register(DeviceAsset device) throws IOException {
        HttpPost httpPost = new HttpPost("https://" + host + deviceRegisterUrl);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("name", device.getName()));
        params.add(new BasicNameValuePair("password", device.getPassword()));
        params.add(new BasicNameValuePair("domain", device.getDomain()));
        params.add(new BasicNameValuePair("verifycode", device.getVerifyCode()));
        params.add(new BasicNameValuePair("type", device.getInfo().getType()
                .name()));
        params.add(new BasicNameValuePair("vendor", device.getInfo()
                .getVendorCode()));
        params.add(new BasicNameValuePair("model", device.getInfo().getModel()));
        return execute(httpPost, params);
    }

    /**
     * Removal authenticates with name and password only; the result is the server's status code.
     */
    public int remove(AssetUser user) throws IOException {
        HttpPost httpPost = new HttpPost("https://" + host + userRemoveUrl);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", user.getName()));
        params.add(new BasicNameValuePair("password", user.getPassword()));
        return execute(httpPost, params);
    }

    public int remove(DeviceAsset device) throws IOException {
        HttpPost httpPost = new HttpPost("https://" + host + deviceRemoveUrl);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", device.getName()));
        params.add(new BasicNameValuePair("password", device.getPassword()));
        return execute(httpPost, params);
    }

    /**
     * Changes a device's password and resubmits its info; the field names here are camelCase
     * (currentPassword, newPassword, verifyCode), unlike the hyphenated names modifyUser sends.
     */
    public int modify(DeviceAsset device) throws IOException {
        HttpPost httpPost = new HttpPost("https://" + host + deviceModifyUrl);
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("name", device.getName()));
        params.add(new BasicNameValuePair("currentPassword", device
                .getPassword()));
        params
                .add(new BasicNameValuePair("newPassword", device
                        .getNewPassword()));
        params.add(new BasicNameValuePair("verifyCode", device.getVerifyCode()));
        params.add(new BasicNameValuePair("type", device.getInfo().getType()
                .name()));
        params.add(new BasicNameValuePair("model", device.getInfo().getModel()));
        params.add(new BasicNameValuePair("vendor", device.getInfo()
                .getVendorCode()));
        return execute(httpPost, params);
    }

    /**
     * The user's old password goes out as current-password and getPassword as new-password, so the
     * AssetUser must already hold the new password when this is called.
     */
    public int modifyUser(AssetUser user) throws IOException {
        HttpPost httpPost = new HttpPost("https://" + host + userModifyUrl);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", user.getName()));
        params.add(new BasicNameValuePair("current-password", user
                .getOldPassword()));
        params
                .add(new BasicNameValuePair("new-password", user.getPassword()));

        return execute(httpPost, params);

    }

    /**
     * Shared by every POST method: encodes the pairs as UTF-8 form data, sets 5000 ms connect and
     * read timeouts on the shared client's parameters, sends the request and returns the status
     * line's code. The timeouts stay set for later requests, including the GET lookup. Network
     * failures surface as IOException, and a null client throws NullPointerException.
     */
    private int execute(HttpPost post, List<NameValuePair> params)
            throws IOException {
        int statusCode = 200;
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
                    "UTF-8");
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
            post.setEntity(entity);
            HttpResponse response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return statusCode;
    }

    public HttpClient getClient() {
        return client;
    }

    public void setClient(HttpClient client) {
        this.client = client;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getHttport() {
        return httpPort;
    }

    public void setHttport(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    /**
     * Asks the server for the full host name that belongs to a device id. Returns null when no
     * client exists, the status is not 200, the reply has no name element, or an exception occurs
     * before one is read. deviceId must not be null, since trim runs before the try block.
     */
    public String queryfullHostName(String deviceId) {
        String fullHostName = null;
        if (client == null) {
            return fullHostName;
        }
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("igrsid", deviceId.trim()));
        URI uri;
        int statusCode;
        try {
            uri = URIUtils.createURI("http", host, httpPort, path, URLEncodedUtils.format(qparams, "UTF-8"), null);
            HttpGet httpget = new HttpGet(uri);
            HttpResponse response = client.execute(httpget);
            statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (statusCode == 200) {
                InputStream is = entity.getContent();
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(is, "UTF-8");
                    int eventType = parser.getEventType();
                    // Walks every parse event; each start tag named name, in any letter case,
                    // overwrites the result, so with several name elements the last one wins.
                    // nextText leaves the parser on that element's end tag before next() advances.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (name.equalsIgnoreCase("name")) {
                                    fullHostName = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }

                        eventType = parser.next();
                    }

                    is.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
            // Frees the response body whatever the status, including after a parse error, so the
            // connection is released.
            entity.consumeContent();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fullHostName;
    }

}
