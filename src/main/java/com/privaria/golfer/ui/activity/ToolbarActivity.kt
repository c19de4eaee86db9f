/*
 * Contract for an activity whose toolbar title and visibility can be set.
 */
package com.privaria.golfer.ui.activity

interface ToolbarActivity {
    fun setToolbarTitle(titleResId: Int)
    fun setToolbarTitle(title: String)
    fun setToolbarVisible(isVisible: Boolean)
}
