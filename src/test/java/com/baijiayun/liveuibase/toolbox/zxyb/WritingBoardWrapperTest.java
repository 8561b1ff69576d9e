/*
 * Checks the glue that links a writing-board view model to an ImageView: which icon shows for each
 * connect type and status, which toasts and dialogs come up, and what a click does in each state.
 * setUp starts a Robolectric activity, builds a LiveRoom on a context with a null web server,
 * takes its board view model and wraps a fresh icon. Tests change the board's type or status
 * directly, run posted work with idle, and answer permission prompts by sending the started
 * request's result back to the activity. setConfig is called after the connect type is set, so the
 * first icon matches that type.
 */
package com.baijiayun.liveuibase.toolbox.zxyb;

import static com.baijiayun.livecore.context.LPConstants.ZXYBConnectStatus.CONNECT_STATUS_CONNECTING;
import static com.baijiayun.livecore.context.LPConstants.ZXYBConnectStatus.CONNECT_STATUS_FAIL;
import static com.baijiayun.livecore.context.LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SLEEP;
import static com.baijiayun.livecore.context.LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SUCCESS;
import static com.baijiayun.livecore.context.LPConstants.ZXYBConnectStatus.CONNECT_STATUS_UNKOWN;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.baijiayun.livecore.context.LPConstants.ZXYBConnectStatus;
import com.baijiayun.livecore.context.LPConstants.ZXYBConnectType;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.viewmodels.impl.LPZXYBViewModel;
import com.baijiayun.liveuibase.R;
import com.baijiayun.liveuibase.widgets.dialog.BluetoothDeviceDialog;
import com.baijiayun.liveuibase.widgets.dialog.CommonDialog;
import com.zxyb.zxybbaselib.c.a.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WritingBoardWrapperTest {
    /**
     * An empty AppCompat activity that hosts the wrapper, its dialogs and its permission requests.
     */
    public static class TestActivity extends AppCompatActivity {
    }

    /**
     * Address of the only bonded Bluetooth device; the device list is expected to show it first.
     */
    private static final String BOARD = "00:11:22:33:44:55";
    /**
     * Six distinct framework drawables, so shownIcon can tell which slot of the config was used;
     * the icons only need to differ.
     */
    private static final int BLE_OFF = android.R.drawable.ic_delete, BLE_SLEEP = android.R.drawable.ic_lock_idle_alarm,
            BLE_ON = android.R.drawable.ic_media_play, USB_OFF = android.R.drawable.ic_menu_close_clear_cancel,
            USB_SLEEP = android.R.drawable.ic_media_pause, USB_ON = android.R.drawable.ic_menu_add;

    private TestActivity activity;
    private LPZXYBViewModel board;
    private ImageView icon;
    private WritingBoardWrapper wrapper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The web server is null; the board view model is used without network calls.
        LiveRoom liveRoom = new LiveRoom(new LPSDKContext(activity, null));
        board = liveRoom.getZxybvm();
        icon = new ImageView(activity);
        wrapper = new WritingBoardWrapper(activity, liveRoom, icon);
    }

    /**
     * Sets all six icon ids; the first test shows that with one of them at -1 the wrapper sets no
     * icon and no click listener.
     */
    private static WritingBoardWrapper.Config config() {
        WritingBoardWrapper.Config config = new WritingBoardWrapper.Config();
        config.setBleDisconnectResId(BLE_OFF);
        config.setBleSleepResId(BLE_SLEEP);
        config.setBleConnectResId(BLE_ON);
        config.setUsbDisconnectResId(USB_OFF);
        config.setUsbSleepResId(USB_SLEEP);
        config.setUsbConnectResId(USB_ON);
        return config;
    }

    /**
     * The resource id the icon's current drawable was created from, compared with the six
     * constants.
     */
    private int shownIcon() {
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogText() {
        // Reads the main text of the latest dialog through its base_dialog_common_main view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.base_dialog_common_main)).getText().toString();
    }

    /** Answers the last request as the system does, granting what it asked for or denying it. */
    private void answerLastRequest(boolean grant, String... expected) {
        // The permission prompt shows up as an activity started for result; the requested names
        // must match expected, in order.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(asList(expected), asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so the grant branch keeps
        // it and also grants the permissions app-wide so later checks see them.
        int[] results = new int[expected.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(expected);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Sends back RESULT_OK with the names and per-permission results, the way the system
        // answers a permission request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, expected)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static ShadowBluetoothAdapter bluetoothOnWithBoard() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = shadowOf(adapter);
        shadow.setEnabled(true);
        // The board is the only bonded device, so it is the only entry a scan or list can return.
        shadow.setBondedDevices(Collections.singleton(adapter.getRemoteDevice(BOARD)));
        return shadow;
    }

    @Test
    public void completeConfigSetsDisconnectedIconForTheConnectType() {
        WritingBoardWrapper.Config incomplete = config();
        incomplete.setUsbSleepResId(-1);
        wrapper.setConfig(incomplete);
        assertNull(icon.getDrawable());
        assertFalse(icon.hasOnClickListeners());

        // A complete config shows the disconnected icon; before any type is set that is the
        // Bluetooth one, and after switching to USB it is the USB one.
        wrapper.setConfig(config());
        assertEquals(BLE_OFF, shownIcon());
        board.setConnectType(ZXYBConnectType.TYPE_USB);
        wrapper.setConfig(config());
        assertEquals(USB_OFF, shownIcon());
    }

    @Test
    public void connectStatusEventsChangeIconShowToastAndReportBleLoss() {
        List<ZXYBConnectStatus> states = new ArrayList<>();
        wrapper.setConnectStateCallback(states::add);
        board.setConnectType(ZXYBConnectType.TYPE_USB);
        wrapper.setConfig(config());

        // A USB connect passes through CONNECTING to SUCCESS, shows the connected icon and the
        // success toast.
        board.connectZXYB();
        idle();
        assertEquals(USB_ON, shownIcon());
        assertEquals(activity.getString(R.string.base_live_writing_board_connect_success), ShadowToast.getTextOfLatestToast());
        // Putting the board to sleep switches to the sleep icon with a long toast and reports
        // SLEEP to the callback.
        board.setWorkState(false);
        idle();
        assertEquals(USB_SLEEP, shownIcon());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(asList(CONNECT_STATUS_CONNECTING, CONNECT_STATUS_SUCCESS, CONNECT_STATUS_SLEEP), states);

        // Bluetooth is off, so connecting a Bluetooth board fails.
        board.setConnectType(ZXYBConnectType.TYPE_BLE);
        board.connectZXYB(new a("board", BOARD));
        idle();
        // The failed Bluetooth connect is reported last and brings up the lose-connection dialog.
        assertEquals(CONNECT_STATUS_FAIL, states.get(states.size() - 1));
        assertEquals(activity.getString(R.string.base_live_writing_board_lose_connection), latestDialogText());
    }

    @Test
    public void clickWhenConnectedAsksToConfirmThenCloses() {
        board.setConnectType(ZXYBConnectType.TYPE_USB);
        wrapper.setConfig(config());
        board.connectZXYB();
        idle();

        // A click while connected asks first; pressing the positive button closes the dialog,
        // resets the status to CONNECT_STATUS_UNKOWN and shows the USB disconnected icon.
        icon.performClick();
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.base_live_usb_disconnect_by_hand), latestDialogText());
        dialog.findViewById(R.id.base_dialog_common_positive).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(CONNECT_STATUS_UNKOWN, board.getConnectStatus());
        assertEquals(USB_OFF, shownIcon());
    }

    @Test
    public void bleClickWhenIdleChecksPermissionsBluetoothAndGpsThenListsDevices() {
        ShadowBluetoothAdapter bluetooth = bluetoothOnWithBoard();
        LocationManager location = activity.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        wrapper.setConfig(config());
        // Nothing granted: the connect prompt shows alone, and its grant asks for location.
        icon.performClick();
        // Granting connect and scan leads straight to a second request for fine location and
        // Bluetooth admin, which is denied here.
        answerLastRequest(true, "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        answerLastRequest(false, "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_ADMIN");

        // With Bluetooth off a click shows the open-Bluetooth tip; with Bluetooth on but GPS off
        // it shows the GPS tip.
        bluetooth.setEnabled(false);
        icon.performClick();
        assertEquals(activity.getString(R.string.base_live_ble_open_tips), latestDialogText());
        bluetooth.setEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        icon.performClick();
        assertEquals(activity.getString(R.string.base_live_gps_open_tips), latestDialogText());

        // The denied location prompt was asked again.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        answerLastRequest(true, "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_ADMIN");
        idle();
        // The device list is a framework fragment found by the tag "BluetoothDeviceDialog"; its
        // root view is a ListView of device addresses.
        BluetoothDeviceDialog devices = (BluetoothDeviceDialog) activity.getFragmentManager().findFragmentByTag("BluetoothDeviceDialog");
        ListView list = (ListView) devices.getView();
        assertEquals(BOARD, list.getAdapter().getItem(0));

        // Picking position 0 connects to the board, giving SUCCESS and the Bluetooth connected
        // icon.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(CONNECT_STATUS_SUCCESS, board.getConnectStatus());
        assertEquals(BLE_ON, shownIcon());
    }

    @Test
    public void bleClickWithoutConnectPermissionListsDevicesOnlyOnceItIsGranted() {
        bluetoothOnWithBoard();
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location is already granted, so the only prompt is the connect and scan request.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        wrapper.setConfig(config());
        icon.performClick();
        idle();
        // Without the connect permission no device list opens; it opens only once that request is
        // granted.
        assertNull(activity.getFragmentManager().findFragmentByTag("BluetoothDeviceDialog"));

        answerLastRequest(true, "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        idle();
        BluetoothDeviceDialog devices = (BluetoothDeviceDialog) activity.getFragmentManager().findFragmentByTag("BluetoothDeviceDialog");
        assertEquals(BOARD, ((ListView) devices.getView()).getAdapter().getItem(0));
    }

    @Test
    public void usbClickWhenUnknownReconnectsAndSerialClickWhenAsleepWakes() {
        board.setConnectType(ZXYBConnectType.TYPE_USB);
        wrapper.setConfig(config());
        // A USB click in the unknown status connects straight away without any dialog.
        icon.performClick();
        assertEquals(CONNECT_STATUS_SUCCESS, board.getConnectStatus());

        board.setConnectType(ZXYBConnectType.TYPE_SERIALPORT);
        // The serial port board is put to sleep, and a click brings it back to SUCCESS.
        board.setWorkState(false);
        icon.performClick();
        assertEquals(CONNECT_STATUS_SUCCESS, board.getConnectStatus());
    }

    @Test
    public void scanStartDevicesAndStopReachTheScanCallback() {
        bluetoothOnWithBoard();
        List<String> events = new ArrayList<>();
        wrapper.setDeviceScanCallback(new WritingBoardWrapper.DeviceScanCallback() {
            @Override
            public void onStartScan() {
                events.add("start");
            }

            @Override
            public void onStopScan() {
                events.add("stop");
            }

            @Override
            public void onScanDevice(a device) {
                events.add(device.getAddress());
            }
        });
        // Starting the board with the activity scans for devices; after the looper runs, the
        // callback sees start, the bonded board's address and stop, in that order.
        board.initZXYB(activity);
        idle();
        assertEquals(asList("start", BOARD, "stop"), events);
    }
}
