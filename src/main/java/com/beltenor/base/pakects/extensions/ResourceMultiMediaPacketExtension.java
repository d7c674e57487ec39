/*
 * Carries a media recommendation as a packet extension of eight string fields, each set and read
 * through plain accessors and written by payloadToXML as one flat item. Every field is text,
 * including size, offset and type, so the sender formats numbers and the receiver parses them.
 */
package com.beltenor.base.pakects.extensions;

import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.util.IgrsTag;

/**
 * Media recommend extension (av/playto): one flat item per field.
 */
public class ResourceMultiMediaPacketExtension extends TopCommonPacketExtension {

	private String cid;
	private String gid;
	private String imgurl;
	private String offset;
	private String title;
	// numeric FileType value
	private String type;
	private String filesize;
	private String playNow;

	public ResourceMultiMediaPacketExtension() {
		super(IgrsTag.QUERY, IgrsTag.SEND_VEDIO_REROUCE);
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getOffset() {
		return offset;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public String getPlayNow() {
		return playNow;
	}

	public void setPlayNow(String playNow) {
		this.playNow = playNow;
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		// All eight items are written in this fixed order even when unset, and a null field
		// becomes an empty element, so a receiver sees every tag.
		addSingleItem(buf, IgrsTag.cid, cid);
		addSingleItem(buf, IgrsTag.gid, gid);
		addSingleItem(buf, IgrsTag.imgurl, imgurl);
		addSingleItem(buf, IgrsTag.OFFSET, offset);
		addSingleItem(buf, IgrsTag.title, title);
		addSingleItem(buf, IgrsTag.type, type);
		addSingleItem(buf, IgrsTag.filesize, filesize);
		// playNow is written under the playWay tag.
		addSingleItem(buf, IgrsTag.playWay, playNow);
		return buf.toString();
	}
}
