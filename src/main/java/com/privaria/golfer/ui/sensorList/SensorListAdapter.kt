/*
 * Lists SensorModel entries as SensorView rows and sends row taps and menu taps to the
 * ActionListener given at construction. updateSourceList diffs the held list against the new one,
 * treating entries with the same MAC address as the same item and using equality to spot changed
 * contents, then replaces the contents and dispatches the changes. bind turns each model's BLE
 * connection state and needsUpdate flag into a SensorView.Status.
 */
package com.privaria.golfer.ui.sensorList

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.privaria.golfer.R
import com.privaria.golfer.data.models.SensorModel
import com.privaria.golfer.utils.view.SensorView
import com.polidea.rxandroidble2.RxBleConnection

class SensorListAdapter(private var actionListener: ActionListener) : RecyclerView.Adapter<SensorListAdapter.ViewHolder>(){

    var sourceList: ArrayList<SensorModel> = arrayListOf()

    class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView){

        fun bind(sensor : SensorModel, actionListener: ActionListener?){
            // This relies on the root of item_sensor being a SensorView; any other root type makes
            // this cast throw ClassCastException.
            val view = itemView as SensorView
            view.setTitle(sensor.deviceUserName)

            // A negative batteryLevel skips the battery update entirely.
            if (sensor.batteryLevel >= 0)
                view.setBatteryLevel(sensor.batteryLevel, sensor.checkIfCharging())
            view.updateStatus(getStatusFromModel(sensor))
            view.setFirmwareVersion(sensor.firmwareVersion)
            // Both listeners are set again on every bind, so a recycled row reports the sensor it
            // currently shows, and the status is read when the tap happens.
            view.setOnClickListener {
                actionListener?.onSensorClick(sensor, view.currentStatus)
            }
            view.menuView.setOnClickListener {
                actionListener?.on3dotClick(sensor, it)
            }
        }

        private fun getStatusFromModel(sensor : SensorModel): SensorView.Status{
            // A missing rxBleDevice returns NOT_FOUND through the elvis. CONNECTING is treated the
            // same as CONNECTED, so a connecting sensor with needsUpdate true shows
            // UPDATE_FIRMWARE.
            return when(sensor.rxBleDevice?.connectionState ?: return SensorView.Status.NOT_FOUND){
                RxBleConnection.RxBleConnectionState.CONNECTING, RxBleConnection.RxBleConnectionState.CONNECTED
                -> if (sensor.needsUpdate) SensorView.Status.UPDATE_FIRMWARE else SensorView.Status.CONNECTED
                RxBleConnection.RxBleConnectionState.DISCONNECTED, RxBleConnection.RxBleConnectionState.DISCONNECTING
                -> SensorView.Status.INACTIVE
            }
        }

    }

    class SensorDiff(private val oldList: List<SensorModel>,private val newList: List<SensorModel>) : DiffUtil.Callback(){
        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList[oldItemPosition]
            val new = newList[newItemPosition]

            // Matching on macAddress keeps a sensor in the same row when its other fields change,
            // so DiffUtil then calls areContentsTheSame and reports a change instead of a move.
            return old.macAddress == new.macAddress
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList[oldItemPosition]
            val new = newList[newItemPosition]

            return old == new
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sensor, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(sourceList[position], actionListener)
    }

    override fun getItemCount() = sourceList.size

    fun updateSourceList(list : List<SensorModel>){
        // The diff is computed before the clear because SensorDiff's oldList is this same
        // sourceList object.
        val diff = DiffUtil.calculateDiff(SensorDiff(sourceList, list))
        Log.e("Device Info", diff.toString())
        sourceList.clear()
        sourceList.addAll(list)
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemViewType(position: Int): Int = R.layout.item_sensor

    interface ActionListener{
        fun onSensorClick(sensorItem: SensorModel, status: SensorView.Status)
        fun on3dotClick(sensorItem: SensorModel, viewToAnchor: View)
    }
}
