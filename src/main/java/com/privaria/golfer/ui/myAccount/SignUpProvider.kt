/*
 * Lists the sign-in methods a user can have, each of which UserUiModel checks for.
 */
package com.privaria.golfer.ui.myAccount

enum class SignUpProvider {
    EMAIL,
    GOOGLE
}
