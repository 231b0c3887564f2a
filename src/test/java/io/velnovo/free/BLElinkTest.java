/*
 * Drives MainActivity on Robolectric against a BLElinkStandIn. Every test starts after connect()
 * has answered the scan and drained the main looper, so the GATT callbacks it queued have already
 * run. The tests cover the connection state and the flash button, the exact bytes uploaded with
 * and without patches, and how sendData splits content into frames and writes.
 */
package io.velnovo.free;

import static io.velnovo.free.MainActivity.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;

import blelink.BLElinkStandIn;

@RunWith(RobolectricTestRunner.class)
public class BLElinkTest
{
	private BLElinkStandIn device;
	private MainActivity activity;

	/**
	 * Phone.ready must come before the activity is set up, and answerScan only reaches scans
	 * already running, so this order matters.
	 */
	@Before
	public void connect()
	{
		device = Phone.ready();
		activity = Robolectric.setupActivity(MainActivity.class);
		device.answerScan();
		Phone.idle();
	}

	private String status()
	{
		return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
	}

	private byte[] resourceImage()
	{
		return new QiUtils(activity).ReadResource(R.raw.mc005019000);
	}

	@Test
	public void connectsSubscribesAndEnablesFlashUntilDisconnected()
	{
		assertEquals(activity.getString(R.string.connected), status());
		// Both notify-capable characteristics must have had their config descriptor written with a
		// value other than the disable one.
		assertEquals(Set.of(UUID_GOOWI_BLELINK_INDICATE, UUID_GOOWI_BLELINK_NOTIFY), device.subscribed);
		assertTrue(activity.findViewById(R.id.btnFlash).isEnabled());

		device.disconnect();
		Phone.idle();
		assertEquals(activity.getString(R.string.disconnected), status());
		assertFalse(activity.findViewById(R.id.btnFlash).isEnabled());
	}

	@Test
	public void flashWritesBothPatchesAndUploadsTheImage() throws Exception
	{
		((CheckBox) activity.findViewById(R.id.chkAssistancePatch)).performClick();
		((SeekBar) activity.findViewById(R.id.sbAssistancePercentage1)).setProgress(5);
		((SeekBar) activity.findViewById(R.id.sbAssistancePercentage2)).setProgress(12);
		((SeekBar) activity.findViewById(R.id.sbAssistancePercentage3)).setProgress(25);
		((Switch) activity.findViewById(R.id.swAssistanceRPM2)).performClick();
		((SeekBar) activity.findViewById(R.id.sbAssistanceRPM2)).setProgress(25);
		((CheckBox) activity.findViewById(R.id.chkMotorCut)).performClick();

		activity.findViewById(R.id.btnFlash).performClick();
		assertFalse(activity.findViewById(R.id.btnFlash).isEnabled());
		assertEquals(activity.getString(R.string.uploading), status());
		// Until the looper is idled no write callback has run, which is why the button is still
		// disabled and the status still reads uploading above.
		Phone.idle();

		byte[] expected = resourceImage();
		// Each 00 BF pair is a Thumb NOP. Percentages 5, 12 and 25 appear as r4 = 50, 120 and 250,
		// ten times the progress. RPM2 progress 25 appears as r5 = 260, which is 10 × progress +
		// 10, as ScreenTest's 4 giving 50. r5 is 0 where the RPM switch is left off.
		byte[] patch = {
			0x00, (byte) 0xBF, 0x00, (byte) 0xBF,
			0x4F, (byte) 0xF0, 0x32, 0x04, // MOV.W r4, #50
			0x4F, (byte) 0xF0, 0x00, 0x05, // MOV.W r5, #0
			0x00, (byte) 0xBF, 0x00, (byte) 0xBF,
			0x4F, (byte) 0xF0, 0x78, 0x04, // MOV.W r4, #120
			0x4F, (byte) 0xF4, (byte) 0x82, 0x75, // MOV.W r5, #260
			0x00, (byte) 0xBF, 0x00, (byte) 0xBF,
			0x4F, (byte) 0xF0, (byte) 0xFA, 0x04, // MOV.W r4, #250
			0x4F, (byte) 0xF0, 0x00, 0x05, // MOV.W r5, #0
		};
		// The patch goes at 0x6D3A. With chkMotorCut ticked, four NOP bytes are also expected at
		// 0x703A, and every other byte must equal the resource.
		System.arraycopy(patch, 0, expected, 0x6D3A, patch.length);
		System.arraycopy(new byte[] { 0x00, (byte) 0xBF, 0x00, (byte) 0xBF }, 0, expected, 0x703A, 4);
		assertArrayEquals(expected, device.image());
		// digestChecks also needs every frame to have been opened and closed with matching
		// lengths.
		assertTrue(device.digestChecks());
		assertEquals(activity.getString(R.string.uploaded), status());
		assertTrue(activity.findViewById(R.id.btnFlash).isEnabled());
	}

	@Test
	public void flashWithNothingTickedUploadsTheResourceImage() throws Exception
	{
		activity.findViewById(R.id.btnFlash).performClick();
		Phone.idle();

		assertArrayEquals(resourceImage(), device.image());
		assertTrue(device.digestChecks());
	}

	@Test
	public void sendDataFramesContentInPiecesOfTwentyBytes()
	{
		byte[] content = new byte[2500];
		Arrays.fill(content, (byte) 7);
		// Writes made while connecting are left out by starting the check from this count.
		int before = device.writes.size();

		activity.sendData(new byte[] { 0x05 }, content);
		activity.processQueue();
		Phone.idle();

		// The 2500 bytes go in 1000, 1000 and 500 byte frames, each led by the 0x05 byte passed to
		// sendData, hence lengths 1001 and 501.
		assertEquals(3, device.frames.size());
		assertEquals(1001, device.frames.get(0).length);
		assertEquals(501, device.frames.get(2).length);
		assertEquals(0x05, device.frames.get(2)[0]);
		assertTrue(device.framesMatch);
		for(BLElinkStandIn.Write write : device.writes.subList(before, device.writes.size()))
		{
			// Frame content goes to the command characteristic in pieces of at most 20 bytes; the
			// other writes are the 5-byte frame start and end markers.
			assertTrue(write.value().length <= (write.uuid().equals(UUID_GOOWI_BLELINK_COMMAND) ? 20 : 5));
		}
	}
}
