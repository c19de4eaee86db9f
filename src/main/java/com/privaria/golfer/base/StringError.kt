/*
 * Error holding literal text; BaseFragment shows it, and a null text shows nothing.
 */
package com.privaria.golfer.base

data class StringError(val error: String?) : BaseError()
