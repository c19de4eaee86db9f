/*
 * Hosts the app's main screen. It sets up navigation, the toolbar and drawer, notification setup,
 * and Bluetooth LE scanning, and it acts as the gatekeeper for Bluetooth, location and network
 * state. Fragments reach it through the SensorHostActivity interface: they call an isXxx check
 * that stores a one-shot success callback and returns true when the requirement is already met. If
 * it is not met, a permission request, settings screen or dialog is opened, and
 * onPermissionsGranted or onActivityResult invokes the stored callback later. Broadcast receivers
 * and the connectivity listener update a shared set of banners; updateBannerUI shows the
 * highest-priority one. onCreate must run first, because the toolbar, bottom navigation and
 * scanning depend on the nav controller and BLE client it creates.
 */
package com.privaria.golfer.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton

import androidx.annotation.StringRes
import androidx.core.util.keyIterator
import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI

import com.privaria.golfer.GolfApplication.Companion.connectivityManager
import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.base.BaseError
import com.privaria.golfer.base.ResError
import com.privaria.golfer.base.StringError
import com.privaria.golfer.base.getNavOptionsBuilder
import com.privaria.golfer.connectivity.IConnectivityListener
import com.privaria.golfer.services.MyFirebaseMessagingService
import com.privaria.golfer.ui.activity.BaseActivity
import com.privaria.golfer.ui.activity.ToolbarActivity
import com.privaria.golfer.ui.activity.auth.AuthActivity
import com.privaria.golfer.ui.sensorList.SensorHostActivity
import com.privaria.golfer.ui.sensorList.SensorHostActivity.InterruptionListener
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.Utils
import com.privaria.golfer.utils.view.CtrlDialog
import com.privaria.golfer.safeUnregReceiver
import com.privaria.golfer.setWindowTransparency
import com.privaria.golfer.updateMargin
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.messaging.FirebaseMessaging
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanRecord
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_main.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.koin.android.ext.android.inject

import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

class MainActivity : FragmentActivity(), EasyPermissions.PermissionCallbacks, SensorHostActivity,
    ToolbarActivity, BaseActivity {

    companion object {
        /**
         * Created in onCreate and kept at class level so other code can share it; initiateScan
         * silently does nothing while it is still null.
         */
        var rxBleClient: RxBleClient? = null

        /**
         * Passed as the action argument of the scan callback for each matching advertisement.
         */
        const val sensorFoundAction = "com.privaria.golf.services.device.found"
        /**
         * Passed as the action argument, with a null device and an empty pin, when the 10-second
         * scan timeout fires.
         */
        const val discoveringCompleteAction = "com.privaria.golf.services.device.discovering_complete"

        /**
         * Set to true when a scan starts and back to false in the scan's doFinally, so it is true
         * only while a subscription is active.
         */
        var isServiceRunning = false
    }

    /**
     * Declaration order is the display priority: updateBannerUI picks the lowest ordinal, so
     * BLUETOOTH beats LOCATION_PERMISSIONS, which beats LOCATION, which beats INTERNET.
     */
    enum class BannerType(
        var messageRes: Int,
        private var buttonTextRes: Int
    ) {
        BLUETOOTH(R.string.banner_bluetooth_message, R.string.banner_bluetooth_button),
        LOCATION_PERMISSIONS(R.string.banner_location_perm_message, R.string.empty_string),
        LOCATION(R.string.banner_location_message, R.string.banner_location_button),
        INTERNET(R.string.banner_internet_message, R.string.empty_string);

        /**
         * Only LOCATION_PERMISSIONS varies its button text: it reads settings when the permission
         * was permanently denied and allow otherwise. All other types return their fixed
         * buttonTextRes.
         */
        fun getButtonTextRes(isSettingButton: Boolean = true): Int {
            return if (this == LOCATION_PERMISSIONS) {
                if (isSettingButton) {
                    R.string.banner_location_settings
                } else {
                    R.string.banner_location_allow
                }
            } else {
                buttonTextRes
            }
        }
    }

    private val viewModel by inject<MainViewModel>()
    private val googleSignInOptions by lazy {
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
    }

    private val googleClient by lazy {
        GoogleSignIn.getClient(this, googleSignInOptions)
    }

    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Holds a standalone Job that no lifecycle owner cancels.
     */
    private var scope: CoroutineScope = CoroutineScope(Job())
    private var startIds = -1

    /**
     * Supplied by the sensor screen through onForceDestroyCallback. It is called on sign-out and
     * when a scan fails with an error.
     */
    private var destroyServiceCallback: (() -> Unit)? = null
    /**
     * Receives every found device and the timeout completion event for the current scan; each new
     * initiateScan replaces it.
     */
    private var resultScanCallback: ((action: String, btDevice: RxBleDevice?, pin: String) -> Unit)? =
        null
    private var interruptionListener: InterruptionListener? = null
    private var scanDisposable: Disposable? = null
    private val handler = Handler()
    /**
     * Scan timeout posted 10 seconds after initiateScan. Disposing ends the scan (which runs
     * doFinally), and it then reports discoveringCompleteAction to the current callback.
     */
    private val destroyRunnable = Runnable {
        scanDisposable?.dispose()
        resultScanCallback?.invoke(discoveringCompleteAction, null, "")
    }
    /**
     * The callbacks below are single slots: a second check of the same kind before the first
     * resolves replaces the earlier callback.
     */
    private var locationEnabledCallback: (() -> Unit)? = null
    private var locationGrantedCallback: (() -> Unit)? = null
    private var bluetoothEnabledCallback: (() -> Unit)? = null
    private lateinit var connectionFailedDialog: CtrlDialog
    private var bluetoothStateChangedCallback: ((Boolean) -> Unit)? = null
    /**
     * HashSet has no defined iteration order, so updateBannerUI chooses the banner to show by
     * ordinal rather than by position.
     */
    private var bannerSet = HashSet<BannerType>()
    private val reqCodeLocationPermission = 322
    private val reqBluetooth = 223
    /**
     * Shares the value 223 with reqBluetooth. That does not collide, because permission results
     * arrive through onRequestPermissionsResult and enable-Bluetooth results arrive through
     * onActivityResult.
     */
    private val reqBluetoothScan = reqBluetooth
    private val reqBluetoothConnection = 333
    private val reqLocation = 232
    private var bluetoothScanningGrantedCallback: (() -> Unit)? = null
    private var bluetoothConnectGrantedCallback: (() -> Unit)? = null
    private var bluetoothDisabledDialog: CtrlDialog? = null
    private var locationDisabledDialog: CtrlDialog? = null
    override val startId: Int
        get() = startIds

    private lateinit var _navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.color.colorMainBackground)
        // Must precede every synthetic view access (drawerLayout, toolbar, bottomNavigation)
        // below, as those views come from this layout.
        setContentView(R.layout.activity_main)
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Must run before initToolbar and NavigationUI.setupWithNavController, both of which read
        // navController, whose backing lateinit throws until it is set here.
        initNavController()
        initToolbar()
        initFirebaseMessaging()
        MyFirebaseMessagingService()
        initViewModelListeners()
        Shared.swingParser.context = this
        initDialogs()
        // Stored in the companion object; initiateScan does nothing until this assignment has run.
        rxBleClient = RxBleClient.create(this)
        viewModel.loadCurrentUser()
        drawerLayout.drawerMenu.menuApplicationVersion.text = getString(R.string.app_version_format, "1.06.07")
        val navItems = listOf(
            drawerLayout.drawerMenu.menuMyAccount,
            drawerLayout.drawerMenu.menuTrainingAudio,
            drawerLayout.drawerMenu.menuFaq,
            drawerLayout.drawerMenu.menuContactUs,
            drawerLayout.drawerMenu.menuTerms,
            drawerLayout.drawerMenu.menuPolicy
        )

        // The same listener instance is reused by the privacyOptValue observer so it can be
        // detached and reattached around programmatic updates.
        val listener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            viewModel.onPrivacyOptChanged(isChecked)
        }
        drawerLayout.drawerMenu.menuPrivacyOpt.setOnCheckedChangeListener(listener)

        val soundListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            viewModel.soundEnabled = isChecked
        }
        drawerLayout.drawerMenu.menuSound.setOnCheckedChangeListener(soundListener)

        val vibrationListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            viewModel.vibrationEnabled = isChecked
        }
        drawerLayout.drawerMenu.menuVibration.setOnCheckedChangeListener(vibrationListener)

        // Detaching the listener before setting isChecked stops a value pushed from the view model
        // from being sent straight back to onPrivacyOptChanged.
        viewModel.privacyOptValue.observe(this, Observer { newVal ->
            val privacyOpt = drawerLayout.drawerMenu.menuPrivacyOpt
            privacyOpt.setOnCheckedChangeListener(null)
            privacyOpt.isChecked = newVal
            privacyOpt.setOnCheckedChangeListener(listener)
        })
        val swingValidatorListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            viewModel.onSwingValidatorEnabledChanged(isChecked)
        }
        // Same detach, set, reattach pattern as privacy: only user taps reach
        // onSwingValidatorEnabledChanged.
        viewModel.swingValidatorEnabled.observe(this, Observer { isEnabled ->
            drawerLayout.drawerMenu.swingValidator.setOnCheckedChangeListener(null)
            drawerLayout.drawerMenu.swingValidator.isChecked = isEnabled
            drawerLayout.drawerMenu.swingValidator.setOnCheckedChangeListener(
                swingValidatorListener
            )
        })
        // Applies the stored preference to the window right away, so the keep-screen-on flag is in
        // effect before the user touches the switch.
        with(drawerLayout.drawerMenu.menuAutoLock) {
            isChecked = viewModel.disableAutoLock
            disabledAutoLock(isChecked)
            setOnCheckedChangeListener { _, isChecked ->
                viewModel.changeAutoLockState(isChecked)
                disabledAutoLock(isChecked)
            }
        }
        // Each menu item navigates through navigateIfNotCurrent, except Contact Us, which opens an
        // email app. The drawer is closed after any click, even when no navigation happens.
        val navListener = View.OnClickListener { view ->
            when (view.id) {
                R.id.menuMyAccount -> navigateIfNotCurrent(R.id.toMyAccount, R.id.myAccountFragment)
                R.id.menuTrainingAudio -> navigateIfNotCurrent(R.id.toTrainingAudioSettingsFragment, R.id.trainingAudioSettingsFragment)
                R.id.menuFaq -> navigateIfNotCurrent(R.id.toFAQFragment, R.id.fragmentFAQ)
                R.id.menuContactUs -> openEmailIntent()
                R.id.menuTerms -> navigateIfNotCurrent(R.id.toTermsConditionsFragment, R.id.termsConditionsFragment)
                R.id.menuPolicy -> navigateIfNotCurrent(R.id.toPrivacyPolicyFragment, R.id.privacyPolicyFragment)
            }
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        navItems.forEach { navItem ->
            navItem.setOnClickListener(navListener)
        }
        // With a reselected listener set, reselecting the current bottom tab calls this no-op
        // instead of navigating again.
        bottomNavigation.setOnNavigationItemReselectedListener {}
        registerReceivers()
        // Only the offline case is handled here; later changes arrive through the connectivity
        // listener set up in registerReceivers.
        if(!connectivityManager.isOnline()) showBannerNotification(BannerType.INTERNET)
        // The lambda receives top and bottom values and applies them as margins on the drawer
        // layout.
        setWindowTransparency { top, bottom ->
            drawerLayout.updateMargin(top = top, bottom = bottom)
        }
        NavigationUI.setupWithNavController(bottomNavigation, navController)

        // Setting isChecked here fires the listeners attached above, which write the same value
        // back into the view model.
        findViewById<SwitchMaterial>(R.id.menuSound)?.isChecked = viewModel.soundEnabled
        findViewById<SwitchMaterial>(R.id.menuVibration)?.isChecked = viewModel.vibrationEnabled
    }
    private fun initFirebaseMessaging(){
        createFirebaseMessagingToken()
        createFirebaseMessagingChannel()
    }

    private fun createFirebaseMessagingToken(){
        // The token is only logged; nothing here sends it anywhere. On failure the exception is
        // logged as a warning and the listener returns early.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("Firebase Messaging", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            Log.d("Firebase Messaging", token)


        })
    }
    /**
     * NotificationChannel exists only from API 26, hence the version guard; on older devices no
     * channel is created.
     */
    private fun createFirebaseMessagingChannel(){

        // Create channel to show notifications.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            val channelName = getString(R.string.channel_name)
            val channelDescription = getString(R.string.channel_description)
            val channelId  = getString(R.string.default_notification_channel_id)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(channelId,channelName,importance)
            notificationChannel.description = channelDescription


            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun openEmailIntent() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:${viewModel.supportEmail}")
        }
        // If no app handles mailto, the click does nothing instead of throwing
        // ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    override fun checkAndUpdateProfile() {
        viewModel.checkPrivacyOptOutValue()
    }

    /**
     * true means auto-lock is disabled, so the keep-screen-on flag is added; false clears it
     * again.
     */
    private fun disabledAutoLock(state: Boolean) {
        state.let { isAutoLockDisabled ->
            if (isAutoLockDisabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    private fun initToolbar() {
        setActionBar(toolbar)
        actionBar?.setDisplayShowTitleEnabled(false)
        // Every destination change re-evaluates whether the destination is one of the four root
        // tabs; only those get the menu icon and bottom navigation.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            setupNavigationUi(
                destination.id == R.id.sensorListFragment
                        || destination.id == R.id.swingCatalogFragment
                        || destination.id == R.id.statisticsFragment
                        || destination.id == R.id.gamesFragment
            )
        }

    }

    /**
     * Resets the label to Cancel but leaves any earlier click listener in place, unlike the
     * overload below.
     */
    fun setToolbarCancelVisibility(isVisible: Boolean) {
        tvToolbarCancel.visibility = if (isVisible) View.VISIBLE else View.GONE
        tvToolbarCancel.text = "Cancel"
    }

    fun setToolbarCancelVisibilityAndListener(isVisible: Boolean, listener: View.OnClickListener?) {
        tvToolbarCancel.visibility = if (isVisible) View.VISIBLE else View.GONE
        tvToolbarCancel.text = "Cancel"
        tvToolbarCancel.setOnClickListener(listener)
    }

    fun setToolbarCancelTextAndListener(text: String, listener: View.OnClickListener?) {
        tvToolbarCancel.visibility = View.VISIBLE
        tvToolbarCancel.text = text
        tvToolbarCancel.setOnClickListener(listener)
    }

    /**
     * Root destinations show the menu icon, which opens the drawer, and show bottom navigation.
     * Any other destination shows a back arrow that hides the keyboard and goes back, and hides
     * bottom navigation.
     */
    private fun setupNavigationUi(isRootFragment: Boolean) {
        val navIcon = if (isRootFragment) {
            R.drawable.ic_mdi_menu
        } else {
            R.drawable.ic_back
        }

        val listener = if (isRootFragment) {
            View.OnClickListener {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        } else {
            View.OnClickListener {
                hideKeyboard()
                onBackPressed()
            }
        }

        toolbar.apply {
            setNavigationIcon(navIcon)
            setNavigationOnClickListener(listener)
        }

        bottomNavigation.visibility = if (isRootFragment) View.VISIBLE else View.GONE
    }

    /**
     * Home opens the drawer but still falls through to super, so the event is not reported as
     * consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initNavController() {
        // Forwards only a true emailConfirmed from the splash arguments into the graph's start
        // arguments. For example, a splash bundle of {emailConfirmed=true} gives
        // {emailConfirmed=true}, while false or a missing key gives an empty bundle. The key is
        // also removed from the splash bundle.
        val bundle = Bundle().apply {
            intent.extras?.getBundle("bundleSplashArgs")?.let {
                if (it.getBoolean("emailConfirmed")) {
                    it.remove("emailConfirmed")
                    putBoolean("emailConfirmed", true)
                }
            }
        }
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        navController.setGraph(R.navigation.nav_graph, bundle)
        this._navController = navController
    }

    private fun initDialogs() {
        connectionFailedDialog = CtrlDialog(this,
            R.string.alert_connection_failed_title,
            R.string.alert_connection_failed_message
        )
    }

    private fun initViewModelListeners() {
        viewModel.apply {
            // Sign-out replaces this activity with the auth screen; finish keeps the user from
            // navigating back into the signed-in UI.
            signedOut.observe(this@MainActivity, Observer {
                startActivity(Intent(this@MainActivity, AuthActivity::class.java))
                finish()
            })
            errorMessage.observe(this@MainActivity, Observer {
                showError(it)
            })
            showLoading.observe(this@MainActivity, Observer {
                setProgressVisibility(it)
            })
            // Signs out of the Google client too, since that sign-in state is held separately from
            // the app's own session.
            googleSignedOut.observe(this@MainActivity, Observer {
                googleClient.signOut()
            })
        }
    }

    /**
     * Only StringError and ResError produce a toast; any other BaseError subtype is ignored.
     */
    private fun showError(baseError: BaseError) {
        if (baseError is StringError) {
            toast(baseError.error)
        } else if (baseError is ResError) {
            toast(baseError.errorResId)
        }
    }

    /**
     * navController throws UninitializedPropertyAccessException until onCreate has run
     * initNavController, so callers check this first.
     */
    override val isNavigationControllerReady: Boolean
        get() = ::_navController.isInitialized

    override val navController: NavController
        get() = _navController

    override fun setProgressVisibility(isVisible: Boolean) {
        progressBar?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setToolbarVisible(isVisible: Boolean) {
        toolbar?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setToolbarTitle(title: String) {
        tvToolbarTitle?.text = title
    }

    override fun setToolbarTitle(titleResId: Int) {
        tvToolbarTitle?.setText(titleResId)
    }

    /**
     * destinationId is the action to navigate with and fragmentId is the destination to compare
     * against. For example, tapping FAQ while fragmentFAQ is showing does nothing, so the same
     * screen is not stacked twice.
     */
    fun navigateIfNotCurrent(destinationId: Int, fragmentId: Int) {
        val isCurrent = navController.currentDestination?.id == fragmentId
        Log.w("zxc", " current: ${navController.currentDestination?.id} $destinationId $isCurrent")
        if (!isCurrent) {
            navController.navigate(destinationId, null, getNavOptionsBuilder().build())
        }
    }

    /**
     * Both overloads navigate unconditionally, with the shared nav options from
     * getNavOptionsBuilder.
     */
    fun navigate(destinationId: Int) {
        navController.navigate(destinationId, null, getNavOptionsBuilder().build())
    }
    fun navigate(destinationId: Int,bundle: Bundle) {
        navController.navigate(destinationId, bundle, getNavOptionsBuilder().build())
    }

    private fun toast(@StringRes resId: Int) {
        toast(getString(resId))
    }

    private fun toast(message: String?) {
        Utils.showToast(this, message)
    }

    /**
     * Re-checks each shown banner on return from settings or permission screens, drops the ones
     * whose condition now holds, and redraws once at the end.
     */
    override fun onResume() {
        super.onResume()
        if (bannerSet.isNotEmpty()) {
            // Iterate over a copy, banners are removed from the set inside the loop
            bannerSet.toList().forEach {
                when (it) {
                    BannerType.LOCATION_PERMISSIONS -> {
                        val hasPermission = EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        if (hasPermission) {
                            bannerSet.remove(it)
                        }
                    }
                    BannerType.BLUETOOTH -> {
                        // Passes false so that resuming never pops the Bluetooth-disabled dialog.
                        if (checkOnBluetooth(false)) bannerSet.remove(it)
                    }
                    BannerType.LOCATION -> {
                        if (isLocationProviderEnabled(this)) bannerSet.remove(it)
                    }
                    BannerType.INTERNET -> {
                        if (connectivityManager.isOnline()) bannerSet.remove(it)
                    }
                }
            }
            updateBannerUI()
        }
    }

    /**
     * Receivers are unregistered before super so this activity stops receiving state broadcasts as
     * it is destroyed.
     */
    override fun onDestroy() {
        unregisterReceivers()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands results to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Resumes the flow that was waiting on a permission by invoking the callback stored by the
     * matching isXxxGranted call.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            reqCodeLocationPermission -> {
                hideBannerNotification(BannerType.LOCATION_PERMISSIONS)
                locationGrantedCallback?.invoke()
            }
            reqBluetoothScan -> bluetoothScanningGrantedCallback?.invoke()
            reqBluetoothConnection -> bluetoothConnectGrantedCallback?.invoke()
        }
    }

    /**
     * Only a location denial raises a banner; denied Bluetooth permissions leave their callbacks
     * unused.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            reqCodeLocationPermission -> showBannerNotification(BannerType.LOCATION_PERMISSIONS)
        }
    }

    /**
     * resultCode is ignored and the real adapter or provider state is re-read, so the outcome
     * depends only on whether the feature is now on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            reqBluetooth -> {
                if (checkOnBluetooth(false)) {
                    hideBannerNotification(BannerType.BLUETOOTH)
                    bluetoothEnabledCallback?.invoke()
                } else {
                    showBannerNotification(BannerType.BLUETOOTH)
                }
            }
            reqLocation -> {
                if (isLocationProviderEnabled(this)) {
                    hideBannerNotification(BannerType.LOCATION)
                    locationEnabledCallback?.invoke()
                } else {
                    showBannerNotification(BannerType.LOCATION)
                }
            }
        }
    }

    /*  Main Activity Callback Methods    */

    /** Return false if Bluetooth adapter is disabled **/
    private fun checkOnBluetooth(showDialog: Boolean): Boolean {
        // A null adapter means the device has no Bluetooth, which is treated the same as disabled.
        with(bluetoothAdapter) {
            return when {
                this == null || !isEnabled -> {
                    if (showDialog) showBluetoothDisabledDialog()
                    false
                }
                else -> true
            }
        }
    }

    /** Checks if Bluetooth is enabled **/
    override fun isBluetoothEnabled(successCallback: () -> Unit): Boolean {
        // When this returns true the callback is not invoked here; the caller continues itself. On
        // false it runs later from onActivityResult if the user enables Bluetooth.
        bluetoothEnabledCallback = successCallback
        return checkOnBluetooth(true)
    }

    /** Checks for Bluetooth Permission **/
    override fun isBluetoothScanningGranted(successCallback: () -> Unit): Boolean {
        // Returns false and starts a permission request when not granted; the stored callback then
        // runs from onPermissionsGranted under reqBluetoothScan.
        bluetoothScanningGrantedCallback = successCallback
        val isGranted = EasyPermissions.hasPermissions(this, Constants.BLUETOOTH_SCANNING_PERM_STR)
        return if (!isGranted) {
            requestBluetoothScanningPermission()
            false
        } else true
    }
    override fun isBluetoothConnectionGranted(successCallback: () -> Unit): Boolean {
        bluetoothConnectGrantedCallback = successCallback
        val isGranted = EasyPermissions.hasPermissions(this,
            Constants.BLUETOOTH_CONNECTION_PERM_STR
        )
        return if (!isGranted) {
            requestBluetoothConnectionPermission()
            false
        } else true
    }

    /** Checks for Location permission **/
    override fun isLocationGranted(successCallback: () -> Unit): Boolean {
        // Granting later runs the callback and hides the location-permission banner; denying shows
        // that banner instead.
        locationGrantedCallback = successCallback
        val isGranted = EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
        return if (!isGranted) {
            requestLocationPermission()
            false
        } else true
    }

    /** Checks if Location is enabled **/
    override fun isLocationEnabled(successCallback: () -> Unit): Boolean {
        // On false a dialog is shown; if the user turns location on from settings,
        // onActivityResult runs the callback.
        locationEnabledCallback = successCallback
        return if (!isLocationProviderEnabled(this)) {
            showLocationDisabledDialog()
            false
        } else true
    }

    /** Clear callbacks **/
    override fun clearCallbacks() {
        interruptionListener = null
        bluetoothEnabledCallback = null
        locationGrantedCallback = null
        locationEnabledCallback = null
        bluetoothScanningGrantedCallback = null
        bluetoothConnectGrantedCallback = null
    }

    /** Assign Disconnect Callback **/
    override fun onForceDestroyCallback(destroyServiceCallback: () -> Unit) {
        this.destroyServiceCallback = destroyServiceCallback
    }

    /** Assign Bluetooth Change Callback **/
    override fun setBluetoothChangeCallback(onBluetoothStateChanged: ((Boolean) -> Unit)?) {
        bluetoothStateChangedCallback = onBluetoothStateChanged
    }

    /** Callback event for user sign out **/
    override fun onSignOutCall() {
        // Stops the sensor service through its callback, then removes every banner so none outlive
        // the session.
        destroyServiceCallback?.invoke()
        bannerSet.clear()
        updateBannerUI()
    }

    @SuppressLint("MissingPermission")
    internal fun enableBluetooth() {
        startActivityForResult(
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
            reqBluetooth
        )
    }

    private fun showBluetoothDisabledDialog() {
        // Prevents stacking a second dialog while one is visible. The dialog cannot be dismissed
        // by back or outside taps, so the user must choose enabling Bluetooth or the banner.
        if (bluetoothDisabledDialog?.isShowing == true) return
        bluetoothDisabledDialog = CtrlDialog(this,
            R.string.alert_bluetooth_disabled_title,
            R.string.alert_bluetooth_disabled_body,
            R.string.btn_ok,
            R.string.alert_bluetooth_disabled_action,
            action = { showBannerNotification(BannerType.BLUETOOTH) },
            confirmAction = this::enableBluetooth,
            countDownOnActionButton = false
        ).apply { setCancelable(false) }
        bluetoothDisabledDialog?.show()
    }

    /**
     * Unlike the timeout, stopping here does not report discoveringCompleteAction to the scan
     * callback.
     */
    override fun stopScan() {
        Log.i("sensor test", "stopScan")
        scanDisposable?.dispose()
        handler.removeCallbacks(destroyRunnable)
    }

    override fun showConnectionFailedDialog(confirmAction: (() -> Unit)?) {
        // One dialog instance is reused; if it is already showing, the new confirmAction is
        // dropped and the earlier one stays.
        if (connectionFailedDialog.isShowing) return
        connectionFailedDialog.confirmAction = confirmAction
        connectionFailedDialog.show()
    }

    override fun setInterruptionListener(listener: InterruptionListener) {
        interruptionListener = listener
    }

    /**
     * Disposing the previous scan first runs its doFinally before isServiceRunning is set to true.
     * Reversing that order would leave the flag false for the new scan. The timeout is posted only
     * after subscribing.
     */
    override fun initiateScan(callback: (action: String, btDevice: RxBleDevice?, pin: String) -> Unit) {
        rxBleClient?.let {
            scanDisposable?.dispose()
            resultScanCallback = callback
            isServiceRunning = true
            scanDisposable = scanBleDevices(it)
                .doFinally {
                    isServiceRunning = false
                    scanDisposable?.dispose()
                    handler.run {
                        this.removeCallbacks(destroyRunnable)
                    }
                }
                .subscribe({ scanResult ->

                    // Process scan result here.
                    val pin = getDefaultNameFromScanRecord(scanResult.scanRecord)

                    Log.e("OTATest", "pin $pin")
                    resultScanCallback?.invoke(
                        sensorFoundAction,
                        scanResult.bleDevice,
                        pin
                    )
                }, { throwable ->
                    destroyServiceCallback?.invoke()
                    Log.i("test", "something wrong with scanning")
                    throwable.printStackTrace()
                })
            handler.postDelayed(destroyRunnable, 10000)
        }
    }
    /**
     * Builds the pin from the first manufacturer-data entry longer than 4 bytes, using bytes 0 and
     * 2 as unpadded lowercase hex. For example, bytes 0x0A,0x11,0x3F,… give a plus 3f, which is
     * a3f. An entry of 4 bytes or fewer is skipped, and if none qualifies the result is empty.
     */
    private fun getDefaultNameFromScanRecord(scanRecord: ScanRecord): String {
        val data: SparseArray<ByteArray> = scanRecord.getManufacturerSpecificData()

        var manufacturer = ""
        for (key in data.keyIterator()) {
            val array = data.get(key)

            if(array.size>4){

                val h1 = (array[0].toInt() and 0xff).toString(16)
                val h2 = (array[2].toInt() and 0xff).toString(16)
                manufacturer=h1+h2
                break
            }
        }
        return manufacturer
    }

    // A method to scan for Bluetooth devices. It returns an Observable that emits ScanResult objects.
    private fun scanBleDevices(rxBleClient: RxBleClient): Observable<ScanResult> {


        // Build a scan settings object with SCAN_MODE_LOW_LATENCY and CALLBACK_TYPE_ALL_MATCHES.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()


        // Build scan filters by device name.
        val albaScanFilter = ScanFilter.Builder()
            .setDeviceName("Alba-01")
            .build()
        val otaScanFilter = ScanFilter.Builder()
            .setDeviceName("STM_OTA")
            .build()
        val bleCoreScanFilter = ScanFilter.Builder()
            .setDeviceName("BLEcore")
            .build()

        // Combine filters for scanning.
        return rxBleClient.scanBleDevices(
            scanSettings,
            albaScanFilter,
            otaScanFilter,
            bleCoreScanFilter
        )
    }

    /**
     * Same guard and non-cancelable design as the Bluetooth dialog; the secondary action falls
     * back to the location banner.
     */
    private fun showLocationDisabledDialog() {
        if (locationDisabledDialog?.isShowing == true) return
        locationDisabledDialog = CtrlDialog(this,
            R.string.alert_location_disabled_title,
            R.string.alert_location_disabled_body,
            R.string.btn_ok,
            R.string.alert_location_disabled_action,
            action = { showBannerNotification(BannerType.LOCATION) },
            confirmAction = this::enableLocation,
            countDownOnActionButton = false
        ).apply { setCancelable(false) }
        locationDisabledDialog?.show()
    }

    /**
     * The set ignores duplicates, so showing the same banner twice is harmless; the UI is redrawn
     * on each call.
     */
    fun showBannerNotification(bannerType: BannerType) {
        bannerSet.add(bannerType)
        updateBannerUI()
    }

    fun hideBannerNotification(bannerType: BannerType) {
        bannerSet.remove(bannerType)
        updateBannerUI()
    }

    private fun updateBannerUI() {
        // Shows only the highest-priority banner. For example, with {INTERNET, LOCATION} it shows
        // LOCATION; once LOCATION is hidden, INTERNET appears. The permanent-denial flag only
        // changes the button text of LOCATION_PERMISSIONS.
        bannerSet.minByOrNull { it.ordinal }?.let {banner ->
            tvNaggingNotification.setText(banner.messageRes)

            btnAction.run {
                setText(banner.getButtonTextRes(
                    EasyPermissions.somePermissionPermanentlyDenied(this@MainActivity, listOf(
                        Manifest.permission.ACCESS_FINE_LOCATION)))
                )

                // Replaces any earlier listener, so the button always acts on the banner currently
                // displayed.
                setOnClickListener { onBannerActionClick(banner) }
            }
        }

        cardNaggingNotific.visibility = if (bannerSet.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * A permanently denied permission can no longer be requested in-app, so the user is sent to
     * the app's settings page instead. INTERNET has no action.
     */
    private fun onBannerActionClick(bannerType: BannerType) {
        when (bannerType) {
            BannerType.LOCATION_PERMISSIONS -> {
                val isPermanentlyDenied = EasyPermissions.somePermissionPermanentlyDenied(this, listOf(Manifest.permission.ACCESS_FINE_LOCATION))
                if (isPermanentlyDenied) goToSettingsPage() else requestLocationPermission()
            }
            BannerType.BLUETOOTH -> enableBluetooth()
            BannerType.LOCATION -> enableLocation()
            else -> { /* there is no action for other type now */ }
        }
    }

    private fun goToSettingsPage() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // NEW_TASK opens settings as a separate task instead of on top of this activity's stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    @SuppressLint("MissingPermission")
    internal fun enableLocation() {
        startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            reqLocation)
    }

    private fun requestLocationPermission() {
        val locationPermRequest = PermissionRequest.Builder(this, reqCodeLocationPermission, Manifest.permission.ACCESS_FINE_LOCATION).build()
        EasyPermissions.requestPermissions(locationPermRequest)
    }

    private fun requestBluetoothScanningPermission() {
        val scanPermRequest = PermissionRequest.Builder(
            this,
            reqBluetoothScan,
            Constants.BLUETOOTH_SCANNING_PERM_STR
        ).build()
        EasyPermissions.requestPermissions(scanPermRequest)
    }

    private fun requestBluetoothConnectionPermission() {
        val connectionPermRequest = PermissionRequest.Builder(this, reqBluetoothConnection, Constants.BLUETOOTH_CONNECTION_PERM_STR).build()
        EasyPermissions.requestPermissions(connectionPermRequest)
    }

    /**
     * Location counts as enabled if either the GPS or the network provider is on.
     */
    private fun isLocationProviderEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return isGpsProviderEnabled || isNetworkProviderEnabled
    }

    private fun registerReceivers() {
        val locationFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        registerReceiver(locationStateReceiver, locationFilter)

        val bluetoothFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothStateReceiver, bluetoothFilter)

        // Banner changes are posted to the UI thread because updateBannerUI touches views.
        connectivityManager.setConnectivityListener(this, object : IConnectivityListener {
            override fun onNetworkStateChanged(isOnline: Boolean) {
                runOnUiThread {
                    if(isOnline) hideBannerNotification(BannerType.INTERNET) else showBannerNotification(BannerType.INTERNET)
                }
            }
        })
    }

    private val locationStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
                if (isLocationProviderEnabled(context)) {
                    hideBannerNotification(BannerType.LOCATION)
                } else {
                    // A registered listener returning true means it handled the change and the
                    // banner is skipped; with no listener, null is not true and the banner is
                    // shown.
                    if (interruptionListener?.onLocationDisabled() != true) {
                        showBannerNotification(BannerType.LOCATION)
                    }
                }
            }
        }
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // Only final ON and OFF states are handled; TURNING_ON, TURNING_OFF and the ERROR
                // default fall through.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> {
                        hideBannerNotification(BannerType.BLUETOOTH)
                        bluetoothStateChangedCallback?.invoke(true)
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        // When the interruption listener handles the change, neither the banner
                        // nor the false state callback fires.
                        if (interruptionListener?.onBluetoothDisabled() != true) {
                            showBannerNotification(BannerType.BLUETOOTH)
                            bluetoothStateChangedCallback?.invoke(false)
                        }
                    }
                }
            }
        }
    }

    private fun unregisterReceivers() {
        safeUnregReceiver(locationStateReceiver)
        safeUnregReceiver(bluetoothStateReceiver)
        // Also tears down the connectivity listener registered in registerReceivers.
        connectivityManager.destroy()
    }

    private fun hideKeyboard() {
        // Falls back to the content view when nothing has focus, so a window token is always
        // available.
        val view = currentFocus ?: findViewById<View>(android.R.id.content)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
