/*
 * Loads two Roboto typefaces from the app's assets into static fields, once. Views read the fields
 * directly, so init has to run before those views style their text.
 */
package pl.melterel.template;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Fonts
{
public static Typeface robotoRegular;
public static Typeface robotoMedium;

public static boolean isInitialized ()
{
	return robotoRegular != null && robotoMedium != null;
}

public static void init ()
{
	// If either typeface is still null, both are loaded again.
	if (!isInitialized())
	{
		AssetManager assetManager = CustomApplication.getContext().getAssets();
		robotoRegular = Typeface.createFromAsset (assetManager, "fonts/Roboto-Regular.ttf");
		robotoMedium = Typeface.createFromAsset (assetManager, "fonts/Roboto-Medium.ttf");
	}
}
}
