/*
 * Error codes for the statistics code. Each errorMsg is a camelCase string, which the session
 * functions send as the "name" parameter of "alba_error" log events.
 */
package com.privaria.golfer.statistics

/**
 * Each entry names either a failed fetch or a missing document or field, and errorMsg repeats that
 * name in camelCase.
 */
enum class StatCalculatorError(var errorMsg: String) {
    FAILEDTOGETFIRESTOREDATA("failedToGetFirestoreData"),
    NOUSERFEEDBACKMAP("noUserFeedbackMap"),
    NOUSERDOCUMENT("noUserDocument"),
    NOMODELDOCUMENT("noModelDocument"),
    NOSESSIONDOCUMENT("noSessionDocument"),
    NOCLUB("noClub"),
    NOMODELSWINGCOUNT("noModelSwingCount"),
    NOMODELNAME("noModelName"),
    NOMODELFEEDBACKMAP("noModelFeedbackMap"),
    NOMODELMODELID("noModelModelId"),
    NOSESSIONMODELID("noSessionModelId"),
    NOSESSIONFEEDBACKMAP("noSessionFeedbackMap"),
    NOSESSIONTIME("noSessionTime"),
    NOSESSIONSWINGCOUNT("noSessionSwingCount"),
    NOSESSIONDOWNSWINGTIMES("noSessionDownswingTimes"),
    NOSESSIONBACKSWINGTIMES("noSessionBackswingTimes")
}
