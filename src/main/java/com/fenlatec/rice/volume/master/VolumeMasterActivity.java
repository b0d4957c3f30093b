/*
 * Lists the saved profiles by name and lets the user apply, create, edit or delete them. fillList
 * rebuilds both the volumes list and the adapter, and list positions index volumes, so it runs
 * after every change to the table. A tap applies a profile through VolumeManager.loadProfile. The
 * editor dialog builds a twelve-field row from either the current device state or the stored
 * profile, then saves it with insertProfile or updateProfile. _isEditing is raised while the
 * dialog is open, and VIBRATE_CREATE_PROFILE carries the typed name to the vibrate screens until
 * they return.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlatec.rice.volume.master.exceptions.Exceptions;
import com.fenlatec.rice.volume.master.notifications.NotificationProfiles;
import com.fenlatec.rice.volume.master.notifications.NotificationShortcuts;
import com.fenlatec.rice.volume.master.quick.QuickSchedule;
import com.fenlatec.rice.volume.master.schedules.Schedules;
import com.fenlatec.rice.volume.master.vibrate.VibrateCustom;

import java.util.ArrayList;

/**
 * The main screen: lists the saved profiles, applies one on a tap, creates them, and edits or
 * deletes one on a long press. The menu opens the other screens.
 */
public class VolumeMasterActivity extends Activity
{
	/** True while a profile is being created or edited; vibrate.VibrateCustom reads it. */
	public static boolean _isEditing = false;
	
	/**
	 * Broadcast after a delete, with the profile's name in the "profileName" extra.
	 */
	static final String PROFILE_DELETED = "com.example.volume.master.PROFILE_DELETED";
	/** Request codes; Schedules also returns SCHEDULES as its result code. */
	static final int SCHEDULES = 7, VIBRATE = 8;
	
	/**
	 * Spinner positions map to ringer modes in this order, so R.array.main_ringer_modes entries
	 * are read as silent, vibrate, normal.
	 */
	private static final int[] MODES = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
	
	ListView lv_item_list;
	/**
	 * Item positions in lv_item_list index into this list, so it is replaced together with the
	 * adapter.
	 */
	ArrayList<VolumesData> volumes;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		// Fills Util's stream maxima before the editor sizes its seek bars from them.
		VolumeManager.SetStaticMaxVolumes(getApplicationContext());
		// the notification bars come back as settings left them
		new NotificationShortcuts(getApplicationContext());
		new NotificationProfiles(getApplicationContext());
		
		((TextView) findViewById(R.id.tv_title)).setText(R.string.profiles_title);
		Button btn_createNew = (Button) findViewById(R.id.btn_createNew);
		btn_createNew.setText(R.string.profiles_button_create);
		btn_createNew.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A null volume opens the editor for a new profile.
				editProfile(null);
			}
		});
		TextView tv_empty = (TextView) findViewById(R.id.tv_empty);
		tv_empty.setText(R.string.main_no_profiles);
		lv_item_list = (ListView) findViewById(R.id.lv_item_list);
		lv_item_list.setEmptyView(tv_empty);
		
		lv_item_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				String name = volumes.get(position).profileName;
				// loadProfile finds the profile by name, which refused() keeps unique.
				new VolumeManager(getApplicationContext()).loadProfile(name, "VolumeMasterActivity");
				new CustomToast(name + " " + getString(R.string.main_applied), VolumeMasterActivity.this, getLayoutInflater(), Color.GRAY, false);
			}
		});
		lv_item_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				final VolumesData volume = volumes.get(position);
				String[] items = {getString(R.string.main_edit), getString(R.string.main_delete)};
				new AlertDialog.Builder(VolumeMasterActivity.this).setTitle(volume.profileName)
					.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface d, int which)
						{
							if (which == 0)
								editProfile(volume);
							else
								deleteProfile(volume);
						}
					}).show();
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
		
		fillList();
	}
	
	private void fillList()
	{
		volumes = new VolumesData().fillList(getApplicationContext());
		ArrayList<String> names = new ArrayList<String>();
		for (VolumesData v : volumes)
			names.add(v.profileName);
		lv_item_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
	
	private void deleteProfile(VolumesData volume)
	{
		DBAdapter db = new DBAdapter(this);
		db.open();
		db.deleteProfile(volume.ID);
		db.close();
		// its schedule's alarm (request code = profile id) goes with it
		Intent alarm = new Intent(getApplicationContext(), AlarmReceiver.class);
		alarm.putExtra("profileName", volume.profileName);
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getApplicationContext(),
				Integer.parseInt(volume.ID), alarm, PendingIntent.FLAG_CANCEL_CURRENT));
		// Sent after the row is gone, so it carries the name rather than the id.
		Intent i = new Intent(PROFILE_DELETED);
		i.putExtra("profileName", volume.profileName);
		sendBroadcast(i);
		fillList();
	}
	
	/**
	 * Editor for a new profile (volume == null, starts from the current settings) or a saved one.
	 * An empty or taken name is refused and the dialog stays open. Vibration opens the vibrate
	 * screen for the profile being edited; the dialog waits for its return.
	 */
	private void editProfile(final VolumesData volume)
	{
		// Raised before the dialog exists and cleared only by its dismiss listener.
		_isEditing = true;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// columns 1..11 and 22 of the profile, as insertProfile takes them
		final String[] row = new String[12];
		if (volume == null)
		{
			// An empty old name makes refused() treat any existing name as taken.
			row[0] = "";
			for (int i = 0; i < VolumeManager.STREAMS.length; i++)
				row[i + 1] = Integer.toString(am.getStreamVolume(VolumeManager.STREAMS[i]));
			row[7] = Integer.toString(VolumeManager.GetCustomSpeakerphoneVolume(this));
			row[8] = Integer.toString(am.getRingerMode());
			// New profiles start with both vibrate settings off instead of reading the device's.
			row[9] = row[10] = Integer.toString(AudioManager.VIBRATE_SETTING_OFF);
			row[11] = Integer.toString(VolumeManager.GetCustomRingerVolume(this));
		}
		else
		{
			DBAdapter db = new DBAdapter(this);
			db.open();
			Cursor c = db.getProfileByID(volume.ID);
			c.moveToFirst();
			// Cursor columns 1..11 land in row[0..10]; column 22 goes to row[11] below.
			for (int i = 0; i < 11; i++)
				row[i] = c.getString(i + 1);
			row[11] = c.getString(22);
			c.close();
			db.close();
		}
		
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText et_name = new EditText(this);
		et_name.setHint(R.string.main_name);
		et_name.setText(row[0]);
		ll.addView(et_name);
		String[] labels = getResources().getStringArray(R.array.main_streams);
		// Seven bars: the six streams plus speakerphone, which shares the in-call maximum; bar i
		// shows row[i + 1], so bar 6 shows row[7].
		int[] max = {Util.MAX_SYSTEM, Util.MAX_RINGER, Util.MAX_NOTIFICATION, Util.MAX_MEDIA, Util.MAX_ALARM, Util.MAX_INCALL, Util.MAX_INCALL};
		final SeekBar[] bars = new SeekBar[max.length];
		for (int i = 0; i < max.length; i++)
		{
			TextView label = new TextView(this);
			label.setText(labels[i]);
			ll.addView(label);
			bars[i] = new SeekBar(this);
			bars[i].setMax(max[i]);
			bars[i].setProgress(Integer.parseInt(row[i + 1]));
			ll.addView(bars[i]);
		}
		final Spinner sp_mode = new Spinner(this);
		sp_mode.setAdapter(ArrayAdapter.createFromResource(this, R.array.main_ringer_modes, android.R.layout.simple_spinner_item));
		// When the stored mode matches none of MODES the spinner stays at position 0, silent.
		for (int i = 0; i < MODES.length; i++)
			if (MODES[i] == Integer.parseInt(row[8]))
				sp_mode.setSelection(i);
		ll.addView(sp_mode);
		final CheckBox cb_call = new CheckBox(this), cb_notif = new CheckBox(this);
		cb_call.setText(R.string.main_vibrate_call);
		cb_call.setChecked(Integer.parseInt(row[9]) == AudioManager.VIBRATE_SETTING_ON);
		cb_notif.setText(R.string.main_vibrate_notif);
		cb_notif.setChecked(Integer.parseInt(row[10]) == AudioManager.VIBRATE_SETTING_ON);
		ll.addView(cb_call);
		ll.addView(cb_notif);
		ScrollView sv = new ScrollView(this);
		sv.addView(ll);
		
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(volume == null ? R.string.profiles_button_create : R.string.main_edit).setView(sv)
			.setPositiveButton(R.string.main_save, null).setNeutralButton(R.string.main_vibration, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				_isEditing = false;
			}
		});
		dialog.show();
		// getButton returns the buttons only once the dialog is shown, which is why this follows
		// show().
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = et_name.getText().toString().trim();
				// Passing the profile's old name lets an edited profile keep its own name.
				if (refused(name, row[0]))
					return;
				String[] levels = new String[bars.length];
				for (int i = 0; i < bars.length; i++)
					levels[i] = Integer.toString(bars[i].getProgress());
				// The spinner position maps through MODES, so position 1 saves
				// RINGER_MODE_VIBRATE.
				String mode = Integer.toString(MODES[sp_mode.getSelectedItemPosition()]);
				String vibCall = Integer.toString(cb_call.isChecked() ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
				String vibNotif = Integer.toString(cb_notif.isChecked() ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
				DBAdapter db = new DBAdapter(VolumeMasterActivity.this);
				db.open();
				if (volume == null)
					db.insertProfile(name, levels[0], levels[1], levels[2], levels[3], levels[4], levels[5], levels[6], mode, vibCall, vibNotif, row[11]);
				else
					db.updateProfile(volume.ID, name, levels[0], levels[1], levels[2], levels[3], levels[4], levels[5], levels[6], mode, vibCall, vibNotif, row[11]);
				db.close();
				// Dismissing runs the dismiss listener, which clears _isEditing.
				dialog.dismiss();
				// Tells the profile widgets that the list changed before the screen's own list is
				// rebuilt.
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				fillList();
			}
		});
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = et_name.getText().toString().trim();
				// Same name check as Save, so the vibrate screen opens only for a usable name.
				if (refused(name, row[0]))
					return;
				// The typed, still unsaved name reaches the vibrate screen through this
				// preference; the dialog stays open meanwhile.
				Util.SavePreference(getApplicationContext(), Util.VIBRATE_CREATE_PROFILE, name);
				// VibrateCustom from ICS on, VibrateSettings below it.
				Intent i = new Intent(VolumeMasterActivity.this, Util.getSDKVersion() >= Util.ICS ? VibrateCustom.class : VibrateSettings.class);
				i.putExtra("profile", name);
				startActivityForResult(i, VIBRATE);
			}
		});
	}
	
	/** Shows why and returns true when name is empty or another profile has it. */
	private boolean refused(String name, String oldName)
	{
		DBAdapter db = new DBAdapter(this);
		db.open();
		// A name equal to oldName is never taken, so an edited profile may keep its name; for a
		// new profile oldName is empty, so entering "Work" while "Work" exists sets taken.
		boolean taken = !name.equals(oldName) && db.doesProfileExist(name);
		db.close();
		if (name.length() == 0 || taken)
			new CustomToast(getString(name.length() == 0 ? R.string.main_name_empty : R.string.main_name_taken), this,
					getLayoutInflater(), Color.GRAY, false);
		// Empty is refused before taken matters: an empty name shows main_name_empty.
		return name.length() == 0 || taken;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The vibrate screens prefer VIBRATE_CREATE_PROFILE whenever it is set, so it is cleared on return.
		if (requestCode == VIBRATE)
			Util.SavePreference(getApplicationContext(), Util.VIBRATE_CREATE_PROFILE, "");
		else if (resultCode == SCHEDULES)
			fillList();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 1..5 are the cases matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, 1, R.string.common_schedules);
		menu.add(Menu.NONE, 2, 2, R.string.common_exceptions);
		menu.add(Menu.NONE, 3, 3, R.string.common_quick);
		menu.add(Menu.NONE, 4, 4, R.string.common_settings);
		menu.add(Menu.NONE, 5, 5, R.string.main_tutorial);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 1:
			// Started for a result so onActivityResult can refresh the list when Schedules returns
			// the SCHEDULES code.
			startActivityForResult(new Intent(this, Schedules.class), SCHEDULES);
			return true;
		case 2:
			startActivity(new Intent(this, Exceptions.class));
			return true;
		case 3:
			startActivity(new Intent(this, QuickSchedule.class));
			return true;
		case 4:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case 5:
			startActivity(new Intent(this, Tutorial.class));
			return true;
		}
		// Ids other than 1..5 fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
