/*
 * Plain stand-in for JP2PConnection of the P2P proxy library (com.beltenor.p2pproxy), written for
 * this project: a type only, since the project calls none of its members.
 */
package com.beltenor.p2pproxy;

public interface JP2PConnection {
}
