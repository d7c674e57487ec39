/*
 * Builds the resource list reply as a packet extension. Callers add ResourceInfo lists, and the
 * base toXML wraps payloadToXML, which turns each entry into a resource element with seven child
 * items.
 */
package com.beltenor.base.lan.packet;

import com.beltenor.base.android.util.ResourceInfo;
import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.util.IgrsTag;

import java.util.ArrayList;
import java.util.List;

/**
 * LAN resource list reply (av/resources): one &lt;resource&gt; item per file.
 */
public class ResourceReplyExt extends TopCommonPacketExtension {

	private List<ResourceInfo> resourceList = new ArrayList<ResourceInfo>();

	public ResourceReplyExt() {
		super(IgrsTag.QUERY, IgrsTag.RESOURCE_REPLY);
	}

	/**
	 * A null list is ignored, and entries are appended, so adding the same list twice duplicates
	 * them.
	 */
	public void addResourceAllInfo(List<ResourceInfo> list) {
		if (list != null) {
			resourceList.addAll(list);
		}
	}

	/**
	 * Returns the live list, so changes the caller makes show up in the next payloadToXML.
	 */
	public List<ResourceInfo> getResourceList() {
		return resourceList;
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		for (ResourceInfo info : resourceList) {
			buf.append('<').append(IgrsTag.resource).append('>');
			addSingleItem(buf, IgrsTag.name, info.getName());
			addSingleItem(buf, IgrsTag.path, info.getPath());
			addSingleItem(buf, IgrsTag.url, info.getUrl());
			addSingleItem(buf, IgrsTag.size, String.valueOf(info.getSize()));
			// info.getType() is dereferenced here, so each entry needs a non-null type, and the
			// type goes out as its numeric value.
			addSingleItem(buf, IgrsTag.type, String.valueOf(info.getType().getTypeValue()));
			addSingleItem(buf, IgrsTag.isdirectory, String.valueOf(info.isDirectory()));
			addSingleItem(buf, IgrsTag.title, info.getTitle());
			buf.append("</").append(IgrsTag.resource).append('>');
		}
		// An empty list yields an empty payload, so the reply is just the bare query element.
		return buf.toString();
	}
}
