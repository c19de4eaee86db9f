/*
 * Reads the typed swing name, validates it against the names already in use, and keeps it for the
 * owner to read.
 */
package com.privaria.golfer.ui.swing_setup.pages

import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.utils.Validations
import com.privaria.golfer.utils.view.CtrlEditText

class FragmentSwingName : BaseFragment(R.layout.fragment_swing_setup_name) {

    override val toolbarTitleRes = R.string.swing_setup_title

    /**
     * Set by the owner to the names already taken. It is passed to the validator as a list.
     */
    var existedSwingNameSet: Set<String> = HashSet()
    var selectedSwingName: String = ""


    /**
     * Stores the field text before validating, so selectedSwingName is updated even when
     * validation fails. The keyboard is hidden only on success.
     */
    fun isInputDataValid(): Boolean {
        selectedSwingName = requireView().findViewById<CtrlEditText>(R.id.edtSwingName).text
        val isValidated = Validations.validateCustomName(
            requireView().findViewById(R.id.edtSwingName),
            existedSwingNameSet.toList(),
            R.string.swing_name_field,
            50
        )
        if (isValidated) {
            hideKeyboard()
        }
        return isValidated
    }

}
