/*
 * Shows a preview swatch and four seek bars for alpha, red, green and blue, seeded from the colour
 * passed in. Moving any bar rebuilds the whole colour from all four bars into the shared color
 * field and repaints the preview. The OK button passes whatever that field holds at that moment to
 * the listener and dismisses the dialog.
 */
package com.fenlatec.rice.volume.master.colorpicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.fenlatec.rice.volume.master.R;

/**
 * Lets the user mix an ARGB colour with four bars, starting from the given colour. OK hands the
 * colour to the listener once and closes; back or cancel hands nothing.
 */
public class ColorSelectorDialog extends Dialog
{
	public interface OnColorChangedListener
	{
		void colorChanged(int color);
	}
	
	private OnColorChangedListener listener;
	/**
	 * The colour being mixed; it starts as initialColor and is rewritten on every bar change, so
	 * OK always sends the latest mix.
	 */
	private int color;
	private SeekBar sb_alpha, sb_red, sb_green, sb_blue;
	private View v_color_preview;
	
	public ColorSelectorDialog(Activity activity, OnColorChangedListener listener, int initialColor)
	{
		super(activity);
		this.listener = listener;
		this.color = initialColor;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_selector_dialog);
		
		v_color_preview = findViewById(R.id.v_color_preview);
		sb_alpha = (SeekBar)findViewById(R.id.sb_alpha);
		sb_red = (SeekBar)findViewById(R.id.sb_red);
		sb_green = (SeekBar)findViewById(R.id.sb_green);
		sb_blue = (SeekBar)findViewById(R.id.sb_blue);
		
		// The bars are set before their listener is attached, so seeding them fires no change
		// callback and color stays exactly the initial value until the user moves a bar.
		sb_alpha.setProgress(Color.alpha(color));
		sb_red.setProgress(Color.red(color));
		sb_green.setProgress(Color.green(color));
		sb_blue.setProgress(Color.blue(color));
		v_color_preview.setBackgroundColor(color);
		
		sb_alpha.setOnSeekBarChangeListener(barListener);
		sb_red.setOnSeekBarChangeListener(barListener);
		sb_green.setOnSeekBarChangeListener(barListener);
		sb_blue.setOnSeekBarChangeListener(barListener);
		
		((Button)findViewById(R.id.btn_color_ok)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.colorChanged(color);
				dismiss();
			}
		});
	}
	
	/**
	 * As a field initializer it already exists once the constructor has run, so it is ready when
	 * onCreate attaches it to the four bars.
	 */
	private SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Reads all four bars instead of using progress, so it does not matter which bar
			// moved; alpha 255, red 255, green 0 and blue 0 give opaque red, 0xFFFF0000.
			color = Color.argb(sb_alpha.getProgress(), sb_red.getProgress(), sb_green.getProgress(), sb_blue.getProgress());
			v_color_preview.setBackgroundColor(color);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
	};
}
