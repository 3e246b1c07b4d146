/*
 * Shows how many devices are connected to the current Wi-Fi and lists them, using a list of
 * OnlineDeviceInfo passed in the intent as a Serializable extra. onCreate sets the layout, finds
 * the views, reads the list and hands it to a DeviceAdapter. The base class init hooks are left
 * empty.
 */
package com.sysaren.linkme.app.w.ui.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.ui.test.adapter.DeviceAdapter;
import com.sysaren.linkme.app.w.ui.test.entity.OnlineDeviceInfo;
import com.sysaren.linkme.lib.widget.activity.BasicActivity;

import java.util.List;

public class OnlineDevicesActivity extends BasicActivity implements View.OnClickListener {

	private ImageView backButton;
	private TextView titleText;
	private ListView devicesList;
	private DeviceAdapter devicesAdapter;
	private List<OnlineDeviceInfo> devices;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_device_activity);
		navigationBar.setVisibility(View.GONE);
		// Views must be found and the adapter created before showDevices uses them.
		initViews();
		devices = readDevicesFromIntent();
		showDevices(devices);
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.btn_title_back_security);
		titleText = (TextView) findViewById(R.id.tv_online_device_title);
		devicesList = (ListView) findViewById(R.id.lv_online);
		backButton.setOnClickListener(this);
		devicesAdapter = new DeviceAdapter(this);
	}

	private void showDevices(List<OnlineDeviceInfo> devices) {
		// A null list and an empty list are handled alike: the title shows 0, the list view is
		// hidden and the adapter is never attached.
		if (devices == null || devices.size() <= 0) {
			titleText.setText("有0台设备连接此WiFi");
			devicesList.setVisibility(View.GONE);
		} else {
			titleText.setText("有" + devices.size() + "台设备连接此WiFi");
			devicesAdapter.setDevices(devices);
			devicesList.setVisibility(View.VISIBLE);
			devicesList.setAdapter(devicesAdapter);
		}
	}
	
	private List<OnlineDeviceInfo> readDevicesFromIntent() {
		List<OnlineDeviceInfo> deviceList = null;
		Intent intent = getIntent();
		if (intent != null) {
			// An unchecked cast: the "tag_online_devices" extra must hold a List of
			// OnlineDeviceInfo. A missing extra yields null.
			deviceList = (List<OnlineDeviceInfo>) intent.getSerializableExtra("tag_online_devices");
		}
		return deviceList;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back_security:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void initComp() {
		
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void initListener() {
		
	}
}
