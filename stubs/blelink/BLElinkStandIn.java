/*
 * Stand-in for the BLElink module and the bike's motor controller, a device that can't be had here.
 * Under Robolectric it answers MainActivity's scan, offers the BLElink service on connectGatt, delivers
 * each of the app's GATT callbacks later on the main looper as a real stack does, rebuilds the frames
 * that sendData writes and checks the last one as the SHA-256 digest of the image before it.
 */
package blelink;

import static io.velnovo.free.MainActivity.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BLElinkStandIn
{
	public static final String ADDRESS = "00:11:22:33:44:55";

	public record Write(UUID uuid, byte[] value) {}

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private ByteArrayOutputStream frame;
	private int frameLength;

	public final List<Write> writes = new ArrayList<>();
	public final Set<UUID> subscribed = new HashSet<>();
	public final List<byte[]> frames = new ArrayList<>();
	public boolean framesMatch = true;

	public BLElinkStandIn(BluetoothAdapter adapter)
	{
		this.adapter = adapter;
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setGattConnectionInterceptor(this::connect);
	}

	// the module advertises: every running scan sees it
	public void answerScan()
	{
		for(BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
		{
			// Each scan answer reports a fixed signal strength of -60 and an empty scan record,
			// whereas a real advertising module's scan record carries its advertising data.
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	public void disconnect()
	{
		shadowOf(gatt).notifyDisconnection(ADDRESS);
	}

	// the image received: every frame but the last, which is its digest
	public byte[] image()
	{
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		for(byte[] received : frames.subList(0, Math.max(frames.size() - 1, 0)))
		{
			image.writeBytes(received);
		}
		return image.toByteArray();
	}

	public boolean digestChecks() throws NoSuchAlgorithmException
	{
		return framesMatch && !frames.isEmpty()
			&& Arrays.equals(frames.get(frames.size() - 1), MessageDigest.getInstance("SHA-256").digest(image()));
	}

	private void connect(BluetoothGatt newGatt)
	{
		gatt = newGatt;
		BluetoothGattService service = new BluetoothGattService(UUID_GOOWI_BLELINK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for(UUID uuid : new UUID[] { UUID_GOOWI_BLELINK_INDICATE, UUID_GOOWI_BLELINK_NOTIFY })
		{
			int property = uuid == UUID_GOOWI_BLELINK_INDICATE ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property, BluetoothGattCharacteristic.PERMISSION_READ);
			characteristic.addDescriptor(new BluetoothGattDescriptor(UUID_GOOWI_BLELINK_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(characteristic);
			shadowOf(gatt).allowCharacteristicNotification(characteristic);
		}
		for(UUID uuid : new UUID[] { UUID_GOOWI_BLELINK_WRITE, UUID_GOOWI_BLELINK_COMMAND })
		{
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).setGattCallback(new Later(shadowOf(gatt).getGattCallback()));
		shadowOf(gatt).notifyConnection(ADDRESS);
	}

	private void receive(UUID uuid, byte[] value)
	{
		writes.add(new Write(uuid, value));
		if(uuid.equals(UUID_GOOWI_BLELINK_COMMAND))
		{
			framesMatch &= frame != null;
			if(frame != null)
			{
				frame.writeBytes(value);
			}
			return;
		}
		int length = (value[3] & 0xFF) | (value[4] & 0xFF) << 8;
		if(value[2] == 0x22)
		{
			frame = new ByteArrayOutputStream();
			frameLength = length;
		}
		else if(value[2] == 0x33 && frame != null)
		{
			framesMatch &= length == frameLength && frame.size() == frameLength;
			frames.add(frame.toByteArray());
			frame = null;
		}
		else
		{
			framesMatch = false;
		}
	}

	// hands each callback to the app later, on the main looper, as a real Bluetooth stack does
	private class Later
		extends BluetoothGattCallback
	{
		private final BluetoothGattCallback app;

		Later(BluetoothGattCallback app)
		{
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			main.post(() -> app.onConnectionStateChange(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			main.post(() -> app.onServicesDiscovered(gatt, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			receive(characteristic.getUuid(), characteristic.getValue().clone());
			main.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			if(descriptor.getUuid().equals(UUID_GOOWI_BLELINK_CONFIG) && !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
			{
				subscribed.add(descriptor.getCharacteristic().getUuid());
			}
			main.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
		}
	}
}
