/*
 * Lets the user rename one swing. buildArgs packs the swing id and current name into the
 * arguments, and onViewCreated shows that name in etSwingName. When the rename button is pressed
 * and RenameSwingViewModel accepts the field, the id and entered text are sent back as a fragment
 * result under requestedKey, and the fragment returns to the previous screen.
 */
package com.privaria.golfer.ui.catalog.rename

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.ui.catalog.adapter.SwingUiModel
import com.privaria.golfer.utils.view.CtrlEditText
import org.koin.android.ext.android.inject

class RenameSwingFragment : BaseFragment(R.layout.fragment_rename_swing) {

    companion object {

        const val requestedKey = "reqRenameKey"
        const val swingIdKey = "swingId"
        const val currentNameKey = "currentSwingName"

        fun buildArgs(swingModel: SwingUiModel): Bundle =
            bundleOf(
                swingIdKey to swingModel.id,
                currentNameKey to swingModel.displayedName
            )
    }

    override val toolbarTitleRes = R.string.rename_swing

    private val viewModel: RenameSwingViewModel by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments become empty strings, so the result still carries a swingId entry,
        // just an empty one.
        val swingId = arguments?.getString(swingIdKey) ?: ""
        val currentName = arguments?.getString(currentNameKey) ?: ""


        // отобразить имя свинга
        requireView().findViewById<CtrlEditText>(R.id.etSwingName).text = currentName

        // Переименовать
        requireView().findViewById<AppCompatButton>(R.id.btnRename).setOnClickListener {

            // Проверка валидации поля
            val isSwingNameValid = viewModel.validateSwingName(requireView().findViewById(R.id.etSwingName))

            if (!isSwingNameValid)
                return@setOnClickListener

            // Переименовать свинг
            val text = requireView().findViewById<CtrlEditText>(R.id.etSwingName).text
            // The new name travels under currentNameKey, the same key the arguments use for the
            // old name, so whoever listens on requestedKey must read it from there.
            setFragmentResult(requestedKey, bundleOf(swingIdKey to swingId, currentNameKey to text))

            navigateBack()
        }
    }
}
