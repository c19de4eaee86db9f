package com.privaria.golfer.base

import androidx.navigation.NavOptions

/**
 * Options for the screens' moves; a new builder on every read, as callers change it (setPopUpTo).
 */
val navOptionsBuilder: NavOptions.Builder
    get() = NavOptions.Builder()
