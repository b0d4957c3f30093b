/*
 * Configuration screen for a landscape micro volume widget. The user picks what a tap on the
 * widget opens: the main screen, the profile loader, the quick schedule or exceptions. onCreate
 * reads the widget id and the stored colours, then wires four buttons. Each button's listener
 * saves the choice under a key built from the widget id, refreshes the volume values and calls
 * autoUpdate. autoUpdate reads the static widget_pref, attaches the matching click action, draws
 * one bar per audio stream, pushes the views to the host, reports RESULT_OK and closes the screen.
 */
package com.fenlatec.rice.volume.master.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;
import com.fenlatec.rice.volume.master.exceptions.Exceptions;
import com.fenlatec.rice.volume.master.quick.QuickSchedule;

import java.util.ArrayList;

public class MicroLandWidgetSetup extends Activity {

	Button		btn_main;
	Button		btn_profiles;
	Button		btn_quick;
	Button		btn_exception;

	int	foreColor = Color.WHITE;
	int	backColor = Util.BACKCOLOR;
	ArrayList<String> choosenProfilesList = new ArrayList<String>();
	/**
	 * Placeholder numbers that onCreate replaces with pixel values: HEIGHT becomes the 35dp scale
	 * passed to doMath, and WIDTH the 4dp size passed to setMap.
	 */
	float HEIGHT = 35;
	float WIDTH = 4;
	/**
	 * Static, so autoUpdate reads whatever value any instance of this class last loaded or set.
	 */
	static String widget_pref;

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID; it also
	 * prefixes the preference key and is the base of every PendingIntent request code.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that leaving the screen by any path other than autoUpdate reports
		// cancellation, which tells the host the widget was not configured.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.micro_setup_layout);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a widget id there is nothing to configure.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		
		// Must follow reading the id, because the key is the id followed by
		// widget_micro_land_pref; for example, id 12 reads 12widget_micro_land_pref, and an unset
		// key gives an empty string.
		LoadPreferences();
		
		btn_main = (Button) findViewById(R.id.btn_micro_main);
		btn_profiles = (Button) findViewById(R.id.btn_micro_profile);
		btn_quick = (Button) findViewById(R.id.btn_micro_quick);
		btn_exception = (Button) findViewById(R.id.btn_micro_exception);
		
		
		Resources r = getResources();
		// Converts dp to pixels for this screen; at density 2.0, 35dp gives 70px and 4dp gives
		// 8px.
		HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());
		WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
		
		btn_main.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saves the choice under the per-widget key, then reloads so that widget_pref
					// and the colours come from stored preferences before drawing.
					Util.SavePreference(getApplicationContext(), mAppWidgetId+"widget_micro_land_pref", "main");
					LoadPreferences();
					// Both calls run before autoUpdate, which draws from the static Util volume
					// and maximum fields.
					VolumeManager.SetStaticMaxVolumes(getApplicationContext());
					VolumeManager.SetStaticCurrentVolumes(getApplicationContext());
					autoUpdate();
					
				}
			
		});
	
	
		btn_profiles.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Util.SavePreference(getApplicationContext(), mAppWidgetId+"widget_micro_land_pref", "profile");
				LoadPreferences();
				VolumeManager.SetStaticMaxVolumes(getApplicationContext());
				VolumeManager.SetStaticCurrentVolumes(getApplicationContext());
				autoUpdate();
				
			}
		});
	
		btn_quick.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Util.SavePreference(getApplicationContext(), mAppWidgetId+"widget_micro_land_pref", "quick");
				LoadPreferences();
				VolumeManager.SetStaticMaxVolumes(getApplicationContext());
				VolumeManager.SetStaticCurrentVolumes(getApplicationContext());
				autoUpdate();
				
			}
		});
		
		btn_exception.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.SavePreference(getApplicationContext(), mAppWidgetId+"widget_micro_land_pref", "exception");
				// Unlike the other listeners, this one sets widget_pref directly instead of
				// reloading, so the colours keep the values read in onCreate.
				widget_pref = "exception";
				VolumeManager.SetStaticMaxVolumes(getApplicationContext());
				VolumeManager.SetStaticCurrentVolumes(getApplicationContext());
				autoUpdate();
				
			}
		});
	
	}
	
	/**
	 * Back is swallowed, so the screen ends only through a button tap or by being left, which
	 * onPause turns into finish.
	 */
	@Override
	public void onBackPressed() {
		// does nothing
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		finish();
	}

	/**
	 * Builds the widget's RemoteViews from widget_pref and the Util volume fields, applies them to
	 * this widget id, and then ends configuration.
	 */
	private void autoUpdate() {
		RemoteViews v = new RemoteViews(getPackageName(), R.layout.widget_layout_micro_land);
		
		// Removes every occurrence of the id's digits from the stored value, so id 12 turns 12main
		// into main. A value that matches none of the four names leaves widget_container without a
		// click action.
		String selection = widget_pref.replace(mAppWidgetId+"", "");
		if (selection.equals("main")) {
			Intent intent = new Intent(getApplicationContext(),
					VolumeMasterActivity.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// The request code is the widget id plus a per-target offset, so id 12 gives 3058
			// here. Distinct offsets keep this widget's targets from sharing one PendingIntent,
			// whose extras FLAG_UPDATE_CURRENT would replace.
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (mAppWidgetId + 3046),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		} else if (selection.equals("profile")) {
			Intent intent = new Intent(getApplicationContext(), LoadProfileFromOther.class);
			intent.putExtra("callingFromWidget", "true");
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (mAppWidgetId + 3047),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		} else if (selection.equals("quick")) {
			
			Intent intent = new Intent(getApplicationContext(), QuickSchedule.class);
			intent.putExtra("fromQuickWidget", "yep");
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (mAppWidgetId + 3048),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		} else if (selection.equals("exception")) {
			Intent intent = new Intent(getApplicationContext(), Exceptions.class);
			intent.putExtra("fromWidget", "yep");
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (mAppWidgetId + 3051),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		}
		GeneralWidgetClass g = new GeneralWidgetClass(this);
		// For each stream, doMath scales the volume against its maximum using the 35dp HEIGHT. A
		// result of 1 hides that bar; any other result goes to setMap as the first argument, with
		// the truncated 4dp WIDTH second and the stored foreColor.
		int math = g.doMath(Util.system_volume, Util.MAX_SYSTEM, HEIGHT);
		if (math == 1) {
			v.setViewVisibility(R.id.iv1microLand, View.GONE);
		} else {
			v.setImageViewBitmap(R.id.iv1microLand, g.setMap(math, (int) WIDTH, foreColor));
		}

		math = g.doMath(Util.ringer_volume, Util.MAX_RINGER, HEIGHT);
		if (math == 1) {
			v.setViewVisibility(R.id.iv2microLand, View.GONE);
		} else {
			v.setImageViewBitmap(R.id.iv2microLand, g.setMap(math, (int) WIDTH, foreColor));
		}

		math = g.doMath(Util.notification_volume, Util.MAX_NOTIFICATION, HEIGHT);
		if (math == 1) {
			v.setViewVisibility(R.id.iv3microLand, View.GONE);
		} else {
			v.setImageViewBitmap(R.id.iv3microLand, g.setMap(math, (int) WIDTH, foreColor));
		}

		math = g.doMath(Util.media_volume, Util.MAX_MEDIA, HEIGHT);
		if (math == 1) {
			v.setViewVisibility(R.id.iv4microLand, View.GONE);
		} else {
			v.setImageViewBitmap(R.id.iv4microLand, g.setMap(math, (int) WIDTH, foreColor));
		}

		math = g.doMath(Util.alarm_volume, Util.MAX_ALARM, HEIGHT);
		if (math == 1) {
			v.setViewVisibility(R.id.iv5microLand, View.GONE);
		} else {
			v.setImageViewBitmap(R.id.iv5microLand, g.setMap(math, (int) WIDTH, foreColor));
		}

		math = g.doMath(Util.incall_volume, Util.MAX_INCALL, HEIGHT);
		if (math == 1) {
			v.setViewVisibility(R.id.iv6microLand, View.GONE);
		} else {
			v.setImageViewBitmap(R.id.iv6microLand, g.setMap(math, (int) WIDTH, foreColor));
		}

		// The speakerphone bar uses MAX_INCALL as its maximum, the same as the in-call bar.
		math = g.doMath(Util.speakerphone_volume, Util.MAX_INCALL, HEIGHT);
		if (math == 1) { 
		  v.setViewVisibility(R.id.iv7microLand, View.GONE);         
		} else {         
		  v.setImageViewBitmap(R.id.iv7microLand,           
		  g.setMap(math, (int) WIDTH, foreColor));        
		}
		
		int sdk = Util.getSDKVersion();
		// On ICS and later the whole ringer container is hidden, whatever its bar shows.
		if (sdk >= Util.ICS) {// Ice Cream Sandwich
		  v.setViewVisibility(R.id.ringer_container, View.GONE);
		}
		
		AppWidgetManager widgetUpdate = AppWidgetManager.getInstance(getApplicationContext());
		// Replaces the views of this widget id only.
		widgetUpdate.updateAppWidget(mAppWidgetId, v);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// RESULT_OK with the widget id tells the host that configuration succeeded and the widget
		// should stay.
		setResult(RESULT_OK, resultValue);
		UpdateWidgets w = UpdateWidgets.getInstance(getApplicationContext());
		w.forceUpdate();
		finish();
	}

	/**
	 * Reads from the private preferences file named key. The colour keys are shared by all widgets
	 * and fall back to the current field values when unset.
	 */
	public void LoadPreferences() {

		SharedPreferences sp = getSharedPreferences("key",
				android.content.Context.MODE_PRIVATE);

		widget_pref = sp.getString(mAppWidgetId+"widget_micro_land_pref", "");
		foreColor = sp.getInt("colorKey", foreColor);
		backColor = sp.getInt("colorKeyBack", backColor);
	}
}
