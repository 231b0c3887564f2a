/*
 * Lets the user patch a motor controller firmware image, bundled as a raw resource, and upload it
 * over BLE. onCreate wires the assistance controls and calls InitBluetooth, which checks
 * permission, BLE support and adapter state, then scans for the service UUID. A scan result
 * connects, and service discovery subscribes to two characteristics and then enables the flash
 * button. flashQicycle reads the image into bMC, writes the chosen patches at fixed offsets and
 * calls uploadMC, which queues the image and its SHA-256 digest as framed writes. All GATT work
 * goes through the shared queue, which processQueue drains one item per completion callback, so
 * each operation starts only after the previous one has finished.
 */
package io.velnovo.free;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * One activity holds the UI, the BLE connection and the upload queue, and GATT callbacks and UI
 * handlers share its fields.
 */
public class MainActivity
	extends AppCompatActivity
{
	// goowi BLElink BLE service UUIDs: the module's own are not known here, these five are of our choosing
	public static final UUID UUID_GOOWI_BLELINK_SERVICE = UUID.fromString("7a1e0000-5b1c-4e6d-9f0a-3c2b1d4e5f60");
	public static final UUID UUID_GOOWI_BLELINK_INDICATE = UUID.fromString("7a1e0001-5b1c-4e6d-9f0a-3c2b1d4e5f60");
	public static final UUID UUID_GOOWI_BLELINK_NOTIFY = UUID.fromString("7a1e0002-5b1c-4e6d-9f0a-3c2b1d4e5f60");
	public static final UUID UUID_GOOWI_BLELINK_WRITE = UUID.fromString("7a1e0003-5b1c-4e6d-9f0a-3c2b1d4e5f60");
	public static final UUID UUID_GOOWI_BLELINK_COMMAND = UUID.fromString("7a1e0004-5b1c-4e6d-9f0a-3c2b1d4e5f60");
	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902); processQueue writes the
	 * enable value to it on each subscribed characteristic.
	 */
	public static final UUID UUID_GOOWI_BLELINK_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set from connectGatt and again on each connected state; sendData reads it to build its
	 * items, so it must be non-null before an upload is queued, and onDestroy closes it.
	 */
	public BluetoothGatt gatt;
	public BluetoothAdapter blueAdapter;
	private QiUtils utils = new QiUtils(this);

	/**
	 * A single instance, so the stopLeScan in onLeScan stops the same scan that InitBluetooth
	 * started with it.
	 */
	final BluetoothAdapter.LeScanCallback scanCallback = new DeviceScanCallback();

	/**
	 * Firmware image being patched and uploaded; flashQicycle reassigns it from the resource
	 * before applying any patch, and uploadMC hashes and sends it.
	 */
	public static byte[] bMC;
	/**
	 * Two-byte value written over code in bMC by the motor-cut option; each copy overwrites
	 * exactly two bytes.
	 */
	public final byte[] NOP = new byte[] { (byte)0x00, (byte)0xBF };

	/**
	 * One pending GATT step. type selects how processQueue uses the other fields: read and write
	 * use gatt and characteristic, write also uses writeData, notify uses writeData as the
	 * descriptor value, and callback uses only action.
	 */
	public class QueueItem
	{
		public String type = "read";
		public BluetoothGatt gatt = null;
		public BluetoothGattCharacteristic characteristic = null;
		public byte[] writeData = null;
		public Runnable action = null;

		QueueItem(String type, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] writeData, Runnable action)
		{
			this.type = type;
			this.gatt = gatt;
			this.characteristic = characteristic;
			this.writeData = writeData;
			this.action = action;
		}
	}

	/**
	 * FIFO of pending steps, filled by onServicesDiscovered and sendData and drained one item at a
	 * time by processQueue, because Android GATT handles one outstanding operation per client.
	 */
	public Queue<QueueItem> queue = new LinkedList<QueueItem>();

	private void setStatus(String status)
	{
		// The view is looked up on the calling thread, but the text is set inside runOnUiThread
		// because the scan and GATT callbacks that call this do not run on the UI thread.
		final TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
		runOnUiThread(new Runnable() { @Override public void run() { tvStatus.setText(status); }});
	}

	private void setFlashEnabled(Boolean state)
	{
		// The flash button is enabled after subscription and after an upload, and disabled on
		// disconnect; like setStatus, it moves the change onto the UI thread.
		final Button btnFlash = (Button) findViewById(R.id.btnFlash);
		runOnUiThread(new Runnable() { @Override public void run() { btnFlash.setEnabled(state); }});
	}

	class DeviceScanCallback
		implements BluetoothAdapter.LeScanCallback
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes)
		{
			// The scan was started with a service UUID filter, so the result is taken as the
			// target; scanning stops before connecting, and autoConnect true lets the system
			// reconnect this client later.
			setStatus(getResources().getString(R.string.deviceFound));
			blueAdapter.stopLeScan(scanCallback);
			gatt = device.connectGatt(MainActivity.this, true, mGattCallback);
		}
	}

	/**
	 * onClick handler of the flash button: builds the patched image from the current control
	 * values and hands it to uploadMC, which queues the BLE writes.
	 */
	public void flashQicycle(View v)
	{
		CheckBox chkAssistancePatch = (CheckBox) findViewById(R.id.chkAssistancePatch);
		CheckBox chkMotorCut = (CheckBox) findViewById(R.id.chkMotorCut);
		SeekBar sbAssistancePercentage1 = (SeekBar) findViewById(R.id.sbAssistancePercentage1);
		SeekBar sbAssistancePercentage2 = (SeekBar) findViewById(R.id.sbAssistancePercentage2);
		SeekBar sbAssistancePercentage3 = (SeekBar) findViewById(R.id.sbAssistancePercentage3);
		Switch swAssistanceRPM1 = (Switch) findViewById(R.id.swAssistanceRPM1);
		Switch swAssistanceRPM2 = (Switch) findViewById(R.id.swAssistanceRPM2);
		Switch swAssistanceRPM3 = (Switch) findViewById(R.id.swAssistanceRPM3);
		SeekBar sbAssistanceRPM1 = (SeekBar) findViewById(R.id.sbAssistanceRPM1);
		SeekBar sbAssistanceRPM2 = (SeekBar) findViewById(R.id.sbAssistanceRPM2);
		SeekBar sbAssistanceRPM3 = (SeekBar) findViewById(R.id.sbAssistanceRPM3);

		// bMC is reassigned here on every call, and all later patches write into this array.
		bMC = utils.ReadResource(R.raw.mc005019000);

		if(chkAssistancePatch.isChecked())
		{
			// Percentage bars count in steps of ten: progress 5 gives 50, matching the label set
			// in onCreate.
			int iPercentage1 = sbAssistancePercentage1.getProgress() * 10;
			int iPercentage2 = sbAssistancePercentage2.getProgress() * 10;
			int iPercentage3 = sbAssistancePercentage3.getProgress() * 10;
			// RPM values are (progress + 1) * 10, so progress 0 gives 10 and progress 2 gives 30;
			// a switched-off RPM limit is encoded as 0.
			int iRPM1 = swAssistanceRPM1.isChecked() ? (sbAssistanceRPM1.getProgress() + 1) * 10 : 0;
			int iRPM2 = swAssistanceRPM2.isChecked() ? (sbAssistanceRPM2.getProgress() + 1) * 10 : 0;
			int iRPM3 = swAssistanceRPM3.isChecked() ? (sbAssistanceRPM3.getProgress() + 1) * 10 : 0;

			// Template patch; the three percentage and RPM pairs are written into its slots below,
			// and every other byte keeps the template value.
			byte[] ASSIST_PATCH_MAIN = ARMUtils.hexToBytes("00BF00BF00BF00BF00BF00BF00BF00BF00BF00BF00BF00BF00BF00BF00BF00BF00BF00BF");
			// Each MOVdotW result is copied four bytes at a time below, so it must hold at least
			// four bytes; the first argument is 4 for every percentage and 5 for every RPM.
			byte[] ASSIST_PATCH_1_PERCENTAGE = ARMUtils.MOVdotW((byte)4, iPercentage1);
			byte[] ASSIST_PATCH_1_RPM = ARMUtils.MOVdotW((byte)5, iRPM1);
			byte[] ASSIST_PATCH_2_PERCENTAGE = ARMUtils.MOVdotW((byte)4, iPercentage2);
			byte[] ASSIST_PATCH_2_RPM = ARMUtils.MOVdotW((byte)5, iRPM2);
			byte[] ASSIST_PATCH_3_PERCENTAGE = ARMUtils.MOVdotW((byte)4, iPercentage3);
			byte[] ASSIST_PATCH_3_RPM = ARMUtils.MOVdotW((byte)5, iRPM3);

			// Slot layout: pair 1 at offsets 4 and 8, pair 2 at 16 and 20, pair 3 at 28 and 32,
			// each four bytes, so offsets 0–3, 12–15 and 24–27 keep the template and the last slot
			// ends at offset 36.
			System.arraycopy(ASSIST_PATCH_1_PERCENTAGE, 0, ASSIST_PATCH_MAIN, 4, 4);
			System.arraycopy(ASSIST_PATCH_1_RPM, 0, ASSIST_PATCH_MAIN, 8, 4);
			System.arraycopy(ASSIST_PATCH_2_PERCENTAGE, 0, ASSIST_PATCH_MAIN, 16, 4);
			System.arraycopy(ASSIST_PATCH_2_RPM, 0, ASSIST_PATCH_MAIN, 20, 4);
			System.arraycopy(ASSIST_PATCH_3_PERCENTAGE, 0, ASSIST_PATCH_MAIN, 28, 4);
			System.arraycopy(ASSIST_PATCH_3_RPM, 0, ASSIST_PATCH_MAIN, 32, 4);

			// The whole template goes to a fixed offset in bMC; the image must be at least 0x6D3A
			// plus the template length long, or arraycopy throws.
			System.arraycopy(ASSIST_PATCH_MAIN, 0, bMC, 0x6D3A, ASSIST_PATCH_MAIN.length);
		}

		if(chkMotorCut.isChecked())
		{
			// replace two instructions with NOPs
			System.arraycopy(NOP, 0, bMC, 0x703A, 2);
			// Together the two writes cover the four consecutive bytes from 0x703A to 0x703D.
			System.arraycopy(NOP, 0, bMC, 0x703C, 2);
		}

		// The button stays disabled until the completion callback queued by uploadMC enables it
		// again, so a second tap cannot queue a second upload in the meantime.
		v.setEnabled(false);

		uploadMC();
	}

	public void openDonation(View v)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/user"));
		startActivity(browserIntent);
	}

	/**
	 * Callbacks of the single GATT client; only the write completions advance the queue, and the
	 * empty ones ignore their events.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt mGatt, int status, int newState)
		{
			// On connect the gatt field is replaced with the callback's client and service
			// discovery starts, with its result arriving in onServicesDiscovered.
			if(newState == BluetoothProfile.STATE_CONNECTED)
			{
				gatt = mGatt;
				setStatus(getResources().getString(R.string.connected));
				gatt.discoverServices();
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				// A disconnect only updates the UI; the client and the queue are left as they are,
				// so autoConnect can restore the link.
				setStatus(getResources().getString(R.string.disconnected));
				setFlashEnabled(false);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt mGatt, int status)
		{
			// If discovery fails, nothing is subscribed and the flash button stays disabled.
			if(status != BluetoothGatt.GATT_SUCCESS)
			{
				return;
			}

			// add notify codes to queue
			queue.add(new QueueItem("notify", mGatt, mGatt.getService(UUID_GOOWI_BLELINK_SERVICE).getCharacteristic(UUID_GOOWI_BLELINK_INDICATE), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, null));
			// This second subscription starts only when onDescriptorWrite for the first one calls
			// processQueue.
			queue.add(new QueueItem("notify", mGatt, mGatt.getService(UUID_GOOWI_BLELINK_SERVICE).getCharacteristic(UUID_GOOWI_BLELINK_NOTIFY), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, null));

			// subscribe to notifications from the device
			processQueue();

			// This is queued after the first step has already started; the chain reaches it once
			// both descriptor writes complete, and running it enables the flash button.
			queue.add(new QueueItem("callback", null, null, null, new Runnable() { @Override public void run() {setFlashEnabled(true);} }));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// Each completed write starts the next queued item, which sends sendData's headers,
			// chunks and trailers out in order.
			processQueue();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// Descriptor writes from the notify items advance the queue the same way.
			processQueue();
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{

		}
	};

	/**
	 * Starts the head item and returns whether a GATT operation began. Later items start only from
	 * onCharacteristicWrite or onDescriptorWrite, so at most one queued operation is in flight,
	 * and an empty queue returns false.
	 */
	public boolean processQueue()
	{
		QueueItem item = queue.poll();
		if (item == null) {
			return false;
		}
		String type = item.type;
		BluetoothGattCharacteristic characteristic = item.characteristic;
		BluetoothGatt gatt = item.gatt;

		if (type == "read") {
			return gatt.readCharacteristic(characteristic);
		} else if (type == "write") {
			// The value is set on the characteristic right before the write, so this item's own
			// data is what gets sent.
			characteristic.setValue(item.writeData);
			return gatt.writeCharacteristic(characteristic);
		} else if(type == "notify") {
			// Local delivery is enabled first, and the device starts sending only after its
			// configuration descriptor has been written below.
			if(!gatt.setCharacteristicNotification(characteristic, true))
			{
				return false;
			}

			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_GOOWI_BLELINK_CONFIG);
			// A characteristic without the 0x2902 descriptor cannot be subscribed, so the item is
			// dropped and false is returned.
			if (descriptor == null) {
				return false;
			}

			if (!descriptor.setValue(item.writeData)) {
				return false;
			}

			return gatt.writeDescriptor(descriptor);
		} else if (type == "callback") {
			// A callback item performs no GATT operation, so no completion follows; the recursive
			// call starts the next item at once, and this call then returns false.
			item.action.run();
			processQueue();
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final CheckBox chkAssistancePatch = (CheckBox) findViewById(R.id.chkAssistancePatch);
		final SeekBar sbAssistancePercentage1 = (SeekBar) findViewById(R.id.sbAssistancePercentage1);
		final SeekBar sbAssistancePercentage2 = (SeekBar) findViewById(R.id.sbAssistancePercentage2);
		final SeekBar sbAssistancePercentage3 = (SeekBar) findViewById(R.id.sbAssistancePercentage3);
		final TextView tvAssistancePercentage1 = (TextView) findViewById(R.id.tvAssistancePercentage1);
		final TextView tvAssistancePercentage2 = (TextView) findViewById(R.id.tvAssistancePercentage2);
		final TextView tvAssistancePercentage3 = (TextView) findViewById(R.id.tvAssistancePercentage3);
		final SeekBar sbAssistanceRPM1 = (SeekBar) findViewById(R.id.sbAssistanceRPM1);
		final SeekBar sbAssistanceRPM2 = (SeekBar) findViewById(R.id.sbAssistanceRPM2);
		final SeekBar sbAssistanceRPM3 = (SeekBar) findViewById(R.id.sbAssistanceRPM3);
		final TextView tvAssistanceRPM1 = (TextView) findViewById(R.id.tvAssistanceRPM1);
		final TextView tvAssistanceRPM2 = (TextView) findViewById(R.id.tvAssistanceRPM2);
		final TextView tvAssistanceRPM3 = (TextView) findViewById(R.id.tvAssistanceRPM3);
		final Switch swAssistanceRPM1 = (Switch) findViewById(R.id.swAssistanceRPM1);
		final Switch swAssistanceRPM2 = (Switch) findViewById(R.id.swAssistanceRPM2);
		final Switch swAssistanceRPM3 = (Switch) findViewById(R.id.swAssistanceRPM3);

		// Percentage bars show progress * 10 with a percent sign, the same scale flashQicycle
		// uses.
		sbAssistancePercentage1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
				int iProgress = progress * 10;

				tvAssistancePercentage1.setText(String.valueOf(iProgress) + "%");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		sbAssistancePercentage2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
				int iProgress = progress * 10;

				tvAssistancePercentage2.setText(String.valueOf(iProgress) + "%");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		sbAssistancePercentage3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
				int iProgress = progress * 10;

				tvAssistancePercentage3.setText(String.valueOf(iProgress) + "%");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// RPM bars are tinted magenta in both the track and the thumb.
		sbAssistanceRPM1.getProgressDrawable().setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
		sbAssistanceRPM1.getThumb().setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);

		sbAssistanceRPM1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows (progress + 1) * 10, so the lowest position reads 10, just as
				// flashQicycle computes it.
				int iProgress = (progress + 1) * 10;

				tvAssistanceRPM1.setText(iProgress + "");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		sbAssistanceRPM2.getProgressDrawable().setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
		sbAssistanceRPM2.getThumb().setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);

		sbAssistanceRPM2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
				int iProgress = (progress + 1) * 10;

				tvAssistanceRPM2.setText(iProgress + "");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		sbAssistanceRPM3.getProgressDrawable().setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
		sbAssistanceRPM3.getThumb().setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);

		sbAssistanceRPM3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
				int iProgress = (progress + 1) * 10;

				tvAssistanceRPM3.setText(iProgress + "");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// An RPM switch enables its own bar and value label; setAssistanceEnabled applies the same
		// rule combined with the patch checkbox.
		swAssistanceRPM1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sbAssistanceRPM1.setEnabled(isChecked);
				tvAssistanceRPM1.setEnabled(isChecked);
			}
		});

		swAssistanceRPM2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sbAssistanceRPM2.setEnabled(isChecked);
				tvAssistanceRPM2.setEnabled(isChecked);
			}
		});

		swAssistanceRPM3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sbAssistanceRPM3.setEnabled(isChecked);
				tvAssistanceRPM3.setEnabled(isChecked);
			}
		});

		chkAssistancePatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAssistanceEnabled(isChecked);
			}
		});

		// Assistance controls start disabled and are enabled through the patch checkbox listener.
		setAssistanceEnabled(false);

		// Bluetooth setup starts only after every control is wired.
		InitBluetooth();
	}

	/**
	 * Enables or disables all assistance controls together; an RPM bar and its value are enabled
	 * only when enabled is true and their own switch is on, so enabled true with switch 2 off
	 * leaves bar 2 disabled.
	 */
	public void setAssistanceEnabled(boolean enabled) {
		final SeekBar sbAssistancePercentage1 = (SeekBar) findViewById(R.id.sbAssistancePercentage1);
		final SeekBar sbAssistancePercentage2 = (SeekBar) findViewById(R.id.sbAssistancePercentage2);
		final SeekBar sbAssistancePercentage3 = (SeekBar) findViewById(R.id.sbAssistancePercentage3);
		final TextView tvAssistancePercentage1 = (TextView) findViewById(R.id.tvAssistancePercentage1);
		final TextView tvAssistancePercentage2 = (TextView) findViewById(R.id.tvAssistancePercentage2);
		final TextView tvAssistancePercentage3 = (TextView) findViewById(R.id.tvAssistancePercentage3);
		final SeekBar sbAssistanceRPM1 = (SeekBar) findViewById(R.id.sbAssistanceRPM1);
		final SeekBar sbAssistanceRPM2 = (SeekBar) findViewById(R.id.sbAssistanceRPM2);
		final SeekBar sbAssistanceRPM3 = (SeekBar) findViewById(R.id.sbAssistanceRPM3);
		final TextView tvAssistanceRPM1 = (TextView) findViewById(R.id.tvAssistanceRPM1);
		final TextView tvAssistanceRPM2 = (TextView) findViewById(R.id.tvAssistanceRPM2);
		final TextView tvAssistanceRPM3 = (TextView) findViewById(R.id.tvAssistanceRPM3);
		final TextView tvAssistancePercentageLabel1 = (TextView) findViewById(R.id.tvAssistancePercentageLabel1);
		final TextView tvAssistancePercentageLabel2 = (TextView) findViewById(R.id.tvAssistancePercentageLabel2);
		final TextView tvAssistancePercentageLabel3 = (TextView) findViewById(R.id.tvAssistancePercentageLabel3);
		final Switch swAssistanceRPM1 = (Switch) findViewById(R.id.swAssistanceRPM1);
		final Switch swAssistanceRPM2 = (Switch) findViewById(R.id.swAssistanceRPM2);
		final Switch swAssistanceRPM3 = (Switch) findViewById(R.id.swAssistanceRPM3);

		tvAssistancePercentageLabel1.setEnabled(enabled);
		tvAssistancePercentageLabel2.setEnabled(enabled);
		tvAssistancePercentageLabel3.setEnabled(enabled);
		sbAssistancePercentage1.setEnabled(enabled);
		sbAssistancePercentage2.setEnabled(enabled);
		sbAssistancePercentage3.setEnabled(enabled);
		tvAssistancePercentage1.setEnabled(enabled);
		tvAssistancePercentage2.setEnabled(enabled);
		tvAssistancePercentage3.setEnabled(enabled);
		swAssistanceRPM1.setEnabled(enabled);
		swAssistanceRPM2.setEnabled(enabled);
		swAssistanceRPM3.setEnabled(enabled);
		sbAssistanceRPM1.setEnabled(enabled && swAssistanceRPM1.isChecked());
		sbAssistanceRPM2.setEnabled(enabled && swAssistanceRPM2.isChecked());
		sbAssistanceRPM3.setEnabled(enabled && swAssistanceRPM3.isChecked());
		tvAssistanceRPM1.setEnabled(enabled && swAssistanceRPM1.isChecked());
		tvAssistanceRPM2.setEnabled(enabled && swAssistanceRPM2.isChecked());
		tvAssistanceRPM3.setEnabled(enabled && swAssistanceRPM3.isChecked());
	}

	/**
	 * Runs the setup checks in order and stops at the first one that fails. The permission and
	 * enable requests return through onRequestPermissionsResult and onActivityResult, which both
	 * call this again, so each retry restarts from the first check.
	 */
	public void InitBluetooth()
	{
		// check permissions
		if(!utils.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION))
		{
			// Request code 1 is shared with the enable-Bluetooth request, and both result handlers
			// test for 1.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			return;
		}

		// check if device supports Bluetooth
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			setStatus(getResources().getString(R.string.btUnsupported));
			return;
		}

		// get the device's bluetooth adapter
		blueAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		if(blueAdapter == null)
		{
			setStatus(getResources().getString(R.string.btMissing));
			return;
		}

		// make sure bluetooth is on
		if(!blueAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Nothing else happens here until the user answers; InitBluetooth runs again from
			// onActivityResult on RESULT_OK.
			startActivityForResult(enableBtIntent, 1);
			return;
		}

		// is bluetooth on?
		if(blueAdapter.getState() != BluetoothAdapter.STATE_ON)
		{
			setStatus(getResources().getString(R.string.btOff));
			return;
		}

		// start scanning for BLElink
		if(!blueAdapter.startLeScan(new UUID[] { UUID_GOOWI_BLELINK_SERVICE }, scanCallback))
		{
			setStatus(getResources().getString(R.string.btCantScan));
			return;
		}

		setStatus(getResources().getString(R.string.btScanning));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a granted first permission retries setup; a denial leaves the app without scanning.
		if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			InitBluetooth();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A declined enable request leaves setup stopped.
		if(requestCode == 1 && resultCode == RESULT_OK)
		{
			InitBluetooth();
		}
	}

	@Override
	protected void onDestroy()
	{
		// the GATT client stays open while the activity lives, so that autoConnect can reconnect
		if(gatt != null)
		{
			gatt.close();
		}
		super.onDestroy();
	}

	/**
	 * Splits content into frames of at most 1000 bytes. Each frame is a header write to the WRITE
	 * characteristic with the frame length, then prefix plus frame data in 20-byte chunks to the
	 * COMMAND characteristic, then a trailer write with the same length. Everything is only
	 * queued, and processQueue sends it.
	 */
	public void sendData(byte[] prefix, byte[] content)
	{
		// Working copy of content that the outer loop shrinks frame by frame; empty content queues
		// nothing.
		byte[] data = new byte[content.length];
		System.arraycopy(content, 0, data, 0, data.length);
		while(data.length > 0)
		{
			// For example, 2500 bytes give frames of 1000, 1000 and 500.
			int iLength = data.length > 1000 ? 1000 : data.length;
			byte[] frame = new byte[iLength];
			System.arraycopy(data, 0, frame, 0, frame.length);
			int iFrameLength = prefix.length + frame.length;
			// The frame length is stored little-endian in two bytes: 1000 = 0x03E8 gives low 0xE8
			// and high 0x03, and only the low 16 bits are kept.
			byte bLengthLow = (byte) (iFrameLength & 0x000000FF);
			byte bLengthHigh = (byte) ((iFrameLength >> 8) & 0x000000FF);

			// frame header with the frame length
			queue.add(new QueueItem("write", gatt, gatt.getService(UUID_GOOWI_BLELINK_SERVICE).getCharacteristic(UUID_GOOWI_BLELINK_WRITE), new byte[] { (byte)0x01, (byte)0x00, (byte)0x22, bLengthLow, bLengthHigh }, null));

			// fill the data packet with data
			byte[] packet = new byte[iFrameLength];
			System.arraycopy(prefix, 0, packet, 0, prefix.length);
			System.arraycopy(frame, 0, packet, prefix.length, frame.length);
			while(packet.length > 0)
			{
				// With an empty prefix, a 1000-byte frame becomes 50 chunk writes, and a 32-byte
				// digest becomes two writes of 20 and 12.
				int iSubLength = packet.length > 20 ? 20 : packet.length;
				byte[] subpacket = new byte[iSubLength];
				System.arraycopy(packet, 0, subpacket, 0, subpacket.length);

				queue.add(new QueueItem("write", gatt, gatt.getService(UUID_GOOWI_BLELINK_SERVICE).getCharacteristic(UUID_GOOWI_BLELINK_COMMAND), subpacket, null));

				// next packet
				byte[] remainingPacket = new byte[packet.length - subpacket.length];
				System.arraycopy(packet, subpacket.length, remainingPacket, 0, remainingPacket.length);
				packet = remainingPacket;
			}

			// frame trailer with the frame length
			queue.add(new QueueItem("write", gatt, gatt.getService(UUID_GOOWI_BLELINK_SERVICE).getCharacteristic(UUID_GOOWI_BLELINK_WRITE), new byte[] { (byte)0x01, (byte)0x00, (byte)0x33, bLengthLow, bLengthHigh }, null));

			// fill the remaining data
			byte[] remainingData = new byte[data.length - frame.length];
			// Copying from iLength, the size just queued, makes the next pass start at the first
			// unsent byte.
			System.arraycopy(data, iLength, remainingData, 0, remainingData.length);
			data = remainingData;
		}
	}

	/**
	 * Queues the whole upload, the image and then its digest, followed by a completion callback,
	 * and starts the chain with a single processQueue call.
	 */
	public void uploadMC()
	{
		byte[] hash = null;
		// Every Java platform must provide SHA-256, so the empty catch only satisfies the checked
		// exception; without a digest nothing is uploaded.
		try { hash = MessageDigest.getInstance("SHA-256").digest(bMC); } catch (NoSuchAlgorithmException e) {}

		if(hash == null)
		{
			return;
		}

		setStatus(getResources().getString(R.string.uploading));

		sendData(new byte[] { }, new byte[] { });

		// The digest was computed over this same patched bMC, so it matches the bytes queued here.
		sendData(new byte[] { }, bMC);

		// The 32-byte digest goes as its own single frame after all the image frames.
		sendData(new byte[] { }, hash);

		// report completion once all queued writes are done
		queue.add(new QueueItem("callback", null, null, null, new Runnable() { @Override public void run() {
			setStatus(getResources().getString(R.string.uploaded));
			setFlashEnabled(true);
		} }));

		// Only this call runs on the UI thread; every following item is started from a GATT
		// completion callback.
		processQueue();
	}

	private void logMessage(String message)
	{
	}
}
