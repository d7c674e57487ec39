package com.beltenor.base.util;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteCallbackList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.filter.PacketFilter;

/**
 * A RemoteCallbackList that keeps, for each callback, the packet filters it was registered with.
 * Filters are kept by the callback's binder, since each remote call brings a new proxy.
 */
public class FilteredCallbackList<E extends IInterface> extends RemoteCallbackList<E> {

	/**
	 * Guarded by its own monitor, which register and unregister also hold.
	 */
	private final Map<IBinder, List<PacketFilter>> filters = new HashMap<IBinder, List<PacketFilter>>();

	/** Registers the callback (if new) and adds the filter to it; false if the list refuses it. */
	public boolean register(E callback, PacketFilter filter) {
		synchronized (filters) {
			// False when the list was killed or the callback's process has died.
			if (!register(callback))
				return false;
			IBinder binder = callback.asBinder();
			List<PacketFilter> list = filters.get(binder);
			if (list == null) {
				list = new ArrayList<PacketFilter>();
				filters.put(binder, list);
			}
			// A filter that is already present (by equals) is kept only once.
			if (!list.contains(filter))
				list.add(filter);
			return true;
		}
	}

	/** Removes the filter; the callback is unregistered when it has no filter left. */
	public boolean unregister(E callback, PacketFilter filter) {
		synchronized (filters) {
			IBinder binder = callback.asBinder();
			List<PacketFilter> list = filters.get(binder);
			if (list == null || !list.remove(filter))
				return false;
			// With its last filter gone, the callback leaves the list.
			if (list.isEmpty()) {
				filters.remove(binder);
				unregister(callback);
			}
			return true;
		}
	}

	/** A copy of the callback's filters, empty when it has none. */
	public List<PacketFilter> getFilters(E callback) {
		synchronized (filters) {
			List<PacketFilter> list = filters.get(callback.asBinder());
			// A copy, so callers can iterate without holding the lock.
			return list == null ? new ArrayList<PacketFilter>() : new ArrayList<PacketFilter>(list);
		}
	}

	@Override
	public void onCallbackDied(E callback) {
		synchronized (filters) {
			// Drops the filters of a dead process; RemoteCallbackList itself removes the callback.
			filters.remove(callback.asBinder());
		}
	}
}
