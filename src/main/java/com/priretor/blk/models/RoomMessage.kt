/*
 * Holds one chat message in a room and makes it Parcelable, so it can be written to and rebuilt
 * from an Android Parcel field by field.
 */
package com.priretor.blk.models

import android.os.Parcel
import android.os.Parcelable

data class RoomMessage(
    val id: Int?=null,
    val message: String,
    val sen_id: String,
    val room_id: String,
    val name: String?=null,
    val avatar: String?=null,
    val created_at: String?=null
): Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; the three required strings are
     * asserted non-null with !!.
     */
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() != 0) parcel.readInt() else null,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A presence flag precedes the id only when the id is set
        if (id != null) {
            // Example: id 7 writes 1 then 7; a null id writes only 0, so the reader skips the
            // second int.
            parcel.writeInt(1)
            parcel.writeInt(id)
        } else {
            parcel.writeInt(0)
        }
        // These writes must keep the constructor's read order, or every later field lands in the
        // wrong slot.
        parcel.writeString(message)
        parcel.writeString(sen_id)
        parcel.writeString(room_id)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeString(created_at)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomMessage> {
        override fun createFromParcel(parcel: Parcel): RoomMessage {
            return RoomMessage(parcel)
        }

        override fun newArray(size: Int): Array<RoomMessage?> {
            return arrayOfNulls(size)
        }
    }
}
