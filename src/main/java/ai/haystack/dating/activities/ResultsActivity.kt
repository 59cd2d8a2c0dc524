/*
 * Shows a grid of face matches for one search token, with the searched face as an avatar at the
 * top. onCreate reads the token, avatar URL and celebrity flag from the intent, builds the grid
 * and adapter, then fetches matches on a background thread and assigns them to results, whose
 * setter refreshes the grid. Tapping a match stores its image URL and profile ID, then
 * getTwoCasesProfile fetches that profile and shows either a ProfileFragment or a
 * PaywallMiniFragment in one shared container. The celebrity flag picks the free or regular API
 * call at each step, and every request shows a spinner held in loadingView until its reply
 * arrives.
 */
package ai.haystack.dating.activities

import ai.haystack.dating.App
import ai.haystack.dating.R
import ai.haystack.dating.adapters.ResultAdapter
import ai.haystack.dating.api.API
import ai.haystack.dating.dataHolders.HaystackPacket
import ai.haystack.dating.fragments.PaywallMiniFragment
import ai.haystack.dating.fragments.ProfileFragment
import ai.haystack.dating.utilities.Helper

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.github.siyamed.shapeimageview.CircularImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.share
import org.jetbrains.anko.uiThread

class ResultsActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Created in setupViews; the results setter and the tap callback both go through it, so
     * neither may run before setupViews.
     */
    lateinit var adapter: ResultAdapter
    /**
     * Holds only the latest spinner: each request overwrites it, and the reply handler or onPause
     * dismisses whatever is stored then.
     */
    var loadingView: Dialog? = null

    var ForCelebrities: Boolean = true // assume celebrities by default; onCreate overrides this from the intent before setupViews is called
    /**
     * Sent with every API call on this screen, so all lookups refer to the same search.
     */
    var searchToken : String = ""
    var url : String = ""

    /**
     * Assigning a new list swaps the adapter's items and redraws the whole grid. Only assign this
     * after setupViews has created the adapter: the setter calls into the lateinit adapter, and
     * assigning earlier throws. The initial empty list skips the setter.
     */
    var results : ArrayList<HaystackPacket> = ArrayList<HaystackPacket>()
        set (value) {
            field = value
            adapter.items = value
            adapter.notifyDataSetChanged()
        }

    /**
     * Written by the adapter's tap callback just before getTwoCasesProfile reads them, so they
     * describe the most recently tapped match.
     */
    var imgURL : String = ""
    var profileID : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_results)
        // These three reads must come before setupViews and getSearchResults, which both branch on
        // the values.
        searchToken = intent.getStringExtra("searchToken")
        url = intent.getStringExtra("url")
        ForCelebrities = intent.getBooleanExtra("ForCelebrities", true)

        // Setup UI buttons and listeners
        this.findViewById<ImageButton>(R.id.close_btn).setOnClickListener { finish() }

        this.findViewById<Button>(R.id.share_btn_result).setOnClickListener{ getShareLink() }

        // Must run before getSearchResults, because assigning results calls into the adapter that
        // setupViews creates.
        setupViews()

        // Get the results
        getSearchResults()

    }

    fun setupViews(){

        App.getInstance().tracker.setScreenName("View Search Results")
        if (ForCelebrities){
            // The first attempt reads from Picasso's cache only; if the image isn't cached,
            // onError retries with network access.
            Picasso.with(this).load(url).fit().
                    placeholder(R.drawable.dating_ai_logo_rotated_gray_bg_white).
                    networkPolicy(NetworkPolicy.OFFLINE). // we might already have this cached
                    into(findViewById<CircularImageView>(R.id.avatar_imgView), object: Callback {
                        override fun onSuccess() {}
                        override fun onError() {
                            // This retry has no offline policy and no callback, so a failure here
                            // leaves the placeholder showing.
                            Picasso.with(this@ResultsActivity).load(url).fit().
                                    placeholder(R.drawable.dating_ai_logo_rotated_gray_bg_white).
                                    into(findViewById<CircularImageView>(R.id.avatar_imgView) ) // try to load again and last
                        }
                    })
        } else {
            // The bitmap lives on the App instance and is reused when present; only when it is
            // null is the file at photoPath decoded and resized to the default dimensions.
            if (App.getInstance().bitmap == null) {
                var photoPath: String = intent.getStringExtra("photoPath")
                App.getInstance().bitmap = Helper.resizeImage(photoPath, Helper.DEFAULT_IMAGE_WIDTH, Helper.DEFAULT_IMAGE_HEIGHT)
            }
            findViewById<CircularImageView>(R.id.avatar_imgView).setImageBitmap(App.getInstance().bitmap)
        }
        val recyclerView: RecyclerView = findViewById<RecyclerView>(R.id.recyclerView_result)
        recyclerView.setHasFixedSize(true)

        // Column count comes from Helper.numberOfColumns for this context.
        var layoutManager: GridLayoutManager  = GridLayoutManager(this, Helper.numberOfColumns(this))
        recyclerView.layoutManager = layoutManager
        // The callback receives the tapped match's image URL and profile ID and starts the profile
        // lookup.
        adapter = ResultAdapter( searchToken, ForCelebrities, {imgURL : String, profileID : String ->
                this.imgURL = imgURL
                this.profileID = profileID
                getTwoCasesProfile()   // check if we are pro and call the corresponding fragment.
        } )
        recyclerView.adapter = adapter

    }

    private fun getSearchResults() {
        loadingView = Helper.showSpinner(this)
        // The request and preload run off the main thread; all view changes wait for the uiThread
        // block.
        doAsync {
            var bundle: Pair<Boolean, HaystackPacket?>
                if (ForCelebrities){
                    bundle =  API.getFreeSearchResults(searchToken)
                }
                else {
                    bundle = API.getSearchResults(searchToken)
                }
                // bundle.first reports whether the connection worked; bundle.second carries the
                // payload.
                if (bundle.second != null) {// we have actual results, preload the top one
                    var matches: ArrayList<HaystackPacket> = bundle.second!!.getPacketArrayList("profiles")
                    if (matches.size > 0) {
                        // Takes the first image hash of the top match and sends it to the matching
                        // preload call, using the free variant for celebrity searches.
                        var imageHash: String = matches[0].getPacketArrayList("images").get(0).getString("imageHash")
                        if (ForCelebrities) {
                            API.preloadFreeProfileImage(searchToken, App.getInstance().token, imageHash)
                        } else {
                            API.preloadProfileImage(searchToken, App.getInstance().token, imageHash)
                        }
                    }
                }

                uiThread {
                    // hide spinner
                    loadingView?.dismiss()
                    // On connection failure the screen shows a toast and closes, leaving results
                    // empty.
                    if (!bundle.first) { // connection failed
                        Toast.makeText(this@ResultsActivity, "Bad Internet Connection", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        // Assigning through the setter pushes the list into the adapter; for
                        // example 12 profiles makes the header read "12 Similar Faces Found".
                        results =  bundle.second!!.getPacketArrayList("profiles")
                        if (results.size == 0){
                            Toast.makeText(this@ResultsActivity, "No Search Results", Toast.LENGTH_LONG).show()
                        }else {
                            this@ResultsActivity.findViewById<TextView>(R.id.textView5).text =  results.size.toString() + " Similar Faces Found"
                        }
                     }
                }
            }
    }

    override fun onPause(){
        super.onPause()
        // Closes any spinner still showing when the activity leaves the foreground, since the
        // reply handler may not have run yet.
        loadingView?.dismiss()
    }


    fun getShareLink(){
        loadingView = Helper.showSpinner(this)
        doAsync {
            var bundle : Pair<Boolean, HaystackPacket?> =  API.getShareLink(searchToken)
            uiThread {
                // hide spinner
                loadingView?.dismiss()
                if (!bundle.first){ // connection failed
                    Toast.makeText(this@ResultsActivity, "Bad Internet Connection", Toast.LENGTH_LONG).show()
                } else{
                    // Missing text becomes empty, so the shared message is just the URL; text and
                    // URL are joined with no separator.
                    var text : String = bundle.second!!.getString("text") ?: ""
                    var url : String = bundle.second!!.getString("url")

                    // Anko's share opens the system share chooser with this string.
                    share( text + url )
                }
            }
        }
    }

    fun getTwoCasesProfile(){

        loadingView = Helper.showSpinner(this)
        doAsync {
            // fetch the free or the regular profile
            var bundle : Pair<Boolean, HaystackPacket?>
            if (ForCelebrities){
                bundle =  API.getFreeProfile(searchToken, profileID)
            }
            else {
                bundle =  API.getProfile(searchToken, profileID)
            }
            uiThread {

                loadingView?.dismiss()
                // Neither fragment is shown when the connection fails; the toast is the only
                // feedback.
                if (!bundle.first){ // connection failed
                    Toast.makeText(this@ResultsActivity, "Bad Internet Connection", Toast.LENGTH_LONG).show()
                } else if (App.getInstance().isPro() == 1) { // pro case
                    var tempBundle : HaystackPacket = bundle.second!!

                    val bundle = Bundle()
                    bundle.putString("imgURL", imgURL)
                    bundle.putString("profileID", profileID)
                    // The name line is the first name, a comma and a space, then the age, such as
                    // "Name, 30".
                    bundle.putString("name", tempBundle.getString("firstName") + ", " + tempBundle.getInt("age"))

                    val fragment = ProfileFragment()
                    fragment.setArguments(bundle)  // pass the arguments over

                    val fragmentManager =  getSupportFragmentManager();
                    // addToBackStack lets Back remove the fragment and return to the grid; replace
                    // discards any fragment already in the container.
                    fragmentManager.beginTransaction().addToBackStack(null).
                            setCustomAnimations(R.anim.mini_paywall_show_animation_enter,  R.anim.mini_paywall_show_animation_exit).
                     replace(R.id.container_paywall_mini_fragment, fragment).commit();
                } else { // else show paywall

                    // Non-pro users get the profile's screenshot bytes, passed to the paywall
                    // under the key "data".
                    var data : ByteArray = bundle.second!!.getByteArray("screenshot")

                    val bundle = Bundle()
                    bundle.putByteArray("data", data);

                    val fragment = PaywallMiniFragment()
                    fragment.setArguments(bundle);

                    val fragmentManager =  getSupportFragmentManager();
                    fragmentManager.beginTransaction().addToBackStack(null).
                            setCustomAnimations(R.anim.mini_paywall_show_animation_enter,  R.anim.mini_paywall_show_animation_exit).
                             replace(R.id.container_paywall_mini_fragment, fragment).commit();
                }
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards activity results to the fragment in the paywall container; when the container
        // is empty the safe call does nothing.
        val paywall: PaywallMiniFragment? = supportFragmentManager.findFragmentById(R.id.container_paywall_mini_fragment)?.let { it as PaywallMiniFragment }
        paywall?.onActivityResult(requestCode, resultCode, data)
    }
}
