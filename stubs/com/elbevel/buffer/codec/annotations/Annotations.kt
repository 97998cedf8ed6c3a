// Stand-in for the maker's buffer library com.elbevel.buffer, which no registry serves: only the
// members this project calls, written from its callers. These markers carry no behaviour here.
package com.elbevel.buffer.codec.annotations

import kotlin.reflect.KClass

annotation class ProtocolMessage

annotation class DispatchValue

annotation class PacketType(val value: Int)

annotation class LengthPrefixed

annotation class UseCodec(val codec: KClass<*>)
