/*
 * Holds the account profile shown on screen and cached by sharedStorage. It has Gson-exposed,
 * serializable fields, and provider flags derived from its list.
 */
package com.privaria.golfer.ui.myAccount

import com.google.gson.annotations.Expose
import java.io.Serializable

data class UserUiModel(
    @Expose
    var email: String = "",
    @Expose
    var signUpProviders: List<SignUpProvider> = emptyList(),
    @Expose
    var debugEnabled: Boolean = false
) : Serializable {

    /**
     * This is computed on each read. For example, providers [GOOGLE] gives hasPassword false and
     * linkedGoogle true.
     */
    val hasPassword: Boolean
        get() = signUpProviders.contains(SignUpProvider.EMAIL)

    val linkedGoogle: Boolean
        get() = signUpProviders.contains(SignUpProvider.GOOGLE)

    override fun toString(): String {
        return "UserUiModel(email='$email', signUpProviders='$signUpProviders', debugEnabled='$debugEnabled')"
    }
}
