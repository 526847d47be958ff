package com.caldefen.fangkui.utils

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Sends one small UDP datagram to [ip] (the NetBIOS name port), so that a host there answers ARP
 * and lands in the neighbour table.
 */
class UDPThread(private val ip: String) : Thread() {
    override fun run() {
        try {
            DatagramSocket().use { it.send(DatagramPacket(ByteArray(1), 1, InetAddress.getByName(ip), 137)) }
        } catch (e: Exception) {
            Logger.d("UDPThread", "$ip: $e")
        }
    }
}
