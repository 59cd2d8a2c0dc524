/*
 * Shows one profile's avatar and name from the fragment arguments and offers two actions. The view
 * button fetches a link for profileID on a background thread, showing a spinner meanwhile, and
 * opens the link in a browser. The rate button swaps a RateFragment into the paywall container.
 * loadingView is shared with onPause, which dismisses any spinner still showing.
 */
package ai.haystack.dating.fragments

import ai.haystack.dating.R
import ai.haystack.dating.api.API
import ai.haystack.dating.utilities.Helper

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.browse
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread

class ProfileFragment : Fragment(),AnkoLogger {

    var loadingView: Dialog? = null
    /**
     * These empty defaults remain when the fragment has no arguments.
     */
    var name = ""
    var imgURL = ""
    var profileID = ""

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val avatar_imgView = view!!.find<ImageView>(R.id.avatar_imgView)
        arguments?.let {
            imgURL = it.getString("imgURL")
            profileID = it.getString("profileID")
            name = it.getString("name")
        }

        Picasso.with(context)
                .load(imgURL)
                .fit()
                .placeholder(R.drawable.dating_ai_logo_rotated_gray_bg_white)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(avatar_imgView, object : Callback {
                    override fun onSuccess() {}

                    override fun onError() {
                        //Try again online if cache failed
                        Picasso.with(context)
                                .load(imgURL)
                                .fit()
                                .placeholder(R.drawable.dating_ai_logo_rotated_gray_bg_white)
                                .into(avatar_imgView)
                    }
                })

        val name_text_view = view.find<TextView>(R.id.name_text_view)
        name_text_view.setText(name)
        val view_on_btn = view.find<Button>(R.id.view_on_btn)
        view_on_btn.setText("View Profile")
        view_on_btn.setOnClickListener {
            getAffiliateLink()

        }

        val rate_btn = view.find<Button>(R.id.rate_btn)
        rate_btn.setOnClickListener {
            // Adding to the back stack means pressing back removes the RateFragment and restores
            // what the container held before.
            activity.supportFragmentManager.beginTransaction().addToBackStack(null).setCustomAnimations(R.anim.mini_paywall_show_animation_enter, R.anim.mini_paywall_show_animation_exit).replace(R.id.container_paywall_mini_fragment, RateFragment()).commit()
        }

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_profile, container, false)
    }

    fun getAffiliateLink()
    {

        loadingView = Helper.showSpinner(context)
        doAsync{
            // The call returns its result directly, so it runs inside doAsync, and the UI work
            // waits for the uiThread block.
            val response = API.getAffiliateLink(profileID)
            uiThread {

                loadingView?.dismiss()
                // The response is a pair: a true first value means success, and the second value
                // must then be non-null and carry a "url" entry; otherwise a toast is shown.
                if(response.first)
                {
                    val url = response.second!!.getString("url")
                    context.browse(url)




                }else
                {
                    Toast.makeText(context, "Could not load",Toast.LENGTH_LONG).show()

                }

            }

        }
    }




    override fun onPause() {
        // Dismissing here keeps the spinner from staying on screen when the fragment pauses while
        // a request is still running.
        loadingView?.dismiss()
        super.onPause()
    }

}
