/*
 * Wraps an Android Context to read a raw resource whole into a byte array and to check whether a
 * runtime permission is granted; the tests read the resource that the uploaded image is compared
 * with through it.
 */
package io.velnovo.free;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class QiUtils
{
	private final Context context;

	public QiUtils(Context context)
	{
		this.context = context;
	}

	// the bytes of a res/raw resource, null when it can't be read
	public byte[] ReadResource(int id)
	{
		try(InputStream in = context.getResources().openRawResource(id))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4096-byte chunks until read returns -1 at the end of the stream.
			for(int iRead; (iRead = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, iRead);
			}
			return out.toByteArray();
		}
		catch(IOException e)
		{
			// An IOException from reading or closing gives null, so callers must check the result
			// before using it.
			return null;
		}
	}

	public boolean checkPermission(String permission)
	{
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
