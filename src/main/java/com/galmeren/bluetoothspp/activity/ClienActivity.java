/*
 * Runs the client screen that lists paired, discovered and connected Bluetooth devices and starts
 * a connection to a chosen car-class device through a service. onCreate registers a receiver and
 * builds the views. checkBluetooth then either asks to turn Bluetooth on or checks connected
 * profiles, fills the list through addDevice and calls autoConnect. Rows are HashMaps in
 * deviceList keyed by dev_address. Connection broadcasts set sppConnected, move the server row and
 * close connectDialog, while the CommonData object holds the connecting flag, target and server
 * details.
 */
package com.galmeren.bluetoothspp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.common.CommonData;
import com.galmeren.bluetoothspp.common.ToastHelper;
import com.galmeren.bluetoothspp.rewrite.MenuItem;
import com.galmeren.bluetoothspp.rewrite.MenuItemListener;
import com.galmeren.bluetoothspp.rewrite.OnSwitchChangedListener;
import com.galmeren.bluetoothspp.rewrite.PopupMenu;
import com.galmeren.bluetoothspp.rewrite.SlideSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * EN: Client Activity lets the user pick a Bluetooth device and connect to it in client mode.
 * <br> <br>
 * ZH-TW: 介面(Activity)名稱 - ClienActivity<br>
 * ZH-TW: 功能描述：使用者可透過該客戶端模式來進行配對藍芽設備<br>
 */
public class ClienActivity extends Activity implements View.OnTouchListener, AdapterView.OnItemClickListener, OnSwitchChangedListener, MenuItemListener {

    // UI Component controllers.
    private ImageButton                 scanButton, overflowButton;
    private ListView                    deviceListView;
    private PopupMenu                   menu;
    SlideSwitch                         btSwitch;
    
    // Bluetooth adapter, service intent and the device list.
    BluetoothAdapter                    bluetoothAdapter;
    private Intent                      serviceIntent;
    /**
     * Each row is a HashMap with dev_img, dev_name and dev_address shown by deviceAdapter, plus
     * dev_type (CAR or OTHER) read by onItemClick; addresses are unique across rows because
     * addDevice skips addresses already listed.
     */
    ArrayList                           deviceList;
    SimpleAdapter                       deviceAdapter;
    
    // Global Broadcast Receiver.
    private com.galmeren.bluetoothspp.activity.ClienActivityReceiver receiver;
    private IntentFilter                filter;
    
    // Shared Preference (PREFS) as global initialised variables.
    private SharedPreferences           prefs;
    SharedPreferences.Editor            prefsEditor;
    
    // Global variables that are initialised manually.
    private boolean                     bluetoothEnabled    = false;
    /**
     * Set by the SPP_CONNECTED broadcast and by ClientProfileListener; autoConnect connects only
     * while this is true.
     */
    boolean                             sppConnected        = false;
    /**
     * Filled by onItemClick from the tapped row and read by DeviceMatchClickListener and
     * AutoConnectChoiceListener.
     */
    Object                              selectedAddress;
    private Object                      selectedName;
    
    // Special variables for generating the "Auto Connect" component.
    private boolean[]                   checkedItems;
    private static final String[]       optionLabels        = { "應用啟動時自動連接" };
    
    // Progression dialogs and general toaster function.
    ProgressDialog                      searchDialog, connectDialog;
    AlertDialog                         dialog;
    ToastHelper                         toaster;
    
    // Global Broadcast Receiver.
    private final class ClienActivityReceiver extends BroadcastReceiver {
        
        /**
         * Handles the discovery, connection and adapter-state broadcasts registered in onCreate,
         * updating deviceList and the dialogs.
         */
        Activity activity;
        
        public ClienActivityReceiver(Activity act) {
            activity = act;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            // Device Discovery Actions.
            if (action.equals("android.bluetooth.adapter.action.DISCOVERY_STARTED")) {
                searchDialog.show();

            } else if (action.equals("android.bluetooth.device.action.FOUND")) {
                // Devices found by a scan get status 1, the unpaired icon; an address already
                // listed, such as a bonded one, keeps its existing row.
                addDevice(intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE"), 1);

            } else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
                searchDialog.cancel();
                // A pending auto-connect is tried again each time a scan ends.
                autoConnect();
                
            // Device Pairing Actions.
            } else if (action.equals("com.galmeren.bluetoothspp.activity.ClienActivity.BT_CONNECTED")) {
                sppConnected = false;
                updateConnectionList(true);

            } else if (action.equals("com.galmeren.bluetoothspp.activity.ClienActivity.BT_DISCONNECTED")) {
                sppConnected = false;
                updateConnectionList(false);
            
            } else if (action.equals("com.galmeren.bluetoothspp.activity.ClienActivity.SPP_CONNECTED")) {
                // Closes the dialog opened by connectToDevice and moves the server row to the top
                // with a connected icon.
                sppConnected = true;
                connectDialog.dismiss();
                updateConnectionList(true);
                toaster.show("藍牙連接成功！", Toast.LENGTH_SHORT);

            } else if (action.equals("com.galmeren.bluetoothspp.activity.ClienActivity.SPP_CONN_FAILED")) {
                // A failed SPP attempt closes the connecting dialog and leaves the list as it is.
                sppConnected = false;
                connectDialog.cancel();
                toaster.show("藍牙配對失敗！", Toast.LENGTH_LONG);

            } else if (action.equals("com.galmeren.bluetoothspp.activity.StartActivity.COMMUNICATION_FAILED")) {
                sppConnected = false;
                toaster.show("藍牙通訊失敗！", Toast.LENGTH_LONG);
                // With sppConnected now false, autoConnect cannot connect; if an auto-connect is
                // still pending it ends in ServerActivity.
                autoConnect();
            
            // Bluetooth turning on / turning off broadcasts.
            } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // -1 is the fallback when the extra is missing. Only state 12 (on) is handled: it
                // re-adds bonded devices, and addDevice drops any that are already listed.
                switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1)) {
                    case BluetoothAdapter.STATE_ON:
                        addBondedDevices();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        Log.i("ClienActivity", "onCreate");
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.client);
        
        // The translucent status and navigation bar flags are requested only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        
        toaster = new ToastHelper(this);

        // General variables for Bluetooth SPP usage.
        app = (CommonData) getApplication();
        // connectToDevice later starts whatever service intent the application object holds.
        serviceIntent = app.getServiceIntent();
        app.setMode(2);
        
        // Announce that client mode is active.
        Intent i = new Intent();
        // Announces client mode to the SPP control service by broadcast.
        i.setAction("com.galmeren.bluetoothspp.service.SppControlService.CLIENT_MODE");
        sendBroadcast(i);
        
        // Assign Shared Preference (PREFS) storage.
        prefs = getSharedPreferences("Hdmi2WayData", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        
        // Registered before checkBluetooth, so broadcasts caused by the startup path reach the
        // receiver; onDestroy unregisters it.
        receiver = new com.galmeren.bluetoothspp.activity.ClienActivityReceiver(this);
        filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction("com.galmeren.bluetoothspp.activity.ClienActivity.BT_CONNECTED");
        filter.addAction("com.galmeren.bluetoothspp.activity.ClienActivity.BT_DISCONNECTED");
        filter.addAction("com.galmeren.bluetoothspp.activity.ClienActivity.SPP_CONNECTED");
        filter.addAction("com.galmeren.bluetoothspp.activity.ClienActivity.SPP_CONN_FAILED");
        filter.addAction("com.galmeren.bluetoothspp.activity.StartActivity.COMMUNICATION_FAILED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiver, filter);
        
        // Initialise the components and the Bluetooth device status.
        initViews();
        connectDialog = new ProgressDialog(this);
        // Must run after toaster, initViews and connectDialog, which it uses (auto-connect shows it).
        checkBluetooth();
        
        // Show the connecting dialog while a connection is being set up.
        if (app.isConnecting()) {
            connectDialog.setMessage("通信正在建立中，請稍後...");
            connectDialog.setIndeterminate(true);
            connectDialog.setCancelable(false);
            connectDialog.show();
        }
    }
    
    // A variable that stores the common data shared across all activities.
    CommonData app;
    
    protected void onStart() {
        super.onStart();
        Log.i("ClienActivity", "onStart");
    }
    
    protected void onRestart() {
        super.onRestart();
        Log.i("ClienActivity", "onRestart");
    }
    
    protected void onResume() {
        super.onResume();
        Log.i("ClienActivity", "onResume");
    }
    
    protected void onPause() {
        super.onPause();
        Log.i("ClienActivity", "onPause");
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the enable-Bluetooth request sent by checkBluetooth and by
        // onSwitchChanged.
        switch (requestCode) {
            case 1:
                // On success the switch is synced and bonded devices are listed; this path does
                // not call autoConnect.
                if (resultCode == Activity.RESULT_OK) {
                    bluetoothEnabled = true;
                    btSwitch.setStatus(true);
                    addBondedDevices();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // If the user declines, the switch stays off and the list is not changed.
                    bluetoothEnabled = false;
                    btSwitch.setStatus(false);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Sets up the views, the popup menu, the device list and the search dialog.
     */
    private void initViews() {
        
        // Assign views from the XML resources.
        scanButton      = (ImageButton)findViewById(R.id.client_scan);
        overflowButton  = (ImageButton)findViewById(R.id.client_overflow);
        deviceListView  = (ListView)findViewById(R.id.client_list);
        btSwitch        = (SlideSwitch)findViewById(R.id.client_bt_switch);
        
        // Generate the popup menu dialog's menu options.
        menu = new PopupMenu(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // deviceList has to exist before the SimpleAdapter below is built over it, because the
        // adapter displays this same list.
        deviceList = new ArrayList();
        
        // The order of the items sets the positions handled in onMenuItemClick: 0 passive mode, 1
        // settings, 2 WLAN direct, 3 about.
        menu.addItem(new MenuItem(this, "被動模式", R.drawable.ic_menu_friendslist));
        menu.addItem(new MenuItem(this, "連接設置", R.drawable.ic_menu_manage));
        menu.addItem(new MenuItem(this, "WLAN直連", R.drawable.wlan_direct_enable));
        menu.addItem(new MenuItem(this, "關於APP", R.drawable.ic_menu_info_details));
        
        // Binds each row's dev_img, dev_name and dev_address values to the icon, name and address
        // views of the row layout.
        deviceAdapter = new SimpleAdapter(this, deviceList, R.layout.client_list_item, new String [] {"dev_img", "dev_name", "dev_address"}, new int [] {R.id.client_item_type_img, R.id.client_list_dev_name, R.id.client_item_dev_addr});
        deviceListView.setAdapter(deviceAdapter);
        
        // The dialog cannot be dismissed with back or an outside touch, so the user can close it
        // early only with the cancel button, which also stops discovery.
        searchDialog = new ProgressDialog(this);
        searchDialog.setMessage("正在搜索藍牙設備...");
        searchDialog.setIndeterminate(true);
        searchDialog.setCancelable(false);
        searchDialog.setCanceledOnTouchOutside(false);
        searchDialog.setButton("取消", new CancelDiscoveryListener(this));
        
        // Assign the main handler functions.
        scanButton.setOnTouchListener(this);
        overflowButton.setOnTouchListener(this);
        deviceListView.setOnItemClickListener(this);
        deviceListView.setCacheColorHint(Color.TRANSPARENT);
        btSwitch.setOnSwitchChangedListener(this);
        menu.setMenuItemListener(this);
    }
    
    // A callback listener class that performs the canceling discovery action when the user presses the cancel button.
    private class CancelDiscoveryListener implements DialogInterface.OnClickListener {
        
        Activity activity;
        
        public CancelDiscoveryListener(Activity act) {
            activity = act;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            
            Log.i("ClienActivity", "CancelDiscoveryListener:onClick");
            
            // Closes the search dialog and stops the scan that the scan button started.
            dialog.cancel();
            bluetoothAdapter.cancelDiscovery();
        }
    }
    
    /**
     * Checks whether Bluetooth is available and turned on.
     */
    private void checkBluetooth() {
        
        // A null adapter means the device has no Bluetooth; only a toast is shown and no devices
        // are listed.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            toaster.show("藍牙不支持", Toast.LENGTH_LONG);
        } else if (!bluetoothAdapter.isEnabled()) {
            // 啟動藍牙
            Intent i = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(i, 1);
        } else {
            bluetoothEnabled = true;
            btSwitch.setStatus(true);
            // Bluetooth is already on, so devices on connected profiles are listed first, then
            // bonded devices, and then auto-connect is tried.
            checkProfilesAndConnect();
        }
    }
    
    /**
     * Adds the bonded devices to the list.
     */
    final void addBondedDevices() {
        
        // Each bonded device is added with status 0, the paired icon; devices already listed keep
        // their rows.
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice dev : bondedDevices) {
                addDevice(dev, 0);
            }
        } else {
            toaster.show("無已配對設備" + "\n" + "請先掃描藍牙設備", Toast.LENGTH_LONG);
        }
    }
    
    /**
     * Check if there are profiles in the Service, and connect to the configured auto-connect device.
     */
    @SuppressLint("NewApi")
    private void checkProfilesAndConnect() {
        
        int profile;
        // Reads the connection state of the A2DP, headset and HID host profiles.
        int conn_a2d = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int conn_hsp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        // Profile 4: input device.
        int conn_hid = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HID_HOST);
        
        // When several profiles are connected, headset is chosen over A2DP and A2DP over HID; for
        // example, a disconnected headset with a connected A2DP picks A2DP.
        if ((conn_hsp == BluetoothProfile.STATE_CONNECTED)) {
            profile = BluetoothProfile.HEADSET;
        } else if (conn_a2d == BluetoothProfile.STATE_CONNECTED) {
            profile = BluetoothProfile.A2DP;
        } else if (conn_hid == BluetoothProfile.STATE_CONNECTED) {
            profile = BluetoothProfile.HID_HOST;
        } else {
            // 0 is assigned only when no profile is connected, and that case takes the else branch
            // below, so 0 never reaches getProfileProxy.
            profile = 0;
        }
        
        if ((conn_hsp == BluetoothProfile.STATE_CONNECTED) || (conn_a2d == BluetoothProfile.STATE_CONNECTED) || (conn_hid == BluetoothProfile.STATE_CONNECTED)) {
            // The proxy answers asynchronously in ClientProfileListener, which lists the connected
            // devices and then continues with bonded devices and auto-connect.
            bluetoothAdapter.getProfileProxy(this, new com.galmeren.bluetoothspp.activity.ClientProfileListener(this), profile);
        } else {
            // With no profile connected, sppConnected is false and autoConnect cannot connect.
            sppConnected = false;
            addBondedDevices();
            autoConnect();
        }
    }
    
    // Lists the devices connected through the profile, then tries the auto connection.
    private class ClientProfileListener implements BluetoothProfile.ServiceListener {
        
        Activity activity;
        
        public ClientProfileListener(Activity act) {
            activity = act;
        }
        
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Connected devices are added first with status 3, so they keep the connected icon;
            // the bonded pass that follows skips their addresses.
            for (BluetoothDevice dev : proxy.getConnectedDevices()) {
                addDevice(dev, 3);
            }
            // A profile connection counts as connected for autoConnect.
            sppConnected = true;
            addBondedDevices();
            autoConnect();
        }
        
        @Override
        public void onServiceDisconnected(int profile) {
        }
    }
    
    // Connects to the selected device when the user confirms.
    private class DeviceMatchClickListener implements DialogInterface.OnClickListener {
        
        Activity activity;
        
        public DeviceMatchClickListener(Activity act) {
            activity = act;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Connects to the address stored by the most recent onItemClick.
            connectToDevice((String) selectedAddress);
        }
    }
    
    // Closes the dialog.
    private class NoOpClickListener implements DialogInterface.OnClickListener {
        
        Activity activity;
        
        public NoOpClickListener(Activity act) {
            activity = act;
        }
        
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }
    
    // Saves the auto-connect setting.
    private class AutoConnectChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
        
        Activity activity;
        
        public AutoConnectChoiceListener(Activity act) {
            activity = act;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
          
            Log.i("ClienActivity", "AutoConnectChoiceListener:onClick");
          
            // Each toggle is committed at once; autoConnect reads the value back and treats a
            // missing value as true.
            prefsEditor.putBoolean("IS_CONN_AUTO", isChecked).commit();
            if (checkedItems != null) {
                // optionLabels has one entry, so which can only be 0.
                checkedItems[which] = isChecked;
            }
            
            if (!isChecked) {
                // Unticking forgets the saved device; ticking saves the device last picked in the
                // list, or saves nothing if no device has been picked yet.
                prefsEditor.putString("AUTO_CONN_DEVICE", null).putString("AUTO_CONN_ADDRESS", null).commit();
            } else if ((selectedName != null) && (selectedAddress != null)) {
                prefsEditor.putString("AUTO_CONN_DEVICE", selectedName.toString()).putString("AUTO_CONN_ADDRESS", selectedAddress.toString()).commit();
            }
        }
    }
    
    /**
     * Adds a device to the list unless its address is already listed.
     */
    void addDevice(BluetoothDevice device, int dev_status) {
      
        // The linear scan by address keeps one row per device, so a device seen through a profile,
        // a bond and a scan appears once, with the icon from its first add.
        Iterator iterator = deviceList.iterator();
        HashMap map;
        
        while (iterator.hasNext()) {
            if (device.getAddress().equals(((HashMap) iterator.next()).get("dev_address"))) {
                return;
            }
        }
        
        map = new HashMap();
        
        // Wearable headsets and hands-free units become CAR rows, the only type onItemClick
        // accepts; every other class becomes OTHER.
        int deviceClass = device.getBluetoothClass().getDeviceClass();
        if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)) {
            // Any status other than 0, 1 or 3 leaves dev_img unset.
            if (dev_status == 0) {
                // Paired - Car
                map.put("dev_img", R.drawable.dev_car_paired);
            } else if (dev_status == 1) {
                // Not paired - Car
                map.put("dev_img", R.drawable.dev_car_unpaired);
            } else if (dev_status == 3) {
                // Connected - Car
                map.put("dev_img", R.drawable.dev_car_conn);
            }
            map.put("dev_type", "CAR");
        } else {
            if (dev_status == 0) {
                // Paired - Other
                map.put("dev_img", R.drawable.dev_other_paired);
            } else if (dev_status == 1) {
                // Not paired - Other
                map.put("dev_img", R.drawable.dev_other_unpaired);
            } else if (dev_status == 3) {
                // Connected - Other
                map.put("dev_img", R.drawable.dev_mobile_conn);
            }
            map.put("dev_type", "OTHER");
        }
        
        map.put("dev_name",     device.getName());
        map.put("dev_address",  device.getAddress());
        
        deviceList.add(map);
        // Redraws the list so the new row appears.
        deviceAdapter.notifyDataSetChanged();
    }
    
    /**
     * 更新連接清單
     */
    public void updateConnectionList(boolean connected) {
        
        // The server details come from the application object; the address must be non-null,
        // because equals is called on it below.
        final String serverMacAddress = app.getServerAddress();
        final String serverName       = app.getServerName();
        final int serverDeviceClass   = app.getServerDeviceClass();
        
        HashMap map = new HashMap();
        
        if (connected) {
            // Remove the device's old entry.
            int dev_pos = 0;
            Iterator iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                if (serverMacAddress.equals(((HashMap) iterator.next()).get("dev_address"))) {
                    deviceList.remove(dev_pos);
                    break;
                }
                dev_pos++;
            }
          
            // Headset, hands-free and car audio classes get the connected car icon and the CAR
            // type.
            if ((serverDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) || (serverDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) || (serverDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)) {
                map.put("dev_img",  R.drawable.dev_car_conn);
                map.put("dev_type", "CAR");
            } else {
                map.put("dev_img",  R.drawable.dev_mobile_conn);
                map.put("dev_type", "OTHER");
            }
            
            map.put("dev_name",     serverName);
            map.put("dev_address",  serverMacAddress);
            
            // The server row goes to the top, so a list A, B with B as the server becomes B, A.
            deviceList.add(0,   map);
          
        } else {
            // The server row, found by address as above, is replaced with a paired-icon entry.
            Iterator iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                if (serverMacAddress.equals(((HashMap) iterator.next()).get("dev_address"))) {
                    // Removing through the iterator keeps the iteration valid.
                    iterator.remove();
                    break;
                }
            }
            if ((serverDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) || (serverDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)) {
                map.put("dev_img",  R.drawable.dev_car_paired);
                map.put("dev_type", "CAR");
            } else {
                map.put("dev_img",  R.drawable.dev_other_paired);
                map.put("dev_type", "OTHER");
            }

            map.put("dev_name",     serverName);
            map.put("dev_address",  serverMacAddress);
            
            deviceList.add(0,   map);
        }
        // A single redraw covers both the removal and the insert.
        deviceAdapter.notifyDataSetChanged();
    }
    
    /**
     * Auto Connect function that will connect to the default device set by user automatically.
     */
    final void autoConnect() {

        // Rebuilt on every call, so the settings dialog shows the saved preference.
        checkedItems = new boolean[1];
        // Auto-connect is on when the user has never changed the setting.
        boolean isAutoConnect = prefs.getBoolean("IS_CONN_AUTO", true);
        String savedAddr = prefs.getString("AUTO_CONN_ADDRESS", null);
        checkedItems[0] = isAutoConnect;

        // Does nothing unless the application object marks an auto-connect as pending.
        if (app.isAutoConnectPending()) {
            if (isAutoConnect && (savedAddr != null) && !savedAddr.equals("")) {
                // Connects only when a link is already reported and the saved address equals the
                // current server address; that path returns with the pending flag still set.
                if (sppConnected) {
                    if (savedAddr.equals(app.getServerAddress())) {
                        connectToDevice(savedAddr);
                        return;
                        
                    } else {
                        toaster.show("自動連接失敗", Toast.LENGTH_LONG);
                    }
                } else {
                    toaster.show("藍牙未連接" + "\n" + "自動連接失敗", Toast.LENGTH_LONG);
                }
            } else {
                toaster.show("自動連接失敗！", Toast.LENGTH_SHORT);
            }
            // Every other outcome clears the pending flag, opens ServerActivity and finishes this
            // screen.
            app.setAutoConnectPending(false);
            
            Intent new_i = new Intent();
            new_i.setClass(this, ServerActivity.class);
            startActivity(new_i);
            finish();
        }
    }
    
    /**
     * Connects with the device.
     */
    void connectToDevice(String addr) {
        
        // The connecting flag and the target address are kept in the application object, so a
        // recreated ClienActivity shows this dialog again in onCreate.
        app.setConnecting(true);
        app.setTargetAddress(addr);
        
        connectDialog.setMessage("通信正在建立中，請稍後...");
        connectDialog.setIndeterminate(true);
        connectDialog.setCancelable(false);
        // Closed by the SPP_CONNECTED or SPP_CONN_FAILED broadcast handled in the receiver.
        connectDialog.show();
        
        startService(serviceIntent);
    }
    
    /**
     * Opens the WLAN Direct.
     */
    private void openWlanDirect() {
        // When no WLAN direct action is set, only a toast is shown.
        if (app.getWlanDirectAction() != null) {
            startActivity(new Intent(app.getWlanDirectAction()));
        } else {
            toaster.show("WLAN直連不可用", Toast.LENGTH_LONG);
        }
    }
    
    /**
     * Shows the connection settings dialog.
     */
    private void showSettingsDialog() {
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("設置");
        // The single option starts ticked as checkedItems says, and AutoConnectChoiceListener
        // saves each change as it happens.
        builder.setMultiChoiceItems(optionLabels, checkedItems, new AutoConnectChoiceListener(this));
        // OK only closes the dialog, because every change has already been committed.
        builder.setPositiveButton("OK", null);
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }
    
    /**
     * Shows the "About" dialog.
     */
    private void showAboutDialog() {

        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
            .setTitle("關於")
            .setMessage("應用名：Hdmi2Way" + "\n" + "版本    ：Ver" + app.getVersionName() + "\n" + "所有權：Example Studio" + "\n")
        .create();
        dialog.show();
    }
    
    /**
     * Scan the Bluetooth devices for pairing.
     */
    private void onScanTouch(MotionEvent event) {
      
        // A press swaps in the pressed image; a release restores the normal image and starts
        // discovery only while Bluetooth is on, with progress coming back through the receiver.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scanButton.setBackgroundResource(R.drawable.client_scan_press);
          
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            scanButton.setBackgroundResource(R.drawable.client_scan_normal);
            if (bluetoothEnabled) {
                bluetoothAdapter.startDiscovery();
            }
        }
    }
    
    /**
     * Shows the popup menu when the overflow button is released.
     */
    private void onOverflowTouch(View view, MotionEvent event) {
      
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            overflowButton.setBackgroundResource(R.drawable.overflow_press);
          
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            overflowButton.setBackgroundResource(R.drawable.overflow_normal);
            // The popup menu is anchored to the overflow button.
            menu.show(view);
        }
    }
    
    /**
     * Define "TouchAction" to capture touch events.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
      
        switch (view.getId()) {
            case R.id.client_scan:
                onScanTouch(event);
                break;
                    
            case R.id.client_overflow:
                onOverflowTouch(view, event);
                break;
                
            default:
                break;
        }
        // Returning false leaves the touch event unconsumed.
        return false;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only CAR rows can be connected; any other row gets a toast.
        if (!((HashMap) deviceList.get(position)).get("dev_type").equals("CAR")) {
            toaster.show("選擇設備不合法" + "\n" + "請重新選擇", Toast.LENGTH_SHORT);
        } else {
            // Stored for the connect dialog and for the auto-connect setting.
            selectedName     = ((HashMap) deviceList.get(position)).get("dev_name");
            selectedAddress  = ((HashMap) deviceList.get(position)).get("dev_address");
            
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("連接");
            builder.setMessage("設備名稱：" + selectedName + "\n" + "藍牙地址：" + selectedAddress);
            builder.setPositiveButton("連接", new com.galmeren.bluetoothspp.activity.DeviceMatchClickListener(this));
            builder.setNegativeButton("取消", new NoOpClickListener(this));
            builder.show();
        }
    }
    
    /**
     * Turns Bluetooth off, or asks to turn it on, when the switch changes.
     */
    @Override
    public void onSwitchChanged(SlideSwitch btSwitch, int btStat) {

        // 0 turns the adapter off directly and leaves the list as it is; 1 asks the system, and
        // the answer returns in onActivityResult.
        if (btStat == 0) {
            bluetoothEnabled = false;
            bluetoothAdapter.disable();
        } else if (btStat == 1) {
            Intent i = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(i, 1);
        }
    }
    
    @Override
    public void onMenuItemClick(MenuItem item, int pos) {
      
        Intent newIntent;
        
        switch (pos) {
            case 0: // Passive Mode
                newIntent = new Intent();
                // Switches to ServerActivity and finishes this screen, as autoConnect does when it
                // cannot connect.
                newIntent.setClass(this, ServerActivity.class);
                startActivity(newIntent);
                finish();
                break;
                
            case 1: // Bluetooth Connection Settings
                showSettingsDialog();
                break;
                
            case 2:
                // WLAN Direct Settings
                openWlanDirect();
                break;
            
            case 3: // About APP
                showAboutDialog();
                break;
                
            default:
              break;
        }
    }

    protected void onDestroy() {
        // A running scan is stopped so that it does not continue after the screen is gone.
        if ((bluetoothAdapter != null) && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if ((dialog != null) && dialog.isShowing()) {
            dialog.cancel();
        }
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
        Log.i("ClienActivity", "onDestroy");
    }

    /**
     * Sends the user to the home screen when the Back key is pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean result;
        
        // Back opens the home screen instead of finishing this activity, and returning true keeps
        // the default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory("android.intent.category.HOME");
            startActivity(intent);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
}
