package com.beltenor.base.services.callbacks;

interface IPickupNetFriendsCallBack {
	void processNetFriendsUpdate(in ContentValues values, int operaterType, int entityType);
}
