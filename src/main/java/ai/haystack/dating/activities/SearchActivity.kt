/*
 * Shows the chosen photo, uploads it, collects gender, age-range and zip filters, and broadcasts
 * them as a search request. onCreate takes the bitmap from App.instance or resizes it from the
 * "photoPath" extra, then starts uploadPhoto, which enables the search button only after a
 * successful upload. Tapping search runs startAnimation and sendSearchCommand in that order;
 * startAnimation rebinds the button to cancel. The transition's end triggers startCycleAnimation.
 * Cancel and Back both set App.instance.cancelSearch and clear App.instance.bitmap, state shared
 * with the rest of the app.
 */
package ai.haystack.dating.activities

import ai.haystack.dating.App
import ai.haystack.dating.R
import ai.haystack.dating.api.API
import ai.haystack.dating.customViews.ArcView
import ai.haystack.dating.utilities.Helper
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.support.constraint.ConstraintSet
import android.support.transition.AutoTransition
import android.support.transition.Scene
import android.support.transition.Transition
import android.support.transition.TransitionManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import kotlinx.android.synthetic.main.activity_search.*
import org.florescu.android.rangeseekbar.RangeSeekBar
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.longToast
import org.jetbrains.anko.uiThread

class SearchActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Spinner dialog from uploadPhoto; dismissed when the upload returns or the activity pauses.
     */
    var loadingView: Dialog? = null
    /**
     * Gets the gender toggles, age range, uploaded photo id and zip; sendSearchCommand broadcasts
     * it.
     */
    var searchInfo = SearchInfo()
    var photoPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // Clears a cancel flag that an earlier cancel or Back press may have left set.
        App.instance.cancelSearch = false
        // A bitmap left in App.instance is reused; only when it is null is the photo resized from
        // the intent path.
        if (App.instance.bitmap == null) {
            val photoPath = intent.getStringExtra("photoPath")
            App.instance.bitmap = Helper.resizeImage(photoPath, Helper.DEFAULT_IMAGE_WIDTH,
                    Helper.DEFAULT_IMAGE_HEIGHT)
        }
        avatar_imgView.setImageBitmap(App.instance.bitmap)
        uploadPhoto()

        // Because startAnimation replaces this listener, a second tap cancels rather than sending
        // the search again.
        search_btn.setOnClickListener {
            startAnimation()
            sendSearchCommand()
        }
        // After the listener, which makes the button clickable again; uploadPhoto enables it
        findViewById<Button>(R.id.search_btn).isClickable = false

        // Each tap flips the flag and swaps both drawable and tint, so the button's look always
        // matches searchInfo.
        btnMale.setOnClickListener {
            searchInfo.includingMale = !searchInfo.includingMale
            if (searchInfo.includingMale) {
                btnMale.background = resources.getDrawable(R.drawable.gender_male_selected)
                btnMale.supportBackgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.login_bg_color))
            } else {
                btnMale.background = resources.getDrawable(R.drawable.gender_male)
                btnMale.supportBackgroundTintList = ColorStateList.valueOf(Color.GRAY)
            }
        }
        btnFemale.setOnClickListener {
            searchInfo.includingFemale = !searchInfo.includingFemale
            if (searchInfo.includingFemale) {
                btnFemale.background = resources.getDrawable(R.drawable.gender_female_selected)
                btnFemale.supportBackgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.login_bg_color))
            } else {
                btnFemale.background = resources.getDrawable(R.drawable.gender_female)
                btnFemale.supportBackgroundTintList = ColorStateList.valueOf(Color.GRAY)
            }
        }
        // The range is copied only when the bar changes, so an untouched bar leaves searchInfo's
        // own default ages.
        val seekbar = find<RangeSeekBar<Int>>(R.id.seekbar)
        seekbar.setOnRangeSeekBarChangeListener(object : RangeSeekBar.OnRangeSeekBarChangeListener<Int> {
            override fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<*>?, minValue: Int, maxValue: Int) {
                searchInfo.minAge = minValue
                searchInfo.maxAge = maxValue
            }
        })
    }

    /**
     * Runs the one-way switch into the searching state; nothing here reverses it.
     */
    fun startAnimation() {
        avatar_bgView.background = null

        (avatar_imgView.layoutParams as FrameLayout.LayoutParams).setMargins(0, 0, 0, 0)

        tv_searching.animate().alpha(1f).setInterpolator(LinearInterpolator()).setDuration(500).setStartDelay(250).start()
        tvSearchResult.animate().alpha(1f).setInterpolator(LinearInterpolator()).setDuration(500).start()

        // Assumes the layout gives the button a TransitionDrawable; startTransition crossfades to
        // its second layer over 500 ms.
        val background = search_btn.background as TransitionDrawable
        background.startTransition(500)

        search_btn.setOnClickListener {
            App.instance.cancelSearch = true
            App.instance.bitmap = null
            finish()
        }

        // The text fades to transparent in 250 ms, is replaced at the end, then fades back in 250
        // ms, so the swap to "Cancel Search" is never seen.
        val animation = ObjectAnimator.ofInt(search_btn, "textColor", Color.WHITE, Color.TRANSPARENT)
        animation.duration = 250
        animation.interpolator = LinearInterpolator()
        animation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {

                search_btn.text = "Cancel Search"

                val animation2 = ObjectAnimator.ofInt(search_btn, "textColor", Color.TRANSPARENT, Color.WHITE)

                animation2.interpolator = LinearInterpolator()
                animation2.duration = 250
                animation2.start()
            }
        })

        animation.start()

        val autoTransition = AutoTransition().apply {
            addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    startCycleAnimation()
                }

                override fun onTransitionResume(transition: Transition) {
                }

                override fun onTransitionPause(transition: Transition) {
                }

                override fun onTransitionCancel(transition: Transition) {
                }

                override fun onTransitionStart(transition: Transition) {
                }
            })
        }
        // Beginning the transition before the constraint and visibility changes below lets it
        // animate them; its end starts the arc animation.
        TransitionManager.go(Scene(rootLayout), autoTransition)


        ConstraintSet().apply {
            clone(rootLayout)

            // Pinning avatar_bgView to both top and bottom of rootLayout centres it vertically.
            connect(R.id.avatar_bgView, ConstraintSet.TOP, R.id.rootLayout, ConstraintSet.TOP)

            connect(R.id.avatar_bgView, ConstraintSet.BOTTOM, R.id.rootLayout, ConstraintSet.BOTTOM)

            applyTo(rootLayout)
        }

        // Hiding this group is part of the same animated layout change.
        constraintLayout2.visibility = View.GONE
    }

    /**
     * Overlays a spinning arc on the avatar once the layout transition has settled.
     */
    fun startCycleAnimation() {
        avatar_imgView.setBorderColor(Color.BLACK)

        ConstraintSet().apply {

            clone(rootLayout)

            // A new ArcView is created and added on every call; it is sized to avatar_bgView
            // through the four edge constraints below.
            var arcView = ArcView(this@SearchActivity)

            rootLayout.addView(arcView)

            connect(arcView.id, ConstraintSet.TOP, R.id.avatar_bgView, ConstraintSet.TOP)
            connect(arcView.id, ConstraintSet.BOTTOM, R.id.avatar_bgView, ConstraintSet.BOTTOM)
            connect(arcView.id, ConstraintSet.LEFT, R.id.avatar_bgView, ConstraintSet.LEFT)
            connect(arcView.id, ConstraintSet.RIGHT, R.id.avatar_bgView, ConstraintSet.RIGHT)

            applyTo(rootLayout)

            arcView.startAnimation()
        }
    }

    /**
     * Requires App.instance.bitmap to be non-null, which onCreate ensures before calling this.
     */
    fun uploadPhoto() {
        this.loadingView = Helper.showSpinner(this)
        doAsync {
            // The network call runs off the main thread; the result and the view updates go back
            // to the UI thread.
            val (success, data) = API.uploadPicture(App.instance.bitmap!!)

            uiThread {
                loadingView?.dismiss()
                // On failure the screen closes, so the search button is never enabled without an
                // upload attempt succeeding.
                if (!success) {
                    longToast("Could not upload photo, please try again")
                    finish()
                } else {
                    findViewById<Button>(R.id.search_btn).isClickable = true
                    // If no data comes back, the button is still enabled but photoID keeps
                    // whatever searchInfo already held.
                    data?.let {
                        val photoID = it.getString("pid")
                        searchInfo.photoID = photoID
                    }
                }
            }
        }
    }

    fun sendSearchCommand() {
        // The zip is read as raw text when the user taps, so it may be empty.
        searchInfo.zip = findViewById<EditText>(R.id.etZip).text.toString()
        val intent = Intent(MainActivity.SEARCH_INTENT_FILTER)
        intent.putExtra("searchInfo", searchInfo)
        // Only receivers holding MainActivity.BROADCAST_PERMISSION get the request.
        sendBroadcast(intent, MainActivity.BROADCAST_PERMISSION)
    }

    override fun onPause() {
        // Closes the spinner when the activity leaves the foreground, so the dialog is not left
        // showing over it.
        loadingView?.dismiss()
        super.onPause()
    }

    override fun onBackPressed() {
        // Same cleanup as the cancel button; clearing the bitmap makes the next launch resize from
        // its intent path again.
        App.instance.cancelSearch = true
        App.instance.bitmap = null
        super.onBackPressed()
    }
}
