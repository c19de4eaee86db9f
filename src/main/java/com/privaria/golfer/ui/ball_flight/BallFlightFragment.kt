/*
 * Lets the player pick a ball-flight outcome on a nine-point touch bar and two three-choice
 * contact sliders, then returns the choice as a fragment result. onViewCreated reads the goal,
 * feedback flag and handedness from the arguments and builds resultBallList from the remote-config
 * lists. If the goal appears in that list, it is preselected. Each touch on the bar maps to an
 * index, and that index drives the number chip, the flight view and the title, all read from
 * resultBallList. Confirm returns the title and both slider selections, while skip and back return
 * only a false confirmation; all three then navigate back.
 */
package com.privaria.golfer.ui.ball_flight

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.core.view.doOnLayout
import androidx.core.view.doOnNextLayout
import androidx.fragment.app.setFragmentResult
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.ui.view.BallFlightView
import com.privaria.golfer.ui.view.SliderDrawable
import com.privaria.golfer.utils.view.TextSlider
import org.koin.android.ext.android.inject

class BallFlightFragment : BaseFragment(R.layout.fragment_ball_flight) {

    private val viewModel: BallFlightViewModel by inject()

    /**
     * Fallback fat/thin choices, replaced from remote config when there are enough contact
     * modifiers.
     */
    private var secondSliderValues = listOf("Fat", "Center", "Thin")

    private var thirdSliderValues = listOf("Heel", "Center", "Toe")

    /**
     * Labels for the nine bar points, rebuilt in onViewCreated and read by index on every position
     * change.
     */
    private var resultBallList: ArrayList<String> = arrayListOf()

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        val swingGoal : String
        val isFeedBack : Boolean
        val isRightHanded : Boolean
        if (arguments != null) {
            swingGoal = requireArguments().getString(swingGoalBundleKey, "")
            isFeedBack = requireArguments().getBoolean(isFeedBackScreen, false)
            // Bundle.getBoolean returns false when the key is absent, so arguments without the
            // handedness key mean left-handed, unlike the true used when there are no arguments at
            // all.
            isRightHanded = requireArguments().getBoolean(isRightHandedKey)
        } else{
            swingGoal = ""
            isFeedBack = false
            isRightHanded = true
        }

        // Contact sliders
        val contactModifiers = viewModel.contactModifiers
        // Remote contact modifiers replace the defaults only when the list is long enough: the
        // first three feed the fat/thin slider and items 3 to 5 the heel/toe slider. With four
        // entries, for example, only the fat/thin slider changes.
        if (contactModifiers.size >= SECOND_SLIDER_ITEM_COUNT) {
            secondSliderValues = contactModifiers.subList(0, SECOND_SLIDER_ITEM_COUNT)
        }
        if (contactModifiers.size >= SECOND_SLIDER_ITEM_COUNT + THIRD_SLIDER_ITEM_COUNT) {
            thirdSliderValues =
                contactModifiers.subList(SECOND_SLIDER_ITEM_COUNT, SECOND_SLIDER_ITEM_COUNT + THIRD_SLIDER_ITEM_COUNT)
        }

        requireView().findViewById<TextSlider>(R.id.secondTextSlider).setItems(secondSliderValues)
        requireView().findViewById<TextSlider>(R.id.thirdTextSlider).setItems(thirdSliderValues)

        // Index 1 is the middle of each slider's three entries.
        requireView().findViewById<TextSlider>(R.id.secondTextSlider).selectItem(SLIDER_INITIAL_ITEM)
        requireView().findViewById<TextSlider>(R.id.thirdTextSlider).selectItem(SLIDER_INITIAL_ITEM)

        // set up
        var mainChoice = viewModel.ballFlights.reversed()
        var subChoice = viewModel.ballFlightModifiers
        // Reversing again for left-handers restores the remote order of the flights and reverses
        // the order of the modifiers.
        if (!isRightHanded) {
            mainChoice = mainChoice.reversed()
            subChoice = subChoice.reversed()
        }
        resultBallList = arrayListOf()
        // Every modifier is paired with every flight as "modifier flight", with modifiers in the
        // outer loop.
        subChoice.forEach { sub ->
            mainChoice.forEach {
                resultBallList.add("$sub $it")
            }
        }
        // The plain flights go in at index 3, after the first modifier's group. With flights A, B,
        // C and modifiers x, y the list becomes x A, x B, x C, A, B, C, y A, y B, y C: nine
        // entries, one per bar point. addAll needs at least three entries to be present here.
        resultBallList.addAll(3, mainChoice)
        // indexOf gives -1 when the goal is empty or not in the list, which leaves the flight
        // view, chip and title unchanged.
        val goalIndex = resultBallList.indexOf(swingGoal)

        if (goalIndex >= 0) {
            requireView().findViewById<BallFlightView>(R.id.ballFlightView).setGoalIndex(goalIndex)
            requireView().findViewById<AppCompatTextView>(R.id.posTextView).text = (goalIndex + 1).toString()
            requireView().findViewById<AppCompatTextView>(R.id.ballFlightTitle).text = resultBallList[goalIndex]
        }


        // Indicator
        val pointWidth36dp = resources.getDimensionPixelSize(R.dimen.ball_flight_number_chip_width_36dp)
        // Runs once after the next layout, when the bar width is known; width / 9 is one point's
        // cell, so a 900 px bar gives 100 px.
        requireView().findViewById<LinearLayout>(R.id.sliderContainer).doOnNextLayout { view ->
            // update Indicator width if needed
            val width = view.width / 9
            // The chip becomes a square the size of one cell only when a cell is narrower than the
            // 36dp chip width.
            if (width < pointWidth36dp) {
                val posTextView = requireView().findViewById<AppCompatTextView>(R.id.posTextView)
                val layoutParams = posTextView.layoutParams as LinearLayout.LayoutParams
                layoutParams.width = width
                layoutParams.height = width
                posTextView.layoutParams = layoutParams
            }
            // Moves the chip to the left edge of the goal's cell.
            requireView().findViewById<AppCompatTextView>(R.id.posTextView).animate().x(width * goalIndex.toFloat())
                .setDuration(100).start()

        }

        // Btn Container
        requireView().findViewById<AppCompatButton>(R.id.btnSkip).text =
            if (isFeedBack) getString(R.string.cancel) else getString(R.string.skip_swing)
        requireView().findViewById<AppCompatButton>(R.id.btnSkip).setOnClickListener { skipSwing() }
        requireView().findViewById<AppCompatButton>(R.id.btnConfirm).setOnClickListener {
            // The goal is read back from the title text, so it is whatever the last touch or the
            // preset goal put there.
            setFragmentResult(requestResultKey, bundleOf(
                requestResultConfirmed to true,
                requestResultGoal to requireView().findViewById<AppCompatTextView>(R.id.ballFlightTitle).text.toString(),
                requestResultFatThin to requireView().findViewById<TextSlider>(R.id.secondTextSlider).getSelectedItem(),
                requestResultHeelToe to requireView().findViewById<TextSlider>(R.id.thirdTextSlider).getSelectedItem()
            ))
            navigateBack()
        }

        // Bound to viewLifecycleOwner, so the callback is removed with the view; back is handled
        // the same as skip.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object :
                OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    skipSwing()
                }
            })

        // init
        initBallFlightView()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initBallFlightView() {
        val ballFlightBar = requireView().findViewById<LinearLayout>(R.id.sliderContainer)
        val barBackGround = SliderDrawable()
        barBackGround.startWithPadding = true
        // Nine points match the nine cells used by the touch mapping below.
        barBackGround.pointsCount = 9
        ballFlightBar.background = barBackGround

        requireView().findViewById<BallFlightView>(R.id.ballFlightView).setNumbersVisibility(true)
        val indicatorView = requireView().findViewById<AppCompatTextView>(R.id.posTextView)
        // Starts at -1, so the first touch refreshes the title even on the first point, which a
        // preset goal does not show.
        var currentIndexBallFlight = -1
        // These locals are captured by the layout and touch lambdas and keep their values between
        // touches.
        var viewWidthAresBallFlight = 0
        var endXLimitBallFlight = 0
        var lastActionBallFlight = 0
        // doOnLayout runs at once if the bar is already laid out, else after layout. Until then
        // both limits stay 0, so any touch at x >= 0 takes the last branch and selects index 8.
        requireView().findViewById<LinearLayout>(R.id.sliderContainer).doOnLayout {
            viewWidthAresBallFlight = it.width / 9
            endXLimitBallFlight = viewWidthAresBallFlight * 8
        }
        requireView().findViewById<LinearLayout>(R.id.sliderContainer).setOnTouchListener { _, event ->
            var valueX = event.x - indicatorView.width / 2
            var currentValue: Int
            // valueX centres the chip on the finger. With 100 px cells the end limit is 800: x =
            // 250 gives index 2, x = 850 gives index 8 with valueX clamped to 800, and x = -5
            // gives index 0 with valueX clamped to 0.
            when {
                event.x < 0 -> {
                    currentValue = 0
                    if (valueX < 0) {
                        valueX = 0f
                    }
                }

                event.x < endXLimitBallFlight -> {
                    currentValue = (event.x / viewWidthAresBallFlight).toInt()
                }

                else -> {
                    currentValue = 8
                    if (valueX > endXLimitBallFlight) {
                        valueX = endXLimitBallFlight.toFloat()
                    }
                }
            }
            // Title, chip number and flight view update only when the index changes, not on every
            // move event.
            if (currentValue != currentIndexBallFlight) {
                currentIndexBallFlight = currentValue
                onBallFlightPositionChanged(currentIndexBallFlight)
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    indicatorView.animate().x(valueX).setDuration(100).start()
                    lastActionBallFlight = MotionEvent.ACTION_DOWN
                }
                MotionEvent.ACTION_MOVE -> {
                    indicatorView.x = valueX
                    lastActionBallFlight = MotionEvent.ACTION_MOVE
                }
                MotionEvent.ACTION_UP -> {
                    snapToClosetItem(indicatorView, currentValue, viewWidthAresBallFlight)
                    // A click is performed only for a down followed directly by an up, with no
                    // move in between.
                    if (lastActionBallFlight == MotionEvent.ACTION_DOWN) {
                        indicatorView.performClick()
                    }
                }
            }
            // Consuming every event keeps the rest of the gesture's move and up events coming to
            // this listener.
            true
        }
    }

    /**
     * Targets the left edge of the cell, so index 3 with 100 px cells ends at x = 300.
     */
    private fun snapToClosetItem(view: View, index: Int, viewWidthArea: Int) {
        view.animate().x((index * viewWidthArea).toFloat()).setDuration(100).start()
    }


    /**
     * Position is 0-based and the chip shows it 1-based; resultBallList must hold an entry for
     * every index from 0 to 8.
     */
    private fun onBallFlightPositionChanged(position: Int) {
        requireView().findViewById<AppCompatTextView>(R.id.posTextView).text = (position + 1).toString()
        requireView().findViewById<BallFlightView>(R.id.ballFlightView).selectPosition(position)
        requireView().findViewById<AppCompatTextView>(R.id.ballFlightTitle).text = resultBallList[position]
    }

    private fun skipSwing() {
        // Only the confirmed flag is sent, so a receiver gets no goal or slider values on skip or
        // back.
        setFragmentResult(requestResultKey, bundleOf(
            requestResultConfirmed to false,
        ))
        navigateBack()
    }

    override val toolbarVisibility: Boolean = false

    companion object {
        const val requestResultKey = "howDidTheBallFlightResult"
        const val requestResultConfirmed = "bfResultConfirmed" // fragment key
        const val requestResultGoal = "bfResultFatGoal" // fragment key
        const val requestResultFatThin = "bfResultFatThin" // fragment key
        const val requestResultHeelToe = "bfResultHeelToe" // fragment key

        const val swingGoalBundleKey = "SwingGoalBundleKey"
        const val isFeedBackScreen = "isFeedBackScreenBundleKey"
        const val isRightHandedKey = "handednessKey"

        /**
         * Builds the arguments read in onViewCreated; isFeedBack switches the skip button's label
         * to cancel.
         */
        fun buildArgs(swingGoal: String, isRightHanded: Boolean, isFeedBack: Boolean = false): Bundle =
            Bundle().apply {
                putBoolean(isRightHandedKey, isRightHanded)
                putString(swingGoalBundleKey, swingGoal)
                putBoolean(isFeedBackScreen, isFeedBack)
            }

        /**
         * Sizes of the two contact sliders; their sum is also where the heel/toe items end in
         * contactModifiers.
         */
        private const val SECOND_SLIDER_ITEM_COUNT = 3
        private const val THIRD_SLIDER_ITEM_COUNT = 3
        private const val SLIDER_INITIAL_ITEM = 1
    }
}
