/*
 * Runs a clutch mode session that plays a list of swing models in order. For each model, its
 * target ranges go to the swing analyzer through PublisherOwn, and the fragment then waits for a
 * feedback event to score the swing and move on. The PublisherOwn subscriptions made in onCreate
 * drive the flow on the main thread. onViewCreated decodes the models and shows the first target.
 * The callbacks share gameIndex, sessionScore, scoreMultiplier and the result lists, which grow by
 * one for each scored swing. Once gameIndex passes the last model, the results are saved through
 * the view model and the results screen opens after a short delay.
 */
package com.privaria.golfer.ui.games

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.navigation.fragment.findNavController
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.sensorList.SensorHostActivity
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject

class ClutchModeFragment : BaseFragment(R.layout.fragment_clutch_mode), SensorHostActivity.InterruptionListener {

    companion object {
        /**
         * Builds the arguments that onViewCreated reads back; the two key constants below are the
         * only link between writer and reader, so both sides must use them.
         */
        fun buildArgs(gameArray: ArrayList<ModelsModel>, shouldShowLastResult: Boolean): Bundle {
            val bundle = Bundle()
            // Each model travels as its JSON text, so Android can save and restore the arguments.
            bundle.putStringArrayList(gameArrayKey, ArrayList(gameArray.map { Gson().toJson(it) }))
            bundle.putBoolean(showLastResultKey, shouldShowLastResult)
            return bundle
        }
        const val gameArrayKey = "gameArrayKey"
        const val showLastResultKey = "showLastResultKey"
    }

    private val viewModel : ClutchModeViewModel by inject()

    private lateinit var sensorHostActivity : SensorHostActivity

    /**
     * Index of the model being played, which is also the number of scored swings; after each
     * scored swing it equals the size of resultModels and swingResultViewModels.
     */
    private var gameIndex = 0
    /**
     * Running total of every scored swing's score, saved with the results at the end.
     */
    private var sessionScore = 0.0

    private var gameModelModels : ArrayList<ModelsModel> = arrayListOf()
    private var resultModels : ArrayList<SwingResultModel> = arrayListOf()
    /**
     * Parallel to gameModelModels (same order and size), filled once in onViewCreated and read for
     * the target card's text.
     */
    private var gameModelViewModels : ArrayList<MiniGameModelViewModel> = arrayListOf()
    private var swingResultViewModels : ArrayList<ClutchModeSwingResultViewModel> = arrayListOf()

    private var showLastResult = true
    /**
     * Multiplier earned by the previous swing and passed into scoring of the next one; starts at
     * 1.0 for the first swing.
     */
    private var scoreMultiplier = 1.0

    /**
     * Tells the swing parser to clear its state when the fragment goes away.
     */
    override fun onDestroy() {
        PublisherOwn.didClearSwingParser.onNext("")
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All four handlers touch views, Toast or the fragment's lists, so each stream is observed
        // on the main thread; errors are only printed and do not stop the session.
        compositeDisposable.add(PublisherOwn.didFindPeak.observeOn(AndroidSchedulers.mainThread()).subscribe({
            onDidFindPeak()
        }, {
            it.printStackTrace()
        }))
        compositeDisposable.add(PublisherOwn.didFindSwing.observeOn(AndroidSchedulers.mainThread()).subscribe({
            onDidFindSwing(it)
        }, {
            it.printStackTrace()
        }))
        compositeDisposable.add(PublisherOwn.didMissSwing.observeOn(AndroidSchedulers.mainThread()).subscribe({
            onDidMissSwing()
        }, {
            it.printStackTrace()
        }))
        compositeDisposable.add(PublisherOwn.didSendFeedback.observeOn(AndroidSchedulers.mainThread()).subscribe({
            onDidSendFeedback(it)
        }, {
            it.printStackTrace()
        }))
        // Assumes the host activity is a SensorHostActivity and registers this fragment as its
        // interruption listener.
        sensorHostActivity = (activity as SensorHostActivity)
        sensorHostActivity.setInterruptionListener(this)
    }

    override val toolbarTitleRes: Int = R.string.clutch_mode

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.setToolbarCancelVisibilityAndListener(true) {
            findNavController().navigate(R.id.gamesFragment)
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                findNavController().navigate(R.id.gamesFragment)
            }
        })
        // At least one model is required, because index 0 is read just below.
        gameModelModels = ArrayList(arguments!!.getStringArrayList(ClutchModeFragment.gameArrayKey)!!.map { Gson().fromJson(it, ModelsModel::class.java) })
        showLastResult = arguments?.getBoolean(ClutchModeFragment.showLastResultKey) ?: true

        createViewModels(gameModelModels)
        // With gameIndex at 0, this fills the target card for the first model and leaves the
        // previous-swing card as laid out.
        updateSwingInfo()

        sendModelInfoToSwingParser(gameModelModels[0])
        // Announces the screen with the first model's id.
        PublisherOwn.didShowClutchModeScreen.onNext(gameModelModels[0].documentId)
        Log.e("ALEX", "Game Array: $gameModelModels")
    }

    private fun createViewModels(gameArray: ArrayList<ModelsModel>) {
        for(model in gameArray) {
            gameModelViewModels.add(MiniGameModelViewModel.fromFbModel(model))
        }
    }

    /**
     * Example: a swing with 3 good flags makes the next swing score with 1.2; 0 or 1 good flags
     * give 1.0.
     */
    private fun setNextScoreMultiplier(numGoodScores : Int) {
        scoreMultiplier = when(numGoodScores){
            2 -> 1.1
            3 -> 1.2
            4 -> 1.3
            5 -> 1.4
            else -> 1.0
        }
    }

    private fun onDidMissSwing() {
        Log.e("ALEX", "onDidMissSwing")
        Toast.makeText(requireContext(), "Sorry, we had trouble calculating your previous swing values. Please swing again", Toast.LENGTH_LONG).show()
    }

    private fun onDidFindPeak() {
        Log.e("ALEX", "onDidFindPeak")
    }

    /**
     * Only gives an audible and haptic cue that a swing was seen; scoring waits for the feedback
     * event. The map is not read here.
     */
    private fun onDidFindSwing(userInfoMap: Map<Any, Any>) {
        Log.e("ALEX", "onDidFindSwing")
        playSoundIfEnabled()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            vibrateIfEnabled()
        }
    }

    /**
     * A null map or a null result leaves gameIndex unchanged, so the same model stays current and
     * awaits another swing.
     */
    private fun onDidSendFeedback(userInfoMap: Map<String, Any>?) {
        Log.e("ALEX", "onDIDSENDFEEDBACK")
        if(userInfoMap == null) {
            return
        }
        Log.e("ALEX", "UserInfoMapISNotNull")
        val swingResult = SwingResultModel.fromSwingFeedback(userInfoMap, gameModelModels[gameIndex], scoreMultiplier, gameIndex)
        Log.e("ALEX", "swingResult: $swingResult")
        if(swingResult != null) {
            Log.e("ALEX", "swingResult is not null")
            sessionScore += swingResult.score

            // Its result sets the multiplier for the following swing, not for this one.
            val numGoodScores = getGoodCount(
                arrayListOf(
                swingResult.goodTempo,
                swingResult.goodBackswing,
                swingResult.goodDownswing,
                swingResult.goodFace,
                swingResult.goodPath)
            )
            Log.e("ALEX", "got good count")
            setNextScoreMultiplier(numGoodScores)
            Log.e("ALEX", "set Next Score Mult")

            // Both lists are appended before gameIndex is incremented, so the new view model's
            // index is this swing's zero-based position, which updatePreviousSwingInfo(gameIndex -
            // 1) reads next.
            resultModels.add(swingResult)
            updateSwingResultViewModel(swingResult)
            Log.e("ALEX", "updated swing Results vm")
            gameIndex++

            updateSwingInfo()
            Log.e("ALEX", "updated swing info")
        }
    }

    private fun updateSwingInfo() {
        // The previous-swing card appears only after the first scored swing and only when that
        // option is on; nothing here hides it again.
        if(gameIndex > 0 && showLastResult) {
            requireView().findViewById<CardView>(R.id.previousSwingCard).visibility = View.VISIBLE
        }

        // True while models remain. With 3 models, after the third swing gameIndex is 3, so the
        // else branch ends the session.
        if(gameIndex <= gameModelViewModels.size - 1) {
            val prevCard = requireView().findViewById<CardView>(R.id.previousSwingCard)
            // The card's visibility serves as the signal that a previous result exists and should
            // be shown.
            if (prevCard.visibility == View.VISIBLE) {
                updatePreviousSwingInfo(gameIndex - 1)
            }
            val nextModel = gameModelModels[gameIndex]
            // Rounds to two decimals: 1.2345 * 100 = 123.45, rint gives 123.0, and dividing by 100
            // gives 1.23. rint rounds halves to even, so 0.125 shows as 0.12.
            val idealTempo = Math.rint(gameModelViewModels[gameIndex].idealTempo * 100) / 100
            val idealBackswing = Math.rint(gameModelViewModels[gameIndex].idealBackswing * 100) / 100
            val idealDownswing = Math.rint(gameModelViewModels[gameIndex].idealDownswing * 100) / 100

            sendModelInfoToSwingParser(nextModel)

            requireView().findViewById<TextView>(R.id.overviewTitle).text = "Model: ${gameModelViewModels[gameIndex].modelName}"
            requireView().findViewById<TextView>(R.id.goalTitle).text = "Goal: ${gameModelViewModels[gameIndex].goal}"
            requireView().findViewById<TextView>(R.id.clubTitle).text = "Club: ${gameModelViewModels[gameIndex].club}"

            requireView().findViewById<TextView>(R.id.tempoVal).text = "$idealTempo" + "s"
            requireView().findViewById<TextView>(R.id.backswingVal).text = "$idealBackswing" + "s"
            requireView().findViewById<TextView>(R.id.downswingVal).text = "$idealDownswing" + "s"
            requireView().findViewById<TextView>(R.id.clubpathVal).text = gameModelViewModels[gameIndex].idealPath
            requireView().findViewById<TextView>(R.id.clubfaceVal).text = gameModelViewModels[gameIndex].idealFace

            // Shows the swings taken so far against the total, e.g. "2 / 5" before the third
            // swing.
            requireView().findViewById<TextView>(R.id.swingCounter).text = "Swing Taken: $gameIndex / ${gameModelViewModels.size}"
        } else {
            // All swings taken: save the session and show the results screen
            viewModel.writeClutchModeResultsToSession(resultModels, sessionScore)
            val didClearArray = arrayListOf("na")
            PublisherOwn.didClearSwingParser.onNext(didClearArray)
            // Navigation runs 500 ms later and passes the full result list to the results screen.
            Handler().postDelayed({
                findNavController().navigate(R.id.gameResultsFragment, GameResultsFragment.buildArgs(resultModels))
            },500)
        }
    }

    /**
     * prevSwingIndex must lie within swingResultViewModels, which holds gameIndex entries.
     */
    private fun updatePreviousSwingInfo(prevSwingIndex: Int) {
        val ivPrevTempo = requireView().findViewById<ImageFilterView>(R.id.ivPrevTempoIsGood)
        val isGoodTempo = swingResultViewModels[prevSwingIndex].tempo

        this.setIsGoodImageView(ivPrevTempo, isGoodTempo)


        val ivPrevBackswing = requireView().findViewById<ImageFilterView>(R.id.ivPrevBackswingIsGood)
        val isGoodBackswing = swingResultViewModels[prevSwingIndex].backswing
        this.setIsGoodImageView(ivPrevBackswing, isGoodBackswing)

        val ivPrevDownswing = requireView().findViewById<ImageFilterView>(R.id.ivPrevDownswingIsGood)
        val isGoodDownswing = swingResultViewModels[prevSwingIndex].downswing
        this.setIsGoodImageView(ivPrevDownswing, isGoodDownswing)

        val ivPrevFace = requireView().findViewById<ImageFilterView>(R.id.ivPrevFaceIsGood)
        val isGoodFace = swingResultViewModels[prevSwingIndex].face
        this.setIsGoodImageView(ivPrevFace, isGoodFace)

        val ivPrevClubpath = requireView().findViewById<ImageFilterView>(R.id.ivPrevPathIsGood)
        val isGoodPath = swingResultViewModels[prevSwingIndex].path
        this.setIsGoodImageView(ivPrevClubpath, isGoodPath)

    }

    /**
     * Shows a check icon for a good flag and a remove icon otherwise.
     */
    private fun setIsGoodImageView(
        imageView: ImageView,
        isGood: Boolean
    ) {
        if(isGood) {
            imageView.setImageResource(R.drawable.ic_baseline_check_circle_outline)
        } else {
            imageView.setImageResource(R.drawable.ic_baseline_remove_circle_outline)
        }
    }

    /**
     * Builds the target values the analyzer compares the next swing against. Most entries come
     * from the model, but the club path and clubface entries are fixed numbers, the same for every
     * model.
     */
    private fun sendModelInfoToSwingParser(model: ModelsModel) {
        val idealValues = hashMapOf<String, Any>(
            "back_swing_lower" to model.backSwingLower,
            "back_swing_upper" to model.backSwingUpper,
            "down_swing_lower" to model.downSwingLower,
            "down_swing_upper" to model.downSwingUpper,
            "id" to model.documentId,
            "ratio_lower" to model.ratioLower,
            "ratio_upper" to model.ratioUpper,
            "club_path_lower" to 0.9,
            "club_path_upper" to 1.0,
            "clubface_mean" to 20.0,
            "goal_flight" to model.flight,
            "goal_flight_modifier" to model.flightModifier,
            "goal_landing_zone" to model.landingZone,
            "club" to model.club
        )

        // Sent each time a model becomes current, so the analyzer always holds the current model's
        // targets.
        PublisherOwn.didShowSwingAnalyzer.onNext(idealValues)
    }

    private fun updateSwingResultViewModel(swingResult: SwingResultModel) {
        // The index is taken before gameIndex is incremented, so it equals this swing's position
        // in the session.
        swingResultViewModels.add(ClutchModeSwingResultViewModel(
            club = swingResult.club,
            model = swingResult.model,
            tempo = swingResult.goodTempo,
            backswing = swingResult.goodBackswing,
            downswing = swingResult.goodDownswing,
            face = swingResult.goodFace,
            path = swingResult.goodPath,
            index = gameIndex
        ))
    }

    /**
     * A new player is made for each swing and releases itself when the sound finishes.
     */
    private fun playSoundIfEnabled() {
        if(viewModel.checkSoundIsEnabled()) {
            val mediaPlayer = MediaPlayer.create(requireContext(), R.raw.beep)
            mediaPlayer.start()
            mediaPlayer.isLooping = false
            mediaPlayer.setOnCompletionListener { mp -> mp.release() }
        }
    }

    private fun vibrateIfEnabled() {
        if(viewModel.checkVibrationIsEnabled()) {
            // API 26 and newer take a VibrationEffect: 150 ms at amplitude 5 on the 1–255 scale;
            // older versions take only a duration.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(VibrationEffect.createOneShot(150, 5))
            } else {
                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(150)
            }
        }
    }

    /**
     * Both interruption callbacks return true and take no other action here.
     */
    override fun onBluetoothDisabled(): Boolean = true

    override fun onLocationDisabled(): Boolean = true

}
