/*
 * Lets the user pick one of their uploaded Facebook photos and returns it as a local file. On
 * start it fetches /me/photos from the Graph API in pages of 100 and keeps requesting the next
 * page with the after cursor, appending each photo's source URL to items and refreshing the grid.
 * Tapping a photo shows a spinner, downloads that URL on a background thread into a file from
 * Helper.createImageFile, then on the main thread finishes with RESULT_OK and the file path in the
 * "url" extra. Every failed step dismisses the spinner and shows the same retry toast instead.
 */
package ai.haystack.dating.activities

import ai.haystack.dating.App
import ai.haystack.dating.R
import ai.haystack.dating.adapters.FBMePhotosAdapter
import ai.haystack.dating.utilities.Helper
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import kotlinx.android.synthetic.main.activity_fbme_photos.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.longToast
import org.jetbrains.anko.uiThread
import java.net.HttpURLConnection
import java.net.URL

class FBMePhotosActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Spinner shown while a tapped photo downloads; dismissed on every outcome.
     */
    var loadingView: Dialog? = null
    /**
     * Paging cursor for the next Graph request; null means the first page or no further page.
     */
    var after: String? = null

    /**
     * Filled only by requestPhotos and handed to the adapter, which is notified after each page is
     * appended.
     */
    var items: ArrayList<String> = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fbme_photos)

        App.getInstance().tracker.setScreenName("Facebook Photo Selection")

        // Column count comes from Helper so the grid adapts to the screen.
        recyclerView.layoutManager = GridLayoutManager(this, Helper.numberOfColumns(this))
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = FBMePhotosAdapter(items, { item ->
            loadingView = Helper.showSpinner(this)
            doAsync {
                // Download the chosen photo to a local file and hand its path back to the caller
                try {
                    val url = URL(item)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.doInput = true
                    // Only an HTTP 200 response proceeds; any other status, redirects included,
                    // ends in the retry toast.
                    if (connection.responseCode == 200) {
                        val input = connection.inputStream
                        val photoFile = Helper.createImageFile(this@FBMePhotosActivity)
                        // createImageFile can yield null, in which case nothing is downloaded.
                        if (photoFile != null) {

                            val result = Helper.writeInputStreamToFile(input, photoFile)

                            // The connection is closed before switching threads, after the stream
                            // has been written out.
                            connection.disconnect()
                            uiThread {
                                loadingView?.dismiss()

                                if (result) {
                                    val url = photoFile.absolutePath
                                    val intent = Intent()
                                    // The caller reads the local file path from this "url" extra.
                                    intent.putExtra("url", url)
                                    setResult(RESULT_OK, intent)
                                    finish()
                                } else {
                                    longToast("Please try again.")
                                }
                            }
                        } else {
                            connection.disconnect()
                            uiThread {
                                loadingView?.dismiss()
                                longToast("Please try again.")
                            }
                        }
                    } else {
                        connection.disconnect()
                        uiThread {
                            loadingView?.dismiss()
                            longToast("Please try again.")
                        }
                    }
                } catch (e: Exception) {
                    // Thrown on the background thread, so the spinner and toast go back to the main one
                    uiThread {
                        loadingView?.dismiss()
                        longToast("Please try again.")
                    }
                }
            }
        })

        requestPhotos()
    }

    fun requestPhotos() {
        val params = Bundle()
        params.putString("type", "uploaded")
        // Up to 100 photos are requested per page.
        params.putString("limit", "100")
        params.putString("fields", "data,paging,source")
        // The first request carries no cursor; later ones resume after the last page seen.
        if (after != null) {
            params.putString("after", after)
        }
        GraphRequest(AccessToken.getCurrentAccessToken(), "/me/photos", params, HttpMethod.GET,
                object : GraphRequest.Callback {
                    override fun onCompleted(response: GraphResponse) {
                        if (response.error != null) {
                            longToast("Please try again.")
                        } else {
                            // Logging the full response is skipped unless INFO is loggable for
                            // this tag.
                            if (Log.isLoggable(loggerTag, Log.INFO)) {
                                Log.i(loggerTag, response.jsonObject?.toString() ?: "null")
                            }

                            val albumObj = response.jsonObject.getJSONArray("data")
                            for (index in 0 until albumObj.length()) {
                                // Each photo contributes only its "source" URL, which is what gets
                                // downloaded when tapped.
                                items.add(albumObj.getJSONObject(index).getString("source"))
                            }

                            recyclerView.adapter.notifyDataSetChanged()

                            if (response.jsonObject.has("paging")) {
                                // Stores the cursor for the next page; a response without paging
                                // ends the loop.
                                after = response.jsonObject.getJSONObject("paging").getJSONObject("cursors").getString("after")
                            } else {
                                after = null
                            }

                            // Keep paging until the last page has been fetched
                            if (after != null) {
                                // Each page's callback starts the next request, so with 250 photos
                                // the grid grows to 100, 200 and then 250 items as responses
                                // arrive, as long as each page carries a cursor.
                                requestPhotos()
                            }
                        }
                    }
                }).executeAsync()
    }

}
