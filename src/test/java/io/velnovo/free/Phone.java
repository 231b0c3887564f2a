package io.velnovo.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import blelink.BLElinkStandIn;

// the phone that the tests and the launcher start the app on
public class Phone
{
	public static BluetoothAdapter adapter()
	{
		return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
	}

	// location granted, the BLE feature present, the adapter on and the BLElink stand-in in reach
	public static BLElinkStandIn ready()
	{
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter()).setEnabled(true);
		return new BLElinkStandIn(adapter());
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
