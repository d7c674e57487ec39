/*
 * Defines string constants used as element names, attribute names and URI-shaped identifiers for
 * messages. Each member is a public static final String initialised from a literal, so Java treats
 * it as a compile-time constant and copies the value into every class that reads it. Changing a
 * value therefore needs every user recompiled, or they keep the old text. The class has no state
 * and no methods.
 */
package com.beltenor.base.util;

/**
 * No constructor is declared, so Java supplies a public no-argument one; an instance carries
 * nothing, since every member is static.
 */
public class IgrsTag {
	public static final String igrs = "igrs";
	public static final String bookmark = "bookmark";
	public static final String program = "program";
	public static final String xmlns = "xmlns";
	public static final String message = "message";
	public static final String error = "error";
	public static final String size = "size";
	public static final String isdirectory = "isdirectory";
	public static final String currentPage = "currentPage";
	public static final String pageSize = "pageSize";
	public static final String searchWord = "searchWord";
	/**
	 * QUERY and OFFSET are upper-case field names, but their values are lower-case, like the other
	 * keys.
	 */
	public static final String QUERY = "query";
	public static final String OFFSET = "offset";
	/**
	 * The field playWay holds the text "playNow", not "playWay", so search for uses by the string
	 * value as well as by the field name.
	 */
	public static final String playWay = "playNow";
	public static final String play = "play";
	public static final String push = "push";
	public static final String result = "result";
	public static final String cid = "cid";
	public static final String status = "status";
	/**
	 * State and status are different keys ("state" versus "status"); string comparison in Java is
	 * case-sensitive, so they never match each other.
	 */
	public static final String State = "state";
	public static final String timestamp = "timestamp";
	public static final String eventId = "eventId";
	public static final String PLAYER_TYPE = "playerType";

	// iq
	public static final String iq = "iq";
	/**
	 * Only the literal value reaches other parties; the field name does not. Editing the spelling
	 * of this value changes the key that is read and written.
	 */
	public static final String requestOrRepsonse = "reuqestOrResp";
	// data
	public static final String data = "data";
	public static final String user = "user";
	public static final String username = "username";
	public static final String password = "password";
	/**
	 * password and pwd are separate keys with different values, so code that reads one will not
	 * find data stored under the other.
	 */
	public static final String pwd = "pwd";
	public static final String userid = "userid";
	public static final String owner = "owner";
	public static final String directory = "directory";
	public static final String resource = "resource";
	public static final String root = "root";
	public static final String file = "file";
	public static final String type = "type";
	public static final String title = "title";
	public static final String imgurl = "imgurl";

	public static final String url = "url";

	public static final String path = "path";

	public static final String value = "value";

	public static final String code = "code";
	// device
	public static final String device = "device";
	public static final String name = "name";
	public static final String model = "model";
	public static final String mobile = "mobile";
	public static final String factoryName = "factoryName";
	public static final String clientVersion = "clientVersion";
	public static final String ipAddress = "ipAddress";
	public static final String frequency = "frequency";
	public static final String port = "port";

	/**
	 * EPGRoot holds the upper-case "EPG", which differs from any lower-case spelling.
	 */
	public static final String EPGRoot = "EPG";
	public static final String serviceRoot = "serviceList";
	public static final String service = "service";
	public static final String serviceId = "serviceId";
	public static final String serviceName = "serviceName";
	public static final String location = "location";
	public static final String endTime = "endTime";
	public static final String startTime = "startTime";
	public static final String id = "id";

	public static final String contentProvider = "CP";
	/**
	 * Unlike the bare names around it, this value starts and ends with a slash, so joining works
	 * without extra separators: "host" + ACCESS_ADDRESS + "x" gives "host/outer/x".
	 */
	public static final String ACCESS_ADDRESS = "/outer/";
	public static final String srvaddr = "srvaddr";

	/**
	 * factoryID holds upper-case "ID", while id above holds "id"; they are two distinct keys.
	 */
	public static final String factoryID = "ID";

	public static final String srvaddr2 = "srvaddr2";

	public static final String token = "token";

	public static final String createat = "createat";

	public static final String application = "application";

	public static final String hardid = "hardid";
	
	public static final String vendor = "vendor";

	public static final String softid = "softid";

	/**
	 * This and the URI-shaped strings below are plain text; nothing in this class parses or opens
	 * them, so any character change, case included, yields a different identifier.
	 */
	public static final String LICENSE_CHECK = "http://www.igrs.org/license_check";
	
	public static final String verifycode = "verifycode";

	public static final String keyboard = "keyboard";
	
	public static final String lanRunningState = "isRunning";
	public static final String lanServiceOperator = "lanServiceOperator";
	public static final String lanServiceStatus = "lanServiceStatus";
	public static final String openLanService = "openLanService";
	public static final String day = "day";
	public static final String oldPassword = "oldPassword";
	public static final String gid = "gid";
	public static final String filesize = "filesize";
	public static final String IGRS_USER_INFO_REQUEST = "http://www.igrs.org/user/user_request";
	/**
	 * The request and response pairs from here on share a prefix and differ only in the ending.
	 * For example, EPG_CHANNEL_REQUEST ends in "-service-request" and EPG_CHANNEL_RESPONSE in
	 * "-service-response".
	 */
	public static final String EPG_CHANNEL_REQUEST = "http://www.igrs.org/av/epg-service-request";
	public static final String EPG_TV_LIST_REQUEST = "http://www.igrs.org/av/epg-info-request";

	public static final String EPG_CHANNEL_RESPONSE = "http://www.igrs.org/av/epg-service-response";
	public static final String EPG_TV_LIST_RESPONSE = "http://www.igrs.org/av/epg-info-response";

	public static final String EPG_PLAY_REQUEST = "http://www.igrs.org/av/epg-play-request";
	public static final String EPG_PALY_RESPONSE = "http://www.igrs.org/av/epg-play-response";

	public static final String TLS_URL_REQUEST = "http://www.igrs.org/av/ts-request";

	public static final String TLS_URL_RESPONSE = "http://www.igrs.org/av/ts-response";
	 
	public static final String UP_PIC_ADDRESS="http://www.igrs.org/spec2.0/extension";
	
	public static final String JINGLE_TRANFER_FILE="http://www.igrs.org/jingle/transfer_file";
	
	public static final String JINGLE_RECEIVED_FILE="http://www.igrs.org/jingle/receive_file";
	
	public static final String MEDIOCHANGE="http://www.igrs.org/lan/multiMediaChange";
	
	public static final String PUSH_MULTI_MEDIA="http://www.igrs.org/multiMediaPush";
	
	public static final String GET_TV_INFO="http://www.igrs.org/av/AAA-info";

	public static final String GET_TV_INFO_REQUEST="http://www.igrs.org/av/AAA-info_request";

	public static final String CLOSE_LAN_SERVICE="http://www.igrs.org/lan_closing_state";
	
	public static final String GET_LAN_RUNNING_STATE="http://www.igrs.org/lan_running_state";
	public static final String START_LAN_STATUS = "http://www.igrs.org/service_status_running";
	public static final String RELOCAL_ADDRESS="http://www.igrs.org/relocalAddress";
	public static final String IP_ADDRESS_CHANGED="http://www.igrs.org/ip_changed";
	public static final String IGRS_BIND_INFO_REQUEST_REPLY="http://www.igrs.org/device/request_reply";
	
	public static final String REFRESH_DISC_PACKET="http://www.igrs.org/rereshJmdnsPacket";

	public static final String SEND_VEDIO_REROUCE="http://www.igrs.org/av/playto";
	public static final String GET_LAN_CURRENT_LIST_DEVIES="http://www.igrs.org/lan_currentDevicesList";
	public static final String SHARING_DIR="http://www.igrs.org/share_dectory";
	/**
	 * "final static" and "static final" are the same modifiers in a different order, so these
	 * constants behave like the rest.
	 */
	public final static String SEND_COMMAND_CONTROL="http://www.igrs.org/av/control";
	/**
	 * playName is a plain key, not URI-shaped, even though it sits among the URI constants.
	 */
	public final static String playName="playName";
	public static final String RENAME = "http://www.igrs.org/lan/rename";
	/**
	 * The browse request and its reply do not follow the request/response ending pattern: the
	 * reply ends in "resources", so it cannot be formed by swapping one word in the request value.
	 */
	public static final String RESOURCE_REQUEST="http://www.igrs.org/av/browse";
	public static final String RESOURCE_REPLY="http://www.igrs.org/av/resources";
	public static final String USER_UPDATE_PWD="http://www.igrs.org/av/update_user_password";
	
}
