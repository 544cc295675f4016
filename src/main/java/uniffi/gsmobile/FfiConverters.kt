/*
 * Moves values between Kotlin and the native core through JNA. Each converter either passes a
 * value directly (lift and lower) or reads and writes it inside a RustBuffer in big-endian order.
 * Composite converters for Option, Vec and VideoFrame chain the primitive ones in a fixed field
 * order. lowerIntoRustBuffer sizes the buffer with allocationSize, writes the value, then records
 * the true length. liftFromRustBuffer reads the value and always frees the buffer.
 */
package uniffi.gsmobile

import com.sun.jna.Pointer
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * Moves one Kotlin type across the FFI: lift/lower for a value passed directly, read/write for a
 * value inside a RustBuffer (big-endian).
 */
interface FfiConverter<KotlinType, FfiType> {
    // Builds a RustBuffer of the exact size and writes the value into it.
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        // allocationSize can overestimate, as it does for String, so capacity is at least the
        // number of bytes written.
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also {
                // Big-endian is set explicitly so that multi-byte fields follow the wire order
                // whatever order the JNA buffer starts with.
                it.order(java.nio.ByteOrder.BIG_ENDIAN)
            }
            write(value, bbuf)
            // len is set to the bytes actually written, not the capacity. For "ab", allocation is
            // 4+6=10 bytes, but 4+2=6 are written, so len is 6.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            // A failed write frees the buffer before rethrowing; on success the caller owns it.
            RustBuffer.free(rbuf)
            throw e
        }
    }

    // Reads the value and frees the buffer; bytes left over mean the two sides disagree.
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            // The buffer is freed even when read throws. This works because every read copies
            // bytes into new arrays instead of keeping views into the buffer.
            RustBuffer.free(rbuf)
        }
    }

    /**
     * lift and lower handle a value passed on its own; read and write handle it at the buffer's
     * position; allocationSize must never be smaller than what write puts.
     */
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)
}

/** A converter whose values always cross inside a RustBuffer. */
interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

object FfiConverterUByte : FfiConverter<UByte, Byte> {
    /**
     * Signed and unsigned forms keep the same bits. For example, 200u lowers to the byte -56 and
     * lifts back to 200u.
     */
    override fun lift(value: Byte): UByte = value.toUByte()
    override fun read(buf: ByteBuffer): UByte = lift(buf.get())
    override fun lower(value: UByte): Byte = value.toByte()
    override fun allocationSize(value: UByte) = 1UL
    override fun write(value: UByte, buf: ByteBuffer) { buf.put(value.toByte()) }
}

object FfiConverterUShort : FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort = value.toUShort()
    override fun read(buf: ByteBuffer): UShort = lift(buf.getShort())
    override fun lower(value: UShort): Short = value.toShort()
    override fun allocationSize(value: UShort) = 2UL
    override fun write(value: UShort, buf: ByteBuffer) { buf.putShort(value.toShort()) }
}

object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt = value.toUInt()
    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())
    override fun lower(value: UInt): Int = value.toInt()
    override fun allocationSize(value: UInt) = 4UL
    override fun write(value: UInt, buf: ByteBuffer) { buf.putInt(value.toInt()) }
}

object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int): Int = value
    override fun read(buf: ByteBuffer): Int = buf.getInt()
    override fun lower(value: Int): Int = value
    override fun allocationSize(value: Int) = 4UL
    override fun write(value: Int, buf: ByteBuffer) { buf.putInt(value) }
}

/**
 * A ULong above Long.MAX_VALUE crosses as a negative Long with the same bits and comes back
 * unchanged.
 */
object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()
    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())
    override fun lower(value: ULong): Long = value.toLong()
    override fun allocationSize(value: ULong) = 8UL
    override fun write(value: ULong, buf: ByteBuffer) { buf.putLong(value.toLong()) }
}

object FfiConverterFloat : FfiConverter<Float, Float> {
    override fun lift(value: Float): Float = value
    override fun read(buf: ByteBuffer): Float = buf.getFloat()
    override fun lower(value: Float): Float = value
    override fun allocationSize(value: Float) = 4UL
    override fun write(value: Float, buf: ByteBuffer) { buf.putFloat(value) }
}

object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any nonzero byte lifts to true, while lower only ever produces 0 or 1.
     */
    override fun lift(value: Byte): Boolean = value.toInt() != 0
    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())
    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) { buf.put(lower(value)) }
}

/** A top-level String crosses as raw UTF-8; inside a buffer it is i32 length + UTF-8. */
object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    /**
     * The byte count comes from len; the buffer is freed in finally even if decoding throws.
     */
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        // The i32 prefix is read as signed, and the array is sized directly from it.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    // Unpaired surrogates are refused rather than sent as replacement characters.
    private fun toUtf8(value: String): ByteBuffer =
        Charsets.UTF_8.newEncoder().run {
            // With REPORT, an unpaired surrogate makes encode throw a CharacterCodingException.
            // The exception leaves both lower and write, and lowerIntoRustBuffer frees its buffer
            // first.
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        // The buffer is allocated at exactly the encoded size, with no length prefix, because a
        // top-level string uses len.
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // Three bytes a UTF-16 unit is the most that UTF-8 can take.
    override fun allocationSize(value: String): ULong = 4UL + 3UL * value.length.toULong()

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        // The prefix is the encoded byte count, not the character count: "é" is 1 char but gets
        // the prefix 2.
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}

object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }
    /**
     * For example, a 3-byte array takes 4+3=7 bytes.
     */
    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

object FfiConverterTypeVideoFrame : FfiConverterRustBuffer<VideoFrame> {
    /**
     * The read order (user, codec, key, seq, rot, jpeg) must match write exactly, since fields
     * carry no tags.
     */
    override fun read(buf: ByteBuffer): VideoFrame = VideoFrame(
        FfiConverterULong.read(buf),
        FfiConverterUByte.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterUByte.read(buf),
        FfiConverterByteArray.read(buf),
    )
    /**
     * The fixed part takes 8+1+1+4+1=15 bytes, plus 4 plus the image size. For example, a
     * 1000-byte jpeg gives 1019.
     */
    override fun allocationSize(value: VideoFrame) =
        8UL + 1UL + 1UL + 4UL + 1UL + FfiConverterByteArray.allocationSize(value.`jpeg`)
    override fun write(value: VideoFrame, buf: ByteBuffer) {
        FfiConverterULong.write(value.`user`, buf)
        FfiConverterUByte.write(value.`codec`, buf)
        FfiConverterBoolean.write(value.`key`, buf)
        FfiConverterUInt.write(value.`seq`, buf)
        FfiConverterUByte.write(value.`rot`, buf)
        FfiConverterByteArray.write(value.`jpeg`, buf)
    }
}

/** Option<T>: a tag byte (0 none, 1 some), then the value. */
open class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    /**
     * Any nonzero tag is read as present, but write only ever emits 1.
     */
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)
    /**
     * For example, a null value takes 1 byte, and a present ULong takes 1+8=9.
     */
    override fun allocationSize(value: T?): ULong = if (value == null) 1UL else 1UL + inner.allocationSize(value)
    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            inner.write(value, buf)
        }
    }
}

/** Vec<T>: an i32 count, then the items. */
open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * The count is read first, then inner.read runs that many times in order; a negative count
     * makes List throw.
     */
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { inner.read(buf) }
    /**
     * For example, three ULongs take 4+3·8=28 bytes.
     */
    override fun allocationSize(value: List<T>): ULong = 4UL + value.sumOf { inner.allocationSize(it) }
    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)
object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)
object FfiConverterOptionalULong : FfiConverterOptional<ULong>(FfiConverterULong)
object FfiConverterOptionalTypeVideoFrame : FfiConverterOptional<VideoFrame>(FfiConverterTypeVideoFrame)
object FfiConverterSequenceULong : FfiConverterSequence<ULong>(FfiConverterULong)
object FfiConverterSequenceFloat : FfiConverterSequence<Float>(FfiConverterFloat)
object FfiConverterSequenceUInt : FfiConverterSequence<UInt>(FfiConverterUInt)
object FfiConverterSequenceString : FfiConverterSequence<String>(FfiConverterString)
/**
 * Nesting stacks the formats: a tag, then a count, then each string's length and bytes. For
 * listOf("a"), that writes 1+4+4+1=10 bytes.
 */
object FfiConverterOptionalSequenceString : FfiConverterOptional<List<String>>(FfiConverterSequenceString)
