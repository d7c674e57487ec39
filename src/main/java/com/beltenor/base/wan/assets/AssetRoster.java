package com.beltenor.base.wan.assets;

import android.content.ContentValues;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.beltenor.base.services.callbacks.IPickupNetFriendsCallBack;
import com.beltenor.base.wan.DefaultAssetEntityListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Cache of the logged-in account's roster (friends and bound devices) with their presence, and
 * the roster operations. Each entry is a ContentValues keyed by the lower-case bare JID:
 * jid, name, subscribeType (RosterPacket.ItemType name), onOffline (Boolean) and, while online,
 * fullName (the full JID of the available resource).
 */
public class AssetRoster {

	public enum EntityType {
		device, user
	}

	public enum EntityOperaterType {
		unknown, add, delete, update
	}

	private static final String DEVICE_GROUP = "my devices";

	private final Map<String, ContentValues> cache = new ConcurrentHashMap<String, ContentValues>();

	private final DefaultAssetEntityListener assetEntityListener = new DefaultAssetEntityListener();

	private volatile XMPPConnection connection;

	private volatile Roster roster;

	private final RosterListener rosterListener = new RosterListener() {

		@Override
		public void entriesAdded(Collection<String> addresses) {
			notifyEntries(addresses, EntityOperaterType.add);
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			notifyEntries(addresses, EntityOperaterType.update);
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			notifyEntries(addresses, EntityOperaterType.delete);
		}

		@Override
		public void presenceChanged(Presence presence) {
			// Presence from a JID outside the roster is ignored; a full JID is reduced to its bare
			// form first.
			RosterEntry entry = entryOf(presence.getFrom());
			if (entry != null) {
				ContentValues v = update(entry);
				assetEntityListener.presenceChanged(presence, v, EntityOperaterType.update, typeOf(entry));
			}
		}
	};

	/** Updates the cache for roster changes and tells the listener, devices and users apart. */
	private void notifyEntries(Collection<String> addresses, EntityOperaterType op) {
		List<String> deviceJids = new ArrayList<String>();
		List<String> userJids = new ArrayList<String>();
		List<ContentValues> devices = new ArrayList<ContentValues>();
		List<ContentValues> users = new ArrayList<ContentValues>();
		for (String address : addresses) {
			ContentValues v = null;
			boolean device = false;
			// A deleted entry is no longer in the roster, so only the "#" prefix marks it a
			// device; a device known only by its "my devices" group is reported as a user here.
			if (op == EntityOperaterType.delete) {
				v = cache.remove(keyOf(address));
				device = isDeviceName(StringUtils.parseName(address));
			} else {
				RosterEntry entry = entryOf(address);
				if (entry != null) {
					v = update(entry);
					device = typeOf(entry) == EntityType.device;
				}
			}
			// Deleted addresses that were never cached, and added or updated ones the roster no
			// longer knows, are left out of every list.
			if (v != null) {
				(device ? deviceJids : userJids).add(address);
				(device ? devices : users).add(v);
			}
		}
		if (op == EntityOperaterType.add) {
			assetEntityListener.devicesAdded(deviceJids, devices);
			assetEntityListener.usersAdded(userJids, users);
		} else if (op == EntityOperaterType.update) {
			assetEntityListener.devicesUpdated(deviceJids, devices);
			assetEntityListener.usersUpdated(userJids, users);
		} else {
			assetEntityListener.devicesDeleted(deviceJids, devices);
			assetEntityListener.usersDeleted(userJids, users);
		}
	}

	/**
	 * Fills the cache from the connection's roster and follows its changes until destroyCache().
	 */
	public void attach(XMPPConnection conn) {
		// The fields are set before the cache is filled, so update() can read presence from this
		// roster.
		Roster r = conn.getRoster();
		connection = conn;
		roster = r;
		// The listener goes on before the walk, so a change arriving meanwhile is not lost; at
		// worst an entry is rebuilt twice.
		r.addRosterListener(rosterListener);
		for (RosterEntry entry : r.getEntries()) {
			update(entry);
		}
	}

	/**
	 * Forgets the cache and stops following the roster (the connection is closed).
	 */
	public void destroyCache() {
		Roster r = roster;
		// Cleared before the listener is removed, so a callback still running finds no roster and
		// adds nothing.
		roster = null;
		connection = null;
		if (r != null) {
			r.removeRosterListener(rosterListener);
		}
		cache.clear();
	}

	/**
	 * The cached values of a bare (or full) JID, null when it is not in the roster.
	 */
	public ContentValues getRosterEntrys(String bareJid) {
		if (bareJid == null) {
			return null;
		}
		return cache.get(keyOf(bareJid));
	}

	public Map<String, ContentValues> getRosterEntrysMap() {
		// A copy, so the caller can iterate while roster events change the cache.
		return new HashMap<String, ContentValues>(cache);
	}

	/**
	 * The roster's devices or users; name is the local part, domain the server.
	 */
	public Collection<? extends UserDeviceEntity> getDeviceOrUserList(EntityType type) {
		List<UserDeviceEntity> list = new ArrayList<UserDeviceEntity>();
		// Reads the live roster, not the cache; empty while not attached.
		Roster r = roster;
		if (r == null) {
			return list;
		}
		for (RosterEntry entry : r.getEntries()) {
			if (typeOf(entry) == type) {
				String domain = StringUtils.parseServer(entry.getUser());
				UserDeviceEntity entity = type == EntityType.device ? new DeviceAsset(domain) : new AssetUser(domain);
				entity.setName(StringUtils.parseName(entry.getUser()));
				list.add(entity);
			}
		}
		return list;
	}

	/**
	 * Removes a friend or a bound device from the roster; the caller sends the reply.
	 */
	public void removeUserOrDevice(UserDeviceEntity entity, Message reply) throws XMPPException {
		Roster r = requireRoster();
		RosterEntry entry = r.getEntry(entity.toJid());
		if (entry == null) {
			throw new XMPPException("not in the roster: " + entity.toJid());
		}
		// The roster's IllegalStateException is wrapped so callers handle one exception type.
		try {
			r.removeEntry(entry);
		} catch (IllegalStateException e) {
			throw new XMPPException(e);
		}
	}

	/**
	 * Binds a device: adds it to the group "my devices" and asks for its presence. The reply gets
	 * what=34 with arg1 2000, or 2001 on failure.
	 */
	public void bindFronterDevice(DeviceAsset device, Messenger reply) {
		int code = 2000;
		// Any failure, including no roster, is reported as 2001 rather than thrown.
		try {
			requireRoster().createEntry(device.toJid(), device.getName(), new String[] { DEVICE_GROUP });
		} catch (Exception e) {
			e.printStackTrace();
			code = 2001;
		}
		// Without a reply messenger the outcome is only logged.
		if (reply != null) {
			Message msg = Message.obtain();
			msg.what = 34;
			msg.arg1 = code;
			try {
				reply.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void addNetFriends(AssetUser user, String nick, String[] groups) throws XMPPException {
		try {
			requireRoster().createEntry(user.toJid(), nick, groups);
		} catch (IllegalStateException e) {
			throw new XMPPException(e);
		}
	}

	/**
	 * Renames a friend; a name without domain is taken on the connection's server.
	 */
	public void updateFriends(String user, String nick) throws XMPPException {
		Roster r = requireRoster();
		XMPPConnection conn = connection;
		// A bare name gets the connection's service name, so "name" becomes "name@" plus that
		// service name.
		if (user != null && user.indexOf('@') < 0 && conn != null) {
			user = user + "@" + conn.getServiceName();
		}
		RosterEntry entry = user == null ? null : r.getEntry(user);
		if (entry == null) {
			throw new XMPPException("not in the roster: " + user);
		}
		try {
			entry.setName(nick);
		} catch (IllegalStateException e) {
			throw new XMPPException(e);
		}
		// Smack renames the entry at once and reports no change for the server's push
		update(entry);
	}

	public void registerProxyIPickupNetFriendsCallBack(IPickupNetFriendsCallBack callBack) {
		assetEntityListener.registerIPickupNetFriendsCallBack(callBack);
	}

	public void unregisterProxyIPickupNetFriendsCallBack(IPickupNetFriendsCallBack callBack) {
		assetEntityListener.unregisterIPickupNetFriendsCallBack(callBack);
	}

	private Roster requireRoster() throws XMPPException {
		Roster r = roster;
		if (r == null) {
			throw new XMPPException("not connected");
		}
		return r;
	}

	private RosterEntry entryOf(String address) {
		Roster r = roster;
		if (r == null || address == null) {
			return null;
		}
		return r.getEntry(StringUtils.parseBareAddress(address));
	}

	/** Rebuilds and caches the values of one entry. */
	private ContentValues update(RosterEntry entry) {
		// The key is lowercased but the jid value keeps the roster's case; "#TV1@Srv/res" is
		// cached under "#tv1@srv".
		ContentValues v = new ContentValues();
		String bare = StringUtils.parseBareAddress(entry.getUser());
		v.put("jid", bare);
		v.put("name", entry.getName());
		v.put("subscribeType", entry.getType().name());
		Roster r = roster;
		Presence presence = r == null ? null : r.getPresence(bare);
		boolean online = presence != null && presence.isAvailable();
		v.put("onOffline", online);
		// fullName is present only while online, because a new values object is built on every
		// update.
		if (online && presence.getFrom() != null) {
			v.put("fullName", presence.getFrom());
		}
		cache.put(keyOf(bare), v);
		return v;
	}

	private static String keyOf(String jid) {
		return StringUtils.parseBareAddress(jid).toLowerCase();
	}

	private static boolean isDeviceName(String localpart) {
		return localpart != null && localpart.startsWith("#");
	}

	private static EntityType typeOf(RosterEntry entry) {
		// A device is a local part starting with "#" or an entry in the "my devices" group.
		if (isDeviceName(StringUtils.parseName(entry.getUser()))) {
			return EntityType.device;
		}
		for (RosterGroup group : entry.getGroups()) {
			if (DEVICE_GROUP.equals(group.getName())) {
				return EntityType.device;
			}
		}
		return EntityType.user;
	}
}
