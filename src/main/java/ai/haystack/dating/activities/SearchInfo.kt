/*
 * Carries a search's photo id, zip code, age range and gender choices between Android components
 * as a Parcelable. writeToParcel and CREATOR must agree field by field: the same six values in the
 * same order, with each Boolean packed as an Int.
 */
package ai.haystack.dating.activities

import android.os.Parcel
import android.os.Parcelable

/**
 * What the search screen sends: the defaults are its initial controls (both genders, the whole
 * age bar, no zip).
 */
class SearchInfo(var photoID: String = "", var zip: String = "", var minAge: Int = 18, var maxAge: Int = 99,
                 var includingMale: Boolean = true, var includingFemale: Boolean = true) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(photoID)
        dest.writeString(zip)
        dest.writeInt(minAge)
        dest.writeInt(maxAge)
        // A Boolean is written as 1 or 0, and CREATOR compares with 1, so any other value would
        // read back as false.
        dest.writeInt(if (includingMale) 1 else 0)
        dest.writeInt(if (includingFemale) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SearchInfo> {
            // Reads back in writeToParcel's order. The non-null assertions hold because both
            // String fields are non-null, so writeString never writes a null.
            override fun createFromParcel(source: Parcel) = SearchInfo(source.readString()!!, source.readString()!!,
                    source.readInt(), source.readInt(), source.readInt() == 1, source.readInt() == 1)

            override fun newArray(size: Int) = arrayOfNulls<SearchInfo>(size)
        }
    }
}
