/*
 * Shows a list of image URLs as a grid of tiles, loading each one with Picasso, and reports a
 * tapped tile's URL to the owner's onClick. The count follows items as it stands, so a change to
 * the list needs a notify call on the adapter before it shows.
 */
package ai.haystack.dating.adapters

import ai.haystack.dating.R
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.squareup.picasso.Picasso

/**
 * The grid of the user's social photo URLs; a tap hands that URL to onClick.
 */
class FBMePhotosAdapter(val items: ArrayList<String>, val onClick: (String) -> Unit) : RecyclerView.Adapter<MainItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainItemViewHolder {
        return MainItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_main, parent, false))
    }

    override fun onBindViewHolder(holder: MainItemViewHolder, position: Int) {
        val url = items[position]
        Picasso.with(holder.imageView.context)
                .load(url)
                .fit()
                .placeholder(R.drawable.dating_ai_logo_rotated_gray)
                .into(holder.imageView)
        // The listener is set again on every bind, so a recycled tile reports the URL it shows
        // now, not the one it was first bound to.
        holder.imageView.setOnClickListener { onClick(url) }
    }

    override fun getItemCount(): Int = items.size
}
