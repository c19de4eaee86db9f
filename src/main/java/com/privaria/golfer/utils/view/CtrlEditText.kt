/*
 * A composite input field with an optional title, hint, info icon and a checkmark that marks the
 * value as correct. It wraps a TextInputLayout and EditText inflated from ctrl_edittext. Most
 * properties push their value straight into those views, so they only take effect once init has
 * inflated the layout and read the XML attributes. Assigning a non-null error turns on the error
 * state, hides the checkmark and attaches one text watcher. From then on, each edit runs
 * fieldCorrectChecker, and the checkmark is shown only while it returns true.
 */
package com.privaria.golfer.utils.view

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.privaria.golfer.R
import com.privaria.golfer.utils.DisplayUtils
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.ctrl_edittext.view.*

class CtrlEditText : FrameLayout {

    // Created lazily by addFieldTextChecker; a non-null value means the watcher is already
    // attached, so at most one is ever added.
    private var fieldCorrectTextWatcher: TextWatcher? = null

    var showPasswordIcon: Boolean = false
        set(value) {
            field = value
            if (value) {
                textInput.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
                // With the toggle icon at the end, the checkmark is moved 40 dp in from the end so
                // the two icons sit side by side.
                ivFieldCorrect.layoutParams = (ivFieldCorrect.layoutParams as ConstraintLayout.LayoutParams).apply { marginEnd = DisplayUtils.dpToPx(context, 40) }
            } else {
                textInput.endIconMode = TextInputLayout.END_ICON_NONE
            }
        }

    var title: String? = ""
        set(value) {
            field = value
            // A null or empty title hides the title view instead of showing blank text.
            if (value.isNullOrEmpty()) {
                tvTitle.gone()
            } else {
                tvTitle.visible()
                tvTitle.text = title
            }
        }

    var hint: String? = ""
        set(value) {
            field = value
            editText.hint = hint
        }

    var error: String? = null
        set(value) {
            field = value
            // Null disables the error state. Any string, even an empty one, enables it.
            errorEnabled(value != null)
            textInput.error = value
            // Only a non-null error installs the watcher and hides the checkmark. Clearing the
            // error leaves the watcher attached, so the checkmark keeps updating on later edits.
            if (error != null) {
                addFieldTextChecker()
                showFieldCorrectIcon(false)
            }
        }

    var text: String = ""
        get() = editText.text.toString()
        set(value) {
            field = value
            editText.setText(value)
        }

    var inputType: Int = 0
        set(value) {
            field = value
            // Requested variations get their input class added; any other type has suggestions turned off
            when (value) {
                InputType.TYPE_NUMBER_VARIATION_PASSWORD -> editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                InputType.TYPE_TEXT_VARIATION_PASSWORD -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                InputType.TYPE_NUMBER_FLAG_DECIMAL -> editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                else -> editText.inputType = value or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
        }

    // Called after every text change once an error has been set. While it is null, the checkmark
    // is left as it is.
    var fieldCorrectChecker: (() -> Boolean)? = null

    // Renamed on the JVM because the property's own setter has the same name and parameter type,
    // which would clash. Kotlin callers still use setFieldCorrectChecker.
    @JvmName("setFieldCorrectCheckerFunction")
    fun setFieldCorrectChecker(checker: () -> Boolean) { fieldCorrectChecker = checker }

    constructor(context: Context) : super(context) { init(context, null) }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context, attrs) }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { init(context, attrs) }

    private fun addFieldTextChecker() {
        // Makes repeated errors idempotent; without it each error assignment would stack another
        // watcher.
        if (fieldCorrectTextWatcher != null) {
            return
        }

        fieldCorrectTextWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                fieldCorrectChecker?.let {
                    // Also runs on programmatic changes, such as assigning text, because setText
                    // triggers the watcher.
                    val isFieldCorrect = it()
                    showFieldCorrectIcon(isFieldCorrect)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }

        editText.addTextChangedListener(fieldCorrectTextWatcher)
    }

    fun isEmpty(): Boolean {
        return editText.text.isNullOrEmpty()
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // Must come first, because every setter called below touches the inflated views.
        inflate(context, R.layout.ctrl_edittext, this)

        // The default TYPE_CLASS_TEXT hits the else branch, which gives plain text with
        // suggestions off.
        context.obtainStyledAttributes(attrs, R.styleable.CtrlEditText).apply {
            // getString returns null when the attribute is absent, so the title stays hidden and
            // the hint is cleared.
            title = getString(R.styleable.CtrlEditText_ctrlTitle)
            hint = getString(R.styleable.CtrlEditText_ctrlHint)
            val isDark = getBoolean(R.styleable.CtrlEditText_ctrlDark, false)
            showPasswordIcon = getBoolean(R.styleable.CtrlEditText_ctrlShowPasswordIcon, false)
            inputType = getInt(R.styleable.CtrlEditText_ctrlInputType, InputType.TYPE_CLASS_TEXT)
            // Dark styling is applied only when the flag is set; otherwise the colors come from
            // the layout.
            if (isDark) {
                tvTitle.setTextColor(color(R.color.colorWhite))
                editText.setTextColor(color(R.color.colorHint))
                editText.setHintTextColor(color(R.color.colorDarkGrey))
                editText.backgroundTintList = ColorStateList.valueOf(color(R.color.colorPrimary))
                textInput.setEndIconTintList(ColorStateList.valueOf(color(R.color.colorDarkGrey)))
            }
            recycle()
        }
    }

    private fun color(@ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    private fun errorEnabled(isErrorEnabled: Boolean) {
        textInput.isErrorEnabled = isErrorEnabled
    }

    // Routes focus listeners to the inner EditText, so callers hear about focus on the field being
    // typed into rather than on this container.
    override fun setOnFocusChangeListener(l: OnFocusChangeListener?) {
        editText.setOnFocusChangeListener(l)
    }

    fun showFieldCorrectIcon(showIcon: Boolean) {
        ivFieldCorrect.visibility = if (showIcon) View.VISIBLE else View.GONE
    }

    fun setInfoClickListener(onClickListener: OnClickListener) {
        // The info icon appears only once a click listener is supplied.
        imgView.visible()
        imgView.setOnClickListener(onClickListener)
    }

}
