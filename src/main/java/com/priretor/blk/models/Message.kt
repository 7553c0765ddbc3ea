/*
 * A private chat message that can ride in an Intent as a Parcelable, the way PushMessagingService
 * attaches one to its local broadcast. writeToParcel and the Parcel constructor have to agree on
 * field order, including the flag that marks whether the nullable id is present.
 */
package com.priretor.blk.models

import android.os.Parcel
import android.os.Parcelable

data class Message(
    val id: Int? = null,
    val message: String,
    val sen_id: String,
    val rec_id: String,
    val created_at: String? = null
) : Parcelable {
    /**
     * Reads fields in the exact order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() != 0) parcel.readInt() else null,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A presence flag precedes the id only when the id is set
        if (id != null) {
            // For example, id 7 writes 1 and then 7, and the reader sees the nonzero flag and
            // reads 7. A null id writes only 0, so the reader skips the id.
            parcel.writeInt(1)
            parcel.writeInt(id)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(message)
        parcel.writeString(sen_id)
        parcel.writeString(rec_id)
        parcel.writeString(created_at)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Message> {
        override fun createFromParcel(parcel: Parcel): Message {
            return Message(parcel)
        }

        override fun newArray(size: Int): Array<Message?> {
            return arrayOfNulls(size)
        }
    }
}
