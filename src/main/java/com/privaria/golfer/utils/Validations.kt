/*
 * Checks the text of CtrlEditText fields for a custom name, a password and a password
 * confirmation, and each check returns true when the text is valid. Every check reads the field's
 * text, tests its rules in a fixed order and stops at the first failure, writing a localized
 * message into the field's error and returning false. On success it sets error to null, so an
 * earlier message disappears. The confirmation check only compares the two fields and does not
 * apply the password rules to the first one.
 */
package com.privaria.golfer.utils

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import com.privaria.golfer.R
import com.privaria.golfer.utils.view.CtrlEditText

class Validations {

    companion object {

        /**
         * The name must be 2 to maxSymbols characters long and must not equal any entry in
         * existedNames, ignoring case. With the default maxSymbols of 20, a 21-character name
         * fails as too long, and "Driver" fails if the list holds "driver".
         */
        fun validateCustomName(
            sensorNameView: CtrlEditText,
            existedNames: List<String>,
            @StringRes fieldNameRes: Int = R.string.sensor_name_field,
            maxSymbols: Int = 20
        ): Boolean {
            val context = sensorNameView.context
            sensorNameView.text.let {
                when {
                    it.isEmpty() -> {
                        sensorNameView.error =
                            context.getString(R.string.error_field_required, context.getString(fieldNameRes))
                        return false
                    }
                    // The minimum of 2 is fixed here and also passed into the message, while the
                    // maximum comes from maxSymbols.
                    it.length < 2 -> {
                        sensorNameView.error = context.getString(
                            R.string.error_field_too_short, context.getString(fieldNameRes), 2
                        )
                        return false
                    }
                    it.length > maxSymbols -> {
                        sensorNameView.error =
                            context.getString(R.string.error_field_too_long, context.getString(fieldNameRes), maxSymbols)
                        return false
                    }
                    // Uniqueness is checked last, so a name that is also too short or too long
                    // reports the length error instead. The typed text is inserted into the
                    // duplicate message.
                    existedNames.firstOrNull { line -> line.equals(it, true) } != null -> {
                        sensorNameView.error = context.getString(R.string.error_field_unique,
                            context.getString(fieldNameRes), it
                        )
                        return false
                    }
                    else -> {
                        sensorNameView.error = null
                        return true
                    }
                }
            }
        }

        /**
         * When checkOnRegex is false, any non-empty text passes. Otherwise the whole text must
         * match the PASSWORD pattern.
         */
        fun validatePassword(
            etPassword: CtrlEditText,
            tvPasswordHint: View? = null,
            @StringRes fieldNameRes: Int = R.string.field_new_password,
            checkOnRegex: Boolean = true
        ): Boolean {
            val context = etPassword.context
            etPassword.text.let {
                when {
                    it.isEmpty() -> {
                        etPassword.error =
                            context.getString(R.string.error_field_required, context.getString(fieldNameRes))
                        return false
                    }
                    checkOnRegex -> {
                        return if (it.matches(Regex.PASSWORD)) {
                            etPassword.error = null
                            true
                        } else {
                            // On a failed match, the generic password_info text becomes the error
                            // and the optional hint view, if given, is hidden.
                            etPassword.error = context.getString(R.string.password_info)
                            tvPasswordHint?.visibility = View.GONE
                            false
                        }
                    }
                    else -> {
                        etPassword.error = null
                        return true
                    }
                }
            }
        }

        /**
         * Errors go only on the confirmation field. An empty confirmation reports "required"
         * first, and the comparison with the first field is exact and case-sensitive, so "Abc1"
         * and "abc1" count as different.
         */
        fun validatePasswordConfirmation(
            etPassword: CtrlEditText,
            etPasswordConfirmation: CtrlEditText,
            @StringRes confirmPasswordFieldName: Int = R.string.field_confirm_new_password,
            @StringRes newPasswordFieldName: Int = R.string.field_new_password
        ): Boolean {
            val context = etPassword.context
            val newPassword = etPassword.text
            etPasswordConfirmation.text.let {
                when {
                    it.isEmpty() -> {
                        etPasswordConfirmation.error = context.getString(
                            R.string.error_field_required, context.getString(confirmPasswordFieldName)
                        )
                        return false
                    }
                    newPassword != it -> {
                        etPasswordConfirmation.error = context.getString(
                            R.string.error_fields_not_equal,
                            context.getString(confirmPasswordFieldName),
                            context.getString(newPasswordFieldName))
                        return false
                    }
                    else -> {
                        etPasswordConfirmation.error = null
                        return true
                    }
                }
            }
        }
    }
}
