package com.fenlatec.rice.volume.master.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TotalSilenceStartupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//hand the total silence work to an intent service
		startService(new Intent(this, TotalSilenceIntentService.class));
		finish();
	}

}
