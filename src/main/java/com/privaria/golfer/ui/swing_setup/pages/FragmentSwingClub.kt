/*
 * Fragment page where the user first picks a club type from four checkable chips, then a specific
 * club from a popup menu listing that type's clubs. The club lists come in from outside through
 * the set…List methods. A chip click decides which list backs the dropdown and clears any earlier
 * club. isInputDataValid checks both choices, showing a toast for a missing type and an inline
 * error for a missing club.
 */
package com.privaria.golfer.ui.swing_setup.pages

import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.updateMenuItemAppearance
import androidx.appcompat.widget.AppCompatCheckedTextView
import kotlinx.android.synthetic.main.fragment_swing_setup_type.*

class FragmentSwingClub : BaseFragment(R.layout.fragment_swing_setup_type) {

    override val toolbarTitleRes = R.string.swing_setup_title
    // Empty until the matching setter is called, so a type chosen before that shows an empty menu.
    private var woodClubList: List<String> = mutableListOf()
    private var ironClubList: List<String> = mutableListOf()
    private var hybridClubList: List<String> = mutableListOf()
    private var wedgeClubList: List<String> = mutableListOf()
    private var currentClubList: List<String> = mutableListOf()
    private var chipGroup: List<AppCompatCheckedTextView> = mutableListOf()
    private var selectedClubType = ""
    // Empty means no club chosen. It is readable from outside but set only inside this fragment.
    var selectedClub = ""
        get() = field
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClubSelectorDropDownClickListener()
        setClubGroupChipClickListeners()
        // Because the value lives on the fragment and not the view, this puts the earlier choice
        // back when the view is recreated.
        edtClub.text = selectedClub
    }


    private fun setClubSelectorDropDownClickListener() {
        edtClub.setOnClickListener { showDropDown(it) }
        // onChipClicked walks this list, so it must be filled before any chip can be clicked,
        // which the call order in onViewCreated ensures.
        chipGroup = listOf(clubWood, clubHybrid, clubWedge, clubIron)
    }

    private fun showDropDown(v: View) {
        // No menu opens until a club type has been chosen.
        if (selectedClubType.isEmpty()) return

        val popupMenu = PopupMenu(requireContext(), v)

        // Each item's id is its index in currentClubList, so the click handler can look the name
        // back up; the third item has id 2.
        currentClubList.forEachIndexed { index, value ->
            popupMenu.menu.add(1, index, index, value)
        }

        val menuSize = popupMenu.menu.size()
        for (i in 0 until menuSize) {
            val menuItem = popupMenu.menu.getItem(i)
            menuItem.updateMenuItemAppearance(requireContext())
        }

        popupMenu.setOnMenuItemClickListener { menuItem ->
            val clubVal = currentClubList[menuItem.itemId]
            edtClub.text = clubVal
            // Clears the error state that isInputDataValid sets when no club was chosen.
            edtClub.isChecked = false
            edtError.visibility = View.GONE
            selectedClub = clubVal
            true
        }

        popupMenu.show()
    }

    private fun setClubGroupChipClickListeners() {
        val onClick = View.OnClickListener { view: View -> onChipClicked(view) }
        clubWood.setOnClickListener(onClick)
        clubHybrid.setOnClickListener(onClick)
        clubWedge.setOnClickListener(onClick)
        clubIron.setOnClickListener(onClick)
    }

    private fun onChipClicked(view: View) {
        chipGroup.forEach { chip ->
            chip.isChecked = chip.id == view.id
            if (chip.id == view.id) {
                // The chip label is stored, and the code here only tests it for emptiness.
                selectedClubType = chip.text.toString()
                changeCurrentDropDownSource(chip.id)
            }
        }
    }

    private fun changeCurrentDropDownSource(viewId: Int) {
        // Changing the type drops the earlier club, so the chosen club always comes from the
        // current type's list.
        selectedClub = ""
        edtClub.text = selectedClub
        // The list reference is captured at click time, so a setter called later only takes effect
        // after the next chip click.
        currentClubList = when (viewId) {
            R.id.clubWood -> woodClubList
            R.id.clubHybrid -> hybridClubList
            R.id.clubWedge -> wedgeClubList
            R.id.clubIron -> ironClubList
            else -> listOf()
        }
    }

    fun isInputDataValid(): Boolean {

        // Error state is reset first, so a field that is now valid loses its old error.
        edtClub.isChecked = false
        edtError.visibility = View.GONE
        // Both checks always run, so a missing type and a missing club are reported together.
        var inputDataValid = true
        if (selectedClubType.isEmpty()) {
            toast(
                getString(
                    R.string.error_field_required,
                    getString(R.string.select_club_type)
                )
            )
            inputDataValid = false
        }

        if (selectedClub.isEmpty()) {
            edtClub.isChecked = true
            edtError.visibility = View.VISIBLE
            edtError.text = getString(
                R.string.error_field_required,
                getString(R.string.club_title)
            )
            inputDataValid = false
        }

        return inputDataValid
    }

    fun setWoodClubList(woodClubs: List<String>) {
        woodClubList = woodClubs
    }

    fun setIronClubList(ironClubs: List<String>) {
        ironClubList = ironClubs
    }

    fun setHybridClubList(hybridClubs: List<String>) {
        hybridClubList = hybridClubs
    }

    fun setWedgeClubList(wedgeClubs: List<String>) {
        wedgeClubList = wedgeClubs
    }

}
