/*
 * Saves the privacy opt flag, with a formatted timestamp, to the user document and yields success
 * once the write completes.
 */
package com.privaria.golfer.repository

import com.privaria.golfer.base.Result
import com.privaria.golfer.safeApiCall
import com.privaria.golfer.utils.Constants
import kotlinx.coroutines.tasks.await
import java.util.Date

suspend fun DataRepository.changePrivacyOptStatus(checked: Boolean) : Result<Boolean> = safeApiCall {
    val timestamp = Constants.FbTimeStampDateFormat.format(Date())
    val docData = mapOf("privacyOpt" to checked,
        "privacyOptTimeStamp" to timestamp)
    val task = getUserDoc().update(docData)
    // Without this await, success would be returned before the write had finished.
    task.await()
    Result.success(true)
}
