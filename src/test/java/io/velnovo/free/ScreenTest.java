/*
 * Checks the assistance controls and the donate button on a freshly set up MainActivity with no
 * device connected. Ticking the patch checkbox enables the percentage bars and the RPM switches.
 * Each switch in turn enables its own RPM bar and label, and unticking the checkbox disables them
 * all again.
 */
package io.velnovo.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	@Test
	public void assistanceOptionsEnableAndShowTheirValues()
	{
		Phone.ready();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		SeekBar sbAssistanceRPM2 = activity.findViewById(R.id.sbAssistanceRPM2);

		((CheckBox) activity.findViewById(R.id.chkAssistancePatch)).performClick();
		assertTrue(activity.findViewById(R.id.sbAssistancePercentage1).isEnabled());
		assertTrue(activity.findViewById(R.id.swAssistanceRPM2).isEnabled());
		assertFalse(sbAssistanceRPM2.isEnabled());

		((SeekBar) activity.findViewById(R.id.sbAssistancePercentage2)).setProgress(7);
		// Percentage labels show ten times the progress, so 7 gives 70%.
		assertEquals("70%", ((TextView) activity.findViewById(R.id.tvAssistancePercentage2)).getText().toString());

		((Switch) activity.findViewById(R.id.swAssistanceRPM2)).performClick();
		assertTrue(sbAssistanceRPM2.isEnabled());
		assertTrue(activity.findViewById(R.id.tvAssistanceRPM2).isEnabled());
		sbAssistanceRPM2.setProgress(4);
		// RPM labels show 10 × progress + 10, so 4 gives 50.
		assertEquals("50", ((TextView) activity.findViewById(R.id.tvAssistanceRPM2)).getText().toString());

		((CheckBox) activity.findViewById(R.id.chkAssistancePatch)).performClick();
		// Unticking the checkbox disables the RPM bar even though its switch is still on.
		assertFalse(sbAssistanceRPM2.isEnabled());
		assertFalse(activity.findViewById(R.id.sbAssistancePercentage2).isEnabled());
	}

	@Test
	public void donateOpensTheDonationPage()
	{
		Phone.ready();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		activity.findViewById(R.id.btnDonate).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The page is opened through an ACTION_VIEW intent for another app to show.
		assertEquals("https://donate.example/user", started.getDataString());
	}
}
