/*
 * Checks a proposed swing name against the names in SharedStorage, which are read into
 * swingsNameSet once, when the ViewModel is built.
 */
package com.privaria.golfer.ui.catalog.rename

import com.privaria.golfer.R
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.utils.SharedStorage
import com.privaria.golfer.utils.Validations
import com.privaria.golfer.utils.view.CtrlEditText

class RenameSwingViewModel(
    sharedStorage: SharedStorage
) : BaseViewModel() {

    private var swingsNameSet: Set<String> = sharedStorage.swingSetNames

    /**
     * Returns the verdict of Validations.validateCustomName for the field, passing the stored
     * names as a list, the swing_name_field label and 50.
     */
    fun validateSwingName(swingName: CtrlEditText): Boolean {
        return Validations.validateCustomName(
            swingName,
            this.swingsNameSet.toList(),
            R.string.swing_name_field,
            50
        )
    }
}
