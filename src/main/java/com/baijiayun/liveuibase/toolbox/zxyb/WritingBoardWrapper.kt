/*
 * Binds a connect icon to the live room's zxybvm writing-board state. Clicks on the icon open,
 * close or wake a board, and connect-status events from zxybvm change the icon image and show
 * toasts or dialogs. The constructor subscribes to three zxybvm streams on the main thread,
 * passing scan events to deviceScanCallback and status events to onConnectStatus and then
 * connectStateCallback. The icon image, the click listener and the status handling are skipped
 * until config is set with all six image ids. For Bluetooth, a click runs a chain of permission,
 * adapter and GPS checks, and each permission request re-enters showBleDialogWithPermission;
 * onDestroy releases the subscriptions.
 */
package com.baijiayun.liveuibase.toolbox.zxyb

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.os.Build
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.baijiahulian.common.permission.AppPermissions
import com.baijiayun.livecore.context.LPConstants
import com.baijiayun.livecore.context.LiveRoom
import com.baijiayun.livecore.utils.LPLogger
import com.baijiayun.livecore.utils.LPRxUtils
import com.baijiayun.livecore.utils.ToastCompat
import com.baijiayun.liveuibase.R
import com.baijiayun.liveuibase.widgets.dialog.BluetoothDeviceDialog
import com.baijiayun.liveuibase.widgets.dialog.CommonDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.Observable

/**
 * 手写板的工具类
 * 提供一个连接的view，处理一些连接的操作。
 */
class WritingBoardWrapper(private val context: AppCompatActivity, private val liveRoom: LiveRoom, private val icon: ImageView) {

    /**
     * Image resource ids for the icon, one per link kind and state. A value of -1 marks an id as
     * not set, and any single -1 makes both initView and the status subscriber skip all their
     * work.
     */
    class Config {
        var bleDisconnectResId = -1
        var bleSleepResId = -1
        var bleConnectResId = -1
        var usbDisconnectResId = -1
        var usbSleepResId = -1
        var usbConnectResId = -1
    }

    /**
     * Told of each status event only when config is complete, and only after the icon has been
     * updated for that event.
     */
    interface ConnectStateCallback {
        /**
         * 状态改变
         */
        fun onConnectState(state: LPConstants.ZXYBConnectStatus)
    }

    /**
     * Receives scan start and stop, and each found device, on the main thread whether or not
     * config is set.
     */
    interface DeviceScanCallback {
        /**
         * 开始扫描
         */
        fun onStartScan()

        /**
         * 停止扫描
         */
        fun onStopScan()

        /**
         * 设备扫描
         */
        fun onScanDevice(device: com.zxyb.zxybbaselib.c.a.a)
    }

    var deviceScanCallback: DeviceScanCallback? = null
    var connectStateCallback: ConnectStateCallback? = null

    /**
     * Holds the one pending permission request. Each new request disposes the previous one first,
     * so at most one is live at a time.
     */
    private var permissionDisposable: Disposable? = null
    /**
     * Owns the three zxybvm subscriptions made in init; onDestroy releases them.
     */
    private var disposables = CompositeDisposable()
    /**
     * Created on first use and then reused, so showBluetoothDevicesDialog can tell whether this
     * same instance is already added.
     */
    private val bleDialog: BluetoothDeviceDialog by lazy {
        BluetoothDeviceDialog(liveRoom)
    }

    /**
     * Every assignment reruns initView, even with the same value. A null value returns early, so
     * the icon and any earlier click listener stay as they were.
     */
    var config: Config? = null
        set(value) {
            field = value
            initView()
        }

    private fun initView() {

        if (config == null) {
            return
        }

        if (config != null) {
            if (config!!.bleConnectResId == -1
                || config!!.bleDisconnectResId == -1
                || config!!.bleSleepResId == -1
                || config!!.usbConnectResId == -1
                || config!!.usbDisconnectResId == -1
                || config!!.usbSleepResId == -1
            ) {
                return
            }
        }

        when {
            // Sets the disconnected image for the current link kind. If connectType matches
            // neither branch, no image is set here.
            liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_BLE -> {
                icon.setImageResource(config!!.bleDisconnectResId)
            }
            liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_USB || liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_SERIALPORT -> {
                icon.setImageResource(config!!.usbDisconnectResId)
            }
        }

        // The action is chosen from connectType and connectStatus as read at click time, not at
        // setup. Setting config again replaces this listener rather than adding a second one.
        icon.setOnClickListener {
//主动连接
            if (liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_BLE) {
                when (liveRoom.zxybvm.connectStatus) {
                    // A connected board asks for confirmation before closeZXYB, then sets the
                    // disconnected image directly without waiting for a status event.
                    LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SUCCESS -> {
                        //手动断开
                        CommonDialog(context, CommonDialog.ChoiceMode.Double_Blue)
                                .setMainDisplayText(context.resources.getString(R.string.base_live_ble_disconnect_by_hand))
                                .setPositive(context.resources.getString(R.string.base_confirm)) { dialog, _ ->
                                    dialog?.dismiss()
                                    liveRoom.zxybvm.closeZXYB()
                                    if (config != null) {
                                        icon.setImageResource(config!!.bleDisconnectResId)
                                    }
                                }.setNegative(context.resources.getString(R.string.base_cancel)) { dialog, _ ->
                                    dialog?.dismiss()
                                }.show()
                    }
                    // A click while connecting does nothing.
                    LPConstants.ZXYBConnectStatus.CONNECT_STATUS_CONNECTING -> {
                    }
                    LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SLEEP -> {
                        //处于休眠状态
                        ToastCompat.showToast(context, context.getString(R.string.base_live_usb_awake_tips), Toast.LENGTH_SHORT)
                    }
                    else -> { //蓝牙去显示设备列表
                        // Any other status starts the permission and device-list flow.
                        showBleDialogWithPermission()
                    }
                }
            } else {
                when (liveRoom.zxybvm.connectStatus) {
                    LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SUCCESS -> {
                        //手动断开
                        CommonDialog(context, CommonDialog.ChoiceMode.Double_Blue)
                                .setMainDisplayText(context.resources.getString(R.string.base_live_usb_disconnect_by_hand))
                                .setPositive(context.resources.getString(R.string.base_confirm)) { dialog, _ ->
                                    dialog?.dismiss()
                                    liveRoom.zxybvm.closeZXYB()
                                    if (config != null) {
                                        icon.setImageResource(config!!.usbDisconnectResId)
                                    }
                                }.setNegative(context.resources.getString(R.string.base_cancel)) { dialog, _ ->
                                    dialog?.dismiss()
                                }.show()
                    }
                    // A sleeping serial-port board is woken with setWorkState(true). A sleeping
                    // USB board only gets a toast asking the user to wake it.
                    LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SLEEP -> {
                        //处于休眠状态
                        if (liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_SERIALPORT) {
                            liveRoom.zxybvm.setWorkState(true)
                        } else if (liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_USB) {
                            ToastCompat.showToast(context, context.getString(R.string.base_live_usb_awake_tips), Toast.LENGTH_SHORT)
                        }
                    }
                    // Only UNKOWN reconnects on click; FAIL, CONNECTING and any other status fall
                    // into the empty branch.
                    LPConstants.ZXYBConnectStatus.CONNECT_STATUS_UNKOWN -> { //USB重连
                        liveRoom.zxybvm.connectZXYB()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * 连接状态改变
     */
    private fun onConnectStatus(status: LPConstants.ZXYBConnectStatus) {
        // Relies on config being non-null with every id set, which the status subscriber checks
        // before calling.
        when (status) {
            LPConstants.ZXYBConnectStatus.CONNECT_STATUS_FAIL -> { //失败断开
                // A FAIL over USB or serial port leaves the icon unchanged. Only Bluetooth offers
                // a dialog, and its reconnect button reopens the device list without running the
                // permission checks.
                if (liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_BLE) {
                    //连接中断的话弹出框
                    CommonDialog(context, CommonDialog.ChoiceMode.Double_Blue)
                            .setMainDisplayText(context.resources.getString(R.string.base_live_writing_board_lose_connection))
                            .setSubtitleDisplayText(context.resources.getString(R.string.base_live_writing_board_lose_connection_tips))
                            .setSubtitleTextColor(ContextCompat.getColor(context, R.color.base_live_bluetooth_disconnected_tips))
                            .setNegative(context.resources.getString(R.string.base_cancel)) { dialog, _ -> dialog.dismiss() }.setPositive(context.resources.getString(R.string.base_live_reconnect)) { _, _ -> showBluetoothDevicesDialog() }
                            .show()
                }
            }
            LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SUCCESS -> {
                // Any type other than BLE, meaning USB or serial port here, uses the usb ids.
                icon.setImageResource(if (liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_BLE) config!!.bleConnectResId else config!!.usbConnectResId)
                ToastCompat.showToast(context, context.getString(R.string.base_live_writing_board_connect_success), Toast.LENGTH_SHORT)
            }
            LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SLEEP -> {
                // 处于休眠状态
                icon.setImageResource(if (liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_BLE) config!!.bleSleepResId else config!!.usbSleepResId)
                ToastCompat.showToast(context, context.getString(R.string.base_live_usb_awake_tips), Toast.LENGTH_LONG)
            }
            else -> {
                // Statuses other than FAIL, SUCCESS and SLEEP set the disconnected image.
                icon.setImageResource(if (liveRoom.zxybvm.connectType === LPConstants.ZXYBConnectType.TYPE_BLE) config!!.bleDisconnectResId else config!!.usbDisconnectResId)
            }
        }
    }

    /**
     * 蓝牙设备选择弹框
     */
    private fun showBluetoothDevicesDialog() {
        // When the dialog is already added, it only gets the recent devices and refreshes, so the
        // same fragment instance is never shown twice.
        if (bleDialog.isAdded) {
            bleDialog.setData(liveRoom.zxybvm.recentBleDevices).refresh()
        } else {
            bleDialog.setData(liveRoom.zxybvm.recentBleDevices)
                    .show(context.supportFragmentManager, "BluetoothDeviceDialog")
        }
    }

    /**
     * Subscriptions start at construction, before config can be set, so status events that arrive
     * while config is incomplete are ignored by the subscriber.
     */
    init {
        subscribeZXYBSDK()
    }

    /**
     * 监听手写板SDK
     */
    private fun subscribeZXYBSDK() {
        // true from the scan stream maps to onStartScan, and false maps to onStopScan.
        disposables.add(
                liveRoom.zxybvm.observableOfScanStatus.observeOn(AndroidSchedulers.mainThread()).subscribe { scanning ->
                    if (scanning) {
                        deviceScanCallback?.onStartScan()
                    } else {
                        deviceScanCallback?.onStopScan()
                    }
                }
        )

        disposables.add(
                liveRoom.zxybvm.observableOfScanDevice.observeOn(AndroidSchedulers.mainThread()).subscribe { device ->
                    LPLogger.d("zxyb-ble", "onScanDevice name=" + device.name + ", address=" + device.address)
                    deviceScanCallback?.onScanDevice(device)
                }
        )

        disposables.add(
                liveRoom.zxybvm.observableOfConnectStatus.observeOn(AndroidSchedulers.mainThread()).subscribe { state ->
                    LPLogger.d("zxyb-ble", "connectStatus=$state")
                    // Same completeness check as initView. A missing id skips both the icon update
                    // and connectStateCallback.
                    if (config == null) {
                        return@subscribe
                    }
                    if (config != null) {
                        if (config!!.bleConnectResId == -1
                            || config!!.bleDisconnectResId == -1
                            || config!!.bleSleepResId == -1
                            || config!!.usbConnectResId == -1
                            || config!!.usbDisconnectResId == -1
                            || config!!.usbSleepResId == -1
                        ) {
                            return@subscribe
                        }
                    }
                    // The icon and toasts are updated before the external callback is told.
                    onConnectStatus(state)
                    connectStateCallback?.onConnectState(state)
                }
        )
    }

    /**
     * Disposes the stream subscriptions and any pending permission request. The dialog and the
     * click listener are left as they are.
     */
    fun onDestroy() {
        LPRxUtils.dispose(disposables)
        LPRxUtils.dispose(permissionDisposable)
    }

    @SuppressLint("MissingPermission")
    fun showBleDialogWithPermission() {
        // initZXYB runs only once the connect and scan permissions are held. Below API 31 that is
        // always true. Otherwise a request starts and this pass ends; its answer runs it again.
        if (checkBluetoothConnectPermission()) {
            // Runs on every pass that holds the permissions, including re-entries after later
            // permission requests.
            liveRoom.zxybvm.initZXYB(context)
        } else {
            return
        }

        // With the adapter off this returns after the prompt to turn Bluetooth on.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
            checkBluetoothAvailable()
            return
        }

        // With the adapter on, this call now only decides on GPS. On API 28 or higher with GPS
        // off, it shows the GPS prompt and returns false.
        if (checkBluetoothAvailable()) {
            // Location permission is the last gate. If it is missing, a request is made and the
            // flow restarts from the top once the request emits.
            if (checkBluetoothPermission()) {
                showBluetoothDevicesDialog()
            }
        }
    }

    private fun checkBluetoothConnectPermission(): Boolean {
        /* SDK>=31 需要申请一下权限*/
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }
        if (ContextCompat.checkSelfPermission(context,
                        "android.permission.BLUETOOTH_CONNECT") == PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                        "android.permission.BLUETOOTH_SCAN") == PERMISSION_GRANTED) {
            return true
        }
        // Disposing the earlier request keeps its subscriber from running the flow again.
        LPRxUtils.dispose(permissionDisposable)
        // On emission the subscriber reruns showBleDialogWithPermission, which checks the
        // permissions again rather than relying on the emitted value.
        permissionDisposable = Observable.just("")
                .compose(AppPermissions.newPermissions(context).ensure("android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_SCAN"))
                .subscribe { showBleDialogWithPermission() }
        // false tells the caller to stop this pass; the rerun carries the flow on.
        return false
    }

    @SuppressLint("MissingPermission")
    private fun checkBluetoothAvailable(): Boolean {
        // Below API 28, GPS counts as on, so only the adapter state decides.
        var gpsEnable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val gpsManager = ContextCompat.getSystemService(context, LocationManager::class.java)
            // A missing LocationManager counts as GPS off.
            if (gpsManager == null || !gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsEnable = false
            }
        }


        /* 判断蓝牙是否可用 */
        val bluetoothUsable = BluetoothAdapter.getDefaultAdapter().isEnabled
        if (!bluetoothUsable) {
            //不可用，弹出提示
            // Bluetooth off with GPS on gives the Bluetooth-only message. If both are off, the
            // combined Bluetooth-and-GPS message is shown.
            CommonDialog(context, CommonDialog.ChoiceMode.Double_Blue)
                    .setMainDisplayText(if (gpsEnable) context.resources.getString(R.string.base_live_ble_open_tips)
            else context.resources.getString(R.string.base_live_ble_gps_open_tips))
                    .setPositive(context.resources.getString(R.string.base_live_i_know_ok)
                    ) { dialog, _ -> dialog.dismiss() }
                    .show()
            // The prompt's button only dismisses it, so the user must click the icon again to
            // retry.
            return false
        }
        //如果GPS没有开启，弹出提示
        if (!gpsEnable) {
            // Reached only with Bluetooth on. For example, on API 29 with the adapter on and GPS
            // off, this shows the GPS-only prompt and returns false.
            CommonDialog(context, CommonDialog.ChoiceMode.Double_Blue)
                    .setMainDisplayText(context.resources.getString(R.string.base_live_gps_open_tips)
            )
                    .setPositive(context.resources.getString(R.string.base_live_i_know_ok)
                    ) { dialog, _ -> dialog.dismiss() }
                    .show()
            return false
        }
        // true only when the adapter is on and, on API 28 or higher, GPS is on as well.
        return true
    }


    private fun checkBluetoothPermission(): Boolean {
        // Only fine location decides this check, but the request below also asks for
        // BLUETOOTH_ADMIN.
        if (ContextCompat.checkSelfPermission(context,
                        "android.permission.ACCESS_FINE_LOCATION") == PERMISSION_GRANTED) {
            return true
        }
        LPRxUtils.dispose(permissionDisposable)
        permissionDisposable = Observable.just("")
                .compose(AppPermissions.newPermissions(context).ensure("android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_ADMIN"))
                .subscribe { showBleDialogWithPermission() }

        return false
    }
}
