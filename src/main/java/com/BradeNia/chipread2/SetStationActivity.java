/*
 * Compound view that inflates the set-station layout and wires its write button to WriteClick.
 * WriteClick reads a station number from the edit field and passes it as a single byte to
 * SFRChipReadActivity.ChipOps.TagWork with first argument 3, but only if the number is between 1
 * and 253. A non-empty result plays the default notification sound. resetToDefault puts the prompt
 * back in the status text view.
 */
package com.BradeNia.chipread2;

import android.content.Context;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SetStationActivity extends LinearLayout {
	private Context appContext = null;
    public String TextAreaText;
	
	public SetStationActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context;
		LayoutInflater.from(context).inflate(R.layout.activity_set_station, this, true);
		
		OnClickListener writeClickListener = new OnClickListener() {
			public void onClick(View v) { WriteClick(v);}
		}; 
		
		Button WriteChip = (Button) findViewById (R.id.WriteChipBut);
		WriteChip.setOnClickListener(writeClickListener);
	}

	public void WriteClick(View v) {
		EditText TextAreaLog = (EditText) findViewById (R.id.editTextSS1);
		String Str = TextAreaLog.getText().toString();
		int cp_num;
		// Empty or non-numeric input ends the method quietly, with nothing written and no
		// feedback.
		try {
			cp_num = Integer.parseInt(Str);
		} catch (NumberFormatException e) {
			return;
		}
		// The byte cast wraps above 127, so 200 is printed as 200 (-56).
		System.out.printf("Write Station %d (%d)\n",cp_num,(byte)cp_num);	
		// Excludes 0, 254, 255 and anything out of byte range; for example, 253 is written and 254
		// is ignored.
		if (cp_num > 0 && cp_num < 254) { 
			String Result = SFRChipReadActivity.ChipOps.TagWork(3,new byte[]{ (byte)cp_num });
			if (Result.length() > 0) {   // Beep
				// Any exception from looking up or playing the ringtone is swallowed, so a missing
				// sound does not disturb the click.
				try {
			        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			        Ringtone r = RingtoneManager.getRingtone(appContext.getApplicationContext(), notification);
			        r.play();
			    } catch (Exception e) {}				
			}
		}
	}

	/**
	 * Takes a View so it can act as a layout click handler; it shows the prompt in black.
	 */
	public void resetToDefault(View v) { 
		TextView view = (TextView) findViewById (R.id.textViewSS2); 
		view.setTextColor(Color.BLACK); 
		view.setText("Enter CP Number"); 
	}

     
}
