/*
 * Shared constants: message codes placed in Message.arg2 or Message.what by the IGRS handlers,
 * plus a debug flag and a volatile index. SERVICE_CONNECT_FAILURE and RESOURCE_FRIENDLY_UPDATE
 * share the value 10, so a handler cannot tell them apart.
 */
package com.dorbeNex;

public class GlobalControl {
    public static final boolean PROGRAM_DEBUG = false;
    public static volatile int opertor_index = 0;

    public static final int SERVICE_CONNECT_FAILURE = 10;
    public static final int RESOURCE_FRIENDLY_UPDATE = 10;
    public static final int SERVICE_CONNECT_SUCCESS = 20;

    public static final int EPG_CHANNEL_LIST_RESPONSE = 0xca;
    public static final int EPG_CHANNEL_RESPONSE = 0xc8;
    public static final int EPG_DETAIL_RESPONSE = 0xc9;
    public static final int FULL_ADDRESS_PATH = 0x15;

    public static final int LOCAL_DEVICE_LIST_REFRESH = 0x16;
    
    public static final int File_JINGLE_RECEIVE = 0x17;

}
