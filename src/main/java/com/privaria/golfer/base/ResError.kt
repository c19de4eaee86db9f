/*
 * Error holding a string resource id, which BaseFragment shows as a toast.
 */
package com.privaria.golfer.base

import androidx.annotation.StringRes

data class ResError(@StringRes val errorResId: Int) : BaseError()
