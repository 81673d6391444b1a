/*
 * onResume starts a low-latency scan filtered on the heart rate service UUID, and onPause or a tap
 * stops it. Scan results arrive on a Bluetooth thread and are posted to the UI thread. There each
 * device is added once to mDevices and its label to mAdapter in the same order, so a list position
 * also indexes the device. A tap hands that device to VRSensorsHolder.connect and closes the
 * screen.
 */
package com.normetia.viewranger.android.sensors;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.sensors.controls.VR_HRSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the Bluetooth LE heart rate sensors around; tapping one connects to it (and makes it the
 * device connectPreviousDevice uses) and closes the screen.
 */
public class VRDeviceScanActivity extends Activity
{
	/**
	 * This list stays parallel to mAdapter, so the entry at index i is the device shown at row i.
	 */
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mAdapter;
	private BluetoothLeScanner mScanner;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The scan is stopped before connecting, and stopScan clears mScanner, so the
				// later onPause call does nothing.
				stopScan();
				VRSensorsHolder holder = VRApplication.getApp().getSensorsHolder();
				if (holder != null)
					holder.connect(mDevices.get(position));
				finish();
			}
		});
		setContentView(list);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		VRSensorsHolder holder = VRApplication.getApp().getSensorsHolder();
		BluetoothAdapter adapter = holder != null ? holder.getAdapter() : null;
		// With no holder, no Bluetooth LE adapter, or Bluetooth turned off, there is nothing to
		// scan and the screen closes.
		if (adapter == null || !adapter.isEnabled())
		{
			finish();
			return;
		}
		mScanner = adapter.getBluetoothLeScanner();
		// With no scanner the screen stays open with an empty list.
		if (mScanner == null)
			return;
		ScanFilter filter = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString(VR_HRSensor.HEART_RATE_SERVICE)).build();
		try
		{
			mScanner.startScan(Collections.singletonList(filter),
					new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
		}
		catch (SecurityException e)
		{
			// Without the Bluetooth scan permission there is nothing to list.
			mScanner = null;
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		// Each pause stops the scan and each resume starts a new one, so scanning runs only while
		// the screen is in front.
		stopScan();
		super.onPause();
	}

	private void stopScan()
	{
		if (mScanner != null)
		{
			mScanner.stopScan(mScanCallback);
			mScanner = null;
		}
	}

	private final ScanCallback mScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, final ScanResult result)
		{
			// All changes to mDevices and mAdapter happen on the UI thread, so the two stay in
			// step.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					BluetoothDevice device = result.getDevice();
					// A device advertises over and over, so repeated results for it are skipped;
					// the label falls back to the address when the device has no name.
					if (mDevices.contains(device))
						return;
					mDevices.add(device);
					mAdapter.add(device.getName() != null ? device.getName() : device.getAddress());
				}
			});
		}
	};
}
