package com.fenlatec.rice.volume.master.widget;

import android.appwidget.AppWidgetProvider;

/**
 * The landscape micro widget. MicroLandWidgetSetup draws it once it is set up.
 */
public class WidgetMicroLand extends AppWidgetProvider {
}
