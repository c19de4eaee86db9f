package com.privaria.golfer.utils

/**
 * Field rules of the sign-in screens. PASSWORD is the rule R.string.password_info tells the user:
 * at least 8 characters, with at least one letter and one digit.
 */
object Regex {
    val EMAIL = kotlin.text.Regex("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
    val PASSWORD = kotlin.text.Regex("(?=.*[A-Za-z])(?=.*[0-9]).{8,}")
}
