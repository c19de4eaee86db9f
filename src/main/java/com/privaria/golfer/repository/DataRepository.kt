/*
 * Reads and writes one signed-in user's golf swing data in Firestore: swing models, sessions with
 * their swing documents, clutch-mode results and a leaderboard shared by all users. Per-user paths
 * are rebuilt from the current uid on each call through account(). A createSession overload has to
 * run before the swing-writing methods, because createSwingId, writeSwingData, writeAddedSwing,
 * updateSwingFeedback and updateSwingData all address documents under sessionPath, which starts
 * empty. Model and goal labels set by createSwingModel, updateModelId and writeModelData are kept
 * in memory and stamped into later swing and label writes. Label events arrive through an Rx
 * subscription made in the constructor, and finished model statistics are also cached in
 * SharedStorage as a fallback when the server returns no models.
 */
package com.privaria.golfer.repository

import android.content.Context
import android.os.Build
import android.util.Log
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.base.Result
import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.logEvent
import com.privaria.golfer.safeApiCall
import com.privaria.golfer.setLogUserId
import com.privaria.golfer.ui.catalog.FragmentSwingCatalogViewModel
import com.privaria.golfer.ui.games.ClutchModeSetupViewModel
import com.privaria.golfer.ui.games.SwingResultModel
import com.privaria.golfer.ui.games.game_stats.GameStatsFragmentViewModel
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.Constants.ClutchModeFirebaseKeys
import com.privaria.golfer.utils.SharedStorage
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.tasks.await

/**
 * Callers that share one instance also share its current session path, model id, goal labels and
 * most recent training swing, so a session or model started by one caller changes what the others
 * write.
 */
class DataRepository(
    var authRepository: AuthRepository,
    var sharedStorage: SharedStorage,
    var contextForLogEvents: Context
) {

    /**
     * Default Firestore instance; every relative and absolute path below is resolved against it.
     */
    private val db = Firebase.firestore

    //To Track with model was used for a swing session
    private var modelId: String? = null

    /**
     * Collection path of the current session's swings,
     * "/users/<uid>/sessions/<yyyyMMddHHmmssSSS>/swings", assigned only by the createSession
     * overloads and empty before the first of them runs.
     */
    private var sessionPath = ""
    /**
     * Goal labels with private setters; only updateModelId and writeModelData change them, and
     * writeAddedSwing copies goalFlight, goalFlightModifier and goalLandingZone into each added
     * swing.
     */
    var goalFlight = ""
        private set
    var goalFlightModifier = ""
        private set
    var club = ""
        private set
    var goalLandingZone = ""
        private set


    //Used for attaching labels through a pub listener
    private var mostRecentTrainingSwing: Pair<HashMap<String, Any>, String>? = null

    /**
     * Holds the didAttachLabel subscription made in init.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Start date of the current session, defaulting to construction time;
     * writeClutchModeResultsToSession formats it to find the session document, so it has to be the
     * same Date that was passed to createSession.
     */
    private var currentSessionDate = Date()

    init {
        // Events are observed on Schedulers.io(), so onDidAttachLabel and the Firestore writes it
        // issues run off the main thread; in RxJava an onError ends the stream, so no label events
        // are delivered after an error.
        compositeDisposable.add(
            PublisherOwn.didAttachLabel.observeOn(Schedulers.io()).subscribe(
                { Log.e("test", "SwingParser subscribe didAttachLabel"); onDidAttachLabel(it) },
                { Log.e("test", "onError didAttachLabel"); it.printStackTrace() }
            ))
        // Tags analytics with the uid known at construction, which is an empty string if nobody is
        // signed in yet; createSession sets it again later.
        contextForLogEvents.setLogUserId(account())
    }

    /**
     * Each snapshot rebuilds the list from scratch, so the view model always receives the whole
     * current set of valid models rather than changes, once on attach and again after every change
     * to the models collection.
     */
    fun attachUserSwingsDataListener(viewModel: FragmentSwingCatalogViewModel) {
        val docReference = getModelsCollections()
        docReference.addSnapshotListener { snapshot, e ->
            when {
                // A snapshot is checked before the error, so the error branch runs only when no
                // snapshot came; if both are null nothing is sent.
                snapshot != null -> {
                    val result = mutableListOf<ModelsModel>()

                    snapshot.documents.forEach {
                        val documentId = it.id
                        // Documents with a null value or a missing required key are skipped; the
                        // document id is not a stored field, so it is copied onto the model after
                        // toObject.
                        if (!checkIfDocShouldBeRejected(it, docReference, documentId)) {
                            val modelWithOutID = it.toObject(ModelsModel::class.java)
                            modelWithOutID?.let { model ->
                                model.documentId = documentId
                                result.add(model)
                            }
                        }
                    }
                    // The true flag marks a successful read, while the error branch sends an empty
                    // list with false.
                    viewModel.updateSwingCatalog(result, true)
                }
                e != null -> {
                    viewModel.updateSwingCatalog(listOf(), false)
                    Log.e("Data Repository Error", e.localizedMessage!!)
                }
            }
        }
    }

    /**
     * Returns true to reject. For example, a document with all thirteen required keys and non-null
     * values passes even if it has extra fields, one lacking "timestamp" is rejected silently, and
     * one with "club" set to null is rejected and logged.
     */
    private fun checkIfDocShouldBeRejected(
        document: DocumentSnapshot,
        docRef: CollectionReference,
        docId: String
    ): Boolean {
        val docDict = document.data as HashMap<String, Any?>
        // The null check comes first, so only a present-but-null field produces an analytics
        // event; absent keys are rejected without logging.
        if (docDict.containsValue(null)) {
            logNullFromDBDocument(docRef.path, docId, "attachUserSwingsDataListener")
            return true
        }
        val keySet = docDict.keys
        // Any one of these thirteen keys being absent rejects the document; other keys such as
        // club_path_upper are not required.
        return (!keySet.contains("back_swing_lower")
                || !keySet.contains("back_swing_upper")
                || !keySet.contains("club")
                || !keySet.contains("down_swing_lower")
                || !keySet.contains("down_swing_upper")
                || !keySet.contains("flight")
                || !keySet.contains("flight_modifier")
                || !keySet.contains("handedness")
                || !keySet.contains("name")
                || !keySet.contains("ratio_upper")
                || !keySet.contains("ratio_lower")
                || !keySet.contains("model_swing_count")
                || !keySet.contains("timestamp"))
    }

    /**
     * Changes only the name field; a Firestore update fails when the model document does not exist
     * rather than creating it.
     */
    suspend fun renameSwingModel(swingId: String, newName: String) = safeApiCall {
        val modelRef = getModelsCollections().document(swingId)
        modelRef.update("name", newName).await()
        Result.success(true)
    }

    /**
     * document() generates a new id locally before anything is written, and storing it in modelId
     * makes later writeModelData, writeAddedSwing and label writes refer to this model; modelId is
     * assigned before the write result is known.
     */
    suspend fun createSwingModel(modelsModel: ModelsModel): Result<Boolean> {
        return safeApiCall {
            val modelRef = getModelsCollections().document()
            modelId = modelRef.id
            Log.e("tesT", "model id $modelId")
            modelRef.set(modelsModel).await()
            Result.success(true)
        }
    }

    /**
     * Returns the uid, or an empty string when no user is signed in; it is read again on every
     * call, so a change of user is reflected in the next path built.
     */
    private fun account(): String {
        val uid = authRepository.currentUser?.uid ?: ""
        Log.e("tesT", "account id $uid")
        return uid
    }

    /**
     * Path users/<uid>, the root of every per-user path in this class.
     */
    internal fun getUserDoc(): DocumentReference {
        return db.collection(FbCollections.USERS.collectionName).document(account())
    }

    private fun getModelsCollections(): CollectionReference {
        return getUserDoc().collection(FbCollections.MODELS.collectionName)
    }

    /**
     * Path users/<uid>/models/<swingId>/swings, read by readModelSwings.
     */
    private fun getSwingFromModelsCollections(swingId: String): CollectionReference {
        return getUserDoc().collection(FbCollections.MODELS.collectionName).document(swingId)
            .collection(FbCollections.SWINGS.collectionName)
    }

    private fun getSwingFromSessionCollections(date: String): CollectionReference {
        return getUserDoc().collection(FbCollections.SESSIONS.collectionName).document(date)
            .collection(FbCollections.SWINGS.collectionName)
    }

    private fun getSessionsCollection(): CollectionReference {
        return getUserDoc().collection(FbCollections.SESSIONS.collectionName)
    }

    private fun getSessionDoc(date: String): DocumentReference {
        return getUserDoc().collection(FbCollections.SESSIONS.collectionName).document(date)
    }

    /**
     * Path users/<uid>/sessions/<date>/results, where date is the yyyyMMddHHmmssSSS string used as
     * the session document id.
     */
    private fun getClutchModeResultsFromDate(date: String): CollectionReference {
        return getUserDoc()
            .collection(FbCollections.SESSIONS.collectionName)
            .document(date)
            .collection(FbCollections.RESULTS.collectionName)
    }

    /**
     * Top-level collection shared by all users, with one document per uid holding a username and
     * one score field per clutch session.
     */
    private fun getClutchModeLeaderboard(): CollectionReference {
        return db.collection(FbCollections.CLUTCH_MODE_LEADERBOARD.collectionName)
    }

    /**
     * Deletes only the model document; Firestore does not delete subcollections with their parent,
     * so the model's swings subcollection is left in place.
     */
    suspend fun removeSwing(id: String) = safeApiCall {
        getModelsCollections().document(id).delete().await()
        Result.success(true)
    }

    /**
     * update changes just this field and keeps the rest of the user document, but fails if the
     * user document does not exist.
     */
    suspend fun changePrivacyOptStatus(checked: Boolean) = safeApiCall {
        val newData = hashMapOf("privacyOpt" to checked)
        getUserDoc().update(newData).await()
        Result.success(true)
    }

    /**
     * A missing field, or one that is not a Boolean, reads as false.
     */
    suspend fun getPrivacyOptStatus(): Result<Boolean> = safeApiCall {
        val privacyOpt = getUserDoc().get().await()["privacyOpt"] as? Boolean ?: false
        Result.success(privacyOpt)
    }

    /**
     * Same rule as the privacy flag: a missing or non-Boolean debug_enabled reads as false.
     */
    suspend fun getUserDebugStatus(): Result<Boolean> = safeApiCall {
        val debugEnabled = getUserDoc().get().await()["debug_enabled"] as? Boolean ?: false
        Result.success(debugEnabled)
    }

    /**
     * Works as a one-time server flag: a stored true sets isValidatorEnabled to false (and false
     * sets it to true), then the field is deleted, so the next call returns null and leaves the
     * local setting as it is.
     */
    suspend fun getIsValidatorDisabled(): Result<Boolean?> = safeApiCall {

        val disabledValidator = getUserDoc().get().await()["disable_validator"] as? Boolean
        if (disabledValidator != null) {
            sharedStorage.isValidatorEnabled = !disabledValidator
            // The delete is issued without waiting, so the result returns before the server
            // confirms it.
            getUserDoc().update(hashMapOf("disable_validator" to FieldValue.delete()))
        }
        Result.success(disabledValidator)
    }

    /**
     * Only generates an id under sessionPath; nothing is written here, the document is first
     * created when writeSwingData merges data into it.
     */
    fun createSwingId(): String {
        val dbDocument = db.collection(sessionPath).document()
        return dbDocument.id
    }


    /**
     * Replaces any earlier pair; unpackLabelData reads it when a training label arrives, so the
     * labels go to this swing rather than to the event's swingId.
     */
    fun updateMostRecentTrainingSwing(dbDict: HashMap<String, Any>, swingId: String) {
        mostRecentTrainingSwing = Pair(dbDict, swingId)
    }

    /**
     * Returns a new empty map when no training swing has been recorded.
     */
    fun getMostRecentTrainingSwing(): HashMap<String, Any> {
        return mostRecentTrainingSwing?.component1() ?: hashMapOf()
    }

    /**
     * The caller's map gains a "timestamp" key in the 17-digit yyyyMMddHHmmssSSS form, and the
     * merge keeps fields already on the document, such as labels written earlier; a null id only
     * logs and writes nothing.
     */
    fun writeSwingData(dbDict: HashMap<String, Any>, swingId: String?) {
        if (swingId != null) {
            val timestamp = Date()
            // SimpleDateFormat formats in the device's default time zone, so the timestamp string
            // is local time.
            val formatter = SimpleDateFormat("yyyyMMddHHmmssSSS")
            val dateTimeString = formatter.format(timestamp)
            // The session's end time is taken from the same Date as the swing timestamp and is
            // issued before the swing write.
            updateSessionEndTimestamp(timestamp)
            dbDict["timestamp"] = dateTimeString

            Log.e("tesT", "writing data for ID: $swingId")
            db.collection(sessionPath).document(swingId)
                .set(dbDict, SetOptions.merge()).addOnCompleteListener {
                    Log.e("tesT", "Create Document onCompleteListener")
                    if (it.isSuccessful) {
                        Log.e("tesT", "Document successfully created")
                    } else {
                        Log.e("tesT", "not success: exception ${it.exception}")
                    }
                }
        } else {
            Log.e("Data Repository Error", "No swing id for writing the document")
        }
    }

    /**
     * Marks a session swing as added to the current model. Each goal value is stored under two
     * keys, contact and centering are fixed to "Center", and model_id falls back to "na"; because
     * updateSwingData uses update, the swing document has to exist already, otherwise only the
     * completion listener logs the failure.
     */
    fun writeAddedSwing(id: String) {
        val goal_flight = goalFlight
        val goal_flight_modifier = goalFlightModifier
        val selected_landing_zone = goalLandingZone
        val centered_modifier = "Center"
        val contact_modifier = "Center"
        val model_id = modelId ?: "na"
        val action = Constants.ActionKey.ADDSWINGTOMODEL.rawValue

        val dbDocument = hashMapOf(
            "flight" to goal_flight,
            "goal_flight" to goal_flight,
            "flight_modifier" to goal_flight_modifier,
            "goal_modifier" to goal_flight_modifier,
            "goal_landing_zone" to selected_landing_zone,
            "selected_landing_zone" to selected_landing_zone,
            "contact_modifier" to contact_modifier,
            "centered_modifier" to centered_modifier,
            "model_id" to model_id,
            Constants.ActionKey.ACTION.rawValue to action
        )

        try {
            updateSwingData(dbDocument, id)
        } catch (io: IOException) {
            io.printStackTrace()
            Log.i("Data Repository Error", "Writing added swing ${io.localizedMessage}")
        }
    }

    /**
     * Derives the session document from the swings path, e.g. "/users/u1/sessions/<stamp>/swings"
     * becomes "/users/u1/sessions/<stamp>"; the update needs the session document that
     * createSession writes.
     */
    private fun updateSessionEndTimestamp(timestamp: Date) {
        val session = sessionPath.removeSuffix(("/swings"))
        db.document(session).update(Constants.StatsKeys.sessionEndTime.rawValue, timestamp)
    }


    /**
     * Uses update, not a merged set, so it fails on a missing document; keys whose value is null
     * are written as null fields. A null id only logs.
     */
    private fun updateSwingData(dbDict: Map<String, Any?>, id: String?) {
        if (id != null) {
            db.collection(sessionPath).document(id)
                .update(dbDict).addOnCompleteListener {
                    if (it.isSuccessful) {
                        Log.i("Data Repository", "Document successfully updated")
                    } else {
                        Log.i("Data Repository", "not success: exception ${it.exception}")
                    }
                }
        } else {
            Log.e("Data Repository Error", "No swing id for updating document fields")
        }
    }

    /**
     * A merged set creates the swing document if needed and keeps its other fields; the five
     * feedback strings are stored under the keys from Constants.SwingFeedbackKeys.
     */
    fun updateSwingFeedback(
        tempoFeedback: String,
        backSwingFeedback: String,
        downSwingFeedback: String,
        clubPathFeedback: String,
        clubFaceFeedback: String,
        swingId: String
    ) {
        val dbDict = mapOf(
            Constants.SwingFeedbackKeys.backSwingFeedBack.rawValue to backSwingFeedback,
            Constants.SwingFeedbackKeys.downSwingFeedBack.rawValue to downSwingFeedback,
            Constants.SwingFeedbackKeys.clubFaceFeedback.rawValue to clubFaceFeedback,
            Constants.SwingFeedbackKeys.clubPathFeedback.rawValue to clubPathFeedback,
            Constants.SwingFeedbackKeys.tempoFeedback.rawValue to tempoFeedback
        )
        db.collection(sessionPath).document(swingId)
            .set(dbDict, SetOptions.merge()).addOnCompleteListener {
                Log.e("tesT", "Create Document onCompleteListener")
                if (it.isSuccessful) {
                    Log.e("tesT", "Document successfully created")
                } else {
                    Log.e("tesT", "not success: exception ${it.exception}")
                }
            }
    }

    /**
     * The id is always replaced, but each label changes only when its argument is non-null; for
     * example updateModelId("m1", flight = "Draw") sets modelId and goalFlight and keeps the
     * modifier, club and landing zone.
     */
    fun updateModelId(
        id: String,
        flight: String? = null,
        flightModifier: String? = null,
        club: String? = null,
        landingZone: String? = null
    ) {
        modelId = id
        flight?.let { goalFlight = it }
        flightModifier?.let { goalFlightModifier = it }
        club?.let { this.club = it }
        landingZone?.let { goalLandingZone = it }
    }

    /**
     * Writes to the model id passed in, not the stored modelId. The backswing bounds may be null
     * and are then stored as null fields, which makes checkIfDocShouldBeRejected drop that model
     * from both catalog listeners.
     */
    fun updateModelData(
        backSwingLower: Double?,
        backSwingUpper: Double?,
        downSwingLower: Double,
        downSwingUpper: Double,
        ratioLower: Double,
        ratioUpper: Double,
        clubPathUpper: Double,
        clubPathLower: Double,
        clubfaceMean: Double,
        modelId: String
    ) {
        val timeStamp: Date = getTimeStampFromNow()
        val modelRef = getModelsCollections().document(modelId)
        val modelData = mapOf(
            "timestamp" to timeStamp,
            "back_swing_lower" to backSwingLower,
            "back_swing_upper" to backSwingUpper,
            "down_swing_lower" to downSwingLower,
            "down_swing_upper" to downSwingUpper,
            "ratio_lower" to ratioLower,
            "ratio_upper" to ratioUpper,
            "club_path_upper" to clubPathUpper,
            "club_path_lower" to clubPathLower,
            "clubface_mean" to clubfaceMean
        )
        // The update is not awaited; the listener only logs, and the local cache below is written
        // whatever the server result.
        modelRef.update(modelData).addOnCompleteListener {
            Log.e(
                "Data Repository Test",
                "updateModelData success${it.isSuccessful}  completion ${it.isSuccessful}"
            )
        }
        // Adding "id" produces a new map that setLocalModel needs, since it saves only when "id"
        // is a String.
        setLocalModel(modelData + ("id" to modelId))
    }

    private fun getTimeStampFromNow(): Date {
        return Date()
    }

    /**
     * Finishes the model made by createSwingModel: the same statistics as updateModelData plus the
     * angle array, with in_progress set to false, written to the stored modelId and then cached
     * locally.
     */
    @Throws(IOException::class)
    fun writeModelData(
        backSwingLower: Double,
        backSwingUpper: Double,
        downSwingLower: Double,
        downSwingUpper: Double,
        ratioLower: Double,
        ratioUpper: Double,
        flight: String,
        flightModifier: String,
        landingZone: String,
        clubPathUpper: Double,
        clubPathLower: Double,
        clubfaceMean: Double,
        reducedClubPathAnglesArray: ArrayList<Double>
    ) {
        goalFlight = flight
        goalFlightModifier = flightModifier
        goalLandingZone = landingZone
        val timeStamp: Date = getTimeStampFromNow()
        // The three goal labels above are assigned even when this throws for a missing model id.
        val id = modelId ?: throw IOException("No Model ID Found")
        val modelRef = getModelsCollections().document(id)
        val modelData = mapOf(
            "timestamp" to timeStamp,
            "back_swing_lower" to backSwingLower,
            "back_swing_upper" to backSwingUpper,
            "down_swing_lower" to downSwingLower,
            "down_swing_upper" to downSwingUpper,
            "ratio_lower" to ratioLower,
            "ratio_upper" to ratioUpper,
            "club_path_upper" to clubPathUpper,
            "club_path_lower" to clubPathLower,
            "clubface_mean" to clubfaceMean,
            "in_progress" to false,
            "reduced_club_path_angles_array" to reducedClubPathAnglesArray
        )
        modelRef.update(modelData).addOnCompleteListener {
            Log.e(
                "Data Repository Test",
                "updateModelData success${it.isSuccessful}  completion ${it.isSuccessful}"
            )
        }
        setLocalModel(modelData + ("id" to id))
    }

    /**
     * Same 17-digit pattern as writeSwingData; the result is the session document id, so two
     * sessions created within the same millisecond share one document.
     */
    fun createTimestampString(date: Date): String {
        val formatter = SimpleDateFormat("yyyyMMddHHmmssSSS")
        return formatter.format(date)
    }

    /**
     * Updates the in-memory session state first, so swing writes can use the new path at once,
     * then replaces any existing session document with set; the write is not awaited.
     */
    fun createSession(date: Date) {
        val dateString = createTimestampString(date)
        currentSessionDate = date
        // Has to equal getSessionDoc(dateString) plus "/swings", because updateSessionEndTimestamp
        // strips that suffix to reach the session document.
        sessionPath = "/users/${account()}/sessions/$dateString/swings"
        val sessionData = mapOf(
            "date" to date,
            "device_model" to Build.MODEL
        )
        getSessionDoc(dateString)
            .set(sessionData)
        contextForLogEvents.setLogUserId(account())
    }

    /**
     * Same as the other overloads plus the clutch flag; writeClutchModeResultsToSession later
     * finds this session through currentSessionDate.
     */
    fun createSession(date: Date, isInClutchMode: Boolean) {
        val dateString = createTimestampString(date)
        currentSessionDate = date
        sessionPath = "/users/${account()}/sessions/$dateString/swings"
        val sessionData = mapOf(
            "date" to date,
            "device_model" to Build.MODEL,
            "is_clutch_mode_session" to isInClutchMode
        )
        getSessionDoc(dateString)
            .set(sessionData)
        contextForLogEvents.setLogUserId(account())
    }

    /**
     * Stores model_id on the session document only; the modelId field of this class is left
     * unchanged.
     */
    fun createSession(date: Date, modelID: String) {
        val dateString = createTimestampString(date)
        currentSessionDate = date
        sessionPath = "/users/${account()}/sessions/$dateString/swings"
        val sessionData = mapOf(
            "date" to date,
            "device_model" to Build.MODEL,
            "model_id" to modelID
        )
        getSessionDoc(dateString)
            .set(sessionData)
        contextForLogEvents.setLogUserId(account())
    }


    /**
     * One-shot read; the handler gets each swing's field map in query order, and on failure the
     * handler is never called and the error is only logged.
     */
    fun readModelSwings(id: String, handler: (List<Map<String, Any>?>) -> Unit) {
        val modelSwingsRef = getSwingFromModelsCollections(id)
        modelSwingsRef.get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                handler.invoke(task.result.documents.map { it.data })
            } else {
                val exception = task.exception
                exception?.printStackTrace()
                Log.e("test", "Error: ${exception?.localizedMessage}")
            }
        }
    }

    /**
     * Stored keys carry a "localModel-" prefix that is removed to get the id getLocalModel
     * expects; empty maps are skipped.
     */
    private fun getLocalModels(): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        sharedStorage.getAllModelKeys().forEach {
            val model = sharedStorage.getLocalModel(it.removePrefix("localModel-"))
            if (model.isNotEmpty()) {
                result.add(model)
            }
        }
        return result
    }

    /**
     * Nothing is saved when the map is null or has no String "id".
     */
    private fun setLocalModel(model: Map<String, Any?>?) {
        val modelId = model?.get("id") as? String
        modelId?.let {
            sharedStorage.saveLocalModel(it, model)
        }
    }

    fun getSessionDate(): Date {
        return currentSessionDate
    }

    //region Settings

    suspend fun updateUserData(map: HashMap<String, Any>) {
        // The Result from safeApiCall is not returned, so callers get no sign of whether the
        // update worked.
        safeApiCall {
            getUserDoc().update(map).await()
            Result.success(true)
        }
    }

    /**
     * Any failure, including a missing user document, is turned into an empty map, so callers
     * cannot tell "no data" from an error.
     */
    suspend fun getUserData(): HashMap<String, Any> {
        val result = safeApiCall {
            val snapshot = getUserDoc().get().await()
            if (snapshot != null) {
                val docData = snapshot.data
                if (docData != null) {
                    Result.success(docData)
                } else {
                    Result.error("Error fetching document:")
                }
            } else {
                Result.error("Document data was empty.")
            }
        }
        return if (result.isSuccessFul()) {
            result.data as HashMap<String, Any>
        } else {
            hashMapOf()
        }
    }

    //endregion

    //region Functions for User Tab

    suspend fun getUserSessions(): ArrayList<Map<String, Any?>> {
        // Each session map gains its document id under "id"; any failure yields an empty list.
        val result = safeApiCall {
            val docData = getSessionsCollection().get().await()
            val sessionList = ArrayList(docData.documents.map {
                val sessionMap = it.data as HashMap<String, Any>
                sessionMap["id"] = it.reference.id
                sessionMap
            })
            if (sessionList.isNotEmpty() && sessionList.size > 1) {
                // Sorts ascending by the Firestore Timestamp in "date"; entries without one have a
                // null key, which sortBy places first.
                sessionList.sortBy { it["date"] as? Timestamp }
            }
            Result.success<Any>(ArrayList(sessionList))
        }
        return if (result.isSuccessFul()) {
            result.data as ArrayList<Map<String, Any?>>
        } else {
            arrayListOf()
        }
    }

    /**
     * Server models get their document id under "id" and are sorted ascending by "timestamp"; when
     * the server returns no models, or the call fails, the locally cached models are returned
     * unsorted instead.
     */
    suspend fun getUserModels(): ArrayList<Map<String, Any?>> {
        val result = safeApiCall {
            val docData = getModelsCollections().get().await()

            val modelList = ArrayList(docData.documents.map {
                val modelMap = it.data as HashMap<String, Any>
                modelMap["id"] = it.reference.id
                modelMap
            })
            val models = if (modelList.isNotEmpty()) {
                if (modelList.size > 1) {
                    modelList.sortBy { it["timestamp"] as? Timestamp }
                }
                modelList
            } else {
                ArrayList(getLocalModels())
            }
            Result.success<Any>(ArrayList(models))
        }
        return if (result.isSuccessFul()) {
            result.data as ArrayList<Map<String, Any?>>
        } else {
            ArrayList(getLocalModels())
        }
    }

    //endregion

    //region NsNotificationHandler
    private fun onDidAttachLabel(userInfoMap: Map<String, Any>?) {
        // A null event map is ignored.
        if (userInfoMap != null) {
            Log.d("Data Repository Test", "On did attach label")
            try {
                unpackLabelData(userInfoMap)
            } catch (io: IOException) {
                Log.e("Data Repository Error", io.localizedMessage!!)
            }
        }
    }


    /**
     * A missing swingId ends the method with nothing written. Training events yield five label
     * keys and feedback events add club_path_validation and goal_landing_zone, with "na" for each
     * missing or non-String value; any other session name gets only session, model_id and action.
     * Training labels go to the recorded most recent training swing, others to the event's
     * swingId.
     */
    private fun unpackLabelData(userInfoMap: Map<String, Any>) {
        val labels = hashMapOf<String, Any?>()
        //Try to get the identifier from the user Info Map
        val swingId = userInfoMap["swingId"] as? String ?: return
        //Try to get the session type; without one, the value returned by Log.e is kept
        val sessionName: Any = userInfoMap["session"] as? String
            ?: Log.e("Data Repository Error", "No Session Type Given")

        if (sessionName == "training") {
            val newContactModifier =
                userInfoMap["contact_modifier"] as? String ?: "na"
            val newCenteredModifier =
                userInfoMap["centered_modifier"] as? String ?: "na"
            val newFlight =
                userInfoMap["flight"] as? String ?: "na"
            val newFlightModifier =
                userInfoMap["flight_modifier"] as? String ?: "na"
            val newSelectedLandingZone =
                userInfoMap["selected_landing_zone"] as? String ?: "na"
            labels["contact_modifier"] = newContactModifier
            labels["centered_modifier"] = newCenteredModifier
            labels["flight"] = newFlight
            labels["flight_modifier"] = newFlightModifier
            labels["selected_landing_zone"] = newSelectedLandingZone
        }

        if (sessionName == "feedback") {

            val newFlight =
                userInfoMap["flight"] as? String ?: "na"
            val newFlightModifier =
                userInfoMap["flight_modifier"] as? String ?: "na"
            val newContactModifier =
                userInfoMap["contact_modifier"] as? String ?: "na"
            val newCenteredModifier =
                userInfoMap["centered_modifier"] as? String ?: "na"
            val newClubPathValidation =
                userInfoMap["club_path_validation"] as? String ?: "na"
            val newSelectedLandingZone =
                userInfoMap["selected_landing_zone"] as? String ?: "na"
            val newGoalLandingZone =
                userInfoMap["goal_landing_zone"] as? String ?: "na"

            labels["flight"] = newFlight
            labels["flight_modifier"] = newFlightModifier
            labels["contact_modifier"] = newContactModifier
            labels["centered_modifier"] = newCenteredModifier
            labels["club_path_validation"] = newClubPathValidation
            labels["flight_modifier"] = newFlightModifier
            labels["selected_landing_zone"] = newSelectedLandingZone
            labels["goal_landing_zone"] = newGoalLandingZone
        }

        // The model id is read when the event is handled, so a model switched after the swing was
        // recorded gets the newer id; "na" when none is set.
        val modelId = modelId ?: "na"
        labels["session"] = sessionName
        labels["model_id"] = modelId
        labels[Constants.ActionKey.ACTION.rawValue] =
            Constants.ActionKey.ATTACHLABELS.rawValue


        try {
            // For training, the stored swing is set first so the label update targets an existing
            // document; the recorded pair is not cleared, so a second training event rewrites the
            // same swing.
            if (sessionName == "training") {
                val info = mostRecentTrainingSwing
                if (info != null) {
                    val recentId = info.component2()
                    val recentDict = info.component1()
                    if (recentId != null && recentDict != null) {
                        //Write the old swing data and update the label items
                        writeSwingData(recentDict, recentId)
                        updateSwingData(labels, recentId)
                    }
                }
            } else {
                updateSwingData(labels, swingId)
            }
        } catch (io: IOException) {
            Log.e("Data Repository Error", io.localizedMessage!!)
        }
    }

    //endregion


    enum class FbCollections(var collectionName: String) {
        /**
         * Collection names for building paths; createSession and getClutchModeSwingsForSessions
         * spell "users", "sessions", "swings" and "results" as literals, so changing a value here
         * does not change those paths.
         */
        USERS("users"),
        MODELS("models"),
        SWINGS("swings"),
        SESSIONS("sessions"),
        RESULTS("results"),
        CLUTCH_MODE_LEADERBOARD("clutch_mode_leaderboard"),
    }

    // NULL SAFETY
    private fun logNullFromDBDocument(
        collectionPath: String,
        documentId: String,
        functionName: String
    ) {
        // Records an analytics event naming the collection path, document id and calling function;
        // checkIfDocShouldBeRejected is its caller.
        contextForLogEvents.logEvent(
            "alba_error",
            "type" to "DataRepository",
            "name" to "Null found in collection path $collectionPath for doc id $documentId",
            "function" to functionName
        )
        Log.e("Data Repository Error", "null in document")
    }

    private fun logMissingKeyFromDBDocument(
        collectionPath: String,
        documentId: String,
        functionName: String
    ) {
        contextForLogEvents.logEvent(
            "alba_error",
            "type" to "DataRepository",
            "name" to "Missing key in collection path $collectionPath for doc id $documentId",
            "function" to functionName
        )
        Log.e("Data Repository Error", "Missing key in document")
    }


    /**
     * Returns without calling the handler when no user is signed in. Each leaderboard document's
     * score is its largest numeric field, for example a document with "username" and session
     * fields 42.5 and 37.0 yields 42.5, and one without numeric fields yields 0.0.
     */
    suspend fun getLeaderboardStandings(handler: (Map<String, Double>?) -> Unit) {
        if (account() == "") return
        val docData = db.collection(FbCollections.CLUTCH_MODE_LEADERBOARD.collectionName).get().await()
        val allUsers = mutableMapOf<String, Double>()
        docData.documents.forEach {
            val userMap = it.data as HashMap<String, Any>
            // best score is the highest numeric value in the user's document, never below 0
            var bestScore = 0.0
            val username = userMap["username"] as String
            userMap.forEach { (_, value) ->
                if (value is Number && value.toDouble() > bestScore) {
                    bestScore = value.toDouble()
                }
            }
            // Keyed by username, so two documents with the same username keep only the later
            // document's score.
            allUsers[username] = bestScore
        }
        handler.invoke(allUsers)
    }

    /**
     * Same filtering and rebuild as the catalog listener above; each call registers another
     * listener on the models collection.
     */
    fun attachUserSwingsDataListener(viewModel: ClutchModeSetupViewModel) {
        val docReference = getModelsCollections()
        docReference.addSnapshotListener { snapshot, e ->
            when {
                snapshot != null -> {
                    val result = mutableListOf<ModelsModel>()

                    snapshot.documents.forEach {
                        val documentId = it.id
                        if (!checkIfDocShouldBeRejected(it, docReference, documentId)) {
                            val modelWithOutID = it.toObject(ModelsModel::class.java)
                            modelWithOutID?.let { model ->
                                model.documentId = documentId
                                result.add(model)
                            }
                        }
                    }
                    viewModel.updateSwingCatalog(result, true)
                }
                e != null -> {
                    viewModel.updateSwingCatalog(listOf(), false)
                    Log.e("Data Repository Error", e.localizedMessage!!)
                }
            }
        }
    }

    /**
     * Reads each session's results one after another, one round-trip per session; results that
     * fromFBDict cannot parse are skipped, and only sessions with at least ten parsed results are
     * passed on, so a session with nine is left out entirely.
     */
    suspend fun getClutchModeSwingsForSessions(sessionIDs: List<String>, viewModel: GameStatsFragmentViewModel) {
        val swingDataDict = mutableMapOf<String, ArrayList<SwingResultModel>>()
        sessionIDs.forEach { sessionID ->
            val swings = ArrayList<SwingResultModel>()
            val path = "users/${account()}/sessions/$sessionID/results/"
            db.collection(path).get().await().forEach { document ->
                SwingResultModel.fromFBDict(document.data)?.let { swings.add(it) }
            }
            if (swings.count() > 9) {
                swingDataDict[sessionID] = swings
            }
        }
        viewModel.updateSessionSwings(swingDataDict)
        return
    }

    /**
     * Relies on currentSessionDate, so it has to run while the clutch session made by
     * createSession is still current. The leaderboard gains a field named by the session timestamp
     * holding the score, which getLeaderboardStandings scans for the maximum; the session document
     * gets session_score, and each result becomes a new auto-id document. None of these writes is
     * awaited.
     */
    fun writeClutchModeResultsToSession(swingResults: ArrayList<SwingResultModel>, sessionScore: Double) {
        val timeStampStr = createTimestampString(currentSessionDate)
        val resultDocRef = getClutchModeResultsFromDate(timeStampStr)
        getClutchModeLeaderboard()
            .document(account())
            .set(mapOf(
                timeStampStr to sessionScore
            ), SetOptions.merge())
        getSessionDoc(timeStampStr).set(mapOf(
            "session_score" to sessionScore
        ), SetOptions.merge())
        swingResults.forEach { result ->
            resultDocRef.document().set(
                mapOf(
                    ClutchModeFirebaseKeys.MODEL.rawValue to result.model,
                    ClutchModeFirebaseKeys.CLUB.rawValue to result.club,
                    ClutchModeFirebaseKeys.TEMPO.rawValue to result.tempo,
                    ClutchModeFirebaseKeys.BACKSWING.rawValue to result.backswing,
                    ClutchModeFirebaseKeys.DOWNSWING.rawValue to result.downswing,
                    ClutchModeFirebaseKeys.CLUBFACE.rawValue to result.face,
                    ClutchModeFirebaseKeys.CLUBPATH.rawValue to result.path,
                    ClutchModeFirebaseKeys.GOODTEMPO.rawValue to result.goodTempo,
                    ClutchModeFirebaseKeys.GOODBAKCSWING.rawValue to result.goodBackswing,
                    ClutchModeFirebaseKeys.GOODDOWNSWING.rawValue to result.goodDownswing,
                    ClutchModeFirebaseKeys.GOODFACE.rawValue to result.goodFace,
                    ClutchModeFirebaseKeys.GOODPATH.rawValue to result.goodPath,
                    ClutchModeFirebaseKeys.PERFECTTEMPO.rawValue to result.perfectTempo,
                    ClutchModeFirebaseKeys.PERFECTSWING.rawValue to result.perfectSwing,
                    ClutchModeFirebaseKeys.GREATSWING.rawValue to result.greatSwing,
                    ClutchModeFirebaseKeys.GOODSWING.rawValue to result.goodSwing,
                    ClutchModeFirebaseKeys.SWINGINDEX.rawValue to result.swingIndex,
                    ClutchModeFirebaseKeys.SCORE.rawValue to result.score,
                )
            )
        }
    }

    /**
     * The merge keeps the score fields already on the leaderboard document; nothing is written
     * when no user is signed in.
     */
    fun updateUsername(username: String) {
        if (account() == "") return
        db.collection(FbCollections.CLUTCH_MODE_LEADERBOARD.collectionName)
            .document(account())
            .set(mapOf("username" to username), SetOptions.merge())
    }

    /**
     * A lasting listener, so the handler runs on every change to the leaderboard document. When no
     * username is stored, a generated one is written and passed on; Firestore also raises snapshot
     * events for local writes, so the handler can then be called again with the stored name. On
     * error only an event is logged.
     */
    fun readUsername(handler: (String) -> Unit) {
        if (account() == "") return
        db.collection(FbCollections.CLUTCH_MODE_LEADERBOARD.collectionName)
            .document(account())
            .addSnapshotListener { doc, error ->
                if (error != null) {
                    contextForLogEvents.logEvent(
                        "alba_error",
                        "type" to "FirestoreServiceError",
                        "name" to "errorGettingUsername",
                        "function" to "readUsername",
                        "error" to error.toString()
                    )
                } else {
                    val data = doc?.data ?: mapOf()
                    val username = data["username"] as? String ?: run {
                        val username = "USER" + generateRandomNumericString(8)
                        updateUsername(username)
                        handler.invoke(username)
                        return@addSnapshotListener
                    }
                    handler.invoke(username)
                }
            }
    }

    /**
     * Each character is drawn independently from 0 to 9, so length 8 gives eight digits with
     * leading zeros possible and no uniqueness; a length of zero or less gives an empty string.
     */
    fun generateRandomNumericString(length: Int): String {
        val allowedChars = ('0'..'9')
        return (1..length)
            .map { allowedChars.random() }
            .joinToString("")
    }
}
