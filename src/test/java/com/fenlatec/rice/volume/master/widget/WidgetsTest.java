/*
 * Tests the app's home-screen widgets end to end on Robolectric. Each test places widgets through
 * the shadow widget manager, then drives them by clicking views in their rendered RemoteViews,
 * sending broadcasts or firing scheduled alarms. It then checks ringer mode, stream volumes, bar
 * lengths, pixel colours, texts and the activities a tap starts. Every state change must be
 * followed by settle before asserting, because settle delivers broadcasts and runs the started
 * services by hand. The nested shadow routes updates addressed to a provider to each of its placed
 * widget ids.
 */
package com.fenlatec.rice.volume.master.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;
import com.fenlatec.rice.volume.master.exceptions.Exceptions;
import com.fenlatec.rice.volume.master.quick.QuickSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets, placed through Robolectric's widget manager and driven by their own taps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ShadowWidgetsByProvider.class)
public class WidgetsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Shadow of the app's widget manager: it creates widgets and renders each widget's latest
	 * RemoteViews into a View that tests can click and inspect.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/**
	 * Inserts a profile whose seven level columns all hold the same number, with normal ringer
	 * mode and three trailing "0" values, and returns the new row id; tests compare stream volumes
	 * against that level.
	 */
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
		// Idling first delivers queued broadcasts and posted work, which may start services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		// Each queued service is created and given one start command, then the looper is idled
		// again because the service may send broadcasts or start more services; the loop ends once
		// no started service is left.
		while ((i = shadowOf(app).getNextStartedService()) != null)
		{
			Robolectric.buildService((Class) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View find(int widgetId, int viewId)
	{
		// Looks the view up in the widget's latest rendering, so views are found again after each
		// tap rather than kept, since an update may replace the whole tree.
		return widgets.getViewFor(widgetId).findViewById(viewId);
	}

	private void tap(int widgetId, int viewId) throws Exception
	{
		// The click fires the view's pending intent, and settle runs whatever it triggered so the
		// assertions see the redrawn widget.
		find(widgetId, viewId).performClick();
		settle();
	}

	private String text(int widgetId, int viewId)
	{
		return ((TextView) find(widgetId, viewId)).getText().toString();
	}

	private Bitmap bitmap(int widgetId, int viewId)
	{
		// Expects the image view to hold a BitmapDrawable; any other drawable type throws
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) find(widgetId, viewId)).getDrawable()).getBitmap();
	}

	@Test
	public void ringerWidgetStepsSilentVibrateNormalAndIconFollows() throws Exception
	{
		// Starting from normal gives the first tap a known predecessor, so the cycle runs silent,
		// vibrate, then back to normal.
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		int id = widgets.createWidget(WidgetRinger.class, R.layout.widget_layout_ringer);
		settle();
		// Pixel (1,1) samples the icon colour for the current mode before any tap.
		assertEquals(0xFF43A047, bitmap(id, R.id.iv_current_mode).getPixel(1, 1));
		// ringer_silent, ringer_vibrate, ringer_normal
		int[][] steps = {{AudioManager.RINGER_MODE_SILENT, 0xFFE53935}, {AudioManager.RINGER_MODE_VIBRATE, 0xFFFB8C00},
				{AudioManager.RINGER_MODE_NORMAL, 0xFF43A047}};
		for (int[] step : steps)
		{
			// Each tap must both change the system ringer mode and redraw the icon, and both are
			// checked after the same settle.
			tap(id, R.id.iv_current_mode);
			assertEquals(step[0], am.getRingerMode());
			assertEquals(step[1], bitmap(id, R.id.iv_current_mode).getPixel(1, 1));
		}
	}

	@Test
	public void profileToggleNextStepsThroughProfilesAndNameTapAppliesIt() throws Exception
	{
		// Inserted out of name order; the assertions below expect the widget to show and cycle the
		// profiles by name, wrapping from Gamma back to Alpha.
		profile("Beta", 2);
		profile("Alpha", 1);
		profile("Gamma", 3);
		widgets.setAlwaysRecreateViewsDuringUpdate(true); // each update replaces the views, as on a launcher
		int id = widgets.createWidget(WidgetProfileToggle.class, R.layout.widget_layout_profile_toggle);
		// A second widget of the same provider checks that stepping one widget leaves the profile
		// shown on the other unchanged.
		int other = widgets.createWidget(WidgetProfileToggle.class, R.layout.widget_layout_profile_toggle);
		settle();
		assertEquals("Alpha", text(id, R.id.txt_profile));
		assertEquals("Alpha", text(other, R.id.txt_profile));
		for (String next : new String[] {"Beta", "Gamma", "Alpha", "Beta"})
		{
			tap(id, R.id.btn_next);
			assertEquals(next, text(id, R.id.txt_profile));
		}
		// Tapping the name applies the profile now shown, which is Beta after four steps, so its
		// level 2 is expected on the music and alarm streams.
		tap(id, R.id.ll_profile_container);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals("Alpha", text(other, R.id.txt_profile));
	}

	private String rows(int id)
	{
		// Joins each row's text with a trailing semicolon, so two rows give "Quiet;Loud;"; every
		// child is cast to TextView.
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
		// Child 1 is Loud, so its level 5 is expected on the music stream, and applying it must
		// not reorder the list.
		settle();
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("Quiet;Loud;", rows(id));

		// The row is removed straight from the database, then the broadcast carrying the deleted
		// name is sent; after settle only Loud is expected to remain.
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.deleteProfile("" + quiet);
		db.close();
		app.sendBroadcast(new Intent("com.example.volume.master.PROFILE_DELETED").putExtra("profileName", "Quiet"));
		settle();
		assertEquals("Loud;", rows(id));
	}

	private Class<?> opened(int widgetId, int viewId) throws Exception
	{
		tap(widgetId, viewId);
		// Reads and removes the next started activity; if the tap started none, the intent is null
		// and getComponent throws NullPointerException.
		Intent i = shadowOf(app).getNextStartedActivity();
		return Class.forName(i.getComponent().getClassName());
	}

	/** Bar length: the width of horizontal bars, the height of vertical ones; 0 when hidden. */
	private int bar(int widgetId, int viewId, boolean vertical)
	{
		// A bar that is INVISIBLE or GONE counts as length 0, and its bitmap is never read.
		if (find(widgetId, viewId).getVisibility() != View.VISIBLE)
			return 0;
		Bitmap b = bitmap(widgetId, viewId);
		return vertical ? b.getHeight() : b.getWidth();
	}

	@Test
	public void barWidgetsFollowVolumesAndRefreshAndTapsOpenMainOrPicker() throws Exception
	{
		// Music at 15 and alarm at 0: the music bar is taken as full length and the alarm bar must
		// be hidden.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
		Object[][] kinds = {
			{WidgetMedium.class, R.layout.widget_layout_medium, R.id.iv4med, R.id.iv5med, false},
			{WidgetMediumNoIcon.class, R.layout.widget_layout_medium_no_icon, R.id.iv4medNoIcon, R.id.iv5medNoIcon, false},
			{WidgetSmallNoIcon.class, R.layout.widget_layout_small_no_icon, R.id.iv4smlNoIcon, R.id.iv5smlNoIcon, false},
			{WidgetLong.class, R.layout.widget_layout_long, R.id.iv4lg, R.id.iv5lg, true},
			{WidgetLongNoIcon.class, R.layout.widget_layout_long_no_icon, R.id.iv4lgNoIcon, R.id.iv5lgNoIcon, true},
			{WidgetMedLand.class, R.layout.widget_layout_med_land, R.id.iv4ml, R.id.iv5ml, true},
			{WidgetMedLandNoIcon.class, R.layout.widget_layout_med_land_no_icon, R.id.iv4mlNoIcon, R.id.iv5mlNoIcon, true}};
		// full keeps each widget's full music bar length, the basis for the scaled lengths checked
		// after the refresh.
		int[] ids = new int[kinds.length], full = new int[kinds.length];
		for (int k = 0; k < kinds.length; k++)
		{
			ids[k] = widgets.createWidget((Class) kinds[k][0], (Integer) kinds[k][1]);
			full[k] = bar(ids[k], (Integer) kinds[k][2], (Boolean) kinds[k][4]);
			assertTrue(full[k] >= 49); // the whole bar length in dp, at density 1
			assertEquals(0, bar(ids[k], (Integer) kinds[k][3], (Boolean) kinds[k][4]));
		}
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		am.setStreamVolume(AudioManager.STREAM_ALARM, 7, 0);
		// The volumes are changed directly, and the widgets are expected to redraw once this
		// broadcast is delivered.
		VolumeManager.sendChangedSomethingIntent(app);
		settle();
		for (int k = 0; k < kinds.length; k++)
		{
			// The expected length scales the full length by 6 of 15 and truncates; a full length
			// of 150 gives (int) (6f * 150 / 15) = 60. The alarm bar at 7 is expected at full
			// length, so 7 must be that stream's maximum here.
			assertEquals(kinds[k][0].toString(), (int) (6f * full[k] / 15), bar(ids[k], (Integer) kinds[k][2], (Boolean) kinds[k][4]));
			assertEquals(full[k], bar(ids[k], (Integer) kinds[k][3], (Boolean) kinds[k][4]));
			// Each widget has two touch areas: one opens the main screen and the other the profile
			// picker.
			assertEquals(VolumeMasterActivity.class, opened(ids[k], R.id.widget_touch_main));
			assertEquals(LoadProfileFromOther.class, opened(ids[k], R.id.widget_touch_profile));
		}
	}

	/** Runs what the older widgets' alarms start, as the alarm clock would. */
	private void fireAlarms() throws Exception
	{
		// Every scheduled alarm's pending intent is sent whatever its trigger time, and settle
		// then runs the services those intents start.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarm.operation.send();
		settle();
	}

	@Test
	public void olderBarWidgetsDrawThroughTheirAlarmServiceAndFollowTheRefresh() throws Exception
	{
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		// provider, layout, media bar, whole-widget tap, vertical, bar at 15 and at 6 of 15, alarm bar
		Object[][] kinds = {
			{com.fenlatec.rice.volume.master.WidgetSmall.class, R.layout.widget_layout_small, R.id.iv4sml, R.id.widget_small_layout, false, 70, 24, R.id.iv5sml},
			{com.fenlatec.rice.volume.master.WidgetMedium.class, R.layout.widget_layout_medium, R.id.iv4med, R.id.widget_medium_layout, false, 150, 60, R.id.iv5med},
			{com.fenlatec.rice.volume.master.WidgetLong.class, R.layout.widget_layout_long, R.id.iv4lg, R.id.widget_long_layout, true, 80, 30, R.id.iv5lg},
			{com.fenlatec.rice.volume.master.WidgetMedLand.class, R.layout.widget_layout_med_land, R.id.iv4ml, R.id.widget_med_land_layout, true, 80, 30, R.id.iv5ml}};
		// Expected bar lengths are fixed pixel counts for each layout; the medium one is 150 at 15
		// and 60 at 6, which is 150 scaled by 6/15.
		int[] ids = new int[kinds.length];
		for (int k = 0; k < kinds.length; k++)
			ids[k] = widgets.createWidget((Class) kinds[k][0], (Integer) kinds[k][1]);
		// These providers are expected to draw only once their alarms fire, so the bars are read
		// after fireAlarms and not right after placing.
		fireAlarms();
		for (int k = 0; k < kinds.length; k++)
			assertEquals(kinds[k][5], bar(ids[k], (Integer) kinds[k][2], (Boolean) kinds[k][4]));

		am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		VolumeManager.sendChangedSomethingIntent(app);
		settle();
		// The refresh broadcast is followed by firing the alarms, because these widgets draw
		// through them.
		fireAlarms();
		for (int k = 0; k < kinds.length; k++)
		{
			assertEquals(kinds[k][6], bar(ids[k], (Integer) kinds[k][2], (Boolean) kinds[k][4]));
			assertEquals(VolumeMasterActivity.class, opened(ids[k], (Integer) kinds[k][3]));
		}

		// A device whose streams go up to 30: bars follow the stream's own maximum
		shadowOf(am).setStreamMaxVolume(30);
		// With a maximum of 30, music at 12 is the same fraction as 6 of 15, so it must match the
		// earlier 6-of-15 length; alarm at 30 is full and must match the 15-of-15 length.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
		am.setStreamVolume(AudioManager.STREAM_ALARM, 30, 0);
		fireAlarms();
		for (int k = 0; k < kinds.length; k++)
		{
			assertEquals(kinds[k][6], bar(ids[k], (Integer) kinds[k][2], (Boolean) kinds[k][4]));
			assertEquals(kinds[k][5], bar(ids[k], (Integer) kinds[k][7], (Boolean) kinds[k][4]));
		}
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void microWidgetsOpenTheScreenTheirSetupChose() throws Exception
	{
		Object[][] kinds = {{WidgetMicro.class, R.layout.widget_layout_micro, MicroWidgetSetup.class},
			{WidgetMicroLand.class, R.layout.widget_layout_micro_land, MicroLandWidgetSetup.class}};
		Object[][] choices = {{R.id.btn_micro_main, VolumeMasterActivity.class}, {R.id.btn_micro_profile, LoadProfileFromOther.class},
			{R.id.btn_micro_quick, QuickSchedule.class}, {R.id.btn_micro_exception, Exceptions.class}};
		for (Object[] kind : kinds)
		{
			for (Object[] choice : choices)
			{
				// Each choice gets a fresh widget, so every setup starts from an unconfigured one.
				int id = widgets.createWidget((Class) kind[0], (Integer) kind[1]);
				settle();
				Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
				// The widget id is passed in the intent extra that a launcher's configure step
				// passes.
				Activity setup = Robolectric.buildActivity((Class<Activity>) kind[2], configure).setup().get();
				setup.findViewById((Integer) choice[0]).performClick();
				// The choice must set RESULT_OK and finish the screen, the result a launcher needs
				// before it keeps a configured widget.
				assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
				assertTrue(setup.isFinishing());
				settle();
				// After setup the whole container is expected to open the chosen screen.
				assertEquals(choice[1], opened(id, R.id.widget_container));
			}
		}
	}

	@Test
	public void updateWidgetsRedrawsEveryPlacedWidgetAfterSettingsChanges() throws Exception
	{
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		profile("Alpha", 3);
		int medium = widgets.createWidget(WidgetMedium.class, R.layout.widget_layout_medium);
		int older = widgets.createWidget(com.fenlatec.rice.volume.master.WidgetSmall.class, R.layout.widget_layout_small);
		int ringer = widgets.createWidget(WidgetRinger.class, R.layout.widget_layout_ringer);
		int toggle = widgets.createWidget(WidgetProfileToggle.class, R.layout.widget_layout_profile_toggle);
		int profiles = widgets.createWidget(WidgetProfiles.class, R.layout.widget_layout_profiles);
		int micro = widgets.createWidget(WidgetMicro.class, R.layout.widget_layout_micro);
		settle();
		// The micro widget is configured before its bar is read, which is expected at 35 for music
		// at 15.
		Robolectric.buildActivity(MicroWidgetSetup.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, micro))
				.setup().get().findViewById(R.id.btn_micro_main).performClick();
		settle();
		fireAlarms();
		assertEquals(35, bar(micro, R.id.iv4micro, false));
		assertEquals(View.VISIBLE, find(medium, R.id.speakerphone_container).getVisibility());

		// What Settings stores, and changes made meanwhile that no widget was told of
		Util.SavePreference(app, "colorKey", 0xFFFF0000);
		Util.SavePreference(app, "speakerphoneOnOff", 0);
		Util.SavePreference(app, "colorKeyProfile", 0xFF00FF00);
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		profile("Beta", 5);
		// forceUpdate, then settle for the services, then fireAlarms for the alarm-driven widgets;
		// all three run before every widget is expected to show the new state.
		UpdateWidgets.getInstance(app).forceUpdate();
		settle();
		fireAlarms();
		assertEquals(0xFFFF0000, bitmap(medium, R.id.iv4med).getPixel(0, 0));
		assertEquals(View.GONE, find(medium, R.id.speakerphone_container).getVisibility());
		assertEquals(24, bar(older, R.id.iv4sml, false));
		assertEquals(14, bar(micro, R.id.iv4micro, false));
		assertEquals(0xFFFF0000, bitmap(micro, R.id.iv4micro).getPixel(0, 0));
		assertEquals(View.GONE, find(micro, R.id.speakerphone_container).getVisibility());
		// Turning the flag back to 1 must show the containers again, so the hiding follows the
		// preference on each forced update.
		Util.SavePreference(app, "speakerphoneOnOff", 1);
		UpdateWidgets.getInstance(app).forceUpdate();
		settle();
		fireAlarms();
		assertEquals(View.VISIBLE, find(medium, R.id.speakerphone_container).getVisibility());
		assertEquals(View.VISIBLE, find(micro, R.id.speakerphone_container).getVisibility());
		// With no broadcast of their own, the ringer icon is expected in the silent colour, the
		// toggle text in colorKeyProfile and the list to include Beta.
		assertEquals(0xFFE53935, bitmap(ringer, R.id.iv_current_mode).getPixel(1, 1));
		assertEquals(0xFF00FF00, ((TextView) find(toggle, R.id.txt_profile)).getCurrentTextColor());
		assertEquals("Alpha;Beta;", rows(profiles));
	}

	/** Robolectric's widget manager leaves out updates addressed to a provider; these go to its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetsByProvider extends ShadowAppWidgetManager
	{
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views)
		{
			// Sends the provider-wide views to each widget id of that provider, so widgets that
			// update by ComponentName are rendered in these tests.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}
}
