/*
 * Wraps a remote service that logs the user in, runs photo searches, loads results, profiles and
 * images, uploads pictures, registers push tokens and confirms purchases. Each request method
 * builds a serialized packet body with HttpBody, sends it synchronously through a freshly built
 * Retrofit proxy, and decodes the reply bytes back into a packet. Outcomes come back as a Boolean
 * or a Pair of success flag and packet; exceptions are caught inside each method and turned into a
 * failure value. login() writes the token and pro status to App.instance, and every later body
 * reads that token, so other calls only carry a valid token after a successful login.
 */
package ai.haystack.dating.api

import ai.haystack.dating.App
import ai.haystack.dating.activities.SearchInfo
import ai.haystack.dating.BuildConfig
import ai.haystack.dating.dataHolders.HaystackPacket
import ai.haystack.dating.dataHolders.HaystackPacketKeys
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * A single process-wide object, so every caller shares the same fields and the same App.instance
 * token that login() overwrites.
 */
object API: AnkoLogger {
    var isBanned = false
    val TOS_LINK = "http://www.matchservice.example/tos"
    // Both addresses are settings (system properties), defaulting to the service's own.
    val BaseUrl = System.getProperty("api.baseUrl", "https://api.matchservice.example/main/v1/")
    val BaseImageUrl = System.getProperty("api.baseImageUrl", "https://api.matchservice.example/mainimage/v1/")
    // A 202 reply carrying errorCode 1 (for most calls also 4) triggers a fresh login and a single retry.

    fun login() : Boolean {
        // The body is built before the try, so the login packet holds whatever token App.instance
        // has at this moment, plus the login credentials from HttpBodyForLogin.
        val dataPairs = HttpBodyForLogin()
        try {
            // execute() blocks the calling thread until the reply arrives or the call throws.
            val res = Service().login(dataPairs).execute()
            when (res.code()) {
                200 -> {
                    // Only a 200 reply updates state: the new token is read by every later
                    // HttpBody call, and the isPro integer is passed to setPro.
                    val p = HaystackPacket.Deserialize(res.body().bytes())
                    App.instance.token = p.getString("token")
                    App.instance.setPro(p.getInt("isPro"))
                    info { p.getInt("isPro").toString() }
                    return true
                }
                else -> {
                    // Any non-200 status is expected to carry an error packet, whose message and
                    // code are only logged before returning false.
                    val p = HaystackPacket.Deserialize(res.body().bytes())
                    info { p.getString("errorMessage") + ":" + p.getInt("errorCode") }
                    return false
                }
            }
        } catch (ex: Exception) {
            // Network, parse and missing-key failures all return false, so callers cannot tell
            // them apart from a refused login.
            return false
        }
    }

    /**
     * Returns Pair(true, packet) on 200 and Pair(false, null) otherwise. The recursive call passes
     * retry = false. For example, 202 with errorCode 4 leads to login(), then
     * getFreeSearches(false); a second 202 then returns Pair(false, null) without another login.
     */
    fun getFreeSearches(retry: Boolean = true): Pair<Boolean, HaystackPacket?> {
        val dataPairs = HttpBody()
        try {
            val res = Service().getFreeSearches(dataPairs).execute()
            // The body is decoded before the status is checked, so a reply that does not parse as
            // a packet lands in the catch block even when its status is 200.
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when(res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                        return if (login()) getFreeSearches(false) else Pair(false, null)
                    }
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }
    /**
     * Same shape as getFreeSearches, sent to the getAdvertisement endpoint with only the token in
     * the body.
     */
    fun getADs(retry: Boolean = true) : Pair<Boolean, HaystackPacket?> {
        val dataPairs = HttpBody()
        try {
            val res = Service().getADs(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when(res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                        return if (login()) getADs(false) else Pair(false, null)
                    }
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }

    /**
     * Sends the search token that checkSearchStatus returns once a search is done. On a retry the
     * same token is sent with the refreshed login token.
     */
    fun getSearchResults(searchToken: String, retry: Boolean = true): Pair<Boolean, HaystackPacket?> {
        val dataPairs = HttpBody("searchToken" to searchToken)
        try {
            val res = Service().getSearchResults(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when(res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                        return if (login()) getSearchResults(searchToken, false) else Pair(false, null)
                    }
                    // Reached for 202 codes other than 1 and 4; the code and message are logged
                    // and no retry happens.
                    info { p.getInt("errorCode").toString()+ ":" + p.getString("errorMessage")}
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }
    /**
     * Like getSearchResults but for the free endpoint; this variant also logs the original error
     * message when the re-login itself fails.
     */
    fun getFreeSearchResults(searchToken: String, retry: Boolean = true): Pair<Boolean, HaystackPacket?> {
        val dataPairs = HttpBody("searchToken" to searchToken)
        try {
            val res = Service().getFreeSearchResults(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when(res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                        return if (login()) getFreeSearchResults(searchToken, false) else {
                            info { p.getString("errorMessage")}
                            Pair(false, null)
                        }
                    }
                    info { p.getInt("errorCode").toString()+ ":" + p.getString("errorMessage")}
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }
    /**
     * Same retry shape. The share link, if any, stays inside the returned packet for the caller to
     * read.
     */
    fun getShareLink(searchToken: String, retry: Boolean = true): Pair<Boolean, HaystackPacket?> {
        val dataPairs = HttpBody("searchToken" to searchToken)
        try {
            val res = Service().getShareLink(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when(res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                        return if (login()) getShareLink(searchToken, false) else Pair(false, null)
                    }
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }
    /**
     * Both the search token and the profile id go into the body and are passed unchanged to the
     * single retry.
     */
    fun getFreeProfile(searchToken: String, profileID: String, retry: Boolean = true): Pair<Boolean, HaystackPacket?> {
        val dataPairs = HttpBody("searchToken" to searchToken, "profileId" to profileID)
        try {
            val res = Service().getFreeProfile(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when(res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                        return if (login()) getFreeProfile(searchToken, profileID, false) else Pair(false, null)
                    }
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }
    /**
     * Paid counterpart of getFreeProfile, with the same body keys and the same retry rule.
     */
    fun getProfile(searchToken: String, profileID: String, retry: Boolean = true): Pair<Boolean, HaystackPacket?> {
        val dataPairs = HttpBody("searchToken" to searchToken, "profileId" to profileID)
        try {
            val res = Service().getProfile(dataPairs).execute()
            val p =HaystackPacket.Deserialize(res.body().bytes())
            when(res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                        return if (login()) getProfile(searchToken, profileID, false) else Pair(false, null)
                    }
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }
    /**
     * Fetches the image only to check it. The bitmap is discarded, and the token travels in the
     * query string instead of a packet body.
     */
    fun preloadFreeSearchImage(searchToken: String, token: String, hash: String) {
        try {
            val res = LoadImageService().preloadFreeSearchImage(searchToken, token ,hash).execute()
            val bytes = res.body().bytes()
            val bitMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // decodeByteArray returns null when the bytes are not a decodable image, for example
            // an error reply. That case triggers a fresh login but does not fetch the image again.
            if(bitMap == null) {
                login()
            }
        } catch (ex: Exception) {

        }
    }
    /**
     * Same check as preloadFreeSearchImage, against the free profile image endpoint.
     */
    fun preloadFreeProfileImage(searchToken: String, token: String, hash: String) {
        try {
            val res = LoadImageService().preloadFreeProfileImage(searchToken, token ,hash).execute()
            val bytes = res.body().bytes()
            val bitMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if(bitMap == null) {
                login()
            }
        } catch (ex: Exception) {

        }
    }
    /**
     * Same check as preloadFreeSearchImage, against the paid profile image endpoint.
     */
    fun preloadProfileImage(searchToken: String, token: String, hash: String) {
        try {
            val res = LoadImageService().preloadProfileImage(searchToken, token ,hash).execute()
            val bytes = res.body().bytes()
            val bitMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if(bitMap == null) {
                login()
            }
        } catch (ex: Exception) {

        }
    }
    /**
     * Returns nothing. Success is only logged, and a 202 with errorCode 1 or 4 gets at most one
     * login-and-resend.
     */
    fun registerPushToken(pushToken: String, retry: Boolean = true) {
        val dataPairs = HttpBody("pushToken" to pushToken)
        try {
            val res = Service().setPushToken(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            if(res.code() == 202) {
                if (!retry) {
                    return
                }
                if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                    if (login()) {
                        registerPushToken(pushToken, false)
                    }
                }
            }
            // After a retry, this check still looks at the original 202 reply, so only a first-try
            // success is logged here; the retried call logs its own.
            if(res.code() == 200) {
                info { "Set Push Token Successfully." }
            }
        } catch (error: Exception) {
            info { error.localizedMessage }
        }
    }
    /**
     * Returns true only on a 200 reply; every 202, other status or exception yields false.
     */
    fun confirmPurchase(purchaseInfo: String, retry: Boolean = true): Boolean {

        val dataPairs = HttpBody("purchaseInfo" to purchaseInfo)
        try {
            val res = Service().confirmPurchase(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            if(res.code() == 202) {
                if(!retry) {
                    return false
                }
                if(p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                    if(login()) {
                        return confirmPurchase(purchaseInfo, false)
                    }
                    return false
                }
                return false
            } else if(res.code() == 200) {
                // Pro status is set locally from the 200 status alone; the reply packet is not
                // read.
                App.instance.setPro(1)
                return true
            }
            return false
        } catch (ex: Exception) {
            return false
        }
    }
    fun getAffiliateLink(profileID: String, retry: Boolean = true): Pair<Boolean, HaystackPacket?> {
        val dataPairs = HttpBody("profileId" to profileID)
        try {
            val res = Service().getAffiliateLink(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when(res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                        return if (login()) getAffiliateLink(profileID, false) else Pair(false, null)
                    }
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }
    /**
     * Compresses to JPEG at quality 75 in memory. If compress reports failure, it returns
     * Pair(false, null) before any network call or login.
     */
    fun uploadPicture(bitmap: Bitmap, retry: Boolean = true): Pair<Boolean, HaystackPacket?> {
        val stream = ByteArrayOutputStream()
        val success = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
        if(!success) {
            return Pair(false, null)
        }
        // The mime type is a String and the image bytes a ByteArray, both types that HttpBody
        // copies into the packet.
        val dataPairs = HttpBody("mimeType" to "image/jpeg", "imageData" to stream.toByteArray())
        try {
            val res = Service().uploadPicture(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when (res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1 || p.getInt("errorCode") == 4) {
                        // The retry passes the same Bitmap, so it is compressed again rather than
                        // reusing the stream.
                        return if (login()) uploadPicture(bitmap, false) else Pair(false, null)
                    }
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }

    fun searchFace(searchInfo: SearchInfo, retry: Boolean = true): Pair<Boolean, HaystackPacket?> {
        // Gender code: both boxes give 0, male only gives 1, female only gives 2. With neither box
        // set, the initial 0 stays, so it is sent the same as both.
        var gender = 0
        if(searchInfo.includingFemale && searchInfo.includingMale) {
            gender = 0
        } else if(searchInfo.includingMale) {
            gender = 1
        } else if(searchInfo.includingFemale) {
            gender = 2
        }
        // HttpBody keeps only String, Int and ByteArray values, so a field of any other runtime
        // type would be left out of the packet.
        val dataPairs = HttpBody("pid" to searchInfo.photoID, "zipcode" to searchInfo.zip, "ageMax" to searchInfo.maxAge, "ageMin" to searchInfo.minAge,
                "gender" to gender)
        try {
            val res = Service().searchFace(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when (res.code()) {
                200 -> return Pair(true, p)
                202 -> {
                    if (!retry) return Pair(false, null)
                    // Only errorCode 1 triggers a re-login here. Any other 202 returns the decoded
                    // packet with false, so the caller can read the error fields.
                    if (p.getInt("errorCode") == 1) {
                        return if (login()) searchFace(searchInfo, false) else Pair(false, null)
                    }
                    return Pair(false, p)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
    }
    /**
     * Polls until the server reports completion. Status 2 yields Pair(true, searchToken), status 1
     * waits 500 ms and asks again, and any other status falls through to the final Pair(false,
     * null).
     */
    fun checkSearchStatus(searchToken: String, retry: Boolean = true): Pair<Boolean, String?> {
        // Checked at the start of every poll, so a cancel stops polling within one wait and
        // request. The null second value lets callers tell a cancel apart from a finished search.
        if(App.instance.cancelSearch) return Pair(true, null)
        val dataPairs = HttpBody("searchToken" to searchToken)
        try {
            val res = Service().checkSearchStatus(dataPairs).execute()
            val p = HaystackPacket.Deserialize(res.body().bytes())
            when (res.code()) {
                200 -> {
                    val status = p.getInt("status")
                    if (status == 2) {
                        return Pair(true, searchToken)
                    } else if (status == 1) {
                        Thread.sleep(500)
                        // retry is reset to true on each poll, so a token that expires mid-search
                        // can still trigger one login. For example, statuses 1, 1, 2 give two 500
                        // ms waits, then Pair(true, searchToken).
                        return checkSearchStatus(searchToken, true)
                    }
                }
                202 -> {
                    if (!retry) return Pair(false, null)
                    if (p.getInt("errorCode") == 1) {
                        return if(login()) checkSearchStatus(searchToken, false) else Pair(false, null)
                    }
                    return Pair(false, null)
                }
                else -> return Pair(false, null)
            }
        } catch (ex: Exception) {
            return Pair(false, null)
        }
        return Pair(false, null)
    }

    /**
     * A new Retrofit instance and proxy are built on every call. No converter is added, so
     * Retrofit's built-in handling passes RequestBody and ResponseBody through as raw bytes.
     */
    private fun Service(): DatingAIService =
            Retrofit.Builder().baseUrl(BaseUrl).build().create(DatingAIService::class.java)

    /**
     * Same as Service but rooted at the image base URL, which the three preload methods use.
     */
    private fun LoadImageService(): DatingAIService =
            Retrofit.Builder().baseUrl(BaseImageUrl).build().create(DatingAIService::class.java)

    /**
     * A serialized HaystackPacket carrying the server token that login() stores and the given pairs.
     */
    private fun HttpBody(vararg pairs: Pair<String, Any>): RequestBody {
        val packet = HaystackPacket()
        // The token is added first, then the pairs in argument order; an empty pairs list gives a
        // token-only packet.
        packet.Add("token", App.instance.token)
        for ((key, value) in pairs) {
            // Values of any other type match no branch and are silently left out of the packet.
            when (value) {
                is String -> packet.Add(key, value)
                is Int -> packet.Add(key, value)
                is ByteArray -> packet.Add(key, value)
            }
        }
        // The packet's serialized bytes are sent as an opaque binary body, and replies are decoded
        // with HaystackPacket.Deserialize in the callers.
        return RequestBody.create(MediaType.parse("application/octet-stream"), packet.Serialize())
    }

    /**
     * The login body carries the fbtoken, the uuid and the build's version name under
     * HaystackPacketKeys constants, alongside the token HttpBody always adds.
     */
    private fun HttpBodyForLogin(): RequestBody = HttpBody(HaystackPacketKeys.TOKEN to App.instance.fbtoken,
            HaystackPacketKeys.USER_ID to App.instance.uuid, HaystackPacketKeys.VERSION to BuildConfig.VERSION_NAME)

    /**
     * Paths are relative, so Retrofit resolves them against the base URL passed to
     * Retrofit.Builder, which it requires to end in a slash. POST methods take the packet body;
     * GET methods take plain query parameters.
     */
    interface DatingAIService {
        @POST("login")
        fun login(@Body body: RequestBody): Call<ResponseBody>
        @POST("getFreeSearches")
        fun getFreeSearches(@Body body: RequestBody): Call<ResponseBody>
        @POST("getAdvertisement")
        fun getADs(@Body body: RequestBody): Call<ResponseBody>
        @POST("loadSearch")
        fun getSearchResults(@Body body: RequestBody): Call<ResponseBody>
        @POST("loadFreeSearch")
        fun getFreeSearchResults(@Body body: RequestBody): Call<ResponseBody>

        @POST("getShareLink")
        fun getShareLink(@Body body: RequestBody): Call<ResponseBody>
        @POST("getFreeProfile")
        fun getFreeProfile(@Body body: RequestBody): Call<ResponseBody>
        @POST("getProfile")
        fun getProfile(@Body body: RequestBody): Call<ResponseBody>
        @POST("setPushToken")
        fun setPushToken(@Body body: RequestBody): Call<ResponseBody>
        @POST("confirmpurchase")
        fun confirmPurchase(@Body body: RequestBody): Call<ResponseBody>
        @POST("getAffiliateLink")
        fun getAffiliateLink(@Body body: RequestBody): Call<ResponseBody>
        @POST("uploadpicture")
        fun uploadPicture(@Body body: RequestBody): Call<ResponseBody>
        @POST("search")
        fun searchFace(@Body body: RequestBody): Call<ResponseBody>
        @POST("searchstatus")
        fun checkSearchStatus(@Body body: RequestBody): Call<ResponseBody>

        // The three image GETs pass the search token, login token and image hash as query
        // parameters and return the raw image bytes.
        @GET("loadFreeSearchImage")
        fun preloadFreeSearchImage(@Query("searchToken") searchToken: String, @Query("token") token: String, @Query("hash") hash: String):Call<ResponseBody>
        @GET("loadFreeProfileImage")
        fun preloadFreeProfileImage(@Query("searchToken") searchToken: String, @Query("token") token: String, @Query("hash") hash: String):Call<ResponseBody>
        @GET("loadProfileImage")
        fun preloadProfileImage(@Query("searchToken") searchToken: String, @Query("token") token: String, @Query("hash") hash: String):Call<ResponseBody>
    }
}
