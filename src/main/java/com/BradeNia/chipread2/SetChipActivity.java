/*
 * Compound view that inflates the set-chip layout and turns touches on its KeyNumTable into edits
 * of a text field. On each press the table gets the touch position, and the index it leaves in
 * KeyNumTable.p is mapped through getN. Non-negative values are appended as digits, -2 clears the
 * field and other values change nothing. Releases, cancels and outside touches are passed to
 * touch_end.
 */
package com.BradeNia.chipread2;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BradeNia.KeyNumTable;

public class SetChipActivity extends LinearLayout {
	private KeyNumTable keyNumTable;
	private TextView chipTextView;
	private Context appContext = null;
    public String TextAreaText;
	
	public SetChipActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context;
		LayoutInflater.from(context).inflate(R.layout.activity_set_chip, this, true);

		keyNumTable =  (KeyNumTable) findViewById (R.id.keyNumTable1);
		chipTextView =  (TextView) findViewById (R.id.textViewSC2);

		OnTouchListener okTouchListener = new OnTouchListener() 
			{ public boolean onTouch(View v, MotionEvent event ) 
				{ 
				 float x = event.getX();
				 float y = event.getY();
				 // Every touch event resets the text colour to black, whatever its action.
				 chipTextView.setTextColor(Color.BLACK);			 

                switch ( event.getAction() ) {
	                case MotionEvent.ACTION_DOWN:
	                    keyNumTable.touch_start(x, y);
	                    
	    				// A negative p means the press hit no key, so the text stays as is; for
	    				// example, a key whose getN is 7 turns "12" into "127".
	    				if (KeyNumTable.p > -1) {
	    					// Digit keys append their number, the clear key (-2) empties the field
	    					if (KeyNumTable.getN(KeyNumTable.p) > -1) { 
		    					chipTextView.setText(chipTextView.getText().toString() + Integer.toString(KeyNumTable.getN(KeyNumTable.p)));
	    					} 
	    					if (KeyNumTable.getN(KeyNumTable.p) == -2) { chipTextView.setText(""); }
	    				}
	                    break;
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_OUTSIDE:
	                	keyNumTable.touch_end(x, y);
	                default:
	                	break;
                }
                
				// Returning true consumes each event, including the press, so the later up and
				// cancel events keep reaching this listener.
				return true; 
			}  
		}; 

		keyNumTable.setOnTouchListener(okTouchListener);
	}

     
}
