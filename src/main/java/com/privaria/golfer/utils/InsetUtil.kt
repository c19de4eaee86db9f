/*
 * Installs an insets listener on a view that zeroes the left, top and right system insets. It
 * keeps a bottom inset only while the keyboard is shown, and reports through the callback the top
 * inset and the bottom padding the view should apply instead.
 */
package com.privaria.golfer.utils

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.privaria.golfer.isKeyboardAppeared

internal object InsetUtil {
    fun removeSystemInsets(view: View,listener: (Int, Int) -> Unit) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { _: View, windowInsets: WindowInsetsCompat ->
            ViewCompat.onApplyWindowInsets(
                view,
                windowInsets.replaceSystemWindowInsets(
                    0,
                    0,
                    0,
                    calculateDesiredBottomInset(view,
                        windowInsets.systemWindowInsetTop,
                        windowInsets.systemWindowInsetBottom,listener)
                )
            )
        }

    }

    /**
     * With the keyboard judged shown by view.isKeyboardAppeared, it returns bottomInset and
     * reports padding 0. Otherwise, e.g. bottomInset 48, it returns 0 and reports padding 48. The
     * listener runs on every insets dispatch.
     */
    private fun calculateDesiredBottomInset(view: View,topInset: Int, bottomInset: Int,listener: (Int, Int) -> Unit): Int {
        val isKeyboardAppeared = view.isKeyboardAppeared(bottomInset)
        val desiredInset = if (isKeyboardAppeared) bottomInset else 0
        /**
         * We should also notify view bottom padding.
         */
        val desiredPadding = if (isKeyboardAppeared) 0 else bottomInset
        listener(topInset, desiredPadding)
        return desiredInset

    }

}
