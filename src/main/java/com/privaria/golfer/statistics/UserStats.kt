/*
 * Holds one user's statistics: a FeedbackStats object, one integer per club and a total swing
 * count. Each nullable constructor argument becomes a non-null mutable property that defaults to
 * zero.
 */
package com.privaria.golfer.statistics

/**
 * Apart from feedbackStats, the constructor arguments are plain parameters, not properties. The
 * same-named var properties below shadow them and are what callers read and update.
 */
class UserStats (
    val feedbackStats: FeedbackStats,

    iron1: Int?,
    iron2: Int?,
    iron3: Int?,
    iron4: Int?,
    iron5: Int?,
    iron6: Int?,
    iron7: Int?,
    iron8: Int?,
    iron9: Int?,

    driver: Int?,
    wood2: Int?,
    wood3: Int?,
    wood4: Int?,
    wood5: Int?,
    wood7: Int?,
    wood9: Int?,
    wood11: Int?,

    hybrid2: Int?,
    hybrid3: Int?,
    hybrid4: Int?,
    hybrid5: Int?,
    hybrid6: Int?,
    hybrid7: Int?,

    pw: Int?,
    fifty: Int?,
    fiftyTwo: Int?,
    fiftyFour: Int?,
    fiftySix: Int?,
    fiftyEight: Int?,
    sixty: Int?,
    sixtyTwo: Int?,
    sixtyFour: Int?,

    swingCount: Int?
) {
    /**
     * The elvis fallback stores a missing value as 0, so iron1 = null ends up as iron1 == 0. A
     * reader cannot tell an absent value from a real zero.
     */
    var iron1 = iron1 ?: 0
    var iron2 = iron2 ?: 0
    var iron3 = iron3 ?: 0
    var iron4 = iron4 ?: 0
    var iron5 = iron5 ?: 0
    var iron6 = iron6 ?: 0
    var iron7 = iron7 ?: 0
    var iron8 = iron8 ?: 0
    var iron9 = iron9 ?: 0

    var driver = driver ?: 0
    var wood2 = wood2 ?: 0
    var wood3 = wood3 ?: 0
    var wood4 = wood4 ?: 0
    var wood5 = wood5 ?: 0
    var wood7 = wood7 ?: 0
    var wood9 = wood9 ?: 0
    var wood11 = wood11 ?: 0

    var hybrid2 = hybrid2 ?: 0
    var hybrid3 = hybrid3 ?: 0
    var hybrid4 = hybrid4 ?: 0
    var hybrid5 = hybrid5 ?: 0
    var hybrid6 = hybrid6 ?: 0
    var hybrid7 = hybrid7 ?: 0

    var pw = pw ?: 0
    var fifty = fifty ?: 0
    var fiftyTwo = fiftyTwo ?: 0
    var fiftyFour = fiftyFour ?: 0
    var fiftySix = fiftySix ?: 0
    var fiftyEight = fiftyEight ?: 0
    var sixty = sixty ?: 0
    var sixtyTwo = sixtyTwo ?: 0
    var sixtyFour = sixtyFour ?: 0

    /**
     * swingCount is stored on its own and is not computed from the per-club values here.
     */
    var swingCount = swingCount ?: 0
}
