/*
 * Test helpers that turn spaced hex text into bytes and back, and wrap bytes in a read buffer or a
 * stream for the codecs.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.stream.StreamProcessor

/** Bytes written as spaced hex pairs, e.g. "10 0F 00 04". */
fun hex(pairs: String): ByteArray = pairs.split(" ").filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray()

fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it) }

/**
 * Consumes the buffer from its position to its limit.
 */
fun ReadBuffer.drain(): ByteArray = ByteArray(remaining()) { readByte() }

fun bufferOf(bytes: ByteArray): ReadBuffer {
    val buffer = BufferFactory.Default.allocate(bytes.size)
    bytes.forEach(buffer::writeByte)
    buffer.setLimit(buffer.position())
    // Limit at the last written byte, then rewind, so readers see exactly these bytes.
    buffer.position(0)
    return buffer
}

fun streamOf(bytes: ByteArray): StreamProcessor = StreamProcessor().apply { append(bufferOf(bytes)) }
