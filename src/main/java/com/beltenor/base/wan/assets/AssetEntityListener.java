/*
 * Receives roster changes as parallel collections: in each call the address at position i belongs
 * to the values at position i, as AssetRoster's notifyEntries builds them, with devices and users
 * in separate calls.
 */
package com.beltenor.base.wan.assets;

import android.content.ContentValues;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

/**
 * Receives the changes of the roster cache, split into devices and users.
 */
public interface AssetEntityListener {

	void devicesAdded(Collection<String> addresses, Collection<ContentValues> devices);

	void devicesDeleted(Collection<String> addresses, Collection<ContentValues> devices);

	void devicesUpdated(Collection<String> addresses, Collection<ContentValues> devices);

	void usersAdded(Collection<String> addresses, Collection<ContentValues> users);

	void usersDeleted(Collection<String> addresses, Collection<ContentValues> users);

	void usersUpdated(Collection<String> addresses, Collection<ContentValues> users);

	/**
	 * values is the freshly rebuilt cache entry of the sender's bare JID; AssetRoster passes
	 * update as the operation.
	 */
	void presenceChanged(Presence presence, ContentValues values, AssetRoster.EntityOperaterType type,
			AssetRoster.EntityType entityType);
}
