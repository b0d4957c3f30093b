/*
 * Home-screen widget that shows one saved profile name per widget instance. Tapping the next
 * button steps to the next name in sorted order, and tapping the label applies the shown profile.
 * Each widget's choice is kept in the shared preferences file "key" under the widget id followed
 * by "profile_toggle". getCurrentProfile reads it into the shared field _currentProfile, which
 * getNextProfile, isProfileActive and applyProfile then use, so it must run first for each widget.
 * Every pass rebuilds the click intents through setClicks and pushes one RemoteViews object to
 * each widget, with the name in bold italic when the current volume settings match that profile.
 */
package com.fenlatec.rice.volume.master.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

import java.util.ArrayList;
import java.util.Collections;

public class WidgetProfileToggle extends AppWidgetProvider {

	/**
	 * Working copy of the profile for the widget being processed; it is overwritten for each
	 * widget id in turn, so it only holds that widget's value between getCurrentProfile and the
	 * end of that loop iteration.
	 */
	String _currentProfile = "";

	int _textColor;
	String backgroundImageLocation = "/Audio Control/profile_background.png";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		RemoteViews v = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout_profile_toggle);

		// Loaded before the loop because every widget's label and button are coloured with
		// _textColor.
		LoadPreferences(context);

		GeneralWidgetClass gw = new GeneralWidgetClass(context);
		gw.checkBackground(v, context, "profile_toggle_widget_background",
				R.id.widget_profile_toggle_background,
				R.drawable.layered_widget_bg);			
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];

			// Fills _currentProfile from preferences, or with the first sorted profile name when
			// nothing valid is stored, before the label text is set.
			getCurrentProfile(context, appWidgetId, v);
			v.setTextViewText(R.id.txt_profile, _currentProfile);

			setClicks(context, v, appWidgetId);
			v.setTextColor(R.id.txt_profile, _textColor);
			v.setTextColor(R.id.btn_next, _textColor);

			appWidgetManager.updateAppWidget(appWidgetId, v);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		RemoteViews v = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout_profile_toggle);
		LoadPreferences(context);

		GeneralWidgetClass gw = new GeneralWidgetClass(context);
		gw.checkBackground(v, context, backgroundImageLocation,
				R.id.widget_profile_toggle_background,
				R.drawable.layered_widget_bg);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context, getClass()));
		// Only the widget whose next button or label was tapped acts; the others are redrawn.
		int tappedId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];

			// Reloaded for each widget before acting, since the previous iteration left another
			// widget's profile in the field.
			getCurrentProfile(context, appWidgetId, v);

			if (action.equals("com.example.audio.control.NEXT_PROFILE")
					&& appWidgetId == tappedId) {
				Vibrator vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(20);

				// Names are sorted alphabetically, so stepping follows name order; e.g. with Home,
				// Night, Work and Work shown, the index wraps to Home. The new name is saved only
				// for the tapped widget.
				ArrayList<String> profileList = getProfileList(context);
				String profile = getNextProfile(profileList);
				Util.log(profile);
				updateCurrentProfile(context, appWidgetId);

			} else if (action
					.equals("com.example.audio.control.SELECTED_PROFILE")
					&& appWidgetId == tappedId) {
				// Loads the profile just read for this widget through VolumeManager.
				applyProfile(context);
			}

			// A profile counts as active when its name appears in the list VolumeManager returns
			// of profiles matching the current settings.
			if (isProfileActive(context)) {
		        SpannableString s = new SpannableString(_currentProfile);
		        s.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, _currentProfile.length(), 0);

				v.setTextViewText(R.id.txt_profile, s);
			} else {
				v.setTextViewText(R.id.txt_profile, _currentProfile);
			}

			v.setTextColor(R.id.txt_profile, _textColor);
			v.setTextColor(R.id.btn_next, _textColor);

			setClicks(context, v, appWidgetId);

			appWidgetManager.updateAppWidget(appWidgetId, v);
		}
		
		super.onReceive(context, intent);
	}

	/**
	 * Uses exact, case-sensitive comparison; an empty result list gives false.
	 */
	private boolean isProfileActive(Context context) {
		ArrayList<String> matches = VolumeManager
				.DoSettingsMatchProfile(context);

		boolean match = false;
		for (String item : matches) {
			if (item.equals(_currentProfile)) {
				match = true;
				break;
			}
		}
		return match;
	}

	/**
	 * Reads column 1 of each row from the profile-name cursor and returns the names sorted; if
	 * opening or reading throws, the names gathered so far are still returned, possibly none.
	 */
	private ArrayList<String> getProfileList(Context context) {
		ArrayList<String> profile_names = new ArrayList<String>();
		DBAdapter db = new DBAdapter(context);
		try {
			db.open();
			Cursor c = db.getAllProfileNames();
			if (c != null && c.moveToFirst()) {
				do {
					String profile_name = c.getString(1);
					profile_names.add(profile_name);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			db.close();

		}
		db.close();
		Collections.sort(profile_names);
		return profile_names;
	}

	/**
	 * Returns the name after _currentProfile and also stores it in that field. A current name
	 * missing from the list gives indexOf -1, so index + 1 is 0 and the first name is chosen. An
	 * empty list returns a fixed marker string and leaves the field untouched.
	 */
	private String getNextProfile(ArrayList<String> profile_list) {
		String profile;
		if (profile_list == null || profile_list.size() == 0) {
			profile = "3***";
		} else {
			int index = 0;
			if (Util.validString(_currentProfile)  ) {
				index = profile_list.indexOf(_currentProfile);
			}
			if (index + 1 >= profile_list.size()) {
				profile = profile_list.get(0);
				_currentProfile = profile;
			} else {
				profile = profile_list.get(index + 1);
				_currentProfile = profile;
			}
		}

		return profile;

	}

	private void applyProfile(Context context) {
		VolumeManager vm = new VolumeManager(context);
		vm.loadProfile(_currentProfile, "WidgetProfileToggle");

	}

	/**
	 * Both intents target this provider and carry the widget id, which onReceive compares against
	 * each placed widget so that only the tapped one acts.
	 */
	private void setClicks(Context context, RemoteViews v, int appWidgetId) {
		Intent intent = new Intent(context, WidgetProfileToggle.class);

		intent.setAction("com.example.audio.control.NEXT_PROFILE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Both PendingIntents use the widget id as request code, so each widget keeps its own; the
		// two stay distinct because their actions differ.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		v.setOnClickPendingIntent(R.id.btn_next, pendingIntent);

		Intent intent1 = new Intent(context, WidgetProfileToggle.class);
		intent1.setAction("com.example.audio.control.SELECTED_PROFILE");
		intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, appWidgetId,
				intent1, PendingIntent.FLAG_UPDATE_CURRENT);
		v.setOnClickPendingIntent(R.id.ll_profile_container, pendingIntent1);
	}

	/**
	 * Saves under the same key getCurrentProfile reads, so later redraws keep the advanced name.
	 */
	private void updateCurrentProfile(Context context, int appWidgetId) {
		Util.SavePreference(context, appWidgetId+ "profile_toggle",
				_currentProfile);

	}

	/**
	 * When the saved name fails Util.validString, falls back to the first profile in sorted order
	 * without saving it. With no profiles at all, the label is set to a fixed marker string.
	 */
	private void getCurrentProfile(Context context, int appWidgetId,
			RemoteViews v) {
		SharedPreferences sp = context.getSharedPreferences("key", 0);

		_currentProfile = sp.getString(appWidgetId + "profile_toggle", "");

		if (!Util.validString(_currentProfile) ) {
			ArrayList<String> profileList = getProfileList(context);
			if (profileList != null && profileList.size() > 0) {
				Collections.sort(profileList);
				_currentProfile = profileList.get(0);
				if (!Util.validString(_currentProfile) )
					_currentProfile = "1***";
			} else {
				boolean profieExists = false;
				if (profileList != null) {
					for (String profile : profileList) {
						if (profile.equals(_currentProfile)) {
							profieExists = true;
							break;
						}
					}
				}
				if (!profieExists) {
					v.setTextViewText(R.id.txt_profile, "2***");
				}
			}
		}
	}

	/**
	 * Defaults to white when no colour was saved under colorKeyProfile.
	 */
	public void LoadPreferences(Context context) {
		SharedPreferences sp = context.getSharedPreferences("key", 0);
		_textColor = sp.getInt("colorKeyProfile", Color.WHITE);	
	}

}
