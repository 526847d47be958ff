/*
 * Looks up this device's IPv4 address across its network interfaces.
 */
package com.caldefen.fangkui.utils

import java.net.Inet4Address
import java.net.NetworkInterface

object MacUtil {
    /** This device's IPv4 address, or "" when it has none. */
    fun getLocalIPAddress(): String {
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            for (address in networkInterface.inetAddresses) {
                // Returns the first non-loopback IPv4 address found, so with several addresses the
                // interface order decides which one wins.
                if (address is Inet4Address && !address.isLoopbackAddress) {
                    return address.hostAddress
                }
            }
        }
        return ""
    }
}
