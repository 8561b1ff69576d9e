package com.baijiayun.livecore.viewmodels.impl;

import android.content.Context;

import com.baijiayun.livecore.context.LPConstants.ZXYBConnectStatus;
import com.baijiayun.livecore.context.LPConstants.ZXYBConnectType;
import com.baijiayun.livecore.context.LPSDKContext;
import com.zxyb.zxybbaselib.ZXYBClient;
import com.zxyb.zxybbaselib.c.a.a;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The writing board: which way it is connected (set by the app, Bluetooth unless told), its
 * connect status, and the boards the last scan found. Every answer of the board's library is
 * kept here and emitted on the scan and status streams.
 */
public class LPZXYBViewModel extends LPBaseViewModel {

    private ZXYBConnectType connectType = ZXYBConnectType.TYPE_BLE;
    private ZXYBConnectStatus connectStatus = ZXYBConnectStatus.CONNECT_STATUS_UNKOWN;
    private final List<a> recentBleDevices = new ArrayList<>();
    private final PublishSubject<Boolean> scanStatusSubject = PublishSubject.create();
    private final PublishSubject<a> scanDeviceSubject = PublishSubject.create();
    private final PublishSubject<ZXYBConnectStatus> connectStatusSubject = PublishSubject.create();
    private ZXYBClient client;
    private final ZXYBClient.Listener listener = new ZXYBClient.Listener() {
        @Override
        public void onScanStart() {
            recentBleDevices.clear();
            scanStatusSubject.onNext(true);
        }

        @Override
        public void onScanDevice(a device) {
            recentBleDevices.add(device);
            scanDeviceSubject.onNext(device);
        }

        @Override
        public void onScanStop() {
            scanStatusSubject.onNext(false);
        }

        @Override
        public void onState(int state) {
            switch (state) {
                case ZXYBClient.STATE_CONNECTING:
                    connectStatus = ZXYBConnectStatus.CONNECT_STATUS_CONNECTING;
                    break;
                case ZXYBClient.STATE_CONNECTED:
                    connectStatus = ZXYBConnectStatus.CONNECT_STATUS_SUCCESS;
                    break;
                case ZXYBClient.STATE_SLEEP:
                    connectStatus = ZXYBConnectStatus.CONNECT_STATUS_SLEEP;
                    break;
                case ZXYBClient.STATE_FAIL:
                    connectStatus = ZXYBConnectStatus.CONNECT_STATUS_FAIL;
                    break;
                default:
                    connectStatus = ZXYBConnectStatus.CONNECT_STATUS_UNKOWN;
            }
            connectStatusSubject.onNext(connectStatus);
        }
    };

    public LPZXYBViewModel(LPSDKContext sdkContext) {
        super(sdkContext);
    }

    public ZXYBConnectType getConnectType() {
        return connectType;
    }

    public void setConnectType(ZXYBConnectType connectType) {
        this.connectType = connectType;
    }

    public ZXYBConnectStatus getConnectStatus() {
        return connectStatus;
    }

    public List<a> getRecentBleDevices() {
        return recentBleDevices;
    }

    public Observable<Boolean> getObservableOfScanStatus() {
        return scanStatusSubject;
    }

    public Observable<a> getObservableOfScanDevice() {
        return scanDeviceSubject;
    }

    public Observable<ZXYBConnectStatus> getObservableOfConnectStatus() {
        return connectStatusSubject;
    }

    /**
     * Opens the board's library once; a Bluetooth board is then scanned for.
     */
    public void initZXYB(Context context) {
        if (client == null) {
            client = new ZXYBClient(context, listener);
        }
        if (connectType == ZXYBConnectType.TYPE_BLE) {
            client.scan();
        }
    }

    /**
     * Connects the board on the USB or serial port.
     */
    public void connectZXYB() {
        initZXYB(getLPSDKContext().getContext());
        client.connect();
    }

    /**
     * Connects a Bluetooth board that a scan found.
     */
    public void connectZXYB(a device) {
        client.connect(device.getAddress());
    }

    /**
     * true wakes the board up, false puts it to sleep.
     */
    public void setWorkState(boolean working) {
        client.setWorkState(working);
    }

    public void closeZXYB() {
        client.close();
    }
}
