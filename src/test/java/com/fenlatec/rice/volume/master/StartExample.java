/*
 * Seeds two profiles straight through DBAdapter, then finds the launcher activity in the package
 * manager and prints its class. It then runs VolumeMasterActivity through its full lifecycle with
 * that launch intent and prints the text of every visible, non-empty TextView in the window,
 * walking the view tree depth first.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README example: saves two profiles, starts the launcher activity as the launcher would, and
 * prints the text the screen shows. Run: mvn -B -ntp test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		Context c = RuntimeEnvironment.getApplication();
		DBAdapter db = new DBAdapter(c);
		db.open();
		db.insertProfile("Home", "5", "5", "5", "10", "5", "4", "4", "2", "0", "0", "0");
		db.insertProfile("Meeting", "0", "0", "0", "0", "3", "2", "2", "1", "0", "0", "0");
		db.close();

		// The manifest's launcher entry gives the intent; getLaunchIntentForPackage returns null
		// if there is none, and the next line would then throw.
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		System.out.println("launcher activity: " + launch.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(VolumeMasterActivity.class, launch).setup().get();
		print(a.getWindow().getDecorView());
	}

	private static void print(View v)
	{
		// A view that is not VISIBLE is skipped with its whole subtree, so only text on screen is
		// printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
