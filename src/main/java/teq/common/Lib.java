/*
 * Static helpers shared across the app: screen unit conversion, stock dialogs, a random number
 * source, number formatting, angle math, intent lookup, logging, downsampled bitmap loading and
 * recursive deletion. The only shared state is the lazily built Random and DecimalFormat and the
 * EnableLog switch, which only the one-argument Log consults.
 */
package teq.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

public class Lib
{
	/**
	 * Only the message-only Log overload checks this; the exception overload always logs.
	 */
	public static boolean EnableLog = true;

	/**
	 * Example: density 2.0 gives 12.8 px per mm, so 10 mm becomes 128 px.
	 */
	public static int PixelFromMm(Context context, float mm)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// pixels per millimetre, using 25 mm per inch
		float ppm = metrics.density * 160.0f / 25.0f;
		return Math.round(ppm * mm);
	}

	public static void Alert(Context context, String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(message);
		alert.setPositiveButton("OK", null);
		alert.show();
	}

	/**
	 * The dialog is shown at once and cannot be cancelled by the user, so the caller must dismiss
	 * the returned instance.
	 */
	public static ProgressDialog PleaseWait(Context context)
	{
		ProgressDialog pd = new ProgressDialog(context);
		pd.setTitle("Processing...");
		pd.setMessage("Please wait.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		return pd;
	}

	private static Random random = null;

	/**
	 * Returns 0 up to limit minus one; limit must be positive or nextInt throws.
	 */
	public static int Random(int limit)
	{
		if (random == null)
			random = new Random();
		return random.nextInt(limit);
	}

	private static DecimalFormat intFormat;

	/**
	 * Groups thousands with the default locale's separator, so 1234567 becomes 1,234,567 in an
	 * English locale.
	 */
	public static String FormatInt(int d)
	{
		if (intFormat == null)
			intFormat = new DecimalFormat("###,###,###,###");
		return intFormat.format(d);
	}

	public static double DegreeToRadian(double deg)
	{
		return Math.PI * deg / 180.0;
	}

	public static double RadianToDegree(double rad)
	{
		return rad * 180.0 / Math.PI;
	}

	/**
	 * True when at least one activity can handle an intent with this action.
	 */
	public static boolean IsIntentAvailable(Context context, String action)
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Returns the direction of (xDif, yDif) in degrees, from 0 up to 360, measured from the
	 * positive x axis toward positive y. Example: (-1, 1) gives atan(1) = 45, which the
	 * second-quadrant branch turns into 135. (0, 0) stays 0.
	 */
	public static float GetDegree(float xDif, float yDif)
	{
		float deg = 0;

		if (xDif == 0)
		{
			if (yDif > 0)
				deg = 90;
			else if (yDif < 0)
				deg = 270;
		}
		else
		{
			double rad = Math.atan(Math.abs(1.0d * yDif / xDif));

			deg = (float) (rad * 180.0d / Math.PI);

			if (xDif > 0 && yDif > 0) // 1
			{
				// first quadrant: angle unchanged
			}
			else if (xDif < 0 && yDif >= 0) // 2 (and the negative x axis, 180)
				deg = 180 - deg;
			else if (xDif < 0 && yDif < 0) // 3
				deg += 180;
			else if (xDif > 0 && yDif < 0) // 4
				deg = 360 - deg;
		}

		return deg;
	}

	public static void Log(String message)
	{
		if (EnableLog)
			Log.d("teq", message);
	}

	/**
	 * Logs regardless of EnableLog, then overwrites teqlog.txt at the root of external storage
	 * with the stack trace. Any failure while writing the file is ignored.
	 */
	public static void Log(String message, Exception ex)
	{
		Log.d("teq", message, ex);

		try
		{
			String filename = Environment.getExternalStorageDirectory() + "/teqlog.txt";
			FileOutputStream fos = new FileOutputStream(new File(filename));
			PrintStream ps = new PrintStream(fos);
			ex.printStackTrace(ps);
			fos.close();
		}
		catch (Exception ex2)
		{
		}
	}

	/**
	 * maxSizeInPixel caps the total pixel count (width times height), not a side length.
	 */
	public static Bitmap LoadBitmap(String filePath, int maxSizeInPixel)
	{
		Bitmap bmp = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		// read only the image dimensions
		BitmapFactory.decodeFile(filePath, o);

		if (o.outHeight * o.outWidth > maxSizeInPixel)
		{
			// double the sample size until the image fits
			int scale = 2;
			// Example: 3000x2000 with a cap of 1,000,000 fails at scale 2 (1500x1000 = 1,500,000)
			// and stops at scale 4 (750x500).
			while (o.outHeight / scale * (o.outWidth / scale) > maxSizeInPixel)
			{
				scale *= 2;
			}

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			bmp = BitmapFactory.decodeFile(filePath, options2);
		}
		else
		{
			bmp = BitmapFactory.decodeFile(filePath);
		}

		return bmp;
	}

	/**
	 * Returns false, touching nothing, when the path does not exist.
	 */
	public static boolean deleteDirectory(String dir)
	{
		File file = new File(dir);

		if (file.exists())
			return deleteDirectory(file);

		return false;
	}

	/**
	 * Children are deleted depth first so each folder is empty when its own delete runs. The
	 * result reflects only the final delete of dir itself.
	 */
	public static boolean deleteDirectory(File dir)
	{
		if (dir.exists())
		{
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) // null: a plain file or an unreadable folder
			{
				if (files[i].isDirectory())
				{
					deleteDirectory(files[i]);
				}
				else
				{
					files[i].delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Example: 10 dp at density 1.5 gives 15 px.
	 */
	public static int GetPx(Context cont, int dp)
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, cont.getResources().getDisplayMetrics()));
	}

	/**
	 * scaledDensity includes the user's font scale, so the result is in sp rather than dp.
	 */
	public static float PxToSp(Context context, float px)
	{
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scale;
	}
}
