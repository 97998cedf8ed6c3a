// Stand-in for the maker's buffer library com.elbevel.buffer, which no registry serves: only the
// members this project calls, written from its callers.
package com.elbevel.buffer

import java.nio.ByteBuffer

enum class ByteOrder { BIG_ENDIAN }

enum class Charset(internal val javaCharset: java.nio.charset.Charset) { UTF8(Charsets.UTF_8) }

interface ReadBuffer {
    val byteOrder: ByteOrder
    fun position(): Int
    fun position(newPosition: Int)
    fun limit(): Int
    fun setLimit(newLimit: Int)
    fun remaining(): Int
    fun readByte(): Byte
    fun readUByte(): UByte
    fun readShort(): Short
    fun readUShort(): UShort
    fun readInt(): Int
    fun readUInt(): UInt
    fun readString(length: Int, charset: Charset): String
}

interface WriteBuffer {
    val byteOrder: ByteOrder
    fun position(): Int
    fun position(newPosition: Int)
    fun writeByte(value: Byte)
    fun writeUByte(value: UByte)
    fun writeShort(value: Short)
    fun writeUShort(value: UShort)
    fun writeInt(value: Int)
    fun writeUInt(value: UInt)
    fun writeString(value: String, charset: Charset)
}

/**
 * Big-endian bytes in a heap java.nio.ByteBuffer: a read past the limit throws its
 * BufferUnderflowException. While the limit is the capacity (a buffer being written), writes and
 * forward seeks past the end grow it.
 */
class PlatformBuffer internal constructor(private var bytes: ByteBuffer) : ReadBuffer, WriteBuffer {
    override val byteOrder = ByteOrder.BIG_ENDIAN
    override fun position() = bytes.position()
    override fun position(newPosition: Int) {
        room(newPosition - bytes.position())
        bytes.position(newPosition)
    }
    override fun limit() = bytes.limit()
    override fun setLimit(newLimit: Int) {
        bytes.limit(newLimit)
    }
    override fun remaining() = bytes.remaining()
    override fun readByte() = bytes.get()
    override fun readUByte() = bytes.get().toUByte()
    override fun readShort() = bytes.getShort()
    override fun readUShort() = bytes.getShort().toUShort()
    override fun readInt() = bytes.getInt()
    override fun readUInt() = bytes.getInt().toUInt()
    override fun readString(length: Int, charset: Charset) =
        String(ByteArray(length).also { bytes.get(it) }, charset.javaCharset)

    override fun writeByte(value: Byte) {
        room(1)
        bytes.put(value)
    }
    override fun writeUByte(value: UByte) = writeByte(value.toByte())
    override fun writeShort(value: Short) {
        room(2)
        bytes.putShort(value)
    }
    override fun writeUShort(value: UShort) = writeShort(value.toShort())
    override fun writeInt(value: Int) {
        room(4)
        bytes.putInt(value)
    }
    override fun writeUInt(value: UInt) = writeInt(value.toInt())
    override fun writeString(value: String, charset: Charset) {
        val encoded = value.toByteArray(charset.javaCharset)
        room(encoded.size)
        bytes.put(encoded)
    }

    /** A heap buffer holds no native memory; the garbage collector frees it. */
    fun freeNativeMemory() {}

    /** Writes the bytes before the position into [target]. */
    internal fun copyWrittenTo(target: WriteBuffer) {
        for (index in 0 until bytes.position()) target.writeByte(bytes.get(index))
    }

    private fun room(count: Int) {
        val needed = bytes.position() + count
        if (needed <= bytes.capacity() || bytes.limit() < bytes.capacity()) return
        val grown = ByteBuffer.wrap(bytes.array().copyOf(maxOf(needed, bytes.capacity() * 2)))
        grown.position(bytes.position())
        bytes = grown
    }
}

class BufferFactory private constructor() {
    fun allocate(size: Int) = PlatformBuffer(ByteBuffer.allocate(size))

    companion object {
        val Default = BufferFactory()
    }
}
