/*
 * Shows the user's sensors in a two-column grid with a trailing loading row, and ties that list to
 * two bound Bluetooth services and the host activity's scanner. Broadcast receivers registered in
 * onCreate turn service broadcasts into view-model calls. View-model events, observed once per
 * view, drive scanning, connecting and dialogs. The host must be a SensorHostActivity, cast in
 * onActivityCreated, and every bind and scan first passes conditionsForConnectionIsOk. Each card's
 * three-dot menu sends sensor commands, including a firmware update that downloads an image from
 * Firebase Storage, and onDestroy releases the receivers and bindings.
 */
package com.privaria.golfer.ui.sensorList

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.core.view.forEach
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseFragment
import com.privaria.golfer.data.models.SensorModel
import com.privaria.golfer.databinding.FragmentSensorListBinding
import com.privaria.golfer.logEvent
import com.privaria.golfer.safeUnregReceiver
import com.privaria.golfer.sensors.DeviceInfo
import com.privaria.golfer.services.OTASensorInteractionService
import com.privaria.golfer.services.SensorInteractionService
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.sensorList.rename.RenameSensorFragment
import com.privaria.golfer.updateMenuItemAppearance
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.view.SensorView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.polidea.rxandroidble2.RxBleDevice
import kotlinx.android.synthetic.main.fragment_sensor_list.*
import org.koin.android.ext.android.inject

/**
 * Implementing SensorListAdapter.ActionListener routes card taps and three-dot taps from
 * sensorAdapter back to this fragment.
 */
class SensorListFragment : BaseFragment(), SensorListAdapter.ActionListener {
    override val toolbarTitleRes = R.string.sensor_screen_title
    private val viewModel by inject<SensorListViewModel>()

    private var currentSensorList: List<SensorModel> = mutableListOf()
    /**
     * Built with this fragment as its listener, so it exists before any view and is reused across
     * view recreations.
     */
    private val sensorAdapter = SensorListAdapter(this)
    /**
     * After its first update it always holds a one-item list: a pair of (list is empty, discovery
     * in progress) that the grid shows as a full-width last row.
     */
    private val loadingAdapter = LoaderAdapter()
    private var sensorInteractionService: SensorInteractionService? = null
    private var otaService: OTASensorInteractionService? = null
    /**
     * Assigned in onActivityCreated; any path that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sensorHostActivity: SensorHostActivity

    /**
     * Set only after a successful bind from a SensorHostActivity; it stops a second bind and tells
     * onDestroy that serviceConnection must be unbound.
     */
    private var isInnited = false

    /**
     * Cleared once a firmware image has downloaded, and from then on it suppresses the
     * connection-failed dialog; nothing here sets it back to true.
     */
    private var isNotTransitioningToOTA = true
    /**
     * Set by every menu action except rename, so the disconnect that follows does not show a
     * failure dialog; the next connectionFailedEvent clears it.
     */
    private var userDidInitiateDisconnection = false
    private var hasShownCalibrationDialog = false
    /**
     * currentEmptyState and currentProgressState are always sent to loadingAdapter together as one
     * pair.
     */
    private var currentEmptyState = true
    private var currentProgressState = false
    /**
     * Raised by autoConnectEvent and consumed in onServiceConnected, which starts a discovery if
     * the service has room for more sensors.
     */
    private var autoConnect: Boolean = false

    /**
     * Receivers are registered here rather than per view, so they keep firing while the view is
     * destroyed and are only removed in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("Test", "sensorListFragment is being created")
        initSensorBroadcastReceiver()
        initOTABroadcastReceiver()
        // Any result under "requestKey" shows the cancelled dialog; the result bundle is not read.
        setUnwindFromOTAListener()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws ClassCastException if the host is not a SensorHostActivity; later steps rely on
        // this field.
        sensorHostActivity = activity as SensorHostActivity

        activity?.window?.decorView?.let { decorView ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Dark status-bar icons exist from API 23; assigning the flag replaces any other
                // systemUiVisibility flags on the decor view.
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        // Bluetooth on/off changes reach the view model through this callback, which onDestroyView
        // clears via clearCallbacks.
        sensorHostActivity.setBluetoothChangeCallback { viewModel.setBluetoothStateChanged(it) }
        sensorHostActivity.checkAndUpdateProfile()

        // Binding waits until here because the permission and adapter checks go through
        // sensorHostActivity.
        initSensorInteractionService()
        initOTAService()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentSensorListBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flag is removed after showing, because arguments outlive the view and the dialog
        // would otherwise reappear on each view recreation.
        arguments?.let { args ->
            if (args.getBoolean("emailConfirmed")) {
                showEmailConfirmedDialog()
                args.remove("emailConfirmed")
            }
        }
        val adapter = ConcatAdapter(sensorAdapter, loadingAdapter)
        // Two columns per row; only the loader row can span both.
        val gridManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        recyclerSensors.layoutManager = gridManager
        gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Example: three sensor cards plus the loader give itemCount 4, so position 3
                // spans 2 columns and positions 0 to 2 take one each.
                return if (loadingAdapter.itemCount > 0 && position == adapter.itemCount - 1) 2 else 1
            }
        }
        recyclerSensors.adapter = adapter
        initViewModelObservers()
        // A scan already under way shows the spinner and hides the pair button straight away,
        // before any scan callback arrives.
        if (MainActivity.isServiceRunning) {
            currentProgressState = true
            loadingAdapter.updateSourceList(listOf(Pair(currentEmptyState, currentProgressState)))
            pairNewSensor.visibility = View.GONE
        }
        viewModel.updateSensorNames()

        hasShownCalibrationDialog = false

        showPatchNotesPopup()
    }

    internal fun initSensorInteractionService() {
        // Returns early once a bind has succeeded, so the repeated calls from connectDevice and
        // discoverSensors do not bind again.
        if (isInnited) {
            return
        }

        // Passes itself as the callback to each host-activity check; the service field must also
        // still be null.
        if (sensorInteractionService == null && conditionsForConnectionIsOk(::initSensorInteractionService)) {
            val activity: FragmentActivity = requireActivity()
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives later and
            // asynchronously in serviceConnection.onServiceConnected.
            if(activity.bindService(Intent(activity, SensorInteractionService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)) {
                if (activity is SensorHostActivity) {
                    isInnited = true
                    // The registered callback only logs an error event; it does not unbind.
                    activity.onForceDestroyCallback {
                        context.logEvent("alba_error",
                            "type" to "SensorListFragment",
                            "name" to "UnbindingFromServiceConnection",
                            "function" to "initService"
                        )
                    }
                }
            }
        }
    }

    internal fun initOTAService() {
        // otaService is set only when the binder arrives, so this check does not catch a second
        // call made before the connection completes.
        if (otaService == null) {
            if (conditionsForConnectionIsOk{ initOTAService() }) {
                val activity: FragmentActivity = requireActivity()
                val intent = Intent(activity, OTASensorInteractionService::class.java)
                // Starting the service as well as binding keeps it running after this fragment
                // unbinds in onDestroy.
                activity.startService(intent)
                if(activity.bindService(intent, OTAServiceConnection, Context.BIND_AUTO_CREATE)) {
                    if (activity is SensorHostActivity) {
                        activity.onForceDestroyCallback {
                            context.logEvent("alba_error",
                                "type" to "SensorListFragment",
                                "name" to "UnbindingOTAFromServiceConnection",
                                "function" to "initOTAService"
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onSensorClick(sensorItem: SensorModel, status: SensorView.Status) {
        viewModel.onSensorClick(sensorItem, status)
    }

    override fun on3dotClick(sensorItem: SensorModel, viewToAnchor: View) {
        showPopupMenu(viewToAnchor, sensorItem)
    }

    /**
     * Synchronized on the fragment instance. It does nothing for a null model or a model without
     * rxBleDevice, and it routes OTA sensors to otaService and all others to
     * sensorInteractionService.
     */
    @Synchronized
    private fun connectDevice(sensorModel: SensorModel?) {
        sensorModel?.let {
            if(it.rxBleDevice != null) {
                if(it.isOTASensor) {
                    otaService?.connect(it)
                }
                else {
                    if(sensorInteractionService == null) {
                        initSensorInteractionService()
                    }
                    sensorInteractionService?.connect(sensorModel)
                }
            }
        }
    }

    private fun initSensorBroadcastReceiver() {
        val filter = SensorInteractionService.intentFilter
        requireActivity().registerReceiver(sensorReceiver, filter)
    }

    private fun initOTABroadcastReceiver() {
        val filter = OTASensorInteractionService.intentFilter
        requireActivity().registerReceiver(OTAReceiver, filter)
    }

    private fun setUnwindFromOTAListener() {
        // Registered in onCreate, so the listener is active before the OTA screen can return a
        // result.
        setFragmentResultListener("requestKey") { _, _ ->
            showOTACancelledDialog()
        }
    }

    /**
     * Reacts to OTA service broadcasts: on start or finish it rescans for sensors, on progress it
     * opens the OTA screen, and on disconnect it marks the sensor offline.
     */
    private val OTAReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action
            // A null action is ignored, and an action that maps to none of the cases below falls
            // into the empty else.
            if (action != null) when (OTASensorInteractionService.Action[action]) {
                OTASensorInteractionService.Action.OTA_COMPLETE -> {
                    sensorHostActivity.initiateScan(this@SensorListFragment::onScanResult)
                }
                OTASensorInteractionService.Action.OTA_STARTED -> {
                    // The auto-connect flag is raised before the scan, so the service connection
                    // can start discovery when it next connects.
                    viewModel.setAutoConnectEvent(true)
                    sensorHostActivity.initiateScan(this@SensorListFragment::onScanResult)
                }
                OTASensorInteractionService.Action.OTA_PROGRESS_UPDATED -> {
                    // Only navigates while this fragment is resumed; progress broadcasts received
                    // in other lifecycle states do nothing.
                    if(lifecycle.currentState == Lifecycle.State.RESUMED)
                        navigateTo(R.id.toOTA)
                }
                OTASensorInteractionService.Action.GATT_DISCONNECTED,
                OTASensorInteractionService.Action.GATT_CONNECTION_STATE_FAILED -> {
                    // A missing MAC extra becomes an empty string and is still passed on to the
                    // view model.
                    val macAddress = intent.getStringExtra("keyForPassMacAddress") ?: ""
                    viewModel.onSensorStatusChanged(macAddress, false)
                }
                else -> {
                }
            }
        }

    }

    /**
     * Maps sensor service broadcasts to status changes, device info and dialogs. The MAC extra is
     * read once for all actions and defaults to an empty string.
     */
    private val sensorReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val macAddress = intent.getStringExtra("keyForPassMacAddress") ?: ""
            intent.action?.let {
                when (SensorInteractionService.Action[it]) {
                    SensorInteractionService.Action.GATT_CONNECTED -> {
                        viewModel.onSensorStatusChanged(macAddress, true)
                    }
                    SensorInteractionService.Action.GATT_DISCONNECTED -> {
                        viewModel.onSensorStatusChanged(macAddress, false)
                    }
                    SensorInteractionService.Action.GATT_CONNECTION_STATE_FAILED -> {
                        viewModel.onSensorConnectionFailed(
                            macAddress
                        )
                    }
                    SensorInteractionService.Action.GATT_DEVICE_INFO -> {
                        // The extra is forwarded only when it is a DeviceInfo; anything else is
                        // dropped without notice.
                        val deviceInfo = intent.getSerializableExtra("keyForValue")
                        if (deviceInfo != null && deviceInfo is DeviceInfo) {
                            viewModel.onSensorDeviceInfoReceived(macAddress, deviceInfo)
                        }
                    }
                    SensorInteractionService.Action.GATT_IS_CALIBRATING -> {
                        showSensorIsCalibratingDialog()
                    }
                    SensorInteractionService.Action.GATT_MANUFACTURING_DETECTED -> {
                        // Shows a fixed prompt telling the user to update each sensor's firmware
                        // from the card's menu.
                        showDialog(
                            "Update your Sensors",
                            "Thank you for your purchase from ExampleCo. To use our product, you MUST update the firmware of each sensor. Press the three dots on the sensor card and select 'Update Firmware'."
                        )
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, serv: IBinder) {
            Log.i("test", "ServiceConnection onServiceConnected")
            // The cast works only for the in-process LocalBinder; any other binder type throws
            // ClassCastException.
            sensorInteractionService = (serv as SensorInteractionService.LocalBinder).getService()
            sensorInteractionService?.let {
                // A pending auto-connect starts a discovery only while fewer than
                // Constants.maxConnectedSensors peripherals are held, and the flag is cleared only
                // in that case.
                if (it.albaPeripheralMap.size < Constants.maxConnectedSensors && autoConnect) {
                    discoverSensors()
                    autoConnect = false
                }
            }
            // The view model gets the service's peripheral map, or an empty map if the service
            // reference is null.
            viewModel.onServiceConnected(
                sensorInteractionService?.albaPeripheralMap ?: HashMap()
            )
        }

        // This callback and the two below it only log.
        override fun onServiceDisconnected(componentName: ComponentName) {
            Log.i("test", "ServiceConnection onServiceDisconnected")
        }

        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            Log.i("test", "ServiceConnection onBindingDied")
        }

        override fun onNullBinding(name: ComponentName?) {
            super.onNullBinding(name)
            Log.i("test", "ServiceConnection onNullBinding")
        }
    }

    /**
     * Holds only the OTA service reference; its other callbacks only log.
     */
    private val OTAServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, serv: IBinder) {
            Log.i("test", "otaServiceConnection onServiceConnected")
            otaService = (serv as OTASensorInteractionService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Log.i("test", "otaServiceConnection onServiceDisconnected")
        }

        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            Log.i("test", "otaServiceConnection onBindingDied")
        }

        override fun onNullBinding(name: ComponentName?) {
            super.onNullBinding(name)
            Log.i("test", "otaServiceConnection onNullBinding")
        }
    }

    /**
     * Observers use viewLifecycleOwner, so they are dropped with the view, and onViewCreated adds
     * them again once per new view.
     */
    private fun initViewModelObservers() {
        viewModel.startDiscoverEvent.observe(
            viewLifecycleOwner,
            {
                // The pair button stays visible when discovery could not start, for example when a
                // permission or Bluetooth check fails.
                requireView().findViewById<View>(R.id.pairNewSensor).isVisible =
                    !discoverSensors(isManualDiscovering = true)
            }
        )
        viewModel.sensorsFullDialogEvent.observe(
            viewLifecycleOwner,
            {
                showTwoSensorsDialog()
            }
        )
        viewModel.sensorListLiveData.observe(
            viewLifecycleOwner,
            {
                currentSensorList = it
                fillUiWithSensorList(it)
            }
        )
        viewModel.connectSensorEvent.observe(
            viewLifecycleOwner,
            {
                connectDevice(it)
            }
        )

        viewModel.autoConnectEvent.observe(
            viewLifecycleOwner,
            {
                // Only raises the flag; the discovery itself waits for onServiceConnected.
                autoConnect = true
            }
        )

        viewModel.stopServiceEvent.observe(
            viewLifecycleOwner,
            {
                // Stopping goes through the same delayed completion path as a normal scan end,
                // then asks the host to stop scanning.
                onDiscoveringComplete()
                sensorHostActivity.stopScan()
            }
        )

        viewModel.toastLiveEvent.observe(
            viewLifecycleOwner,
            {
                toast(R.string.sensor_has_benn_forgotten)
            }
        )

        viewModel.connectionFailedEvent.observe(
            viewLifecycleOwner,
            {
                // Example: after the user taps Disconnect, the first failure event shows no dialog
                // and clears the flag, so a later failure does show one.
                if(isNotTransitioningToOTA && !userDidInitiateDisconnection) {
                    showConnectionFailedDialog()
                }
                if(userDidInitiateDisconnection) {
                    userDidInitiateDisconnection = false
                }
            }
        )
        viewModel.noSensorsDialogEvent.observe(
            viewLifecycleOwner,
            {
                showNoSensorsPopup()
            }
        )
    }

    /**
     * A null list is ignored; otherwise the cards are replaced and the loader row is told whether
     * the list is now empty.
     */
    private fun fillUiWithSensorList(list: List<SensorModel>?) {
        list?.let {
            sensorAdapter.updateSourceList(it)
            currentEmptyState = it.isEmpty()
            loadingAdapter.updateSourceList(listOf(Pair(currentEmptyState, currentProgressState)))
        }
    }

    private fun onDiscoveringComplete() {
        // Runs one second later on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
            // Skips the view updates when the fragment is not visible, because requireView would
            // throw if the view is gone.
            if(isVisible) {
                currentProgressState = false
                loadingAdapter.updateSourceList(listOf(Pair(currentEmptyState, currentProgressState)))
                requireView().findViewById<View>(R.id.pairNewSensor).visibility = View.VISIBLE
            }
            // The view model is told discovery is complete whether or not the view was updated.
            viewModel.onDiscoverComplete()
        }, 1000)
    }

    /**
     * Scan callback passed to sensorHostActivity.initiateScan. Found devices with a non-null
     * RxBleDevice go to the view model, the discovering-complete action ends the progress state,
     * and any other action is ignored.
     */
    internal fun onScanResult(action: String, rxBleDevice: RxBleDevice?, defaultName: String) {
        Log.i("OTATest", "onReceive: discoverReceiver $action")
        Log.i("OTATest", "scanresult received")
        when (action) {
            "com.privaria.golf.services.device.found" -> {
                if (rxBleDevice != null) viewModel.onSensorDiscovered(rxBleDevice, defaultName)
            }
            "com.privaria.golf.services.device.discovering_complete" -> {
                onDiscoveringComplete()
            }
            else -> {
            }
        }
    }

    /**
     * Returns true when a scan was started and false when a connection check failed.
     */
    private fun discoverSensors(isManualDiscovering: Boolean = false): Boolean {
        // Makes sure a bind has been attempted before scanning.
        if(!isInnited) {
            initSensorInteractionService()
        }
        // If a check fails, the same call with the same manual flag is handed to the host as the
        // callback.
        if (conditionsForConnectionIsOk{ discoverSensors(isManualDiscovering) }) {
            // Only user-started discoveries notify the view model through onDiscoverStart.
            if (isManualDiscovering) {
                viewModel.onDiscoverStart()
            }
            currentProgressState = true
            loadingAdapter.updateSourceList(listOf(Pair(currentEmptyState, currentProgressState)))
            requireView().findViewById<View>(R.id.pairNewSensor).visibility = View.GONE
            sensorHostActivity.initiateScan(this::onScanResult)
            return true
        }
        return false
    }

    /**
     * Checks run with && from left to right, so they stop at the first failing check and later
     * checks never receive the callback.
     */
    private fun conditionsForConnectionIsOk(smthEnabledCallback: () -> Unit = {}): Boolean {
        // From API 31 the Bluetooth scan and connect runtime permissions are checked as well, and
        // location is checked for being on before it is checked for being granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sensorHostActivity.isBluetoothEnabled(smthEnabledCallback) &&
                    sensorHostActivity.isLocationEnabled(smthEnabledCallback) &&
                    sensorHostActivity.isLocationGranted(smthEnabledCallback) &&
                    sensorHostActivity.isBluetoothScanningGranted(smthEnabledCallback) &&
                    sensorHostActivity.isBluetoothConnectionGranted(smthEnabledCallback)
        } else {
            sensorHostActivity.isBluetoothEnabled(smthEnabledCallback) &&
                    sensorHostActivity.isLocationGranted(smthEnabledCallback) &&
                    sensorHostActivity.isLocationEnabled(smthEnabledCallback)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is gone but the fragment stays alive, so host callbacks that point back into it
        // are dropped here.
        sensorHostActivity.clearCallbacks()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receivers were registered in onCreate, so this is where they are unregistered.
        requireActivity().safeUnregReceiver(sensorReceiver)
        requireActivity().safeUnregReceiver(OTAReceiver)
        // Paired with the bindings in initSensorInteractionService and initOTAService.
        if (isInnited) requireActivity().unbindService(serviceConnection)
        if (otaService != null) requireActivity().unbindService(OTAServiceConnection)
    }

    private fun forgetDevice(sensorModel: SensorModel) {
        // The service disconnects the sensor before the view model forgets it; with no service
        // bound, only the view-model step runs.
        sensorInteractionService?.disconnect(sensorModel.bluetoothDevice)
        viewModel.forgetDevice(sensorModel)
    }

    private fun showPatchNotesPopup() {
        // The acknowledgement is saved only through the confirm action, and the view model decides
        // when the notes are due.
        if(viewModel.checkIfPatchNotesShouldBeShown()) {
            showDialog(
                R.string.alert_new_app_version_title,
                R.string.alert_new_app_version_message,
                confirmAction = {viewModel.saveAcknowledgementOfPatchNotes()}
            )
        }
    }

    private fun showNoSensorsPopup() {
        showDialog(
            titleResId = R.string.alert_no_sensors_title,
            messageResId = R.string.alert_no_sensors_message,
            actionButtonResId = null,
            confirmButtonResId = R.string.btn_ok
        )
    }


    private fun showTwoSensorsDialog() {
        showDialog(
            titleResId = R.string.alert_two_sensors_title,
            messageResId = R.string.alert_two_sensor_message
        )
    }

    private fun showConnectionFailedDialog() {
        sensorHostActivity.showConnectionFailedDialog()
    }

    private fun showInitializingOTADialog() {
        showDialog(
            titleResId = R.string.alert_beginning_update_title,
            messageResId = R.string.alert_beginning_update_message
        )
    }

    private fun showOTAFailedDialog() {
        showDialog(
            titleResId = R.string.alert_update_failed_title,
            messageResId = R.string.alert_update_failed_message
        )
    }

    private fun showOTACancelledDialog() {
        showDialog(
            titleResId = R.string.alert_update_cancelled_title,
            messageResId = R.string.alert_update_cancelled_message
        )
    }

    private fun showSensorIsCalibratingDialog() {
        // Marked as shown before the dialog opens; onViewCreated resets it for each new view.
        hasShownCalibrationDialog = true
        showDialog(
            titleResId = R.string.alert_sensor_is_calibrating_title,
            messageResId = R.string.alert_sensor_is_calibrating_message,
            actionButtonResId = R.string.btn_dismiss,
            confirmButtonResId = R.string.re_calibrate_button,
            confirmAction = this::redirectToCalibrationGuide,
            countDownOnActionButton = false
        )
    }

    private fun redirectToCalibrationGuide() {
        // Opens the guide link in whatever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if no app does.
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(Constants.calibrationGuideLink)
            )
        )
    }

    private fun showPopupMenu(v: View, sensorModel: SensorModel) {
        PopupMenu(requireContext(), v).apply {
            // String resource IDs double as menu item IDs, which is what the click handler below
            // matches on; the order values 1 to 6 fix where each item appears.
            menu.add(Menu.FIRST, R.string.rename_sensor, 1, R.string.rename_sensor)
            // Disconnect shows only for connected sensors, Update Firmware only when needsUpdate
            // is set, and Recalibrate only for debug users.
            if (sensorModel.isConnected) {
                menu.add(Menu.FIRST, R.string.disconnect_sensor, 2, R.string.disconnect_sensor)
            }
            menu.add(Menu.FIRST, R.string.forget_device, 3, R.string.forget_device)
            if (sensorModel.needsUpdate) menu.add(
                Menu.FIRST,
                R.string.update_firmware,
                4,
                R.string.update_firmware
            )
            menu.add(Menu.FIRST, R.string.restart_sensor, 5, R.string.restart_sensor)
            if(viewModel.getUserDebugStatus())
                menu.add(Menu.FIRST, R.string.recalibrate, 6, R.string.recalibrate)
            // Styling is applied after every item has been added, so the conditional items are
            // styled as well.
            menu.forEach {
                it.updateMenuItemAppearance(requireContext())
            }
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.string.rename_sensor -> {
                        navigateTo(
                            R.id.toRenameSensor,
                            RenameSensorFragment.buildArgs(sensorModel)
                        )
                        true
                    }
                    R.string.disconnect_sensor -> {
                        // The flag is set before the command, so the failure event that follows
                        // the disconnect is suppressed.
                        userDidInitiateDisconnection = true
                        sensorInteractionService?.disconnect(sensorModel.bluetoothDevice)
                        true
                    }
                    R.string.forget_device -> {
                        userDidInitiateDisconnection = true
                        forgetDevice(sensorModel)
                        true
                    }
                    R.string.update_firmware -> {
                        userDidInitiateDisconnection = true
                        // The storage path is built from Constants.firmwareVersion, so changing
                        // that constant changes which image is fetched.
                        val firmwareRef = Firebase.storage.reference.child(
                            "firmware/rev2_${Constants.firmwareVersion}.bin"
                        )
                        // Firebase getBytes fails when the object is larger than the given limit
                        // of 1048576 bytes; that failure, like a missing file, lands in the
                        // failure listener.
                        firmwareRef.getBytes(1048576L)
                            .addOnSuccessListener { byteArray ->
                                showInitializingOTADialog()
                                isNotTransitioningToOTA = false
                                // Number of 4000-byte blocks the firmware image is split into
                                val totalBlocks =
                                    ((byteArray.size / 4000) + 1).toByte()
                                // Example: a 10000-byte image gives 10000 / 4000 = 2 (integer
                                // division), plus 1, so 3 blocks go to the sensor service with its
                                // MAC.
                                sensorInteractionService?.startFirmwareUpdate(
                                    sensorModel.macAddress,
                                    totalBlocks
                                )
                                // A scan starts right after the update command; its results come
                                // back through onScanResult.
                                sensorHostActivity.initiateScan(this@SensorListFragment::onScanResult)
                            }
                            .addOnFailureListener {
                                Log.e("OTASensorService", "Error: ${it.localizedMessage}")
                                showOTAFailedDialog()
                            }
                        // Returns true as soon as the download starts; the outcome is handled
                        // later by the listeners.
                        true
                    }
                    R.string.restart_sensor -> {
                        userDidInitiateDisconnection = true
                        sensorInteractionService?.sendRestartCommand(sensorModel.macAddress)
                        true
                    }
                    R.string.recalibrate -> {
                        userDidInitiateDisconnection = true
                        sensorInteractionService?.sendRecalibrateCommand(sensorModel.macAddress)
                        true
                    }
                    else -> {
                        // Returning false leaves any unknown item unconsumed.
                        false
                    }
                }
            }
            show()
        }
    }

    private fun showEmailConfirmedDialog() {
        showDialog(
            titleResId = R.string.email_confirmed_title,
            messageResId = R.string.email_confirmed_message
        )
    }
}
