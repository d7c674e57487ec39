/*
 * Forwards presence changes from the asset roster to every registered remote friends callback,
 * passing the changed values with the two enums converted to their ordinals. The device and user
 * add, delete and update notifications are accepted and ignored. Callers subscribe and unsubscribe
 * through the register and unregister methods, which drop null arguments.
 */
package com.beltenor.base.wan;

import android.content.ContentValues;
import android.os.RemoteException;

import com.beltenor.base.services.callbacks.IPickupNetFriendsCallBack;
import com.beltenor.base.util.FilteredCallbackList;
import com.beltenor.base.wan.assets.AssetEntityListener;
import com.beltenor.base.wan.assets.AssetRoster;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

public class DefaultAssetEntityListener implements AssetEntityListener {

    final FilteredCallbackList<IPickupNetFriendsCallBack> ipickupNetFriendsCallBacks = new FilteredCallbackList<IPickupNetFriendsCallBack>();

    /**
     * Counts down from N-1 to 0 between beginBroadcast and finishBroadcast, which must stay
     * paired. A RemoteException from one callback is swallowed so the remaining callbacks still
     * get the update. Receivers must decode the two ints with the same enum order; for example, a
     * constant declared third arrives as 2.
     */
    private void notifyNetFriendsListeners(ContentValues contentValues, AssetRoster.EntityOperaterType type, AssetRoster.EntityType entityType) {
        final int N = ipickupNetFriendsCallBacks.beginBroadcast();
        for (int i = N; i > 0;) {
            i--;
            try {
                ipickupNetFriendsCallBacks.getBroadcastItem(i).processNetFriendsUpdate(contentValues, type.ordinal(), entityType.ordinal());
            } catch (RemoteException e) {
            }
        }
        ipickupNetFriendsCallBacks.finishBroadcast();

    }

    public void registerIPickupNetFriendsCallBack(IPickupNetFriendsCallBack callback) {
        if (callback != null)
            ipickupNetFriendsCallBacks.register(callback);
    }

    public void unregisterIPickupNetFriendsCallBack(IPickupNetFriendsCallBack callback) {
        if (callback != null)
            ipickupNetFriendsCallBacks.unregister(callback);
    }

    @Override
    public void devicesAdded(Collection<String> addresses, Collection<ContentValues> devices) {
    }

    @Override
    public void devicesDeleted(Collection<String> addresses, Collection<ContentValues> devices) {
    }

    @Override
    public void devicesUpdated(Collection<String> addresses, Collection<ContentValues> devices) {
    }

    @Override
    public void presenceChanged(Presence presence, ContentValues values, AssetRoster.EntityOperaterType type, AssetRoster.EntityType entityType) {
        notifyNetFriendsListeners(values, type, entityType);
    }

    @Override
    public void usersAdded(Collection<String> addresses, Collection<ContentValues> users) {
    }

    @Override
    public void usersDeleted(Collection<String> addresses, Collection<ContentValues> users) {
    }

    @Override
    public void usersUpdated(Collection<String> addresses, Collection<ContentValues> users) {
    }

}
