// Stand-in for Anko's view and intent helpers (org.jetbrains.anko), which no registry serves: only
// the members the app calls, each doing its work with the platform's own classes.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

fun Context.browse(url: String): Boolean {
    return try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/**
 * No subject extra is set, unlike Anko's share, which puts its subject argument (empty by default)
 * as EXTRA_SUBJECT.
 */
fun Context.share(text: String): Boolean {
    return try {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(intent, null))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

fun Context.longToast(text: CharSequence): Toast = Toast.makeText(this, text, Toast.LENGTH_LONG).apply { show() }

class AlertBuilder<out D : DialogInterface>(val builder: AlertDialog.Builder) {
    fun positiveButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

/**
 * Title first and required, unlike Anko's alert, which takes the message first and the title as
 * optional.
 */
fun Context.alert(title: CharSequence, message: CharSequence,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> {
    val alertBuilder = AlertBuilder<DialogInterface>(AlertDialog.Builder(this).setTitle(title).setMessage(message))
    init?.invoke(alertBuilder)
    return alertBuilder
}

fun Context.indeterminateProgressDialog(message: CharSequence, init: (ProgressDialog.() -> Unit)? = null): ProgressDialog {
    return ProgressDialog(this).apply {
        isIndeterminate = true
        setMessage(message)
        init?.invoke(this)
        show()
    }
}

/** Set-only: ProgressDialog keeps its style to itself. */
var ProgressDialog.progressStyle: Int
    get() = throw UnsupportedOperationException("ProgressDialog does not expose its style")
    set(value) = setProgressStyle(value)
