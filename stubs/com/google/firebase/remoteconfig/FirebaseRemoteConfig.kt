// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config, which needs
// Google's servers): fetch() reads the config template "remote_config_template.json" from the class
// path (kept in stubs/resources/, in the Remote Config template form
// {"parameters": {"key": {"defaultValue": {"value": "..."}}}}), or the template file named by the
// setting remoteconfig.template (the server's values); fetch fails when the template is missing.
// activate() makes the fetched values active (true when they differ from the active ones).
// getString / getLong read the active values; a key with no value gives "" / 0.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.taskOf
import com.google.gson.JsonParser
import java.io.File

class FirebaseRemoteConfig private constructor() {

    private val lock = Any()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()
    private var settings: FirebaseRemoteConfigSettings? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        synchronized(lock) { this.settings = settings }
        return taskOf(null)
    }

    fun fetch(): Task<Void> {
        val setting = System.getProperty(TEMPLATE_SETTING)
        val text = (if (setting != null) File(setting).takeIf { it.isFile }?.readText()
            else FirebaseRemoteConfig::class.java.getResourceAsStream("/$TEMPLATE")?.use { it.readBytes().toString(Charsets.UTF_8) })
            ?: return Tasks.forException(FirebaseRemoteConfigException("Fetch failed: no config template (${setting ?: TEMPLATE}) is available."))
        val values = JsonParser.parseString(text).asJsonObject.getAsJsonObject("parameters").entrySet()
            .associate { (key, parameter) -> key to parameter.asJsonObject.getAsJsonObject("defaultValue").get("value").asString }
        synchronized(lock) { fetched = values }
        return taskOf(null)
    }

    fun activate(): Task<Boolean> = synchronized(lock) {
        val values = fetched
        if (values == null || values == active) {
            taskOf(false)
        } else {
            active = values
            taskOf(true)
        }
    }

    fun fetchAndActivate(): Task<Boolean> {
        val fetch = fetch()
        return if (fetch.isSuccessful) activate() else Tasks.forException(fetch.exception!!)
    }

    fun getString(key: String): String = synchronized(lock) { active[key] } ?: ""

    fun getLong(key: String): Long {
        val value = synchronized(lock) { active[key] } ?: return 0L
        return value.trim().toLongOrNull() ?: throw IllegalArgumentException("[Value: $value] cannot be converted to a long.")
    }

    companion object {
        private const val TEMPLATE = "remote_config_template.json"
        /** The setting that names a template file (the server's values) served in place of the default one. */
        private const val TEMPLATE_SETTING = "remoteconfig.template"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
