/*
 * A fixed chat room that travels between screens as a Parcelable: writeToParcel writes id, name
 * and imgSrcId, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.priretor.blk.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

/**
 * One of the fixed chat rooms; imgSrcId is the drawable shown for it.
 */
class ChatRoom(
    val id: String,
    val name: String?,
    @DrawableRes drawableResId: Int
) : Parcelable {
    val imgSrcId = drawableResId

    /**
     * The id is read with !!, which holds because writeToParcel always writes a non-null id; any
     * other parcel with a null first string would throw here.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeInt(imgSrcId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChatRoom> {
        override fun createFromParcel(parcel: Parcel): ChatRoom {
            return ChatRoom(parcel)
        }

        override fun newArray(size: Int): Array<ChatRoom?> {
            return arrayOfNulls(size)
        }
    }
}
