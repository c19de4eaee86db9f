/*
 * Shows the games directory screen with a start button for clutch mode. Pressing it opens
 * calibration instead of the clutch-mode setup screen, and the setup screen's destination id
 * travels inside the calibration arguments.
 */
package com.privaria.golfer.ui.games.games_directory

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.navigation.fragment.findNavController
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.ui.calibration.CalibrationFragment

class GamesDirectoryFragment : BaseFragment(R.layout.fragment_games_directory) {
    override val toolbarTitleRes: Int = R.string.games_screen_title

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatButton>(R.id.btnClutchModeStart).setOnClickListener {
            // Setup's id goes in as an argument, not as the navigation target.
            findNavController().navigate(
                R.id.calibrateFragment,
                CalibrationFragment.buildArgs(
                    R.id.clutchModeSetupFragment
                )
            )
        }
    }
}
