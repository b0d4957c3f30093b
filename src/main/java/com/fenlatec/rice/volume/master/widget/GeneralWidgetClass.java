package com.fenlatec.rice.volume.master.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;

import java.io.File;

/**
 * Drawing helpers shared by the volume bar widgets, the micro widgets and the notification widget.
 * A bar is a solid bitmap; a length of 1 from doMath means "nothing to draw" and hides the bar.
 */
public class GeneralWidgetClass
{
	Context context;
	
	public GeneralWidgetClass(Context context)
	{
		this.context = context;
	}
	
	/** The user's own PNG on external storage (e.g. "/Audio Control/medium_background.png") if it exists, else the default drawable. */
	public void checkBackground(RemoteViews v, Context c, String imagePath, int bgViewId, int defaultDrawable)
	{
		File f = new File(Environment.getExternalStorageDirectory(), imagePath);
		if (f.exists())
			v.setImageViewBitmap(bgViewId, BitmapFactory.decodeFile(f.getPath()));
		else
			v.setImageViewResource(bgViewId, defaultDrawable);
	}
	
	/** Shows the speakerphone bar only while it is switched on, and hides the ringer bar from ICS on, as the micro setups do. */
	public void HideVolumes(int useSpeakerphone, RemoteViews v)
	{
		v.setViewVisibility(R.id.speakerphone_container, useSpeakerphone == 0 ? View.GONE : View.VISIBLE);
		if (Util.getSDKVersion() >= Util.ICS)
			v.setViewVisibility(R.id.ringer_container, View.GONE);
	}
	
	/** A solid h x w bitmap in the colour argb. */
	public Bitmap setMap(int h, int w, int argb)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(argb);
		return b;
	}
	
	/** The bar length for vol of max over lengthPx; 1 stands for an empty bar. */
	public int doMath(int vol, int max, float lengthPx)
	{
		int len = (int) (vol * lengthPx / max);
		return len < 1 ? 1 : len;
	}
	
	public void SetHorizontalWidgetSizes(int len, RemoteViews v, float hPx, float wPx, int color, int viewId)
	{
		if (len == 1)
			v.setViewVisibility(viewId, View.GONE);
		else
			v.setImageViewBitmap(viewId, setMap((int) hPx, len, color));
	}
	
	public void SetVerticalWidgetSize(int len, RemoteViews v, float hPx, float wPx, int color, int viewId)
	{
		if (len == 1)
			v.setViewVisibility(viewId, View.GONE);
		else
			v.setImageViewBitmap(viewId, setMap(len, (int) wPx, color));
	}
	
	/** The ringer bar takes the length the caller worked out from the system volume. */
	public void SetRingerForHorizontal(int len, RemoteViews v, float hPx, float wPx, int color, int viewId)
	{
		SetHorizontalWidgetSizes(len, v, hPx, wPx, color, viewId);
	}
	
	public void SetRingerForVertical(int len, RemoteViews v, float hPx, float wPx, int color, int viewId)
	{
		SetVerticalWidgetSize(len, v, hPx, wPx, color, viewId);
	}
}
