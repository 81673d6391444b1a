/*
 * The constructor keeps an adapter only when the device has Bluetooth LE. connect closes any
 * earlier GATT connection, saves the device address for connectPreviousDevice and opens a new
 * connection with mGattCallback. The callback then drives the rest on a Bluetooth thread: on
 * connection it sets the flag and discovers services, after discovery it turns on heart rate
 * notifications, and each notified value is parsed and passed to every data listener. mGatt,
 * mDeviceName and mConnected are guarded by the holder's lock, while the copy-on-write listener
 * lists can change during a dispatch.
 */
package com.normetia.viewranger.android.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.normetia.viewranger.android.sensors.controls.VRSensor;
import com.normetia.viewranger.android.sensors.controls.VRSensorValue;
import com.normetia.viewranger.android.sensors.controls.VRSensors;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the connection to one Bluetooth LE sensor (a heart rate belt): connects to the device the
 * user picked in VRDeviceScanActivity, or again to the last one, and hands its values and its
 * connection state to the listeners.
 */
public class VRSensorsHolder
{
	private static final String PREFS = "VRSensorsPrefs";
	private static final String PREF_DEVICE_ADDRESS = "deviceAddress";

	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	/**
	 * Copy-on-write lists let listeners be added or removed from any thread, even while a dispatch
	 * loop is iterating over them.
	 */
	private final List<VRBLEDataListener> mDataListeners = new CopyOnWriteArrayList<VRBLEDataListener>();
	private final List<VRBLEStatusListener> mStatusListeners = new CopyOnWriteArrayList<VRBLEStatusListener>();

	private BluetoothGatt mGatt;
	private String mDeviceName;
	private boolean mConnected;

	public VRSensorsHolder(Context context)
	{
		// The holder keeps only the application context, never an activity.
		mContext = context.getApplicationContext();
		BluetoothAdapter adapter = null;
		if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null)
				adapter = manager.getAdapter();
		}
		// The adapter is null without Bluetooth LE; connect and connectPreviousDevice both return
		// false in that case.
		mAdapter = adapter;
	}

	/**
	 * True when the device has Bluetooth LE.
	 */
	public boolean isInitialise()
	{
		return mAdapter != null;
	}

	public synchronized boolean isConnected()
	{
		return mConnected;
	}

	public synchronized String getNameDeviceConnected()
	{
		// The name is kept after a disconnect but reported only while connected.
		return mConnected ? mDeviceName : null;
	}

	public BluetoothAdapter getAdapter()
	{
		return mAdapter;
	}

	public void addBLEDataListener(VRBLEDataListener listener)
	{
		// The contains check keeps each listener in the list once, so it is not called twice per
		// value.
		if (!mDataListeners.contains(listener))
			mDataListeners.add(listener);
	}

	public void removeBLEDataListener(VRBLEDataListener listener)
	{
		mDataListeners.remove(listener);
	}

	public void addBLEStatusListener(VRBLEStatusListener listener)
	{
		if (!mStatusListeners.contains(listener))
			mStatusListeners.add(listener);
	}

	public void removeBLEStatusListener(VRBLEStatusListener listener)
	{
		mStatusListeners.remove(listener);
	}

	/**
	 * Connects to the device and remembers it for connectPreviousDevice.
	 */
	public synchronized boolean connect(BluetoothDevice device)
	{
		if (mAdapter == null || device == null)
			return false;
		// Any earlier connection is closed first, so at most one GATT connection is open; if one
		// was connected, status listeners hear false.
		disconnect();
		mDeviceName = device.getName() != null ? device.getName() : device.getAddress();
		// The address is saved before the connection is known to succeed.
		prefs().edit().putString(PREF_DEVICE_ADDRESS, device.getAddress()).apply();
		// With autoConnect false this is a direct connection attempt. The outcome arrives later in
		// onConnectionStateChange, so true means only that the attempt started.
		mGatt = device.connectGatt(mContext, false, mGattCallback);
		return mGatt != null;
	}

	/**
	 * Connects again to the last device the user picked.
	 *
	 * @return false when there is none, or Bluetooth is off.
	 */
	public synchronized boolean connectPreviousDevice()
	{
		if (mAdapter == null || !mAdapter.isEnabled())
			return false;
		String address = prefs().getString(PREF_DEVICE_ADDRESS, null);
		// getRemoteDevice throws on a malformed address, so the stored string is checked first.
		if (address == null || !BluetoothAdapter.checkBluetoothAddress(address))
			return false;
		return connect(mAdapter.getRemoteDevice(address));
	}

	public synchronized void disconnect()
	{
		if (mGatt != null)
		{
			mGatt.disconnect();
			// mGatt set to null marks that no connection is open, which is what the next connect
			// checks.
			mGatt.close();
			mGatt = null;
		}
		// The flag is always cleared here, but listeners are told only if it was set.
		setConnected(false);
	}

	private SharedPreferences prefs()
	{
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private void setConnected(boolean connected)
	{
		boolean changed;
		synchronized (this)
		{
			// The flag is swapped under the lock, and listeners are called after it is released.
			// When this is reached from disconnect, the lock is still held, because disconnect is
			// synchronized.
			changed = mConnected != connected;
			mConnected = connected;
		}
		if (changed)
		{
			for (VRBLEStatusListener listener : mStatusListeners)
				listener.statusUpdate(connected);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				setConnected(true);
				// Discovery starts only once connected; its result comes in onServicesDiscovered.
				gatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				setConnected(false);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (status != BluetoothGatt.GATT_SUCCESS)
				return;
			// The sensor is chosen from the services the device offers; with no match, nothing is
			// subscribed.
			VRSensor<?> sensor = VRSensors.getHRSensorFromServiceList(gatt.getServices());
			if (sensor == null)
				return;
			BluetoothGattService service = gatt.getService(UUID.fromString(sensor.getServiceUUID()));
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(sensor.getCharacteristicUUID()));
			if (characteristic == null)
				return;
			// This only enables local delivery; the sensor starts sending once the client
			// configuration descriptor is written with ENABLE_NOTIFICATION_VALUE.
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(VRSensor.CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null)
			{
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// The sensor is looked up by the UUID of the changed characteristic's service; an
			// unknown service or an unparsable value is dropped.
			VRSensor<?> sensor = VRSensors.getSensor(characteristic.getService().getUuid().toString());
			if (sensor == null)
				return;
			VRSensorValue value = sensor.parse(characteristic);
			if (value == null)
				return;
			// Every data listener receives the same value object, on the Bluetooth thread.
			for (VRBLEDataListener listener : mDataListeners)
				listener.dataUpdate(value);
		}
	};
}
