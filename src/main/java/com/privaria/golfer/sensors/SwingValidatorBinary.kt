/*
 * Checks a recorded swing with a remote TensorFlow Lite model. loadSwingValidator must run first
 * to start the download and store the parser; without it the model reference is null and
 * validation does nothing. validateSwing flattens each axis across packets, scales a fixed
 * 1098-sample slice into a float buffer and runs the latest model asynchronously. The resulting
 * probability either triggers a save through the parser, or publishes a miss and resets the
 * parser.
 */
package com.privaria.golfer.sensors

import android.util.Log
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.utils.Constants
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager
import com.google.firebase.ml.custom.FirebaseCustomRemoteModel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow
import org.tensorflow.lite.Interpreter

class SwingValidatorBinary {

    private var remoteModel: FirebaseCustomRemoteModel? = null
    private var swingParser: SwingParser? = null

    fun loadSwingValidator(swingParser: SwingParser) {
        remoteModel = FirebaseCustomRemoteModel.Builder(Constants.swingValidatorName).build()
        val conditions = FirebaseModelDownloadConditions.Builder().build()
        remoteModel?.let {
            // The download is started but not awaited; runValidationModel uses whatever model file
            // is latest when it runs.
            FirebaseModelManager.getInstance().download(it, conditions)
        }
        this.swingParser = swingParser
    }

    // flatten the readings of each axis and validate the swing
    fun validateSwing(swing: List<DataPacket>) {
        Log.e("swing validator test","validate swing with list")
        val gxValues = swing.flatMap { pack -> pack.swingReadings
            .map { it.gx!!.toDouble() }
        }

        val gyValues = swing.flatMap { pack -> pack.swingReadings
            .map { it.gy!!.toDouble() }
        }

        val gzValues = swing.flatMap { pack -> pack.swingReadings
            .map { it.gz!!.toDouble() }
        }

        val axValues = swing.flatMap { pack -> pack.swingReadings
            .map { it.ax!!.toDouble() }
        }

        val ayValues = swing.flatMap { pack -> pack.swingReadings
            .map { it.ay!!.toDouble() }
        }

        val azValues = swing.flatMap { pack -> pack.swingReadings
            .map { it.az!!.toDouble() }
        }

        validateSwing(gxValues, gyValues, gzValues, axValues, ayValues, azValues)
    }

    private fun validateSwing(
        gxValues: List<Double>,
        gyValues: List<Double>,
        gzValues: List<Double>,
        axValues: List<Double>,
        ayValues: List<Double>,
        azValues: List<Double>
    ) {
        Log.e("validator test","validateSwing")
        // Holds six 4-byte floats per time step for 1098 steps.
        val size = 24 * 1098
        val inputData = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())

        val gxValues = dividedValues(gxValues)
        val gyValues = dividedValues(gyValues)
        val gzValues = dividedValues(gzValues)
        val axValues = dividedValues(axValues)
        val ayValues = dividedValues(ayValues)
        val azValues = dividedValues(azValues)

        // Writes each step interleaved as ax, ay, az and then gx, gy, gz, which is the layout the
        // model input receives.
        for (idx in 0..1097) {
            inputData.putFloat(axValues[idx])
            inputData.putFloat(ayValues[idx])
            inputData.putFloat(azValues[idx])
            inputData.putFloat(gxValues[idx])
            inputData.putFloat(gyValues[idx])
            inputData.putFloat(gzValues[idx])
        }

        runValidationModel(inputData)
    }

    private fun runValidationModel(inputData: ByteBuffer) {
        Log.e("validator test","run ValidationModel")
        remoteModel?.let {
            FirebaseModelManager.getInstance().getLatestModelFile(it)
                .addOnCompleteListener { task ->

                    val modelFile = task.result

                    modelFile?.let {
                        val interpreter = Interpreter(it)
                        interpreter.allocateTensors()

                        // initialize output buffers
                        val outputCls = Array(1098) { FloatArray(6) }
                        val outputProba = Array(1) { FloatArray(1) }

                        val outputTensor = HashMap<Int, Any>()

                        outputTensor[0] = arrayOf(outputCls)
                        outputTensor[1] = outputProba

                        interpreter.runForMultipleInputsOutputs(arrayOf(inputData), outputTensor)

                        val swingProba = (outputTensor[1] as Array<FloatArray>)[0][0]
                        // A new interpreter is built and closed on every validation.
                        interpreter.close()

                        checkSwingConfidence(swingProba)
                    }
                }
        }
    }

    private fun checkSwingConfidence(confidence: Float) {
        Log.e("Swing Validator Test", "Confidence: $confidence")
        // The check is strictly greater, so a confidence equal to the threshold counts as a miss.
        if(confidence > Constants.confidenceThreshold.toFloat()) {
            try {
                Log.e("Swing Validator Test", "saving swing")
                swingParser?.saveSwingWindow(confidence)
            }
            catch (e : Exception){
                // A failed save publishes the same miss event as a low-confidence result.
                PublisherOwn.didMissSwing.onNext(emptyMap())
                e.printStackTrace()
                Log.e("Swing Validator Error", e.toString())
            }
        }
        else {
            PublisherOwn.didMissSwing.onNext(emptyMap())

            swingParser?.setIsValidating(false)
            swingParser?.flagClearSwingDict()
        }
    }


    private fun dividedValues(values: List<Double>): ArrayList<Float> {
        val listValues = arrayListOf<Float>()

        // 2 ^ 15
        val divisor: Float = 2.0.pow(15).toFloat()

        // Takes samples 414 through 1511, exactly 1098 values, so each axis list needs at least
        // 1512 entries or this throws.
        for (idx in 414..1511) {
            val valueToAdd : Float = values[idx].toFloat() / divisor

            listValues.add(valueToAdd)
        }

        return listValues
    }
}
