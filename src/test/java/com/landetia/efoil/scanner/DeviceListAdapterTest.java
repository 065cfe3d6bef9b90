package com.landetia.efoil.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landetia.efoil.R;
import com.landetia.efoil.firmware.BleUtilities;
import com.landetia.efoil.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {

  private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

  /**
   * Renders a fresh row with no recycled view and returns its text. An id of 0 means the row
   * itself is the TextView, as with headers and the placeholder.
   */
  private String text(DeviceListAdapter adapter, int position, int id) {
    View row = adapter.getView(position, null, parent);
    return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
  }

  @Test public void bondedAndScannedDevicesFillTheirSections() {
    DeviceListAdapter adapter = new DeviceListAdapter(RuntimeEnvironment.getApplication());
    BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
    shadowOf(bonded).setName("Old Board");
    adapter.setBonded(Collections.singleton(bonded));
    adapter.addResults(Arrays.asList(
        new DeviceStandIn("00:11:22:33:44:02", "Foil", BleUtilities.CUSTOM_CHARACTERISTIC_UUID, null).scanResult(-60),
        new DeviceStandIn("00:11:22:33:44:03", null, BleUtilities.CUSTOM_SERVICE_UUID, null).scanResult(20)));

    // Five rows: the bonded header, Old Board, the available header, Foil, and the unnamed device.
    assertEquals(5, adapter.getCount());
    assertEquals("Bonded devices", text(adapter, 0, 0));
    assertEquals("Available devices", text(adapter, 2, 0));
    assertEquals("Old Board", text(adapter, 1, R.id.name));
    // The bonded row has no scan RSSI, so its signal icon is hidden.
    assertEquals(View.GONE, adapter.getView(1, null, parent).findViewById(R.id.rssi).getVisibility());
    assertEquals("Foil", text(adapter, 3, R.id.name));
    assertEquals("00:11:22:33:44:02", text(adapter, 3, R.id.address));
    // An RSSI of -60 must map to drawable level 45, while 20, above any real reading, gives 100 on
    // the adapter's scale.
    assertEquals(45, ((ImageView) adapter.getView(3, null, parent).findViewById(R.id.rssi)).getDrawable().getLevel());
    // A scan result without a name falls back to this label.
    assertEquals("Unknown device", text(adapter, 4, R.id.name));
    assertEquals(100, ((ImageView) adapter.getView(4, null, parent).findViewById(R.id.rssi)).getDrawable().getLevel());
    assertEquals(Arrays.asList(0, 1, 0, 1, 1), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1),
        adapter.getItemViewType(2), adapter.getItemViewType(3), adapter.getItemViewType(4)));

    // Clearing drops the scanned rows but keeps their header and adds one type-2 placeholder, so
    // the count is 2 + 1 + 1 = 4.
    adapter.clearAvailable();
    assertEquals(4, adapter.getCount());
    assertEquals(2, adapter.getItemViewType(3));
    assertEquals("No devices found yet.", text(adapter, 3, 0));
  }
}
