/*
 * Carries an episode between components through a Parcel, writing title, url and num and reading
 * them back in the same fixed order.
 */
package br.com.bribenex.animes.data

import android.os.Parcel
import android.os.Parcelable

// Episódio simples (título + url + número).
// Implementa Parcelable na mão. Tolera null na desserialização.
data class Episode(val title: String, val url: String, val num: Int = 0) : Parcelable {

    /**
     * Missing strings come back as empty text. The read order must match writeToParcel, or the
     * fields are swapped.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeInt(num)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Episode> {
        override fun createFromParcel(parcel: Parcel): Episode = Episode(parcel)
        override fun newArray(size: Int): Array<Episode?> = arrayOfNulls(size)
    }
}
