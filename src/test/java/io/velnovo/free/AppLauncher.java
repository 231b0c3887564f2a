package io.velnovo.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import blelink.BLElinkStandIn;

// Starts the app on Robolectric with the BLElink stand-in as the device and plays the taps in -Dtaps:
// view id names to tap, name=N to set a seek bar to N. Run by the README's start command, not by plain mvn test.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void start() throws Exception
	{
		BLElinkStandIn device = Phone.ready();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TextView tvStatus = activity.findViewById(R.id.tvStatus);
		System.out.println("start: " + tvStatus.getText());
		device.answerScan();
		Phone.idle();
		System.out.println("BLElink answers: " + tvStatus.getText());

		for(String step : System.getProperty("taps", "").split("[,\\s]+"))
		{
			if(step.isEmpty())
			{
				continue;
			}
			String[] parts = step.split("=");
			int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
			if(parts.length > 1)
			{
				((SeekBar) activity.findViewById(id)).setProgress(Integer.parseInt(parts[1]));
			}
			else
			{
				activity.findViewById(id).performClick();
			}
			Phone.idle();
			System.out.println(step + ": " + tvStatus.getText());
		}

		byte[] image = device.image();
		byte[] original = new QiUtils(activity).ReadResource(R.raw.mc005019000);
		StringBuilder changed = new StringBuilder();
		for(int i = 0; i < image.length && image.length == original.length; i++)
		{
			if(image[i] != original[i])
			{
				changed.append(String.format(" 0x%X", i));
			}
		}
		System.out.println("received: " + image.length + " bytes, digest " + (device.digestChecks() ? "checks" : "does not check")
			+ (image.length == original.length ? ", differs from the resource at:" + (changed.length() > 0 ? changed : " none") : ""));
		for(Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
		{
			System.out.println("started: " + started.getAction() + " " + started.getDataString());
		}
	}
}
