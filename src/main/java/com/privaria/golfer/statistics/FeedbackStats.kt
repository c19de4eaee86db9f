/*
 * Holds per-category swing counts for backswing, downswing, club face, club path and tempo, plus
 * totals of good, great, perfect, all and perfect-tempo swings. The init block turns each null
 * constructor argument into 0, so every property is a non-null, mutable Int.
 */
package com.privaria.golfer.statistics

class FeedbackStats(
        backSwingFast: Int?,
        backSwingSlow: Int?,
        backSwingGood: Int?,
        downSwingFast: Int?,
        downSwingSlow: Int?,
        downSwingGood: Int?,
        clubFaceClose: Int?,
        clubFaceOpen: Int?,
        clubFaceGood: Int?,
        clubPathSwingInToOut: Int?,
        clubPathSwingOutToIn: Int?,
        clubPathGood: Int?,
        tempoBad: Int?,
        tempoGood: Int?,
        goodSwingCount: Int?,
        greatSwingCount: Int?,
        perfectSwingCount: Int?,
        swingCount: Int?,
        perfectTempoCount: Int?) {

    /**
     * Passes nineteen nulls, one per primary parameter in order, so this constructor yields an
     * all-zero record.
     */
    constructor() : this(null, null, null, null,
            null, null,
            null, null, null,
            null, null, null,
            null, null,
            null, null, null,
            null, null)

    /**
     * These properties have no initializers, so the init block below must assign every one or the
     * class will not compile.
     */
    var backSwingFast: Int
    var backSwingSlow: Int
    var backSwingGood: Int

    var downSwingFast: Int
    var downSwingSlow: Int
    var downSwingGood: Int

    var clubFaceClose: Int
    var clubFaceOpen: Int
    var clubFaceGood: Int

    var clubPathSwingInToOut: Int
    var clubPathSwingOutToIn: Int
    var clubPathGood: Int

    var tempoBad: Int
    var tempoGood: Int

    var goodSwingCount: Int
    var greatSwingCount: Int
    var perfectSwingCount: Int
    var swingCount: Int

    var perfectTempoCount: Int

    /**
     * In init the bare names are the constructor parameters, which shadow the properties; that is
     * why the left side needs this. For example, null for backSwingFast and 3 for backSwingSlow
     * give 0 and 3. Nothing checks the values, so negative counts, or category counts that do not
     * add up to swingCount, are stored as given.
     */
    init {
        this.backSwingFast = backSwingFast ?: 0
        this.backSwingSlow = backSwingSlow ?: 0
        this.backSwingGood = backSwingGood ?: 0

        this.downSwingFast = downSwingFast ?: 0
        this.downSwingSlow = downSwingSlow ?: 0
        this.downSwingGood = downSwingGood ?: 0

        this.clubFaceClose = clubFaceClose ?: 0
        this.clubFaceOpen = clubFaceOpen ?: 0
        this.clubFaceGood = clubFaceGood ?: 0

        this.clubPathSwingInToOut = clubPathSwingInToOut ?: 0
        this.clubPathSwingOutToIn = clubPathSwingOutToIn ?: 0
        this.clubPathGood = clubPathGood ?: 0

        this.tempoBad = tempoBad ?: 0
        this.tempoGood = tempoGood ?: 0

        this.goodSwingCount = goodSwingCount ?: 0
        this.greatSwingCount = greatSwingCount ?: 0
        this.perfectSwingCount = perfectSwingCount ?: 0
        this.swingCount = swingCount ?: 0

        this.perfectTempoCount = perfectTempoCount ?: 0
    }
}
