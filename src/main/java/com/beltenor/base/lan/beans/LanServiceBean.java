/*
 * Holds the LAN service start/stop request and its state reply as six payload items. Incoming XML
 * reaches readItem one start tag at a time through the base fromXML. Booleans go through
 * Boolean.parseBoolean, and the two integer fields go through parseInt, which keeps the old value
 * on bad text. payloadToXML always writes all six items, and the Parcel pair copies to plus the
 * six fields in one fixed order that both methods must share.
 */
package com.beltenor.base.lan.beans;

import android.os.Parcel;

import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * LAN service switch and state query (lan_running_state). operterAction: 47 start, 48 stop.
 * replyPreBeginLanService: 200 executing, 201 running, 202 stopped.
 */
public class LanServiceBean extends BaseNetWorkInfoBean {

	private boolean startLanService;
	private int operterAction;
	private String factoryId;
	private String factoryName;
	private boolean requestLanRunning;
	private int replyPreBeginLanService;

	public boolean isStartLanService() {
		return startLanService;
	}

	public void setStartLanService(boolean startLanService) {
		this.startLanService = startLanService;
	}

	public int getOperterAction() {
		return operterAction;
	}

	public void setOperterAction(int operterAction) {
		this.operterAction = operterAction;
	}

	public void setFactoryId(String factoryId) {
		this.factoryId = factoryId;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public boolean isRequestLanRunning() {
		return requestLanRunning;
	}

	public void setReplyPreBeginLanService(int replyPreBeginLanService) {
		this.replyPreBeginLanService = replyPreBeginLanService;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.GET_LAN_RUNNING_STATE;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		if (IgrsTag.openLanService.equals(tag)) {
			startLanService = Boolean.parseBoolean(parser.nextText().trim());
		} else if (IgrsTag.lanServiceOperator.equals(tag)) {
			// A non-numeric operator keeps the value already held, e.g. "x" leaves 47 as 47, while
			// " 48 " becomes 48 after trimming.
			operterAction = parseInt(parser.nextText(), operterAction);
		} else if (IgrsTag.factoryID.equals(tag)) {
			factoryId = parser.nextText();
		} else if (IgrsTag.factoryName.equals(tag)) {
			factoryName = parser.nextText();
		} else if (IgrsTag.lanRunningState.equals(tag)) {
			requestLanRunning = Boolean.parseBoolean(parser.nextText().trim());
		} else if (IgrsTag.lanServiceStatus.equals(tag)) {
			replyPreBeginLanService = parseInt(parser.nextText(), replyPreBeginLanService);
		}
	}

	/**
	 * Trims and parses the text, and on NumberFormatException returns previous instead of
	 * throwing, so one bad element doesn't abort the whole read.
	 */
	private static int parseInt(String text, int previous) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return previous;
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, IgrsTag.openLanService, String.valueOf(startLanService));
		addSingleItem(buf, IgrsTag.lanServiceOperator, String.valueOf(operterAction));
		addSingleItem(buf, IgrsTag.factoryID, factoryId);
		addSingleItem(buf, IgrsTag.factoryName, factoryName);
		addSingleItem(buf, IgrsTag.lanRunningState, String.valueOf(requestLanRunning));
		// Ints are written as decimal text, so an unset status goes out as "0".
		addSingleItem(buf, IgrsTag.lanServiceStatus, String.valueOf(replyPreBeginLanService));
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		// Booleans are stored as 1 or 0 ints, and readFromParcel treats any nonzero int as true.
		dest.writeInt(startLanService ? 1 : 0);
		dest.writeInt(operterAction);
		dest.writeString(factoryId);
		dest.writeString(factoryName);
		dest.writeInt(requestLanRunning ? 1 : 0);
		dest.writeInt(replyPreBeginLanService);
	}

	@Override
	public void readFromParcel(Parcel source) {
		// Reads must mirror writeToParcel's order exactly (to, start flag, operator, factory id,
		// factory name, running flag, status), or every later field shifts.
		to = source.readString();
		startLanService = source.readInt() != 0;
		operterAction = source.readInt();
		factoryId = source.readString();
		factoryName = source.readString();
		requestLanRunning = source.readInt() != 0;
		replyPreBeginLanService = source.readInt();
	}
}
