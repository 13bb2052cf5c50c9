/*
 * Stand-in for the old hidden HID-host profile proxy android.bluetooth.BluetoothInputDevice, which
 * SDK 35 no longer has. It is not the platform's code: it only remembers the devices it was asked
 * to connect and answers the BluetoothProfile queries from them, so that SppControlService can
 * run. A test hands it in as the adapter's profile proxy for INPUT_DEVICE.
 */
package android.bluetooth;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public final class BluetoothInputDevice implements BluetoothProfile {

	/** The profile number the service asks the adapter for. */
	public static final int INPUT_DEVICE = 4;

	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	public boolean connect(BluetoothDevice device) {
		if (device == null) {
			return false;
		}
		if (!devices.contains(device)) {
			devices.add(device);
		}
		return true;
	}

	@Override
	public List<BluetoothDevice> getConnectedDevices() {
		return new ArrayList<BluetoothDevice>(devices);
	}

	@Override
	public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
		List<BluetoothDevice> matching = new ArrayList<BluetoothDevice>();
		for (BluetoothDevice device : devices) {
			for (int state : states) {
				if (state == getConnectionState(device)) {
					matching.add(device);
					break;
				}
			}
		}
		return matching;
	}

	@Override
	public int getConnectionState(BluetoothDevice device) {
		return devices.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
	}

	@Override
	public void onServiceConnected(IBinder service) {
	}

	@Override
	public void onServiceDisconnected() {
	}

	@Override
	public BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}
}
