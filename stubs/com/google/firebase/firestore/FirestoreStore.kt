// Part of the Firestore stand-in (see FirebaseFirestore.kt for what it stands in for and how a run
// uses it): the in-process document store behind every DocumentReference / CollectionReference.
// It keeps documents by full path, turns written values into what Firestore keeps (whole numbers ->
// Long, other numbers -> Double, Date -> Timestamp, custom objects -> maps), applies set / merge /
// update / delete, loads the seed file named by the system property "firestore.seed" at first use,
// and delivers snapshots to listeners on the main looper whenever what they listen to changes.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.firebase.Timestamp
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.util.Date

internal object FirestoreStore {

    private val lock = Any()
    private val documents = HashMap<String, Map<String, Any?>>()
    private val registrations = ArrayList<Registration>()
    private var seeded = false
    private val unset = Any()

    // ---- paths ----

    fun segments(path: String, what: String): List<String> {
        require(path.isNotEmpty()) { "Provided $what path must not be empty." }
        require(!path.contains("//")) { "Invalid path ($path). Paths must not contain // in them." }
        val trimmed = path.trim('/')
        return if (trimmed.isEmpty()) emptyList() else trimmed.split('/')
    }

    private fun parentOf(documentPath: String): String = documentPath.substringBeforeLast('/')

    // ---- reads ----

    fun read(path: String): Map<String, Any?>? = synchronized(lock) {
        ensureSeeded()
        documents[path]
    }

    fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        ensureSeeded()
        val prefix = "$collectionPath/"
        documents.entries
            .filter { it.key.startsWith(prefix) && it.key.indexOf('/', prefix.length) < 0 }
            .map { it.key.substring(prefix.length) to it.value }
            .sortedBy { it.first }
    }

    // ---- writes ----

    fun set(path: String, data: Map<String, Any?>, merge: Boolean) = synchronized(lock) {
        ensureSeeded()
        documents[path] = if (merge) mergeInto(documents[path] ?: emptyMap(), data) else data
        changed(path)
    }

    /** Applies field-path updates; gives the error when the document does not exist. */
    fun update(path: String, fields: List<Pair<List<String>, Any?>>): FirebaseFirestoreException? =
        synchronized(lock) {
            ensureSeeded()
            val old = documents[path]
                ?: return FirebaseFirestoreException(
                    "NOT_FOUND: No document to update: $path",
                    FirebaseFirestoreException.Code.NOT_FOUND
                )
            @Suppress("UNCHECKED_CAST")
            val doc = deepCopy(old) as MutableMap<String, Any?>
            for ((fieldPath, value) in fields) {
                var target = doc
                for (segment in fieldPath.dropLast(1)) {
                    @Suppress("UNCHECKED_CAST")
                    target = target[segment] as? MutableMap<String, Any?>
                        ?: HashMap<String, Any?>().also { target[segment] = it }
                }
                if (value === FieldValue.Delete) target.remove(fieldPath.last()) else target[fieldPath.last()] = value
            }
            documents[path] = doc
            changed(path)
            null
        }

    fun delete(path: String) = synchronized(lock) {
        ensureSeeded()
        documents.remove(path)
        changed(path)
    }

    private fun mergeInto(old: Map<String, Any?>, incoming: Map<String, Any?>): Map<String, Any?> {
        val result = LinkedHashMap(old)
        for ((key, value) in incoming) {
            when {
                value === FieldValue.Delete -> result.remove(key)
                value is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    result[key] = mergeInto(old[key] as? Map<String, Any?> ?: emptyMap(), value as Map<String, Any?>)
                }
                else -> result[key] = value
            }
        }
        return result
    }

    // ---- values ----

    /** Turns a written value into the value Firestore keeps; throws for types Firestore does not take. */
    fun encode(value: Any?, deleteAllowed: Boolean): Any? = when (value) {
        null -> null
        is FieldValue -> if (deleteAllowed) value else throw IllegalArgumentException(
            "FieldValue.delete() can only be used with update() and set() with SetOptions.merge()"
        )
        is String, is Boolean, is Timestamp, is DocumentReference, is Long, is Double -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (key, item) ->
            (key as? String ?: throw IllegalArgumentException("Map keys must be strings, found $key")) to
                    encode(item, deleteAllowed)
        }
        is List<*> -> value.mapTo(ArrayList()) { encode(it, false) }
        is Number, is Char, is Collection<*> ->
            throw IllegalArgumentException("Unsupported type: ${value.javaClass.name}")
        else -> if (value.javaClass.isArray) {
            throw IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead")
        } else {
            encode(CustomClassMapper.serialize(value), false)
        }
    }

    /** A fresh, mutable copy (HashMap / ArrayList) of a stored value, as handed to the app. */
    fun deepCopy(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { it.key as String to deepCopy(it.value) }
        is List<*> -> value.mapTo(ArrayList()) { deepCopy(it) }
        else -> value
    }

    // ---- listeners ----

    class Registration(
        val documentPath: String?,
        val collectionPath: String?,
        val deliver: (Any?) -> Unit
    ) : ListenerRegistration {
        @Volatile
        var active = true
        var last: Any? = unset

        override fun remove() {
            active = false
            synchronized(lock) { registrations.remove(this) }
        }
    }

    fun listen(documentPath: String?, collectionPath: String?, deliver: (Any?) -> Unit): ListenerRegistration =
        synchronized(lock) {
            ensureSeeded()
            val registration = Registration(documentPath, collectionPath, deliver)
            registrations.add(registration)
            post(registration, stateOf(registration))
            registration
        }

    private fun stateOf(registration: Registration): Any? =
        if (registration.documentPath != null) documents[registration.documentPath]
        else children(registration.collectionPath!!)

    private fun changed(documentPath: String) {
        val collectionPath = parentOf(documentPath)
        for (registration in registrations) {
            if (registration.documentPath == documentPath || registration.collectionPath == collectionPath) {
                val state = stateOf(registration)
                if (state != registration.last) post(registration, state)
            }
        }
    }

    private fun post(registration: Registration, state: Any?) {
        registration.last = state
        Handler(Looper.getMainLooper()).post {
            if (registration.active) registration.deliver(state)
        }
    }

    // ---- run support ----

    fun reset() = synchronized(lock) {
        registrations.forEach { it.active = false }
        registrations.clear()
        documents.clear()
        seeded = false
    }

    fun allPaths(): List<String> = synchronized(lock) {
        ensureSeeded()
        documents.keys.sorted()
    }

    // ---- seed ----

    private fun ensureSeeded() {
        if (seeded) return
        seeded = true
        val seedFile = System.getProperty("firestore.seed")?.takeIf { it.isNotEmpty() } ?: return
        val root = JsonParser.parseString(File(seedFile).readText()).asJsonObject
        for ((path, value) in root.entrySet()) {
            val segments = segments(path, "document")
            require(segments.size % 2 == 0) { "Seed key $path is not a document path" }
            require(value.isJsonObject) { "Seed value of $path must be a JSON object" }
            @Suppress("UNCHECKED_CAST")
            documents[segments.joinToString("/")] = fromJson(value) as Map<String, Any?>
        }
    }

    private fun fromJson(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonArray -> element.asJsonArray.mapTo(ArrayList()) { fromJson(it) }
        element.isJsonObject -> {
            val obj = element.asJsonObject
            if (obj.size() == 1 && obj.has("_timestamp")) {
                val seconds = obj.get("_timestamp").asBigDecimal
                val whole = seconds.setScale(0, java.math.RoundingMode.FLOOR)
                Timestamp(whole.toLong(), seconds.subtract(whole).movePointRight(9).toInt())
            } else {
                obj.entrySet().associateTo(LinkedHashMap<String, Any?>()) { it.key to fromJson(it.value) }
            }
        }
        else -> {
            val primitive = element.asJsonPrimitive
            when {
                primitive.isBoolean -> primitive.asBoolean
                primitive.isString -> primitive.asString
                else -> {
                    val text = primitive.asString
                    if (text.any { it == '.' || it == 'e' || it == 'E' }) text.toDouble()
                    else text.toLongOrNull() ?: text.toDouble()
                }
            }
        }
    }
}
