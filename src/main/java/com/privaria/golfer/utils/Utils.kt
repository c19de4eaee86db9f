/*
 * Groups stateless helpers in a companion object. They map sign-in method strings to
 * SignUpProvider values, show a custom toast near the top of the screen, convert dp to pixels,
 * round a percent up to a multiple of ten and capitalize each word of a string; they share no
 * state and need no call order.
 */
package com.privaria.golfer.utils

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.privaria.golfer.R
import com.privaria.golfer.ui.myAccount.SignUpProvider
import java.util.Locale

class Utils {

    companion object {

        /**
         * A null or empty list gives an empty list. Otherwise order and duplicates are kept: only
         * the exact string "google.com" becomes GOOGLE, and every other value, unknown ones
         * included, falls back to EMAIL.
         */
        fun mapProviders(signInMethods: List<String>?): List<SignUpProvider> {
            if (signInMethods.isNullOrEmpty()) return emptyList()
            return signInMethods.map {
                when(it) {
                    "google.com" -> SignUpProvider.GOOGLE
                    else -> SignUpProvider.EMAIL
                }
            }
        }

        fun showToast(context: Context, message: String?) {
            message ?: return
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val toast = Toast(context)
            // A null message shows nothing. Otherwise the ctrl_toast layout replaces the default
            // view, the toast sits at the top 16 dp down and stays for LENGTH_LONG.
            toast.setGravity(Gravity.TOP, 0, DisplayUtils.dpToPx(context, 16))
            val layout: View = inflater.inflate(R.layout.ctrl_toast, null, false)
            val toastrMessage = layout.findViewById<TextView>(R.id.tvToastMessage)
            toastrMessage.text = message
            toast.view = layout
            toast.duration = Toast.LENGTH_LONG
            toast.show()
        }

        fun dpToPx(context: Context, dp: Float): Float {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.resources.displayMetrics
            )
        }

        /**
         * Rounds up to the next multiple of ten: 43 has remainder 3 and gives 43 + 7 = 50, while
         * 40 has remainder 0 and is returned unchanged.
         */
        fun getHighestTenthPercent(percent: Int): Int {
            val tenthPercent = percent % 10
            if (tenthPercent == 0) return percent
            return percent + (10 - tenthPercent)
        }

        /**
         * Splits on single spaces and rejoins with one space. Repeated inner spaces survive as
         * empty words, but a leading space is lost because a separator is added only once the
         * result is non-empty, so " ab  cd" becomes "Ab  Cd".
         */
        fun String.capitalizeEachWord(): String {
            this.split(" ").let { words ->
                var capitalized = ""
                words.forEach {
                    if (capitalized.isNotEmpty()) capitalized += " "
                    capitalized += it.capitalize(Locale.US)
                }
                return capitalized
            }
        }
    }
}
