/*
 * Fills a RecyclerView with one header row of three buttons, then a row for each ad, then a row
 * for each free search, and sends every tap to the single callbackForClickingBtn lambda as an
 * Action plus an optional string pair. Rows are chosen by index: after the header offset, the
 * first ads.size rows read from ads and the next freeSearches.size rows read from freeSearches.
 * Images load through Picasso from its caches first and load again without that limit when the
 * cached attempt fails. The owning screen fills both lists and replaces the callback, because the
 * default callback ignores every tap.
 */
package ai.haystack.dating.adapters

import ai.haystack.dating.App
import ai.haystack.dating.R
import ai.haystack.dating.analytics.Analytics
import ai.haystack.dating.api.API
import ai.haystack.dating.dataHolders.HaystackPacket
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.karumi.headerrecyclerview.HeaderRecyclerViewAdapter
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import org.jetbrains.anko.AnkoLogger
import org.json.JSONObject
import java.util.ArrayList

class MainAdapter : HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, HeaderViewDataSource, HaystackPacket, FooterViewDataSource>(), AnkoLogger {

    /**
     * Tells the callback which control was tapped: one of the three header buttons, an ad row or a
     * free-search row.
     */
    enum class Action() {
        ActionForCamera,
        ActionForGallery,
        ActionForFB,
        ActionForAd,
        ActionForResult

    }

    /**
     * The args pair is null for the header buttons and the celebrity-request ad, ("url", link) for
     * a type 2 ad, and (searchToken, image url) for a free-search row.
     */
    var callbackForClickingBtn: ((action: Action, args: Pair<String, String>?) -> Unit) = { _, _ ->
    }
    /**
     * Each packet needs an int "type" and a string "payload", and these rows are shown directly
     * after the header.
     */
    var ads = ArrayList<HaystackPacket>()
    /**
     * Each packet needs "searchToken" and "imageHash" strings, and these rows are shown after all
     * the ads.
     */
    var freeSearches = ArrayList<HaystackPacket>()

    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        // Position 0 is the header
        val position0 = position - 1
        // For example, with 2 ads and 3 free searches, positions 1 and 2 map to ads[0] and ads[1],
        // and positions 3 to 5 give position0 values 2 to 4, which map to freeSearches[0] to
        // freeSearches[2]. A position past that binds nothing.
        if (position0 < ads.size) {
            val ad = ads[position0]
            val type = ad.getInt("type")
            val image = ad.getString("payload")
            // The cast holds because onCreateItemViewHolder builds a MainItemViewHolder for every
            // item row.
            val mainItemViewHolder = viewHolder as MainItemViewHolder
            // A recycled row drops the last item's pending load, image and tap before this ad binds
            Picasso.with(mainItemViewHolder.imageView.context).cancelRequest(mainItemViewHolder.imageView)
            mainItemViewHolder.imageView.setImageDrawable(null)
            mainItemViewHolder.imageView.setOnClickListener(null)
            // A type 2 payload is itself a JSON object string carrying the tap target "url" and
            // the picture "image". JSONObject throws if the payload is not valid JSON, and the
            // inner image value shadows the outer payload string.
            if (type == 2) {
                val extra = JSONObject(image)
                val url = extra.getString("url")
                val image = extra.getString("image")
                // NetworkPolicy.OFFLINE limits this first attempt to Picasso's caches, and fit()
                // scales the picture to the view's measured size.
                Picasso.with(mainItemViewHolder.imageView.context)
                        .load(image)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .fit()
                        .placeholder(R.drawable.dating_ai_logo_rotated_gray)
                        .into(mainItemViewHolder.imageView, object : Callback {
                            override fun onSuccess() {
                            }

                            override fun onError() {
                                //If we were unable to load from cache, lets try from network
                                Picasso.with(mainItemViewHolder.imageView.context)
                                        .load(image)
                                        .fit()
                                        .placeholder(R.drawable.dating_ai_logo_rotated_gray)
                                        .into(mainItemViewHolder.imageView)
                            }

                        })
                // The tap passes only the ad link to the callback; the picture address is not
                // sent.
                mainItemViewHolder.imageView.setOnClickListener {
                    callbackForClickingBtn(Action.ActionForAd, Pair("url", url))
                }
            } else if (type == 3) {
                // Type 3 shows the bundled celebrity-request picture only when the payload is the
                // string "true". Otherwise the row, like a row of any other type, stays blank with
                // the listener cleared above.
                if (image == "true") {
                    mainItemViewHolder.imageView.setImageResource(R.drawable.request_celebrity)
                    mainItemViewHolder.imageView.setOnClickListener {
                        callbackForClickingBtn(Action.ActionForAd, null)
                    }
                }

            }
        } else if (ads.size <= position0 && position0 < ads.size + freeSearches.size) {
            // ads.size is subtracted so that the first row after the ads reads freeSearches[0].
            val p = freeSearches[position0 - ads.size]
            val mainItemViewHolder = viewHolder as MainItemViewHolder

            val searchToken = p.getString("searchToken")
            val imageHash = p.getString("imageHash")
            // The search token, the session token from App.instance and the image hash are
            // concatenated into the query string exactly as they are.
            val url = API.BaseImageUrl + "loadFreeSearchImage?searchToken=" + searchToken + "&token=" + App.instance.token + "&hash=" + imageHash

            // This follows the same pattern as the ad image: a cache-only attempt first, then a
            // network load in onError with the same placeholder.
            Picasso.with(mainItemViewHolder.imageView.context)
                    .load(url)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .fit()
                    .placeholder(R.drawable.dating_ai_logo_rotated_gray)
                    .into(mainItemViewHolder.imageView, object : Callback {
                        override fun onSuccess() {
                        }

                        override fun onError() {
                            //If we were unable to load from cache, lets try from network
                            Picasso.with(mainItemViewHolder.imageView.context)
                                    .load(url)
                                    .fit()
                                    .placeholder(R.drawable.dating_ai_logo_rotated_gray)
                                    .into(mainItemViewHolder.imageView)
                        }

                    })
            // The callback receives the exact URL this row loaded. The tap also records the
            // searchToken through Analytics.
            mainItemViewHolder.imageView.setOnClickListener {
                callbackForClickingBtn(Action.ActionForResult, Pair(searchToken, url))
                Analytics.searchTapped(mainItemViewHolder.imageView.context, searchToken)
            }
        }
    }

    /**
     * The header's three buttons get their listeners here, once per created holder, and each
     * button calls back with null args.
     */
    override fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.header_main, parent, false)

        itemView.findViewById<Button>(R.id.camera_btn_header_main).setOnClickListener {
            callbackForClickingBtn(Action.ActionForCamera, null)
        }

        itemView.findViewById<Button>(R.id.lib_btn_header_main).setOnClickListener {
            callbackForClickingBtn(Action.ActionForGallery, null)
        }

        itemView.findViewById<Button>(R.id.fb_btn_header_main).setOnClickListener {
            callbackForClickingBtn(Action.ActionForFB, null)
        }

        // The holder is anonymous because the header keeps no per-row data; its listeners are
        // already attached to the inflated view.
        return object : RecyclerView.ViewHolder(itemView) {}
    }

    /**
     * Every item row uses item_main whatever the viewType, which is why both bind branches can
     * cast to MainItemViewHolder.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_main, parent, false)
        return MainItemViewHolder(itemView)
    }

}
