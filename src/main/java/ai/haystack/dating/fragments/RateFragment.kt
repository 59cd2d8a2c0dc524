/*
 * Shows a prompt screen whose button opens this app's store listing, in one of two looks picked by
 * the "showLove" argument. onCreateView inflates the layout and reads the flag. It reports a
 * screen name to the app tracker and, when the flag is false, rewrites the title, button and
 * subtitle and shrinks the image to 1px. The click handler tries the market scheme first and, if
 * nothing handles it, opens the web listing with the same flags.
 */
package ai.haystack.dating.fragments

import ai.haystack.dating.App
import ai.haystack.dating.R

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

class RateFragment : Fragment() {
    /**
     * Set from the arguments in each onCreateView; true keeps the layout's own text and image.
     */
    var showLove: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast needs fragment_rate to have a ConstraintLayout root, because the ConstraintSet
        // step below applies to it.
        val view = inflater!!.inflate(R.layout.fragment_rate, container, false) as ConstraintLayout


        // With no arguments at all the elvis gives true, but a Bundle that lacks the key gives
        // false from getBoolean's default.
        showLove = this.arguments?.getBoolean("showLove") ?: true

        if (!showLove) {


            val tvTitle = view.findViewById<TextView>(R.id.tvTitle_Rate)
            tvTitle.text =
                Html.fromHtml("What <strong>Celebrity</strong> should we add to <strong>search</strong>?")
            tvTitle.typeface = Typeface.DEFAULT

            view.findViewById<Button>(R.id.btn_Rate).text = "Request Celebrity"
            view.findViewById<TextView>(R.id.tvSubTitle_Rate).text = getString(R.string.text_tvSubTitle_Rate)

            App.getInstance().tracker.setScreenName("Request Celebrity")


            // Collapse the image to a height of 1px
            val constraintSet = ConstraintSet()
            // Cloning copies every current constraint, so applying the set back changes only the
            // image height.
            constraintSet.clone(view)
            constraintSet.constrainHeight(R.id.imageView9, 1)
            view.setConstraintSet(constraintSet)
        } else {

            App.getInstance().tracker.setScreenName("Request Celebrity Love")

        }
        view.findViewById<Button>(R.id.btn_Rate).setOnClickListener {
            var uri: Uri = Uri.parse("market://details?id=" + context!!.packageName)
            var goToMarket: Intent = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            // CLEAR_WHEN_TASK_RESET was replaced by NEW_DOCUMENT in API 21; the branch uses the name
            // for the running level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            } else {

                goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            }
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            // startActivity throws ActivityNotFoundException when no app handles the market
            // scheme, which sends control to the web fallback.
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                // Fall back to the web store page when no market app is installed
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context!!.packageName)
                    ).apply {
                        // These are the same flags as the market intent, so both paths open the
                        // listing the same way.
                        this.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                        } else {

                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                        }
                        this.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    })
            }
        }


        return view
    }


}
