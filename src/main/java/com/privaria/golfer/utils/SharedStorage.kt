/*
 * Keeps app settings and cached data in a private SharedPreferences file. Most properties delegate
 * to PreferencesDelegate, which stores each value under the property's name, uses a typed
 * preference for primitives and strings, and uses Gson JSON for other Serializable values. The
 * sensor list is cached in memory and written through as JSON. Local models are JSON maps under
 * "localModel-" keys. signOut clears every key except the sensor name map.
 */
package com.privaria.golfer.utils

import android.content.Context
import android.content.SharedPreferences
import com.privaria.golfer.data.models.SensorModel
import com.privaria.golfer.ui.myAccount.UserUiModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SharedStorage(context: Context) {

    private val SHARED_PREFERENCES_NAME = "ctrlGolfApp"

    private var sharedPreferences: SharedPreferences =
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    private var gson: Gson? = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    /**
     * The key is the Kotlin property name, so renaming a property leaves its old value unread and
     * returns the default.
     */
    var isSoundEnabled: Boolean by PreferencesDelegate(this, true)
    var isValidatorEnabled: Boolean by PreferencesDelegate(this, true)
    var isVibrationEnabled: Boolean by PreferencesDelegate(this, true)

    var isTrainingAudioEnabled: Boolean by PreferencesDelegate(this, false)
    var isTempoAudioEnabled: Boolean by PreferencesDelegate(this, false)
    var isBackswingAudioEnabled: Boolean by PreferencesDelegate(this, false)
    var isDownswingAudioEnabled: Boolean by PreferencesDelegate(this, false)
    var isClubfaceAudioEnabled: Boolean by PreferencesDelegate(this, false)
    var isClubPathAudioEnabled: Boolean by PreferencesDelegate(this, false)
    var isOnlyGoodFeedbackAudioEnabled: Boolean by PreferencesDelegate(this, false)
    var isOnlyBadFeedbackAudioEnabled: Boolean by PreferencesDelegate(this, false)
    var isOnlyTopFeedbackAudioEnabled: Boolean by PreferencesDelegate(this, false)

    var metronomeInterval: Int by PreferencesDelegate(this, 1)

    /**
     * The HashMap, ArrayList and HashSet defaults are Serializable, so these take the delegate's
     * Gson JSON branch.
     */
    var sensorMapNames: HashMap<String, String> by PreferencesDelegate(this, hashMapOf())
    var autoConnectMacAddressList: ArrayList<String> by PreferencesDelegate(this, arrayListOf())

    // Loaded lazily from preferences the first time the cached list is empty
    var savedSensorList: List<SensorModel> = emptyList()
        get() = when {
            // An empty cache always re-reads preferences, so a saved empty list is fetched again
            // on every access.
            field.isEmpty() -> {
                field = getSensorList("savedSensorList")
                field
            }
            else -> {
                field
            }
        }
        set(value) {
            save(value, "savedSensorList")
            field = value
        }
    var swingSetNames: Set<String> by PreferencesDelegate(this, hashSetOf())

    var isUserSynced: Boolean by PreferencesDelegate(this, false)

    var disableAutoLock: Boolean by PreferencesDelegate(this, false)

    var userProfile: UserUiModel by PreferencesDelegate(this, UserUiModel(""))

    private fun getSensorList(key: String): List<SensorModel> {
        val listSavedSensor = sharedPreferences.getString(key, "")
        val listType = object : TypeToken<List<SensorModel>>() {}.type
        // A missing key gives "", Gson returns null for empty input, and the elvis falls back to
        // an empty list.
        return gson?.fromJson<List<SensorModel>>(listSavedSensor, listType) ?: emptyList()
    }

    private fun save(sensors: List<SensorModel>, key: String) {
        sharedPreferences.edit().putString(key, gson?.toJson(sensors) ?: "").apply()
    }

    fun signOut() {
        //Don't clear SensorMapNames
        savedSensorList = emptyList()
        // The setter call above has already reset the in-memory cache, and the loop then deletes
        // the key it wrote, so cached sensors do not outlive sign-out.
        val editor = sharedPreferences.edit()
        sharedPreferences.all.keys.forEach {
            if (it != "sensorMapNames")
                editor.remove(it)
        }
        editor.apply()
    }

    fun saveLocalModel(id: String, model: Map<String, Any?>) {
        val key = "localModel-$id"
        sharedPreferences.edit().putString(key, gson?.toJson(model)).apply()
    }

    /**
     * The returned keys keep their prefix, for example "localModel-42" rather than "42".
     */
    fun getAllModelKeys() = sharedPreferences.all.keys.filter {
        it.startsWith("localModel-")
    }.toSet()

    fun getLocalModel(id: String): Map<String, Any?> {
        val key = "localModel-$id"
        val json = sharedPreferences.getString(key, "")
        if (json.isNullOrEmpty()) return emptyMap()
        // Under Gson's default map handling, numbers come back as Double, so a saved 3 reads as
        // 3.0.
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        return gson?.fromJson<Map<String, Any?>>(json, type) ?: emptyMap()
    }

    /**
     * Returns the version whose patch notes were last marked as seen.
     */
    fun getLastSeenPatchNotesVersion() = sharedPreferences.getString("lastSeenPatchNotesVersion", "")

    /**
     * Marks the patch notes of version 1.06.07 as seen.
     */
    fun setLastSeenPatchNotesVersion() {
        sharedPreferences.edit().putString("lastSeenPatchNotesVersion", "1.06.07").apply()
    }

    class PreferencesDelegate<TValue>(private val storage: SharedStorage, private val defValue: TValue) :
        ReadWriteProperty<Any?, TValue> {

        /**
         * The branch is chosen by defValue's runtime type, not by what is stored. String is tested
         * before Serializable, so strings stay plain preferences. In the JSON branch a missing key
         * yields null and then the default.
         */
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): TValue = with(preferences) {
            (when (defValue) {
                is Boolean -> getBoolean(property.name, defValue)
                is Int -> getInt(property.name, defValue)
                is Float -> getFloat(property.name, defValue)
                is Long -> getLong(property.name, defValue)
                is String -> getString(property.name, defValue)
                is Serializable -> gson?.fromJson(getString(property.name, ""), defValue.javaClass)
                else -> throw  NotFoundImplementation(defValue)
            } ?: defValue) as TValue
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: TValue): Unit =
            with(editor) {
                // The branch follows the new value's type. All writes through this delegate share
                // one Editor and are committed asynchronously by apply().
                when (value) {
                    is Boolean -> putBoolean(property.name, value)
                    is Int -> putInt(property.name, value)
                    is Float -> putFloat(property.name, value)
                    is Long -> putLong(property.name, value)
                    is String -> putString(property.name, value)
                    is Serializable -> putString(property.name, gson?.toJson(value, value.javaClass))
                    else -> throw NotFoundImplementation(value)
                }
            }.apply()

        class NotFoundImplementation(defValue: Any?) :
            Exception("not found implementation for $defValue")

        /**
         * These are read while SharedStorage builds its delegated properties, which works only
         * because sharedPreferences and gson are declared before them.
         */
        private val preferences = storage.sharedPreferences
        private val editor = preferences.edit()
        private val gson: Gson? = storage.gson

    }
}
