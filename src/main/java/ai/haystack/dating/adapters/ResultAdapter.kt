/*
 * Shows search results as image rows, one for each packet in items, and passes the image URL and
 * profile hash of a tapped row to callback. Each URL is built from the adapter's searchToken, the
 * session token and the hash of the packet's first image. It uses the free profile endpoint when
 * forCelebrities is set. Loading tries Picasso's caches first and loads from the network in
 * onError.
 */
package ai.haystack.dating.adapters

import ai.haystack.dating.App
import ai.haystack.dating.R
import ai.haystack.dating.api.API
import ai.haystack.dating.dataHolders.HaystackPacket
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

class ResultAdapter(val searchToken: String, val forCelebrities: Boolean, val callback: ((String, String) -> Unit)) : RecyclerView.Adapter<ResultAdapter.ViewHolder>() {
    /**
     * Each packet needs "profileIdHash" and a non-empty "images" list whose first entry has an
     * "imageHash". getItemCount reports this list's size.
     */
    var items = ArrayList<HaystackPacket>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_main, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val p = items[position]
        // Only the first image of a profile is shown, and an empty list throws
        // IndexOutOfBoundsException.
        val imageHash = p.getPacketArrayList("images")[0].getString("imageHash")
        val profileID = p.getString("profileIdHash")
        // For example, when forCelebrities is true the URL becomes BaseImageUrl +
        // "loadFreeProfileImage?searchToken=" + searchToken + "&token=" + token + "&hash=" +
        // imageHash.
        val endpoint = if (forCelebrities) {
            "loadFreeProfileImage"
        } else {
            "loadProfileImage"
        }
        val url = API.BaseImageUrl + endpoint + "?searchToken=" + searchToken + "&token=" + App.instance.token + "&hash=" + imageHash
        Picasso.with(holder.imgView.context)
                .load(url)
                .fit()
                .networkPolicy(NetworkPolicy.OFFLINE)
                .placeholder(R.drawable.dating_ai_logo_rotated_gray)
                .into(holder.imgView, object : Callback {
                    override fun onSuccess() {
                    }

                    override fun onError() {
                        //If we were unable to load from cache, lets try from network
                        Picasso.with(holder.imgView.context)
                                .load(url)
                                .fit()
                                .placeholder(R.drawable.dating_ai_logo_rotated_gray)
                                .into(holder.imgView)
                    }

                })
        // The listener is set again on every bind, so a recycled row reports the URL and profile
        // of its current item.
        holder.imgView.setOnClickListener {
            callback(url, profileID)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgView = itemView.findViewById<ImageView>(R.id.imgView_item_main)
    }
}
