/*
 * Lists the groups from the static CreateExceptions.groupMap as full-width buttons, each followed
 * by a one-pixel divider, and returns the choice to the calling activity. A tap returns the map
 * key as "id" and the button text as "groupName"; Back returns an empty intent. Both paths use
 * result code 1121 and not RESULT_OK, so the caller must check that code and then look for the
 * "id" extra.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;

import java.util.Iterator;
import java.util.Map;

public class GroupChoiceDialog extends SherlockActivity {
	Map<String, String> groupMap;
	LinearLayout ll_group;
	/**
	 * Result code for both a pick and Back; a caller that has no "id" extra knows the user backed
	 * out.
	 */
	int GROUP_PICKER_RESULT = 1121;
	
	static GroupChoiceDialog newInstance() {
		return new GroupChoiceDialog();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_choose_dialog);
		
		getSupportActionBar().setTitle(getString(R.string.exceptions_groups));
		
		// Shared static map; if it is null, entrySet throws, the catch logs it and the screen
		// stays empty.
		groupMap = CreateExceptions.groupMap;
		
		ll_group = (LinearLayout)findViewById(R.id.ll_group);
		
			Button btn=null;
			Iterator<Map.Entry<String, String>> it=null;
			try {
				 it = groupMap.entrySet().iterator();
				    while (it.hasNext()) {
				        Map.Entry<String, String> pairs = it.next();
				        btn = new Button(getApplicationContext());
				        // The key goes in the tag for the click handler, while the map value is
				        // the label the user sees.
				        btn.setTag(pairs.getKey());
				        btn.setText(pairs.getValue());
						btn.setTextColor(Color.WHITE);
						btn.setBackgroundColor(Color.TRANSPARENT);
						btn.setOnClickListener(btnListener);
						btn.setPadding(20, 20, 20, 20);
						btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						ll_group.addView(btn);
						
						// thin divider line below each group button
						LinearLayout llLayout = new LinearLayout(getApplicationContext());
						llLayout.setBackgroundColor(getResources().getColor(R.color.light_gray_two));
						llLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
						ll_group.addView(llLayout);
				    }
			} catch (Exception e) {
				Util.log("error GroupChoiceDialog " + e);
			}
			
	}
	
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// No extras, so the result differs from a pick only by the missing "id" and "groupName".
		setResult(GROUP_PICKER_RESULT, intent);
		finish();
	}
	
	
	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tag is the groupMap key set in onCreate, so "id" is a key of that map.
			String tag = v.getTag().toString();
			Button btn = (Button)v;
			String groupName = btn.getText().toString();
			Intent intent = new Intent();
			intent.putExtra("id", tag);
			intent.putExtra("groupName", groupName);
			setResult(GROUP_PICKER_RESULT, intent);
			finish();
		}
	};
}
