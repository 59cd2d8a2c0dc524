package ai.haystack.dating.adapters

import ai.haystack.dating.R
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * The grid of faces cut out of one photo; a tap hands that face's bitmap to onClick.
 */
class FaceSelectAdapter(val photos: ArrayList<Bitmap>, val onClick: (Bitmap) -> Unit) : RecyclerView.Adapter<MainItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainItemViewHolder {
        return MainItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_main, parent, false))
    }

    override fun onBindViewHolder(holder: MainItemViewHolder, position: Int) {
        val photo = photos[position]
        holder.imageView.setImageBitmap(photo)
        holder.imageView.setOnClickListener { onClick(photo) }
    }

    override fun getItemCount(): Int = photos.size
}
