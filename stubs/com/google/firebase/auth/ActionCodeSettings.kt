// Stand-in for Firebase Auth's ActionCodeSettings: how e-mail action links are built. AuthServer.kt
// builds each link from [url] with ?mode=...&oobCode=... appended.
package com.google.firebase.auth

class ActionCodeSettings private constructor(builder: Builder) {
    val url: String? = builder.url
    val androidPackageName: String? = builder.androidPackageName
    val androidInstallApp: Boolean = builder.androidInstallApp
    val androidMinimumVersion: String? = builder.androidMinimumVersion
    val canHandleCodeInApp: Boolean = builder.handleCodeInApp

    class Builder internal constructor() {
        internal var url: String? = null
        internal var androidPackageName: String? = null
        internal var androidInstallApp = false
        internal var androidMinimumVersion: String? = null
        internal var handleCodeInApp = false

        fun setUrl(url: String) = apply { this.url = url }

        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?) = apply {
            androidPackageName = packageName
            androidInstallApp = installIfNotAvailable
            androidMinimumVersion = minimumVersion
        }

        fun setHandleCodeInApp(status: Boolean) = apply { handleCodeInApp = status }

        /**
         * Without setUrl this stub builds settings with a null url, unlike Firebase, whose build()
         * throws IllegalArgumentException.
         */
        fun build() = ActionCodeSettings(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
