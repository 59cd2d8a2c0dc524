/*
 * Holds the single image view of an item_main row, looked up once for each holder.
 */
package ai.haystack.dating.adapters

import ai.haystack.dating.R
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

class MainItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    val imageView = itemView.findViewById<ImageView>(R.id.imgView_item_main)
}
