/*
 * Wraps a Firebase Remote Config instance. Construction applies settings, initConfig fetches and
 * activates remote values, and each property reads the currently active value every time it is
 * accessed. A property finds its key by lower-casing a Values enum name, so renaming an enum entry
 * changes which key is read. Reads made before a successful initConfig return whatever values are
 * already active.
 */
package com.privaria.golfer.repository

import com.privaria.golfer.base.Result
import com.privaria.golfer.safeApiCall
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import kotlinx.coroutines.tasks.await
import java.util.Locale

class RemoteConfig {

    /**
     * Firebase.remoteConfig is the default app's shared instance, so settings and activated values
     * are shared with any other code using it.
     */
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

    init {
        // The block is empty, so the library defaults for fetch timeout and minimum fetch interval
        // apply.
        val configSettings = remoteConfigSettings {
        }
        // This applies asynchronously, and the returned task is not awaited.
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

    /**
     * The result is true only when fetched values were newly activated. It is false when
     * activation changed nothing, for example when the values were already current.
     */
    suspend fun initConfig(): com.privaria.golfer.base.Result<Boolean> = safeApiCall {
        val activated = remoteConfig.fetchAndActivate().await()
        return@safeApiCall com.privaria.golfer.base.Result.success(activated)
    }

  /**
   * A key that is absent both remotely and in defaults returns the library's static default rather
   * than failing.
   */
  val supportEmail: String
      get() = remoteConfig.getString(Values.SUPPORT_EMAIL.field())

  /**
   * The value is stored as a Long, and toInt keeps only its low 32 bits.
   */
  val requiredSwingCount: Int
     get() = remoteConfig.getLong(Values.REQUIRED_SWINGS.field()).toInt()

  val goodClubpathFeedback: String
     get() = remoteConfig.getString(Values.GOOD_CLUBPATH.field())

  val swingInToOutFeedback: String
     get() = remoteConfig.getString(Values.SWING_IN_TO_OUT.field())

  val swingOutToInFeedback: String
     get() = remoteConfig.getString(Values.SWING_OUT_TO_IN.field())

  val goodClubfaceFeedback: String
     get() = remoteConfig.getString(Values.GOOD_CLUBFACE.field())

  val closedClubfaceFeedback: String
     get() = remoteConfig.getString(Values.CLOSED_CLUBFACE.field())

  val openFeedback: String
     get() = remoteConfig.getString(Values.OPEN_CLUBFACE.field())

  val goodTempoFeedback: String
     get() = remoteConfig.getString(Values.GOOD_TEMPO.field())

  val badTempoFeedback: String
     get() = remoteConfig.getString(Values.BAD_TEMPO.field())

  val goodDownswingFeedback: String
     get() = remoteConfig.getString(Values.GOOD_DOWNSWING.field())

  val goodBackswingFeedback: String
     get() = remoteConfig.getString(Values.GOOD_BACKSWING.field())

  val slowBackswingTempoFeedback: String
     get() = remoteConfig.getString(Values.SLOW_TEMPO_BACKSWING.field())

  val fastBackswingTempoFeedback: String
     get() = remoteConfig.getString(Values.FAST_TEMPO_BACKSWING.field())

  val fastDownswingTempoFeedback: String
     get() = remoteConfig.getString(Values.FAST_TEMPO_DOWNSWING.field())

  val fastTempo: String
     get() = remoteConfig.getString(Values.TEMPO_STATUS_FAST.field())

  val slowTempo: String
     get() = remoteConfig.getString(Values.TEMPO_STATUS_SLOW.field())

  val goodTempo: String
     get() = remoteConfig.getString(Values.TEMPO_STATUS_GOOD.field())

  val slowDownswingTempoFeedback: String
     get() = remoteConfig.getString(Values.SLOW_TEMPO_DOWNSWING.field())

  /**
   * Entries are neither trimmed nor dropped, so "a,,b" split on "," gives "a", "" and "b".
   */
  fun getListStrings(listType: Values, delimiter: String): List<String> =
         remoteConfig.getString(listType.field()).split(delimiter)

  /**
   * This is returned as a Long, unlike requiredSwingCount, which is converted to Int.
   */
  val sessionListCount: Long
      get() = remoteConfig.getLong(Values.STATS_NUMBER_OF_SESSIONS_TO_DISPLAY.field())

  val swingValidatorName: String
     get() = remoteConfig.getString(Values.SWING_VALIDATOR_MODEL.field())

  val requiredSwingsForStats: Long
       get() = remoteConfig.getLong(Values.REQUIRED_SWINGS_FOR_STATS.field())

  val firmwareVersion: String
      get() = remoteConfig.getString(Values.FIRMWARE_VERSION.field())

    val calibrationGuideLink: String
    get() = remoteConfig.getString(Values.CALIBRATION_GUIDE_LINK.field())

    // Remote config keys are the lower-case enum names
    private fun Values.field() = name.lowercase(Locale.ROOT)

    /**
     * Entries with no property here, such as CLUB_LIST, are reached only through getListStrings.
     */
    enum class Values {
        SUPPORT_EMAIL,BALL_FLIGHT_MODIFIERS, CONTACT_MODIFIERS, BALL_FLIGHT, CLUB_LIST, HYBRID_LIST,
        WEDGE_LIST, WOOD_LIST, IRON_LIST, REQUIRED_SWINGS,
        STATS_NUMBER_OF_SESSIONS_TO_DISPLAY, FIRMWARE_VERSION,SWING_VALIDATOR_MODEL, OPEN_CLUBFACE,
        CLOSED_CLUBFACE, GOOD_CLUBFACE, CLUBFACE_STATUS_CLOSED,
        CLUBFACE_STATUS_OPEN,CLUBFACE_STATUS_GOOD, GOOD_CLUBPATH,
        SWING_IN_TO_OUT, SWING_OUT_TO_IN,CLUBPATH_STATUS_RIGHT, CLUBPATH_STATUS_LEFT,
        CLUBPATH_STATUS_GOOD, GOOD_TEMPO, SLOW_TEMPO_BACKSWING,
        SLOW_TEMPO_DOWNSWING, FAST_TEMPO_DOWNSWING,FAST_TEMPO_BACKSWING,
        TEMPO_STATUS_FAST, TEMPO_STATUS_SLOW, TEMPO_STATUS_GOOD, BAD_TEMPO,
        GOOD_BACKSWING, GOOD_DOWNSWING,REQUIRED_SWINGS_FOR_STATS, TWENTY_PERCENT_MESSAGES,
        FORTY_PERCENT_MESSAGES, SIXTY_PERCENT_MESSAGES, EIGHTY_PERCENT_MESSAGES, HUNDRED_PERCENT_MESSAGES,
        CALIBRATION_GUIDE_LINK
    }
}
