package com.elbevel.mqtt5.controlpacket

import kotlin.jvm.JvmInline

/** One reason code of a SUBACK, one byte per topic filter of the request. */
@JvmInline
value class SubAckReasonCodeV5(
    val raw: UByte,
)
