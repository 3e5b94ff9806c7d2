package app.optional.udp

/**
 * The send time of one ping and the time its pong came back, 0 while none has.
 */
data class ProbeRecord(val sendTimestamp: Long, var recvTime: Long)
