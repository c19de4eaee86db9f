/*
 * Holds no state or logic; AuthActivity injects it through Koin.
 */
package com.privaria.golfer.ui.activity.auth

import androidx.lifecycle.ViewModel

class AuthViewModel : ViewModel()
