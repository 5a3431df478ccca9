// Stand-in for the parts of Anko that MainActivity calls; no registry serves Anko. Written from
// those callers alone.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

fun Context.alert(message: CharSequence): AlertDialog.Builder {
    return AlertDialog.Builder(this).setMessage(message)
}

/**
 * Opens the url with a view intent. Returns false when no activity can open it, so that the
 * caller can try another url.
 */
fun Context.browse(url: String): Boolean {
    return try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
