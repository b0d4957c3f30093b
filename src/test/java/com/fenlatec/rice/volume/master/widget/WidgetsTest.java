package com.fenlatec.rice.volume.master.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets, placed through Robolectric's widget manager and driven by their own taps. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private long profile(String name, int level)
	{
		DBAdapter db = new DBAdapter(app);
		db.open();
		long id = db.insertProfile(name, "" + level, "" + level, "" + level, "" + level, "" + level, "" + level, "" + level,
				"" + AudioManager.RINGER_MODE_NORMAL, "0", "0", "0");
		db.close();
		return id;
	}

	/** Delivers broadcasts and runs the services they started, as the system would. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void settle() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
		{
			Robolectric.buildService((Class) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View find(int widgetId, int viewId)
	{
		return widgets.getViewFor(widgetId).findViewById(viewId);
	}

	private void tap(int widgetId, int viewId) throws Exception
	{
		find(widgetId, viewId).performClick();
		settle();
	}

	private String text(int widgetId, int viewId)
	{
		return ((TextView) find(widgetId, viewId)).getText().toString();
	}

	private Bitmap bitmap(int widgetId, int viewId)
	{
		return ((BitmapDrawable) ((ImageView) find(widgetId, viewId)).getDrawable()).getBitmap();
	}

	@Test
	public void ringerWidgetStepsSilentVibrateNormalAndIconFollows() throws Exception
	{
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		int id = widgets.createWidget(WidgetRinger.class, R.layout.widget_layout_ringer);
		settle();
		assertEquals(0xFF43A047, bitmap(id, R.id.iv_current_mode).getPixel(1, 1));
		// ringer_silent, ringer_vibrate, ringer_normal
		int[][] steps = {{AudioManager.RINGER_MODE_SILENT, 0xFFE53935}, {AudioManager.RINGER_MODE_VIBRATE, 0xFFFB8C00},
				{AudioManager.RINGER_MODE_NORMAL, 0xFF43A047}};
		for (int[] step : steps)
		{
			tap(id, R.id.iv_current_mode);
			assertEquals(step[0], am.getRingerMode());
			assertEquals(step[1], bitmap(id, R.id.iv_current_mode).getPixel(1, 1));
		}
	}

	@Test
	public void profileToggleNextStepsThroughProfilesAndNameTapAppliesIt() throws Exception
	{
		profile("Beta", 2);
		profile("Alpha", 1);
		profile("Gamma", 3);
		int id = widgets.createWidget(WidgetProfileToggle.class, R.layout.widget_layout_profile_toggle);
		settle();
		assertEquals("Alpha", text(id, R.id.txt_profile));
		for (String next : new String[] {"Beta", "Gamma", "Alpha", "Beta"})
		{
			tap(id, R.id.btn_next);
			assertEquals(next, text(id, R.id.txt_profile));
		}
		tap(id, R.id.ll_profile_container);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	private String rows(int id)
	{
		ViewGroup list = (ViewGroup) find(id, R.id.ll_profiles);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(((TextView) list.getChildAt(i)).getText()).append(';');
		return s.toString();
	}

	@Test
	public void profilesWidgetListsProfilesAppliesTappedOneAndRebuildsAfterDelete() throws Exception
	{
		long quiet = profile("Quiet", 1);
		profile("Loud", 5);
		int id = widgets.createWidget(WidgetProfiles.class, R.layout.widget_layout_profiles);
		settle();
		assertEquals("Quiet;Loud;", rows(id));

		((ViewGroup) find(id, R.id.ll_profiles)).getChildAt(1).performClick();
		settle();
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("Quiet;Loud;", rows(id));

		DBAdapter db = new DBAdapter(app);
		db.open();
		db.deleteProfile("" + quiet);
		db.close();
		app.sendBroadcast(new Intent("com.example.volume.master.PROFILE_DELETED").putExtra("profileName", "Quiet"));
		settle();
		assertEquals("Loud;", rows(id));
	}
}
