/*
 * Holds app-wide RxJava PublishSubjects in one singleton, so any component can emit with onNext
 * while others subscribe. A subscriber gets only events emitted after it subscribes, with no
 * replay. Most channels carry a Map<String, Any>; didFindSwing uses Map<Any, Any>, others plain
 * Any.
 */
package com.privaria.golfer

import io.reactivex.subjects.PublishSubject

object PublisherOwn {
    /**
     * Fields are var, so assigning a new subject leaves earlier subscribers attached to the old
     * one.
     */
    var modelDownloadDidSucceed = PublishSubject.create<Map<String, Any>>()
    var didSendFeedback = PublishSubject.create<Map<String, Any>>()
    var didCreateModel = PublishSubject.create<Any>()
    var didMissSwing = PublishSubject.create<Map<String, Any>>()
    var didFindSwing = PublishSubject.create<Map<Any, Any>>()
    var didShowSwingAnalyzer = PublishSubject.create<Map<String, Any>>()
    var didShowTrainingScreen = PublishSubject.create<Map<String, Any>>()
    var didCompleteTrainingSession = PublishSubject.create<Map<String, Any>>()
    var didAttachLabel = PublishSubject.create<Map<String, Any>>()
    var didFindPeak = PublishSubject.create<Map<String, Any>>()
    var didShowFeedbackScreen = PublishSubject.create<Any>()
    var didClearSwingParser = PublishSubject.create<Any>()
    var didDisconnect = PublishSubject.create<Any>()
    var didFindSensorPosition = PublishSubject.create<Map<String, Any>>()
    var didShowCalibrationScreen = PublishSubject.create<Map<String, Any>>()
    var didClearCalibrationStatus = PublishSubject.create<Map<String, Any>>()
    var didAddSwingToModel = PublishSubject.create<Any>()
    var didShowClutchModeScreen = PublishSubject.create<Any>()
}
