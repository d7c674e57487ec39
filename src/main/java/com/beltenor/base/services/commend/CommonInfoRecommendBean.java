/*
 * Holds the content id, group id and file type of a recommended media item, plus an optional
 * receiving device. It names the query child in the SEND_VEDIO_REROUCE namespace, writes cid, gid
 * and the numeric type as its payload, and reads the same three items back through readItem.
 * Across a Parcel it carries to, receiveDeviceId, cid, gid and the type value, in that order.
 */
package com.beltenor.base.services.commend;

import android.os.Parcel;
import android.os.Parcelable;

import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * A media item recommended to a terminal; sent as the payload of a playto IQ, in the same
 * layout as ResourceMultiMediaPacketExtension (cid, gid, type).
 */
public class CommonInfoRecommendBean extends BaseNetWorkInfoBean {

	private String receiveDeviceId;
	private String cid;
	private String gid;
	/**
	 * Starts as unknown and must stay non-null, since payloadToXML and writeToParcel call
	 * getTypeValue on it.
	 */
	private IgrsType.FileType playType = IgrsType.FileType.unknown;

	/**
	 * @return the receiving device id, or null to send to getTo()
	 */
	public String getReceiveDeviceId() {
		return receiveDeviceId;
	}

	public void setReceiveDeviceId(String receiveDeviceId) {
		this.receiveDeviceId = receiveDeviceId;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public void setPlayType(IgrsType.FileType playType) {
		this.playType = playType;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.SEND_VEDIO_REROUCE;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		if (IgrsTag.cid.equals(tag)) {
			cid = parser.nextText();
		} else if (IgrsTag.gid.equals(tag)) {
			gid = parser.nextText();
		} else if (IgrsTag.type.equals(tag)) {
			try {
				// The text is trimmed before parsing, so " 2 " works. A non-numeric value makes
				// parseInt throw NumberFormatException, which is caught below.
				playType = IgrsType.FileType.getFileTypeByValue(Integer.parseInt(parser.nextText().trim()));
			} catch (NumberFormatException e) {
				// keep the previous type
			}
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, IgrsTag.cid, cid);
		addSingleItem(buf, IgrsTag.gid, gid);
		// The type goes out as its int value, for example the value of unknown when no type was
		// ever set or read.
		addSingleItem(buf, IgrsTag.type, String.valueOf(playType.getTypeValue()));
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		dest.writeString(receiveDeviceId);
		dest.writeString(cid);
		dest.writeString(gid);
		// The type is parcelled as its int value and turned back into a FileType by
		// getFileTypeByValue in readFromParcel.
		dest.writeInt(playType.getTypeValue());
	}

	@Override
	public void readFromParcel(Parcel source) {
		// Must read in exactly the order writeToParcel wrote: to, receiveDeviceId, cid, gid, type.
		to = source.readString();
		receiveDeviceId = source.readString();
		cid = source.readString();
		gid = source.readString();
		playType = IgrsType.FileType.getFileTypeByValue(source.readInt());
	}

	public static final Parcelable.Creator<CommonInfoRecommendBean> CREATOR = new Parcelable.Creator<CommonInfoRecommendBean>() {
		@Override
		public CommonInfoRecommendBean createFromParcel(Parcel source) {
			CommonInfoRecommendBean bean = new CommonInfoRecommendBean();
			bean.readFromParcel(source);
			return bean;
		}

		@Override
		public CommonInfoRecommendBean[] newArray(int size) {
			return new CommonInfoRecommendBean[size];
		}
	};
}
