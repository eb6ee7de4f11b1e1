/*
 * Prints MainActivity's screen as text for a manual run, once after launch and again after each
 * scripted step. Before each print it drains the main looper, then walks the view tree for visible
 * TextViews that have ids. It also reports any toast shown since the previous print.
 */
package com.home.coursecorefinance

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the app and plays the steps in -Dsteps ("type <viewId> <text>" or "click <viewId>", split by ";"). */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private var toasts = 0

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        show(root, "launch")
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            // Padding with an empty string lets a click step, which has no text, still split into
            // three parts; limit 3 keeps any spaces inside typed text.
            val (action, id, text) = (step.split(" ", limit = 3) + "").take(3)
            val view = activity.findViewById<View>(activity.resources.getIdentifier(id, "id", activity.packageName))
            if (action == "type") (view as TextView).text = text else view.performClick()
            show(root, step)
        }
    }

    private fun show(root: View, title: String) {
        shadowOf(Looper.getMainLooper()).idle()
        println("== $title")
        print(root)
        // The toasts field holds the count at the last print, so a toast is printed only once.
        if (ShadowToast.shownToastCount() > toasts) println("toast: " + ShadowToast.getTextOfLatestToast())
        toasts = ShadowToast.shownToastCount()
    }

    private fun print(view: View) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown) return
        if (view is TextView && view.id != View.NO_ID) {
            println("${view.resources.getResourceEntryName(view.id)}: ${view.text.ifEmpty { view.hint ?: "" }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
