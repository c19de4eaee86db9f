// Stand-in for com.google.firebase.dynamiclinks.ktx (firebase-dynamic-links-ktx): Firebase.dynamicLinks
// gives the FirebaseDynamicLinks stand-in (link = the intent's data URI).
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()
