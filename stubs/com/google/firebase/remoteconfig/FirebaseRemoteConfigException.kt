// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigException (firebase-config): the
// error of a failed fetch.
package com.google.firebase.remoteconfig

import com.google.firebase.FirebaseException

class FirebaseRemoteConfigException(message: String) : FirebaseException(message)
