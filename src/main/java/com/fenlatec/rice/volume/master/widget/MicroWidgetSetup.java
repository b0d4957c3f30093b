/*
 * Configuration screen for a micro volume widget. Four buttons choose what a tap on the widget
 * opens: the main screen, the profile loader, the quick schedule or exceptions. The choice is
 * saved under a per-widget key, and the widget is drawn once before the screen closes. onCreate
 * reads the widget id, wires the buttons and loads the stored choice and colours. Each listener
 * saves its choice, sets the static widget_pref, refreshes volumes and calls autoUpdate.
 * autoUpdate attaches the matching click action, draws one bar per audio stream, pushes the views,
 * reports RESULT_OK, forces an update and finishes.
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

public class MicroWidgetSetup extends Activity {

	Button		btn_main;
	Button		btn_profiles;
	Button		btn_quick;
	Button		btn_exception;

	int	foreColor = Color.WHITE;
	int	backColor = Util.BACKCOLOR;
	ArrayList<String> choosenProfilesList = new ArrayList<String>();
	/**
	 * Placeholder numbers, swapped relative to the landscape screen. onCreate turns them into
	 * pixels: HEIGHT becomes the 4dp size passed to setMap, and WIDTH the 35dp scale passed to
	 * doMath.
	 */
	float HEIGHT = 4;
	float WIDTH = 35;
	/**
	 * Static, so autoUpdate sees the value any instance of this class last loaded or set.
	 */
	static String widget_pref;

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID; it
	 * prefixes the preference key and is the base of every request code.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so that closing without autoUpdate reports cancellation to the
		// widget host.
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
		
		btn_main = (Button) findViewById(R.id.btn_micro_main);
		btn_profiles = (Button) findViewById(R.id.btn_micro_profile);
		btn_quick = (Button) findViewById(R.id.btn_micro_quick);
		btn_exception = (Button) findViewById(R.id.btn_micro_exception);
		
		// Runs after the id is read, because the key is the id followed by
		// widget_micro_preference, for example 7widget_micro_preference for id 7; an unset key
		// yields an empty string.
		LoadPreferences();
		
		Resources r = getResources();
		// Converts dp to pixels for this display; at density 1.5, 4dp gives 6px and 35dp gives
		// 52.5px.
		HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
		WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());
	
		btn_main.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Saves the choice for this widget, then sets widget_pref directly instead of
					// reloading, so the colours stay as read in onCreate.
					Util.SavePreference(getApplicationContext(), mAppWidgetId+"widget_micro_preference", "main");
					widget_pref = "main";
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

				Util.SavePreference(getApplicationContext(), mAppWidgetId+"widget_micro_preference", "profile");
				widget_pref = "profile";
				VolumeManager.SetStaticMaxVolumes(getApplicationContext());
				VolumeManager.SetStaticCurrentVolumes(getApplicationContext());
				autoUpdate();
				
			}
		});
	
		btn_quick.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Util.SavePreference(getApplicationContext(), mAppWidgetId+"widget_micro_preference", "quick");
				widget_pref = "quick";
				VolumeManager.SetStaticMaxVolumes(getApplicationContext());
				VolumeManager.SetStaticCurrentVolumes(getApplicationContext());
				autoUpdate();
				
			}
		});
		
		btn_exception.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Util.SavePreference(getApplicationContext(), mAppWidgetId+"widget_micro_preference", "exception");
				widget_pref = "exception";
				VolumeManager.SetStaticMaxVolumes(getApplicationContext());
				VolumeManager.SetStaticCurrentVolumes(getApplicationContext());
				autoUpdate();
				
			}
		});
	
	}
	
	/**
	 * Back is ignored, so only a button tap or leaving the screen ends it.
	 */
	@Override
	public void onBackPressed() {
		// does nothing
		
	}
	
	/**
	 * Switching away finishes the screen; unless autoUpdate already set RESULT_OK, the host gets
	 * the cancelled result set in onCreate.
	 */
	@Override
	public void onPause() {
		super.onPause();
		finish();
	}

	/**
	 * Builds the RemoteViews for this widget from widget_pref and the Util volume fields, pushes
	 * them to the host and then completes configuration.
	 */
	private void autoUpdate() {
		RemoteViews v = new RemoteViews(getPackageName(), R.layout.widget_layout_micro);
		
		// Strips every occurrence of the id's digits from the stored value, so id 7 turns 7quick
		// into quick. An empty or unknown value sets no click action on widget_container.
		String selection = widget_pref.replace(mAppWidgetId+"", "");
		if (selection.equals("main")) {
			Intent intent = new Intent(getApplicationContext(),
					VolumeMasterActivity.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// The request code is the widget id plus an offset that differs per target and from
			// the landscape screen's offsets, for example 3044 + 7 = 3051. This keeps
			// FLAG_UPDATE_CURRENT from rewriting the extras of another target's PendingIntent for
			// this widget.
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (mAppWidgetId + 3044),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		} else if (selection.equals("profile")) {
			Intent intent = new Intent(getApplicationContext(), LoadProfileFromOther.class);
			intent.putExtra("callingFromWidget", "true");
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (mAppWidgetId + 3045),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		} else if (selection.equals("quick")) {
			Intent intent = new Intent(getApplicationContext(), QuickSchedule.class);
			intent.putExtra("fromQuickWidget", "yep");
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (mAppWidgetId + 3049),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		} else if (selection.equals("exception")) {
			Intent intent = new Intent(getApplicationContext(), Exceptions.class);
			intent.putExtra("fromWidget", "yep");
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (mAppWidgetId + 3050),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		}
		
		GeneralWidgetClass g = new GeneralWidgetClass(this);
        // For each stream, doMath scales the volume against its maximum using the 35dp WIDTH. A
        // result of 1 hides that bar; otherwise setMap gets the truncated 4dp HEIGHT first and the
        // result second, the reverse of the landscape screen's order.
        int temp = g.doMath(Util.system_volume, Util.MAX_SYSTEM, WIDTH);
        if (temp == 1) {
          v.setViewVisibility(R.id.iv1micro, View.GONE);         
        } else {         
          v.setImageViewBitmap(R.id.iv1micro, g.setMap((int) HEIGHT, temp, foreColor));   
        }
              
        temp = g.doMath(Util.ringer_volume, Util.MAX_RINGER, WIDTH);
        if (temp == 1) {
          v.setViewVisibility(R.id.iv2micro, View.GONE);         
        } else {         
          v.setImageViewBitmap(R.id.iv2micro, g.setMap((int) HEIGHT, temp, foreColor));   
        }
              
        temp = g.doMath(Util.notification_volume, Util.MAX_NOTIFICATION, WIDTH);
        if (temp == 1) {
          v.setViewVisibility(R.id.iv3micro, View.GONE);         
        } else {         
          v.setImageViewBitmap(R.id.iv3micro, g.setMap((int) HEIGHT, temp, foreColor));      
        }
              
        temp = g.doMath(Util.media_volume, Util.MAX_MEDIA, WIDTH);
        if (temp == 1) {
          v.setViewVisibility(R.id.iv4micro, View.GONE);         
        } else {         
          v.setImageViewBitmap(R.id.iv4micro, g.setMap((int) HEIGHT, temp, foreColor));     
        }
              
        temp = g.doMath(Util.alarm_volume, Util.MAX_ALARM, WIDTH);
        if (temp == 1) {
          v.setViewVisibility(R.id.iv5micro, View.GONE);         
        } else {         
          v.setImageViewBitmap(R.id.iv5micro, g.setMap((int) HEIGHT, temp, foreColor));  
        }
              
        temp = g.doMath(Util.incall_volume, Util.MAX_INCALL, WIDTH);
        if (temp == 1) {
          v.setViewVisibility(R.id.iv6micro, View.GONE);         
        } else {                     
          v.setImageViewBitmap(R.id.iv6micro, g.setMap((int) HEIGHT, temp, foreColor));      
        }
		
		// The speakerphone bar is measured against MAX_INCALL, the same maximum as the in-call
		// bar.
		temp = g.doMath(Util.speakerphone_volume, Util.MAX_INCALL, WIDTH); 
		if (temp == 1) {           
		  v.setViewVisibility(R.id.iv7micro, View.GONE);         
		} else {                     
		  v.setImageViewBitmap(R.id.iv7micro, g.setMap((int) HEIGHT, temp, foreColor));      
		}
		
		int sdk = Util.getSDKVersion();
		// On ICS and later the ringer container is hidden regardless of its bar.
		if (sdk >= Util.ICS) {// Ice Cream Sandwich
		  v.setViewVisibility(R.id.ringer_container, View.GONE);
		}    
		
		AppWidgetManager widgetUpdate = AppWidgetManager.getInstance(getApplicationContext());
		// Applies the views to this widget id only.
		widgetUpdate.updateAppWidget(mAppWidgetId, v);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// RESULT_OK with the widget id tells the host that configuration succeeded, so the widget
		// is kept.
		setResult(RESULT_OK, resultValue);
		
		UpdateWidgets w = UpdateWidgets.getInstance(getApplicationContext());
		// forceUpdate runs after this widget's own update and before the screen closes.
		w.forceUpdate();
		finish();
	}

	/**
	 * Reads the private preferences file named key. The colour keys are shared by all widgets and
	 * keep the current field values when unset.
	 */
	public void LoadPreferences() {

		SharedPreferences sp = getSharedPreferences("key",
				android.content.Context.MODE_PRIVATE);

		widget_pref = sp.getString(mAppWidgetId+"widget_micro_preference", "");
		foreColor = sp.getInt("colorKey", foreColor);
		backColor = sp.getInt("colorKeyBack", backColor);
	}
}
