package com.beltenor.base.pakects.extensions;

import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.util.IgrsTag;

/**
 * TV info exchange (av/AAA-info): a request (request=true) is answered with the same extension
 * holding request=false and the TV's user id.
 */
public class RequestTVInfoExt extends TopCommonPacketExtension {

	private boolean request;
	private String userId;
	private String fileType;

	public RequestTVInfoExt() {
		super(IgrsTag.QUERY, IgrsTag.GET_TV_INFO);
	}

	public boolean isRequest() {
		return request;
	}

	public void setRequest(boolean request) {
		this.request = request;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		// Written as "true" or "false" so the peer can tell a request from an answer.
		addSingleItem(buf, IgrsTag.requestOrRepsonse, String.valueOf(request));
		addSingleItem(buf, IgrsTag.userid, userId);
		// fileType goes out under the generic type tag, and a null becomes an empty element.
		addSingleItem(buf, IgrsTag.type, fileType);
		return buf.toString();
	}
}
