/*
 * Holds a request to offer a local file to a remote user. The path and user child tags are read by
 * readItem and written back by payloadToXML. The Parcel methods carry to, the path and the jid,
 * and readFromParcel must read them in exactly that order.
 */
package com.beltenor.base.jingle.beans;

import android.os.Parcel;

import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * Request to offer a local file to a remote user over the P2P proxy (jingle/transfer_file).
 */
public class JingleFileTransferBean extends BaseNetWorkInfoBean {

	private String transferFilePath;
	private String remoteUserJid;

	/**
	 * @return the file's path, or null when the request named none
	 */
	public String getTransferFilePath() {
		return transferFilePath;
	}

	public String getRemoteUserJid() {
		return remoteUserJid;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.JINGLE_TRANFER_FILE;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		if (IgrsTag.path.equals(tag)) {
			// Text is kept as received, without trimming, so surrounding whitespace stays part of
			// the path or jid.
			transferFilePath = parser.nextText();
		} else if (IgrsTag.user.equals(tag)) {
			remoteUserJid = parser.nextText();
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		// Both items are passed even when null; what addSingleItem does with a null value decides
		// the output.
		addSingleItem(buf, IgrsTag.path, transferFilePath);
		addSingleItem(buf, IgrsTag.user, remoteUserJid);
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as readFromParcel below: to, transferFilePath, remoteUserJid. Changing one
		// side alone swaps the path and the jid.
		dest.writeString(to);
		dest.writeString(transferFilePath);
		dest.writeString(remoteUserJid);
	}

	@Override
	public void readFromParcel(Parcel source) {
		to = source.readString();
		transferFilePath = source.readString();
		remoteUserJid = source.readString();
	}
}
