package com.elbevel.mqtt5.controlpacket

import kotlin.jvm.JvmInline

/** The CONNECT flags byte; each optional CONNECT field is on the wire only when its bit is set. */
@JvmInline
value class ConnectFlagsV5(
    val raw: UByte,
) {
    val willFlag: Boolean get() = raw.toInt() and 0x04 != 0

    val passwordFlag: Boolean get() = raw.toInt() and 0x40 != 0

    val usernameFlag: Boolean get() = raw.toInt() and 0x80 != 0
}
