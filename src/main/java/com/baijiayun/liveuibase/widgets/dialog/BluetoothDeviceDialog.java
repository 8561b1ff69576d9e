/*
 * Shows the given devices in a list dialog and passes the chosen one to the live room's view model
 * to connect. setData replaces the list, and refresh copies it into the adapter as one row per
 * device. A clicked row's position is used as an index back into that same list, so the rows must
 * follow the list's order.
 */
package com.baijiayun.liveuibase.widgets.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.liveuibase.R;
import com.zxyb.zxybbaselib.c.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth writing boards given by setData; choosing one connects it and closes the list.
 */
public class BluetoothDeviceDialog extends DialogFragment {

    private final LiveRoom liveRoom;
    private List<a> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public BluetoothDeviceDialog(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    public BluetoothDeviceDialog setData(List<a> devices) {
        this.devices = devices;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.base_dialog_bluetooth_device, container, false);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            liveRoom.getZxybvm().connectZXYB(devices.get(position));
            dismiss();
        });
        refresh();
        return list;
    }

    /**
     * Shows the devices of the list given by setData as they are now.
     */
    public void refresh() {
        // Before onCreateView there is no adapter, so this returns at once; onCreateView calls
        // refresh itself, so a list given earlier still shows.
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (a device : devices) {
            // A device whose name is null is shown by its address.
            adapter.add(device.getName() != null ? device.getName() : device.getAddress());
        }
    }
}
