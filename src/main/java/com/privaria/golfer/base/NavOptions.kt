package com.privaria.golfer.base

import androidx.navigation.NavOptions

/**
 * The same options as [navOptionsBuilder], in the function form MainActivity imports.
 */
fun getNavOptionsBuilder(): NavOptions.Builder = navOptionsBuilder
