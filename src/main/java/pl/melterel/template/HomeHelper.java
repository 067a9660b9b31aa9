/*
 * Keeps one static flag: goHome sets it and finishes the given activity, goingHome reads it, and
 * atHome clears it.
 */
package pl.melterel.template;

import android.app.Activity;

public class HomeHelper
{
private static boolean goingHome;

public static void goHome (Activity activity)
{
	goingHome = true;
	activity.finish();
}

public static boolean goingHome ()
{
	return goingHome;
}

public static void atHome ()
{
	goingHome = false;
}
}
