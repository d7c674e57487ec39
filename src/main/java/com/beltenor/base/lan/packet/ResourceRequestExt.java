/*
 * Describes a page request for one file type. The caller sets the start index, the page size, the
 * type as numeric text, and optional filter and sqlSelect strings, and payloadToXML writes all
 * five as items. getFileType turns the stored text back into a FileType and falls back to unknown.
 */
package com.beltenor.base.lan.packet;

import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.util.IgrsTag;

/**
 * LAN resource browse request (av/browse): a page of one file type.
 */
public class ResourceRequestExt extends TopCommonPacketExtension {

	private int startIndex;
	private int pageSize;
	// numeric FileType value
	private String type;
	private String filter;
	private String sqlSelect;

	public ResourceRequestExt() {
		super(IgrsTag.QUERY, IgrsTag.RESOURCE_REQUEST);
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getSqlSelect() {
		return sqlSelect;
	}

	public void setSqlSelect(String sqlSelect) {
		this.sqlSelect = sqlSelect;
	}

	/**
	 * null or non-numeric text gives unknown, while " 2 " is trimmed and looked up as 2 through
	 * getFileTypeByValue.
	 */
	public IgrsType.FileType getFileType() {
		if (type == null) {
			return IgrsType.FileType.unknown;
		}
		try {
			return IgrsType.FileType.getFileTypeByValue(Integer.parseInt(type.trim()));
		} catch (NumberFormatException e) {
			return IgrsType.FileType.unknown;
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		// Unset ints go out as "0" and null strings as empty elements, so all five items are
		// always present.
		addSingleItem(buf, "startIndex", String.valueOf(startIndex));
		addSingleItem(buf, IgrsTag.pageSize, String.valueOf(pageSize));
		addSingleItem(buf, IgrsTag.type, type);
		addSingleItem(buf, "filter", filter);
		addSingleItem(buf, "sqlSelect", sqlSelect);
		return buf.toString();
	}
}
