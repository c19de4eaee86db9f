/*
 * Contract for an activity that shows a progress bar and exposes its navigation controller.
 */
package com.privaria.golfer.ui.activity

import androidx.navigation.NavController

interface BaseActivity {
    fun setProgressVisibility(isVisible: Boolean)
    val navController: NavController
    val isNavigationControllerReady: Boolean
}
