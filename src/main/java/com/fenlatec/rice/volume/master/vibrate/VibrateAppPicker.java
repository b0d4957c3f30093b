package com.fenlatec.rice.volume.master.vibrate;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the installed apps by name. The chosen one goes on to VibrateSetup, which saves its
 * pattern for the profile; VibrateCustom reloads its list when it comes back to the front.
 */
public class VibrateAppPicker extends ListActivity {

	List<ApplicationInfo> apps;
	ArrayList<String> names = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PackageManager pm = getPackageManager();
		apps = pm.getInstalledApplications(0);
		Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
		for (ApplicationInfo app : apps){
			names.add(app.loadLabel(pm).toString());
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Intent intent = new Intent(getApplicationContext(), VibrateSetup.class);
		intent.putExtra("appName", names.get(position));
		intent.putExtra("packageName", apps.get(position).packageName);
		startActivity(intent);
		finish();
	}
}
