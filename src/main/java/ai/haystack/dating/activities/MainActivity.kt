/*
 * Runs the home screen: a header grid of ads and free searches, paid photo sources, and a face
 * search that moves through several other activities. Data arrives in two chained background
 * calls, where requestAds fills ads and then calls requestFreeSearches to fill freeSearches. Each
 * of those setters pushes ads followed by searches into the adapter. A chosen photo from the
 * camera, gallery, FB or face picker is stored in photoDesPath, which survives recreation through
 * the saved state, and goToSearchScreen hands it on. Results come back through broadcasts, through
 * onActivityResult, and through intents that relaunch this activity with CLEAR_TOP and are handled
 * in onNewIntent.
 */
package ai.haystack.dating.activities

import ai.haystack.dating.App
import ai.haystack.dating.BuildConfig
import ai.haystack.dating.R
import ai.haystack.dating.adapters.HeaderViewDataSource
import ai.haystack.dating.adapters.MainAdapter
import ai.haystack.dating.analytics.Analytics
import ai.haystack.dating.api.API
import ai.haystack.dating.dataHolders.HaystackPacket
import ai.haystack.dating.fragments.RateFragment
import ai.haystack.dating.utilities.Helper
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.RectF
import android.hardware.Camera.CameraInfo
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Toast
import com.karumi.headerrecyclerview.HeaderSpanSizeLookup
import java.io.File
import java.net.URL
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.browse
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class MainActivity : AppCompatActivity(), AnkoLogger {

    /**
     * The request codes 1002–1009 are all different, so onActivityResult can tell apart the screen
     * that returned. The filter strings are either broadcast actions or intent actions that
     * onNewIntent matches.
     */
    companion object {
        val PUSH_INTENT_FILTER = "PUSH_INTENT_FILTER"
        val REQUEST_CAMERA_CODE = 1002
        val SEARCH_INTENT_FILTER = "SEARCH_INTENT_FILTER"
        val REQUEST_SEARCH_ACTIVITY_CODE = 1003

        val FACE_SELECTED_FILTER = "FACE_SELECTED_FILTER"
        val CONFIRM_PURCHASE_FILTER = "CONFIRM_PURCHASE_FILTER"
        val CLEAR_TOP_FOR_RESULT_FILTER = "CLEAR_TOP_FOR_RESULT_FILTER"
        val CLEAR_TOP_FOR_MUTI_FACE_SELECTED_FILTER = "CLEAR_TOP_FOR_MUTI_FACE_SELECTED_FILTER"
        // Signature permission the app's own push, search and face broadcasts carry, so other apps can't reach their receivers
        val BROADCAST_PERMISSION = BuildConfig.APPLICATION_ID + ".permission.BROADCAST"
        val REQUEST_CODE_FOR_SELECT_PHOTO = 1004
        val REQUEST_CODE_FOR_OPEN_CAMERA_PERMISSION = 1005
        val REQUEST_CODE_FOR_FB_ME_PHOTOS = 1006
        val REQUEST_CODE_FOR_RESULT = 1007
        val REQUEST_CODE_FOR_Paywall = 1008
        val REQUEST_CODE_FOR_Select_Face = 1009

    }

    /**
     * Shown by requestAds and dismissed when requestFreeSearches finishes or when the activity
     * pauses, whichever comes first.
     */
    var progressDialog: Dialog? = null

    /**
     * Holds the fragment opened by goToRateScreen; onBackPressed sets it back to null when it pops
     * the back stack.
     */
    var rateFragment: RateFragment? = null


    /**
     * Assigning a new list re-renders the grid with ads first, then searches. For example, 2 ads
     * and 3 searches give the items [ad1, ad2, s1, s2, s3]. Changing the list in place does not
     * run this setter.
     */
    var freeSearches: ArrayList<HaystackPacket> = ArrayList()
        set(value) {
            field = value  //set backing field
            adapter.freeSearches = value
            adapter.setItems(ads + freeSearches)
            adapter.notifyDataSetChanged()
        }

    /**
     * Rebuilds the same combined list as freeSearches, so the order stays ads-then-searches
     * whichever of the two is assigned last.
     */
    var ads: ArrayList<HaystackPacket> = ArrayList()
        set(value) {
            field = value  //set backing field
            adapter.ads = value
            adapter.setItems(ads + freeSearches)
            adapter.notifyDataSetChanged()
        }

    val adapter: MainAdapter = MainAdapter()

    /**
     * Shows the push dialog for the broadcast's "url" extra.
     */
    val pushReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val url = intent.getStringExtra("url")
            requestPushContent(url)
        }
    }

    /**
     * Starts the server face search only when the broadcast carries a SearchInfo; a broadcast
     * without one is ignored.
     */
    val searchFaceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            intent.getParcelableExtra<SearchInfo>("searchInfo")?.let {
                searchFace(it)
            }

        }
    }

    /**
     * Replaces the current photo with the broadcast path and opens SearchActivity again with it.
     */
    val faceSelectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            photoDesPath = intent.getStringExtra("photoPath")
            goToSearchScreen()
        }
    }


    /**
     * Sends a "purchaseInfo" string to the receipt check; a broadcast without it does nothing.
     */
    val confirmPurchaseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            intent.getStringExtra("purchaseInfo")?.let {
                confirmPurchase(it)
            }
        }
    }

    /**
     * Becomes false only after the paywall has been shown once to a non-pro user, so later
     * successful loads don't reopen it. For pro users it stays true.
     */
    var isFirstTimeLoading: Boolean = true

    /**
     * Holds a local file path, or the "url" extra for FB photos. It is set before each search and
     * read by goToSearchScreen, goToResultScreen and the face picker launch.
     */
    var photoDesPath: String = ""

    var TIME_INTERVAL: Long = 2000 // # milliseconds, desired time passed between two back presses.

    /**
     * Time of the last back press that reached the exit check. Its starting value of 0 makes the
     * first press always show the toast.
     */
    var currentTimeMillis: Long = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        App.instance.tracker.setScreenName("Home Screen")

        // Restores the path of a photo still being taken, because the camera app may run while
        // this activity is destroyed and recreated.
        savedInstanceState?.let {
            photoDesPath = it.getString("photoDesPath")
        }

        setupViews()
        // requestAds calls requestFreeSearches itself once it finishes, so the one spinner covers
        // both loads.
        requestAds()
        // The receivers stay registered until onDestroy, so broadcasts sent while other screens
        // such as SearchActivity are on top still reach this instance.
        registerReceiver(pushReceiver, IntentFilter(PUSH_INTENT_FILTER), BROADCAST_PERMISSION, null)
        registerReceiver(searchFaceReceiver, IntentFilter(SEARCH_INTENT_FILTER), BROADCAST_PERMISSION, null)
        registerReceiver(faceSelectedReceiver, IntentFilter(FACE_SELECTED_FILTER), BROADCAST_PERMISSION, null)
        registerReceiver(confirmPurchaseReceiver, IntentFilter(CONFIRM_PURCHASE_FILTER))
    }

    /**
     * Saves photoDesPath so a camera or gallery result that reaches a recreated instance still
     * knows the file path.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString("photoDesPath", photoDesPath)

        super.onSaveInstanceState(outState)
    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(pushReceiver)
        unregisterReceiver(searchFaceReceiver)
        unregisterReceiver(faceSelectedReceiver)
        unregisterReceiver(confirmPurchaseReceiver)
    }

    fun setupViews() {
        // setup recyclerView
        val recyclerView = find<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        // The grid starts with freeSearches only, which is empty here; the ads and freeSearches
        // setters replace the items later.
        adapter.setItems(freeSearches)
        val headerViewDataSource = HeaderViewDataSource()
        adapter.setHeader(headerViewDataSource)
        val layoutManager = GridLayoutManager(this, Helper.numberOfColumns(this))
        // Lets the header span a full row while each item takes one of the Helper.numberOfColumns
        // columns.
        val headerSpanSizeLookup = HeaderSpanSizeLookup(adapter, layoutManager)
        layoutManager.spanSizeLookup = headerSpanSizeLookup
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // Camera, FB and gallery run only when isPro() returns exactly 1; any other value opens
        // the paywall instead. For result clicks, pair.first is the search token and pair.second a
        // URL; for ad clicks only pair.second is used.
        adapter.callbackForClickingBtn = { action, pair ->
            when (action) {
                MainAdapter.Action.ActionForCamera -> {
                    if (App.instance.isPro() == 1) {
                        openCamera()
                    } else {
                        goToPaywallScreen()
                    }
                }

                MainAdapter.Action.ActionForFB -> {
                    if (App.instance.isPro() == 1) {
                        accessFBPhotos()
                    } else {
                        goToPaywallScreen()
                    }
                }

                MainAdapter.Action.ActionForGallery -> {
                    if (App.instance.isPro() == 1) {
                        openGallery()
                    } else {
                        goToPaywallScreen()
                    }
                }

                MainAdapter.Action.ActionForResult -> {
                    // The adapter must send a pair for result clicks; a null pair throws here.
                    val searchToken = pair!!.first
                    val url = pair.second
                    goToResultScreen(searchToken, url)
                }

                MainAdapter.Action.ActionForAd -> {
                    // An ad click without a pair opens the rate screen instead of a link.
                    if (pair != null) {
                        val url = pair.second
                        showAd(url)
                    } else {
                        goToRateScreen()
                    }

                }

            }
        }
    }

    /**
     * Checks the receipt off the main thread. Only a failed check is shown to the user; success
     * gives no message.
     */
    fun confirmPurchase(purchaseInfo: String) {
        doAsync {

            val resultForConfirming = API.confirmPurchase(purchaseInfo)

            uiThread {
                if (!resultForConfirming) {
                    Toast.makeText(this@MainActivity, "Could not validate receipt, retry purchase.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Grid taps use the default true and pass the adapter's URL. The search flow passes false with
     * photoDesPath as url, and CLEAR_TOP then brings an existing ResultsActivity in the task
     * forward with everything above it closed.
     */
    fun goToResultScreen(searchToken: String, url: String, forCelebrities: Boolean = true) {
        val intent = Intent(this@MainActivity, ResultsActivity::class.java)
        if (!forCelebrities) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        intent.putExtra("searchToken", searchToken)
        intent.putExtra("url", url)
        intent.putExtra("ForCelebrities", forCelebrities)
        intent.putExtra("photoPath", photoDesPath)
        startActivityForResult(intent, REQUEST_CODE_FOR_RESULT)
    }

    fun goToRateScreen() {
        val args: Bundle = Bundle()
        args.putBoolean("showLove", false)
        rateFragment = RateFragment()
        rateFragment!!.setArguments(args)
        // Added to the back stack so the first back press in onBackPressed pops this fragment
        // rather than counting toward exit.
        supportFragmentManager.beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(R.anim.mini_paywall_show_animation_enter, R.anim.mini_paywall_show_animation_exit)
                .replace(R.id.container_main_fragment, rateFragment)
                .commit()
    }

    fun showAd(url: String) {
        browse(url)
    }


    fun goToPaywallScreen() {
        val intent = Intent(this@MainActivity, PaywallActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_FOR_Paywall)
    }


    fun openCamera() {

        // Asks for the front camera through three different extra keys, because camera apps read
        // different ones. Each is only a hint that the camera app may ignore.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra("android.intent.extras.CAMERA_FACING", CameraInfo.CAMERA_FACING_FRONT)
            // Legacy support old API
            putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            // Common support
            putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
        }
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go

            val photoFile: File? = Helper.createImageFile(this)
            // Continue only if the File was successfully created
            photoFile?.also {
                // The path is set before launch so the REQUEST_CAMERA_CODE result and
                // onSaveInstanceState know where the photo is written.
                photoDesPath = photoFile.absolutePath
                // The content URI lets the camera app write into the app's file without direct
                // file-system access.
                val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        applicationInfo.packageName,
                        photoFile
                )
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                // Write access is also granted directly to every activity that can handle the
                // capture intent, on top of the flag set on the intent.
                val resInfoList = packageManager
                        .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                startActivityForResult(takePictureIntent, REQUEST_CAMERA_CODE)
            } ?: Toast.makeText(this, "Can't capture photos.", Toast.LENGTH_LONG).show()

        } else {
            Toast.makeText(this, "No Camera.", Toast.LENGTH_LONG).show()
        }


    }

    fun openGallery() {
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(intent, REQUEST_CODE_FOR_SELECT_PHOTO)
    }

    fun accessFBPhotos() {
        val intent = Intent(this@MainActivity, FBMePhotosActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_FOR_FB_ME_PHOTOS)

    }


    /**
     * Free searches are requested whether or not the ads call succeeded; if it failed, ads stays
     * empty and nothing is shown for it.
     */
    fun requestAds() {
        progressDialog = Helper.showSpinner(this)
        doAsync {
            val result = API.getADs()
            uiThread {
                if (result.first) {
                    //parse packet to Packet
                    val packet = result.second!!

                    //parse array of adPackets from Packet
                    val adPackets: ArrayList<HaystackPacket> = packet.getPacketArrayList("advertisements")

                    ads = adPackets
                }
                requestFreeSearches()
            }
        }
    }

    fun requestFreeSearches() {
        doAsync {

            val result = API.getFreeSearches()
            // success means user have free searches
            result.second?.let {
                //preload image
                val searchPackets: ArrayList<HaystackPacket> = it.getPacketArrayList("searches")
                // Only the first search's image is preloaded, on the background thread, before the
                // grid is updated.
                if(searchPackets.size > 0) {
                    val searchPacket: HaystackPacket = searchPackets.get(0)
                    API.preloadFreeSearchImage(searchPacket.getString("searchToken"), App.instance.token, searchPacket.getString("imageHash"))
                }

            }

            uiThread {
                progressDialog?.dismiss()
                if (result.first) {
                    // For non-pro users the paywall opens once per activity instance, on the first
                    // successful load.
                    if (isFirstTimeLoading) {
                        if (App.instance.isPro() != 1) {
                            isFirstTimeLoading = false
                            goToPaywallScreen()
                        }
                    }

                    //parse packet to Packet
                    val packet = result.second!!

                    //parse array of packets from Packet
                    val packets: ArrayList<HaystackPacket> = packet.getPacketArrayList("searches")

                    freeSearches = packets

                    // A push URL in the launching intent is shown only after the grid has loaded.
                    intent?.getStringExtra("url")?.let {
                        requestPushContent(it)
                    }


                } else {

                    //error handling
                    Toast.makeText(this@MainActivity, "Please try again.", Toast.LENGTH_LONG).show()
                    // Any failure sends the user to LoginActivity and closes this activity, so the
                    // home screen never stays open without free-search data.
                    val intent: Intent = Intent(this@MainActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismissing here and again in requestFreeSearches is harmless, because dismissing a
        // dialog that is no longer showing does nothing.
        progressDialog?.dismiss()
    }

    /**
     * Handles three actions. "PUSH" with a url shows push content, CLEAR_TOP_FOR_RESULT_FILTER
     * opens the results of a finished search, and CLEAR_TOP_FOR_MUTI_FACE_SELECTED_FILTER opens
     * the face picker. Other intents only reach super.
     */
    override fun onNewIntent(intent: Intent?) {
        if (intent != null && intent.action.equals("PUSH") && intent.getStringExtra("url") != null) {
            requestPushContent(intent.getStringExtra("url"))

        } else if (intent != null && intent.action.equals(CLEAR_TOP_FOR_RESULT_FILTER)) {
            val searchToken = intent.getStringExtra("searchToken")
            // The search flow passes false, so the results screen gets the photo path as its url
            // and CLEAR_TOP is added.
            goToResultScreen(searchToken, photoDesPath, false)
        } else if (intent != null && intent.action.equals(CLEAR_TOP_FOR_MUTI_FACE_SELECTED_FILTER)) {

            // rects is null when the extra is missing or not an ArrayList, and it is passed on as
            // it is.
            val rects = intent.getSerializableExtra("rects") as? ArrayList<RectF>
            val intentForSelectFaceAct = Intent(this@MainActivity, FaceSelectActivity::class.java)
            intentForSelectFaceAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intentForSelectFaceAct.putExtra("rects", rects)
            intentForSelectFaceAct.putExtra("photoPath", photoDesPath)
            startActivityForResult(intentForSelectFaceAct, REQUEST_CODE_FOR_Select_Face)
            overridePendingTransition(R.anim.mini_paywall_show_animation_enter, 0);
        }
        super.onNewIntent(intent)
    }

    /**
     * Downloads JSON on a background thread: "message" becomes the dialog title, and "buttons"
     * gives a count N of objects named button1..buttonN. For example, buttons=2 reads button1 and
     * button2, while buttons=0 shows a dialog with no items. If the fetch or the parsing before
     * uiThread throws, the push is dropped with no message.
     */
    fun requestPushContent(url: String) {
        doAsync {
            try {
                val resultUrl: String = URL(url).readText()

                //chk valid json
                Analytics.pushShowedDialog(this@MainActivity)
                val json = JSONObject(resultUrl)
                val message = json.getString("message")
                val btnCount = json.getInt("buttons")

                uiThread {

                    val jsonBtns: ArrayList<JSONObject> = ArrayList()

                    for (i in 1..btnCount) {
                        jsonBtns.add(json.getJSONObject("button$i"))
                    }

                    AlertDialog.Builder(this@MainActivity).setTitle(message)
                            .setItems(
                                    jsonBtns.map {
                                        return@map it.getString("text")
                                    }.toTypedArray(),
                                    { dialog, which ->
                                        val buttonInfo = jsonBtns[which]
                                        // A missing "url" becomes "" and a missing "dismiss"
                                        // becomes 0. dismiss==1 takes priority over any url, and a
                                        // button with neither only closes the dialog.
                                        val btnUrl = if (buttonInfo.has("url")) buttonInfo.getString("url") else ""
                                        val dismiss = if (buttonInfo.has("dismiss")) buttonInfo.getInt("dismiss") else 0

                                        if (dismiss == 1) {
                                            //user dismissed
                                            Analytics.pushDialogDismissed(this@MainActivity)
                                        } else if (btnUrl.length > 0) {
                                            //user open link
                                            browse(btnUrl)
                                            Analytics.pushDialogSelected(this@MainActivity, btnUrl)

                                        }


                                    }).create().show()


                }

            } catch (e: Exception) {
                //nothing
            }
        }

    }

    /**
     * Every branch requires RESULT_OK; cancelled or failed results go straight to super with
     * nothing else done.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CAMERA_CODE && resultCode == Activity.RESULT_OK) {
            // The camera wrote the photo to the file whose path openCamera stored in photoDesPath.
            goToSearchScreen()
        } else if (requestCode == REQUEST_CODE_FOR_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {


            if (data != null) {
                // Copies the picked content to a new file on a background thread; photoDesPath
                // changes only after the copy succeeds. If no file could be created, the stream is
                // closed and nothing is shown.
                doAsync {
                    val selectedImageUri: Uri? = data.data
                    val inputStream = contentResolver.openInputStream(selectedImageUri)

                    val photoFile: File? = Helper.createImageFile(this@MainActivity)


                    photoFile?.let {
                        val successForWriting: Boolean =
                                Helper.writeInputStreamToFile(inputStream, it)

                        uiThread {
                            if (successForWriting) {
                                photoDesPath = photoFile.absolutePath
                                goToSearchScreen()
                            } else {
                                Toast.makeText(this@MainActivity, "Can't Select Photo.", Toast.LENGTH_LONG).show()

                            }
                        }
                    } ?: inputStream.close()

                }
            } else {
                Toast.makeText(this@MainActivity, "Can't Select Photo.", Toast.LENGTH_LONG).show()
            }


        } else if (requestCode == REQUEST_CODE_FOR_FB_ME_PHOTOS && resultCode == Activity.RESULT_OK && data != null) {
            // The FB photo picker returns a "url" extra, which is used as the photo path.
            photoDesPath = data.getStringExtra("url")
            goToSearchScreen()

        } else if (requestCode == REQUEST_CODE_FOR_Select_Face && resultCode == Activity.RESULT_OK && data != null) {
            photoDesPath = data.getStringExtra("photoPath")
            goToSearchScreen()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun goToSearchScreen() {
        val intent = Intent(this@MainActivity, SearchActivity::class.java)
        intent.putExtra("photoPath", photoDesPath)
        // The resized bitmap is placed in App.instance.bitmap on the main thread before
        // SearchActivity starts.
        App.instance.bitmap = Helper.resizeImage(photoDesPath, Helper.DEFAULT_IMAGE_WIDTH, Helper.DEFAULT_IMAGE_HEIGHT)
        startActivityForResult(intent, REQUEST_SEARCH_ACTIVITY_CODE)
    }


    /**
     * On success, the returned searchToken goes to checkSearchStatus. On failure, errorCode 4 or
     * 31 shows a toast and closes SearchActivity through its request code, and 32 leads to the
     * face picker. Any other code does nothing, and a missing packet is handled like 4.
     */
    fun searchFace(searchInfo: SearchInfo) {
        doAsync {

            val result = API.searchFace(searchInfo)

            uiThread {

                if (result.first) {
                    //parse packet to Packet
                    val packet = result.second!!
                    val searchToken = packet.getString("searchToken")
                    checkSearchStatus(searchToken)
                } else {

                    // check err code
                    result.second?.let {
                        val errCode = it.getInt("errorCode")
                        if (errCode == 4) {
                            Toast.makeText(this@MainActivity, "Please try again", Toast.LENGTH_LONG).show()
                            finishActivity(REQUEST_SEARCH_ACTIVITY_CODE)
                        } else if (errCode == 31) {
                            Toast.makeText(this@MainActivity, "No faces found in photo", Toast.LENGTH_LONG).show()
                            finishActivity(REQUEST_SEARCH_ACTIVITY_CODE)
                        } else if (errCode == 32) {
                            val packetArr: ArrayList<HaystackPacket> = it.getPacketArrayList("faces")
                            var rectList: ArrayList<RectF> = ArrayList()
                            packetArr.indices.forEach { index ->
                                val curPacket = packetArr.get(index)
                                // Each face packet gives x, y, width and height. For example,
                                // x=10, y=20, width=30 and height=40 become RectF(10, 20, 40, 60).
                                val rect = RectF(
                                        curPacket.getInt("x").toFloat(), curPacket.getInt("y").toFloat(),
                                        (curPacket.getInt("x") + curPacket.getInt("width")).toFloat(), (curPacket.getInt("y") + curPacket.getInt("height")).toFloat()
                                )
                                rectList.add(rect)
                            }
                            goToFaceSelectScreen(rectList)

                        }
                    } ?: let {
                        Toast.makeText(this@MainActivity, "Please try again", Toast.LENGTH_LONG).show()
                        finishActivity(REQUEST_SEARCH_ACTIVITY_CODE)
                    }


                }

            }
        }
    }

    /**
     * The result is ignored while App.instance.cancelSearch is true. On success, this activity is
     * relaunched with CLEAR_TOP, which closes the screens above it, and onNewIntent then opens
     * ResultsActivity.
     */
    fun checkSearchStatus(searchToken: String) {
        doAsync {


            val result = API.checkSearchStatus(searchToken)

            uiThread {
                if (!App.instance.cancelSearch) {
                    if (result.first) {
                        //go to main activity then relaunch result activity
                        val intent = Intent(this@MainActivity, MainActivity::class.java)
                        intent.setAction(CLEAR_TOP_FOR_RESULT_FILTER)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("searchToken", searchToken)
                        startActivity(intent)

                    } else {
                        Toast.makeText(this@MainActivity, "Search failed, please try again", Toast.LENGTH_LONG).show()
                    }
                }


            }
        }
    }

    /**
     * Uses the same relaunch route as checkSearchStatus; onNewIntent starts FaceSelectActivity
     * with these rects and the current photoDesPath.
     */
    fun goToFaceSelectScreen(rects: ArrayList<RectF>) {
        val intent = Intent(this@MainActivity, MainActivity::class.java)
        intent.setAction(CLEAR_TOP_FOR_MUTI_FACE_SELECTED_FILTER)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("rects", rects)
        startActivity(intent)
    }

    /**
     * An open fragment is popped first. Otherwise exit needs two presses within TIME_INTERVAL. For
     * example, a press at 10000 ms shows the toast, and a second press at 11500 ms exits because
     * 12000 > 11500. A second press at 12500 ms instead shows the toast again and starts a new
     * window.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            rateFragment = null
        } else {
            if (TIME_INTERVAL + currentTimeMillis > System.currentTimeMillis()) {
                super.onBackPressed()
            } else {
                Toast.makeText(this, "Press one more time to exit", Toast.LENGTH_LONG).show()
            }
            currentTimeMillis = System.currentTimeMillis()
        }
    }


}
