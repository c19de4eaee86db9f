/*
 * Plays spoken feedback clips after a swing. getAllAudioFeedbackAndPlay stores the five feedback
 * texts and their good/bad flags. playAudioFeedback then stops earlier playback, rereads the audio
 * settings from SharedStorage and filters the texts through appendToFeedbackArray in a fixed
 * order: tempo, backswing, downswing, club face, club path. Kept texts map through wavDict to raw
 * resource names, and the clips play one at a time, each started from the previous clip's
 * completion callback.
 */
package com.privaria.golfer.ui.swing_training

import android.content.Context
import android.media.MediaPlayer
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.SharedStorage

class FeedbackAudioManager (
    private val sharedStorage: SharedStorage
) : BaseViewModel() {

    /**
     * Master switch: when false, createFeedbackAudioArray selects nothing and no clip plays.
     */
    private var trainingAudioOn = false
    private var tempoAudioOn = false
    private var backswingAudioOn = false
    private var downswingAudioOn = false
    private var clubFaceAudioOn = false
    private var clubPathAudioOn = false

    /**
     * Filter modes read from settings; appendToFeedbackArray combines them to choose which texts
     * are kept.
     */
    private var onlyGoodAudioOn = false
    private var onlyBadAudioOn = false
    private var onlyTopAudioOn = false

    /**
     * Whether each category's text counts as good, used by the good-only and bad-only filters.
     */
    private var tempoGood = false
    private var backswingGood = false
    private var downswingGood = false
    private var clubfaceGood = false
    private var clubpathGood = false

    private var tempoAudioFeedback: String = ""
    private var backswingAudioFeedback: String = ""
    private var downswingAudioFeedback: String = ""
    private var clubFaceAudioFeedback: String = ""
    private var clubPathAudioFeedback: String = ""

    /**
     * Player for the clip now playing; null before the first clip or when the last create call
     * failed.
     */
    private var mp: MediaPlayer? = null
    /**
     * Index into wavFeedbackList of the clip now playing.
     */
    private var speechCounter = 0

    /**
     * Maps feedback texts from Constants to raw resource file names; mapFeedbackToWAV drops texts
     * with no entry.
     */
    private val wavDict = HashMap<String, String>()

    /**
     * Texts kept by appendToFeedbackArray, in category order; wavFeedbackList holds their resource
     * names in the same order.
     */
    private val feedback: MutableList<String> = ArrayList()
    private val wavFeedbackList: MutableList<String> = ArrayList()


    init {
        createFeedbackDict()
    }

    fun getAllAudioFeedbackAndPlay(
        context: Context,
        tempoFeedback: String,
        backswingFeedback: String,
        downswingFeedback: String,
        clubFaceFeedback: String,
        clubPathFeedback: String,
        wasTempoGood: Boolean,
        wasBackswingGood: Boolean,
        wasDownswingGood: Boolean,
        wasClubfaceGood: Boolean,
        wasClubpathGood: Boolean
    ) {
        this.tempoAudioFeedback = tempoFeedback
        this.backswingAudioFeedback = backswingFeedback
        this.downswingAudioFeedback = downswingFeedback
        this.clubFaceAudioFeedback = clubFaceFeedback
        this.clubPathAudioFeedback = clubPathFeedback

        this.tempoGood = wasTempoGood
        this.backswingGood = wasBackswingGood
        this.downswingGood = wasDownswingGood
        this.clubfaceGood = wasClubfaceGood
        this.clubpathGood = wasClubpathGood

        playAudioFeedback(context)
    }


    private fun createFeedbackDict() {

        //tempo
        wavDict[Constants.goodTempoFeedback] = "great_tempo"
        wavDict[Constants.badTempoFeedback] = "bad_tempo"

        wavDict[Constants.fastDownswingTempoFeedback] = "speed_up_your_downswing"
        wavDict[Constants.goodDownswingFeedback] = "great_downswing"
        wavDict[Constants.slowDownswingTempoFeedback] = "slow_down_your_downswing"
        wavDict[Constants.fastBackswingTempoFeedback] = "speed_up_your_backswing"
        wavDict[Constants.goodBackswingFeedback] = "great_backswing"
        wavDict[Constants.slowBackswingTempoFeedback] = "slow_down_your_backswing"

        //clubface
        wavDict[Constants.goodClubfaceFeedback] = "good_club_face"
        wavDict[Constants.closedClubfaceFeedback] = "close_your_club_face"
        wavDict[Constants.openClubfaceFeedback] = "open_your_club_face"

        wavDict[Constants.goodClubpathFeedback] = "good_swing_path"
        wavDict[Constants.swingInToOutFeedback] = "swing_in_to_out"
        wavDict[Constants.swingOutToInFeedback] = "swing_out_to_in"
    }


    private fun playAudioFeedback(context: Context) {
        // A new swing replaces the previous swing's clips, whether they are still playing or
        // stopped at a clip that failed to load.
        mp?.release()
        // Start the new list at index 0 so beginAudioFeedback plays its first clip.
        speechCounter = 0
        wavFeedbackList.clear()
        feedback.clear()

        // Settings are reread on every swing, so changes apply from the next swing.
        checkUserSettings()
        createFeedbackAudioArray(context)
    }

    private fun checkUserSettings() {

        trainingAudioOn = sharedStorage.isTrainingAudioEnabled
        tempoAudioOn = sharedStorage.isTempoAudioEnabled
        backswingAudioOn = sharedStorage.isBackswingAudioEnabled
        downswingAudioOn = sharedStorage.isDownswingAudioEnabled
        clubFaceAudioOn = sharedStorage.isClubfaceAudioEnabled
        clubPathAudioOn = sharedStorage.isClubPathAudioEnabled

        onlyGoodAudioOn = sharedStorage.isOnlyGoodFeedbackAudioEnabled
        onlyBadAudioOn = sharedStorage.isOnlyBadFeedbackAudioEnabled
        onlyTopAudioOn = sharedStorage.isOnlyTopFeedbackAudioEnabled

    }

    private fun clearOldFeedback() {
        // Runs once the last clip finishes, leaving nothing queued and the texts blank until the
        // next call overwrites them.
        speechCounter = 0
        wavFeedbackList.clear()
        feedback.clear()

        tempoAudioFeedback = ""
        backswingAudioFeedback = ""
        downswingAudioFeedback = ""
        clubFaceAudioFeedback = ""
        clubPathAudioFeedback = ""
    }

     private fun appendToFeedbackArray(
         feedbackString: String,
         feedbackStringIsGood: Boolean,
         isFeedbackOn: Boolean
     ) {

        // in "only top" mode just the first matching feedback is kept
        if(onlyTopAudioOn) {
            // Once one text is in the list, later categories are skipped. Example with bad-only
            // on: a good tempo is skipped, a bad backswing is added, and a bad downswing is
            // skipped because the size is already 1.
            if(feedback.size == 0 && isFeedbackOn) {
                if(onlyGoodAudioOn && !onlyBadAudioOn) {
                    if(feedbackStringIsGood) {
                        feedback.add(feedbackString)
                    }
                } else if(!onlyGoodAudioOn && onlyBadAudioOn) {
                    if(feedbackStringIsGood.not()) {
                        feedback.add(feedbackString)
                    }
                }
            }

        } else {
            // Good-only keeps enabled good texts and bad-only keeps enabled bad texts; with both
            // flags on or both off, every enabled text is kept.
            if(onlyGoodAudioOn && !onlyBadAudioOn) {
                if(isFeedbackOn && feedbackStringIsGood) {
                    feedback.add(feedbackString)
                }
            } else if(!onlyGoodAudioOn && onlyBadAudioOn) {
                if(isFeedbackOn && !feedbackStringIsGood) {
                    feedback.add(feedbackString)
                }
            }
            else {
                if(isFeedbackOn) {
                    feedback.add(feedbackString)
                }
            }

        }
    }

    private fun createFeedbackAudioArray(context: Context) {
        if (trainingAudioOn) {
            // The call order fixes both the play order and which text wins in top-only mode.
            appendToFeedbackArray(tempoAudioFeedback, tempoGood, tempoAudioOn)
            appendToFeedbackArray(backswingAudioFeedback, backswingGood, backswingAudioOn)
            appendToFeedbackArray(downswingAudioFeedback, downswingGood, downswingAudioOn)
            appendToFeedbackArray(clubFaceAudioFeedback, clubfaceGood, clubFaceAudioOn)
            appendToFeedbackArray(clubPathAudioFeedback, clubpathGood, clubPathAudioOn)

            mapFeedbackToWAV(feedback, context)
        }
    }

    private fun mapFeedbackToWAV(feedback: List<String>, context: Context) {
        for (feedbackElement in feedback) {
            // Lookup needs an exact key match; a text not in wavDict gives null and adds no clip,
            // yet it still counts as the kept text in top-only mode.
            val chosen_wav_file: String? = wavDict[feedbackElement]
            if (chosen_wav_file != null) {
                wavFeedbackList.add(chosen_wav_file)
            }
        }
        beginAudioFeedback(context)
    }

    private fun beginAudioFeedback(context: Context) {
        // With nothing to play, no player is created and the lists stay as built until the next
        // call.
        if (wavFeedbackList.isNotEmpty()) {
            playFileNamed(wavFeedbackList[speechCounter], context)
        }
    }

    private fun playFileNamed(fileName: String, context: Context) {
        // The raw resource is looked up by name at runtime. If create returns null, the null-safe
        // calls below do nothing, so no later clip plays.
        mp = MediaPlayer.create(
            context,
            context.resources.getIdentifier(fileName, "raw", context.packageName))

        // Each next clip starts from the previous one's completion callback, so clips never
        // overlap and play in list order. A finished clip's player is released.
        mp?.setOnCompletionListener {
            it.release()
            // Example with three clips: after the third finishes, speechCounter is 3, equal to the
            // size, so the else branch resets state.
            speechCounter++
            if (speechCounter < wavFeedbackList.size) {
                playFileNamed(wavFeedbackList[speechCounter], context)

            } else {
                clearOldFeedback()
            }
        }
        mp?.start()
    }
}
