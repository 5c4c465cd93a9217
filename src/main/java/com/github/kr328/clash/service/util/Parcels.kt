/*
 * Lets kotlinx.serialization write values straight into an Android Parcel and read them back. The
 * encoder maps each primitive to a Parcel call and writes booleans, null marks and enum indexes as
 * ints. The decoder mirrors it and reads elements strictly in order, so both sides must use the
 * same serializer. UUIDs travel as their string form.
 */
package com.github.kr328.clash.service.util

import android.os.Parcel
import java.util.UUID
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

// Writes a serializable value field by field into a Parcel, in declaration order.
@OptIn(ExperimentalSerializationApi::class)
class ParcelEncoder(private val parcel: Parcel) : AbstractEncoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()
    /**
     * A boolean takes a full int, 1 or 0, which decodeBoolean reads back with a non-zero check.
     */
    override fun encodeBoolean(value: Boolean) = parcel.writeInt(if (value) 1 else 0)
    override fun encodeInt(value: Int) = parcel.writeInt(value)
    override fun encodeLong(value: Long) = parcel.writeLong(value)
    override fun encodeString(value: String) = parcel.writeString(value)
    /**
     * Only the index is written, so reordering the enum's constants changes what previously
     * written data decodes to.
     */
    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = parcel.writeInt(index)
    /**
     * A null writes 0, and a present value writes 1 before the value itself. decodeNotNullMark
     * reads that int back.
     */
    override fun encodeNull() = parcel.writeInt(0)
    override fun encodeNotNullMark() = parcel.writeInt(1)
}

// Reads back what ParcelEncoder wrote, in the same order.
@OptIn(ExperimentalSerializationApi::class)
class ParcelDecoder(private val parcel: Parcel) : AbstractDecoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()
    /**
     * Sequential decoding makes generated serializers read every element in declaration order, so
     * decodeElementIndex is not consulted and simply reports DECODE_DONE.
     */
    override fun decodeSequentially() = true
    override fun decodeElementIndex(descriptor: SerialDescriptor) = CompositeDecoder.DECODE_DONE
    override fun decodeBoolean() = parcel.readInt() != 0
    override fun decodeInt() = parcel.readInt()
    override fun decodeLong() = parcel.readLong()
    /**
     * A null string in the parcel comes back empty, so null and empty strings read the same.
     */
    override fun decodeString() = parcel.readString().orEmpty()
    override fun decodeEnum(enumDescriptor: SerialDescriptor) = parcel.readInt()
    override fun decodeNotNullMark() = parcel.readInt() != 0
}

object UUIDSerializer : KSerializer<UUID> {
    override val descriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}
