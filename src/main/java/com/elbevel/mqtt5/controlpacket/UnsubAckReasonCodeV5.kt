package com.elbevel.mqtt5.controlpacket

import kotlin.jvm.JvmInline

/** One reason code of a UNSUBACK, one byte per topic filter of the request. */
@JvmInline
value class UnsubAckReasonCodeV5(
    val raw: UByte,
)
