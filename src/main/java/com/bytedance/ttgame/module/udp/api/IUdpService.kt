package com.bytedance.ttgame.module.udp.api

/**
 * In UdpService, startSpeedTest returns at once and the events come later.
 */
interface IUdpService {
    /**
     * Pings every speed server of the strategy that the server gives for the region and game
     * server, and sends one "udp" event for each.
     */
    fun startSpeedTest(region: String, gameSvrIp: String, battleId: String, eventId: Long)
}
