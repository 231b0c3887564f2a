/*
 * Covers what MainActivity does on start under each phone condition: scanning when everything is
 * ready, asking for location permission, reporting missing BLE support, and asking to turn
 * Bluetooth on. Each test first makes the phone ready with Phone.ready and then takes away one
 * condition before setting up the activity. For the permission and enable requests, the tests
 * check that a refusal is not asked again at once, while a later grant starts the scan.
 */
package io.velnovo.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private static String status(MainActivity activity)
	{
		return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
	}

	@Test
	public void startsScanningWithAssistanceDisabled()
	{
		Phone.ready();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(activity.getString(R.string.btScanning), status(activity));
		// getSingleLeScanCallback requires exactly one scan to be registered, and it must be the
		// activity's own callback.
		assertEquals(activity.scanCallback, shadowOf(Phone.adapter()).getSingleLeScanCallback());
		assertFalse(activity.findViewById(R.id.sbAssistancePercentage1).isEnabled());
		// The assistance controls, RPM3 switch included, start disabled until the patch checkbox
		// is ticked, and flash waits for a connection.
		assertFalse(activity.findViewById(R.id.swAssistanceRPM3).isEnabled());
		assertFalse(activity.findViewById(R.id.btnFlash).isEnabled());
	}

	@Test
	public void asksForLocationThenScansOnceGranted()
	{
		Phone.ready();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		// The request uses code 1, the same code passed back to onRequestPermissionsResult below.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		// No scan is started while location is denied.
		assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());

		// a refusal is not asked again at once
		Object request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
		// The same request object means that no new request was made after the refusal.
		assertSame(request, shadowOf(activity).getLastRequestedPermission());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission is granted on the shadow as well as reported as granted in the result.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(activity.getString(R.string.btScanning), status(activity));
	}

	@Test
	public void saysBluetoothLeIsUnsupported()
	{
		Phone.ready();
		// Only BLE support is switched off; the other conditions stay ready.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(activity.getString(R.string.btUnsupported), status(activity));
	}

	@Test
	public void asksToTurnBluetoothOnThenScans()
	{
		Phone.ready();
		shadowOf(Phone.adapter()).setEnabled(false);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// a refusal is not asked again at once
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		// Null means no new enable request was started after the cancel.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		shadowOf(Phone.adapter()).setEnabled(true);
		// With the adapter now on, a RESULT_OK reply leads to scanning.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(activity.getString(R.string.btScanning), status(activity));
	}
}
