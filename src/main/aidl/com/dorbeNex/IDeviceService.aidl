package com.dorbeNex;

interface IDeviceService {
	String getUsers();
}
