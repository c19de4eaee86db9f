/*
 * Holds extension helpers used across the app for views and windows, reading text from assets,
 * turning byte arrays into integers, styling menu titles, parsing dates, wrapping suspend API
 * calls, analytics and toasts. The helpers are independent of each other; the only chain is
 * getStringFromAssetFile passing an asset stream to convertStreamToString. Several helpers catch
 * exceptions and fall back to a default value instead of throwing.
 */
package com.privaria.golfer

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Bundle
import android.os.ParcelUuid
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.privaria.golfer.base.Result
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.CustomTypefaceSpan
import com.privaria.golfer.utils.InsetUtil
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.pow

/**
 * Each default reads the view's current margin, so updateMargin(top = 8) changes only the top. The
 * body still requires the layout params to be MarginLayoutParams; otherwise the cast throws
 * ClassCastException.
 */
fun View.updateMargin(
    left: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
    top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
    right: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
    bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
) {
    val params = this.layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(
        left, top, right, bottom)
    // Assigning the params back makes the view request a layout with the new margins.
    this.layoutParams = params
    return
}

/**
 * A 600 px inset on a 2000 px screen gives 0.3, which is over a quarter, so this returns true.
 */
fun View.isKeyboardAppeared(bottomInset: Int): Boolean {
    val screenHeight = resources.displayMetrics.heightPixels
    val portion = bottomInset.toDouble() / screenHeight
    return (portion > 0.25)
}
fun Activity.setWindowTransparency(
    listener: (left: Int, right: Int) -> Unit = { _, _ -> }
) {
    InsetUtil.removeSystemInsets(window.decorView, listener)
    window.navigationBarColor = Color.TRANSPARENT
    window.statusBarColor = Color.TRANSPARENT
}

/**
 * convertStreamToString already closes the stream in its finally block before this close runs.
 */
fun Activity.getStringFromAssetFile(fileName: String): String {
    val iStr = assets.open(fileName)
    val str = iStr.convertStreamToString()
    iStr.close()
    return str
}

/**
 * readLine strips line endings, and one '\n' is appended per line, so CRLF text comes back with LF
 * endings. On a read error the stack trace is printed and the text read so far is returned. The
 * receiver stream is closed in every case.
 */
fun InputStream.convertStreamToString(): String {
    val reader = BufferedReader(InputStreamReader(this))
    val sb = StringBuilder()
    var line: String? = null
    try {
        // The apply block stores each line in line, and the null check ends the loop at end of
        // stream.
        while (reader.readLine()?.apply { line = this } != null) {
            sb.append(line)
            sb.append('\n')
        }
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        try {
            this.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return sb.toString()
}

// Sums each (signed) byte weighted by 256^index.
fun ByteArray.toInt(): Int{
    var res = 0
    for(i in 0 until this.size){
        res += this[i] * (256.0).pow(i).toInt()
    }
    return res
}

/**
 * Byte 0 is least significant: each byte is shifted left by 8*i bits, so [0x01, 0x02] gives 0x0201
 * = 513.
 */
fun ByteArray.toIntLittleEndian(): Int{
    var value = 0
    for(i in 0 until this.size){
        // Masking stops sign extension, so byte 0xFF adds 255 rather than -1.
        var toShift = this[i].toInt() and 0xFF
        var shiftedVal = (toShift shl 8*i)
        value = value or shiftedVal
    }
    return value
}

// Left-pads the bytes with zeros to 4 and reads them as a big-endian int.
fun ByteArray.toIntBigEndian(): Int {
    var toParseBytes = this
    if (this.size > 4){
        throw RuntimeException("too loong arra")
    }
    if (this.size < 4){
        val newArray =  ByteArray(4)
        for(i in 0 until 4){
            newArray[i] = 0
        }
        // Bytes are copied right-aligned, so [0x01, 0x02] becomes [0, 0, 1, 2] and reads as 258.
        this.forEachIndexed { index, byte ->
            newArray[index+4-this.size] = byte
        }
        toParseBytes = newArray
    }
    println(toParseBytes.joinToString())
    // ByteBuffer reads in big-endian order by default.
    return ByteBuffer.wrap(toParseBytes).int
}

/**
 * For example, the byte -1 gives 255.
 */
fun Byte.toUnsignedInt(): Int{
    return this.toInt() and 0xFF
}

fun MenuItem.updateMenuItemAppearance(ctx: Context) {
    val styledTitle = SpannableString(this.title)
    // If the font can't be loaded, the method returns early and the title is left unchanged.
    val font = ResourcesCompat.getFont(ctx , R.font.poppins_medium) ?: return
    styledTitle.setSpan(
        CustomTypefaceSpan(newType = font),
        0,
        styledTitle.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    // Because the dip flag is true, 14 is read as 14 dp.
    styledTitle.setSpan(AbsoluteSizeSpan(14,true),
        0,
        styledTitle.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    this.title = styledTitle
}

/**
 * unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered; that
 * error is printed instead of thrown.
 */
fun ContextWrapper.safeUnregReceiver(receiver: BroadcastReceiver) = try {
    this.unregisterReceiver(receiver)
}catch (e: IllegalArgumentException){
    e.printStackTrace()
}

fun String.uuid() = ParcelUuid.fromString(this).uuid

/**
 * A null receiver and an unparsable string both give the current time.
 */
fun String?.getDateFromFb(simpleFormat: SimpleDateFormat = Constants.FbTimeStampDateFormat): Date{
    return try {
        this?.let { simpleFormat.parse(it) } ?: Date()
    }catch (e: ParseException){
        Date()
    }

}

/**
 * Any Exception thrown by action becomes Result.error, using its localized message or the generic
 * text shown.
 */
suspend fun <T> safeApiCall(action: suspend () -> Result<T>) : Result<T> {
    return try {
        action()
    }catch (e: Exception){
        Result.error(e.localizedMessage?: "Oops, something went wrong, please try again later", e)
    }
}


/**
 * Each pair is logged under tag "test". With a non-null Context, each pair also becomes a string
 * parameter of the analytics event.
 */
fun Context?.logEvent(key: String = "alba_error", vararg elemnts: Pair<String,String>) {
    elemnts.forEach {
        Log.e("test","logEvent ${it.first} : ${it.second}")
    }
    this?.let {
        FirebaseAnalytics.getInstance(it).logEvent(key, Bundle().apply {
            elemnts.forEach {
                    putString(it.first,it.second)
                }
            })
    }
}

fun Context?.setLogUserId(
    userId: String
){
    this?.let {
        FirebaseAnalytics.getInstance(it).setUserId(userId)
    }
}

fun Context?.toast(msg: String) {
    this?.let {
        Toast.makeText(it, msg, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Adds count references to the same initialValue after any existing elements; a count of zero or
 * less adds nothing.
 */
inline fun <T> ArrayList<T>.fill(count: Int, initialValue: T){
    for(i in 0 until count){
        this.add(initialValue)
    }
}
