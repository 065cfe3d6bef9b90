/*
 * ListView adapter for Bluetooth devices in two sections: bonded devices supplied by setBonded,
 * and devices added from scan results. Each section starts with a title row. The bonded section is
 * left out entirely when it is empty. The available section shows a single empty-state row when no
 * device has been found. getCount, getItem and getItemViewType share this position layout and must
 * stay in agreement. getView picks one of three row layouts by view type. Every public method that
 * changes a list ends with notifyDataSetChanged.
 */
package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landetia.efoil.R;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceListAdapter extends BaseAdapter {

    private static final String TAG = "DeviceListAdapter";
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_DEVICE = 1;
    private static final int TYPE_EMPTY = 2;
    /**
     * setBonded appends to this list without clearing it, and clearAvailable never touches it.
     */
    private final ArrayList<ExtendedBluetoothDevice> bondedDevices = new ArrayList<>();
    private final ArrayList<ExtendedBluetoothDevice> availableDevices = new ArrayList<>();
    private final Context context;

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Bonded devices are searched first. A scan result whose address belongs to a bonded device
     * therefore updates that entry instead of adding a second row.
     */
    private ExtendedBluetoothDevice findDevice(ScanResult scanResult) {
        for (ExtendedBluetoothDevice device : bondedDevices) {
            if (device.matches(scanResult)) {
                return device;
            }
        }
        for (ExtendedBluetoothDevice device : availableDevices) {
            if (device.matches(scanResult)) {
                return device;
            }
        }
        return null;
    }

    /**
     * A result with an unknown address is appended to the available list, and a known one is
     * updated in place. The second findDevice call only feeds the log line.
     */
    private void addOrUpdate(ScanResult result) {
        Log.i(TAG, "result: " + result);
        final ExtendedBluetoothDevice device = findDevice(result);
        if (device == null) {
            ExtendedBluetoothDevice newDevice = new ExtendedBluetoothDevice(result);
            availableDevices.add(newDevice);
            Log.i(TAG, "newDevice: " + newDevice);
        } else {
            device.update(result);
        }
        Log.i(TAG, "device: " + findDevice(result));
    }

    public void setBonded(Set<BluetoothDevice> devices) {
        for (BluetoothDevice it : devices) {
            bondedDevices.add(new ExtendedBluetoothDevice(it));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 2 bonded and 0 available gives 3 + 2 = 5 rows (title, two devices, title, empty
        // row). 0 bonded and 3 available gives only 4 rows, because a bonded section holding just
        // its title is dropped.
        final int bondedSection = 1 + getBondedCount();
        // title plus "not available" row when nothing was found
        final int availableSection = availableDevices.isEmpty() ? 2 : 1 + getAvailableCount();
        if (bondedSection == 1) {
            return availableSection;
        }
        return bondedSection + availableSection;
    }

    @Override
    public Object getItem(int position) {
        // Title rows return a string resource id as an Integer, and device rows return the
        // ExtendedBluetoothDevice. With 2 bonded devices NOT_BONDED is 3: positions 1 and 2 are
        // bonded devices, 3 is the second title, and position p from 4 on maps to available index
        // p - 4. The empty-state row has no entry here, so this must not be called for it; getView
        // does not call it for that row.
        final int NOT_BONDED = 1 + bondedDevices.size();
        if (bondedDevices.isEmpty()) {
            if (position == 0) {
                return R.string.scanner_subtitle_not_bonded;
            }
            return availableDevices.get(position - 1);
        }
        if (position == 0) {
            return R.string.scanner_subtitle_bonded;
        }
        if (position < NOT_BONDED) {
            return bondedDevices.get(position - 1);
        }
        if (position == NOT_BONDED) {
            return R.string.scanner_subtitle_not_bonded;
        }
        return availableDevices.get(position - NOT_BONDED - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always a title. Position 1 + bonded count is the second title only when
        // bonded devices exist. The last row is the empty-state row only when no device was found.
        if (position == 0) {
            return TYPE_TITLE;
        }
        if (!bondedDevices.isEmpty() && position == 1 + bondedDevices.size()) {
            return TYPE_TITLE;
        }
        if (position == getCount() - 1 && availableDevices.isEmpty()) {
            return TYPE_EMPTY;
        }
        return TYPE_DEVICE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only device rows are clickable. Together with areAllItemsEnabled returning false, this
        // keeps title and empty-state rows from being selected.
        return getItemViewType(position) == TYPE_DEVICE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final LayoutInflater inflater = LayoutInflater.from(context);
        final int type = getItemViewType(position);

        switch (type) {
            case TYPE_TITLE:
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_title, parent, false);
                }
                ((TextView) view).setText((Integer) getItem(position));
                break;
            case TYPE_DEVICE:
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_row, parent, false);
                    final ViewHolder holder = new ViewHolder();
                    holder.nameView = view.findViewById(R.id.name);
                    holder.addressView = view.findViewById(R.id.address);
                    holder.rssiView = view.findViewById(R.id.rssi);
                    view.setTag(holder);
                }

                final ExtendedBluetoothDevice device = (ExtendedBluetoothDevice) getItem(position);
                final ViewHolder holder = (ViewHolder) view.getTag();
                final String name = device.name;
                holder.nameView.setText(name != null ? name : context.getString(R.string.not_available));
                holder.addressView.setText(device.device.getAddress());

                // A bonded device that has not appeared in a scan still holds NO_RSSI from its
                // constructor, so its signal icon is hidden.
                if (device.bonded && device.rssi == ExtendedBluetoothDevice.NO_RSSI) {
                    holder.rssiView.setVisibility(View.GONE);
                } else {
                    // Maps RSSI from -127..20 dBm onto levels 0..100. For example, -60 gives
                    // (int)(100 * 67 / 147) = 45.
                    final int rssiPercent = (int) (100.0f * (127.0f + device.rssi) / (127.0f + 20.0f));
                    holder.rssiView.setImageLevel(rssiPercent);
                    holder.rssiView.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_EMPTY:
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_empty, parent, false);
                }
                break;
        }
        return view;
    }

    public void addResults(List<ScanResult> results) {
        for (ScanResult it : results) {
            addOrUpdate(it);
        }
        notifyDataSetChanged();
    }

    public int getBondedCount() {
        return bondedDevices.size();
    }

    public int getAvailableCount() {
        return availableDevices.size();
    }

    public void addResult(ScanResult result) {
        addOrUpdate(result);
        notifyDataSetChanged();
    }

    public void clearAvailable() {
        availableDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Stored as the row's tag so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        private ImageView rssiView;
        private TextView nameView;
        private TextView addressView;
    }
}
