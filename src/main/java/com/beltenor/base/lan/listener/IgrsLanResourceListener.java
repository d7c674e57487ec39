package com.beltenor.base.lan.listener;

import com.beltenor.base.android.util.ResourceInfo;

import java.util.List;

/**
 * Receives a resource list asked of a LAN device; the list is empty when no answer came in time.
 */
public interface IgrsLanResourceListener {

	/**
	 * The list may be empty, so check it before reading items.
	 */
	void processResource(List<ResourceInfo> resources);
}
