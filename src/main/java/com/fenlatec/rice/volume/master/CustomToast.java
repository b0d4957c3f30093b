package com.fenlatec.rice.volume.master;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Each constructor builds and shows its toast at once; the object keeps no state and is not needed
 * afterwards.
 */
public class CustomToast
{
	
	/** Constructor for creating a custom light toast. 
	 * 
	 * @param message Text to be displayed.
	 * @param context Context creating this toast.
	 * @param inflater LayoutInflater for the current context. 
	 */
	public CustomToast(String message, Context context, LayoutInflater inflater)
	{
		View layout;
		// Inflated without a parent, so the view becomes the toast's own root; every layout used
		// here must contain tv_toast.
		layout = inflater.inflate(R.layout.custom_toast, null);
		TextView tv_toast = (TextView)layout.findViewById(R.id.tv_toast);
		tv_toast.setText(message);
		// No duration is set, so this toast keeps Toast's default short duration.
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/** Constructor for creating a custom dark toast. 
	 * 
	 * @param message Text to be displayed.
	 * @param context Context creating this toast.
	 * @param inflater LayoutInflater for the current context. 
	 * @param isDark Argument passed to control version of method called. 
	 */
	public CustomToast(String message, Context context, LayoutInflater inflater, String isDark)
	{
		// isDark is never read; any string, including null, selects the dark layout.
		View layout;
		layout = inflater.inflate(R.layout.custom_toast_dark, null);
		TextView tv_toast = (TextView)layout.findViewById(R.id.tv_toast);
		tv_toast.setText(message);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/** Creates a light toast with duration of Toast.LENGTH_LONG
	 * 
	 * @param message Text to be displayed. 
	 * @param context Context for this toast.
	 * @param inflater LayoutInlfater for the current context.
	 * @param duration Unused; only selects this constructor. 
	 */
	public CustomToast(String message, Context context, LayoutInflater inflater, int duration)
	{
		View layout;
		layout = inflater.inflate(R.layout.custom_toast, null);
		TextView tv_toast = (TextView)layout.findViewById(R.id.tv_toast);
		tv_toast.setText(message);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * @param message Text to be displayed.
	 * @param context Context creating this toast (an application context works too).
	 * @param inflater LayoutInflater for the context.
	 * @param color Background colour behind the dark text, e.g. Color.GRAY.
	 * @param longDuration true for Toast.LENGTH_LONG, false for LENGTH_SHORT.
	 */
	public CustomToast(String message, Context context, LayoutInflater inflater, int color, boolean longDuration)
	{
		View layout = inflater.inflate(R.layout.custom_toast, null);
		TextView tv_toast = (TextView)layout.findViewById(R.id.tv_toast);
		tv_toast.setText(message);
		tv_toast.setBackgroundColor(color);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}
}
