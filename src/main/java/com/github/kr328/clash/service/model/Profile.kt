/*
 * Describes a profile record that can be turned into serialized data and also sent across Android
 * processes as a Parcelable. Both parcel directions go through the same generated serializer with
 * ParcelEncoder and ParcelDecoder, so a profile is read back in the same field order it was
 * written. The nullable ageSecretKey defaults to null when omitted.
 */
package com.github.kr328.clash.service.model

import android.os.Parcel
import android.os.Parcelable

import com.github.kr328.clash.service.util.ParcelDecoder
import com.github.kr328.clash.service.util.ParcelEncoder
import com.github.kr328.clash.service.util.UUIDSerializer

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    @Serializable(UUIDSerializer::class)
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val active: Boolean,
    val interval: Long,
    val upload: Long,
    val download: Long,
    val total: Long,
    val expire: Long,
    val updatedAt: Long,
    val imported: Boolean,
    val pending: Boolean,
    val ageSecretKey: String? = null,
) : Parcelable {
    /**
     * Naming the companion CREATOR gives Android the static CREATOR field it looks up when
     * rebuilding a Profile from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Profile> {
        override fun createFromParcel(parcel: Parcel): Profile {
            return serializer().deserialize(ParcelDecoder(parcel))
        }

        override fun newArray(size: Int): Array<Profile?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Writes through the same serializer that createFromParcel reads with, so changing the
     * constructor fields changes both sides at once.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) =
        serializer().serialize(ParcelEncoder(parcel), this)

    override fun describeContents(): Int = 0

    enum class Type {
        File, Url, External,
    }
}
