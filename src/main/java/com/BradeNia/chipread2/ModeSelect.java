/*
 * Activity that shows the mode-select layout, attaches a touch listener to its ChessTable view,
 * inflates the options menu and starts SFRChipReadActivity when OpenStart is called.
 */
package com.BradeNia.chipread2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.BradeNia.ChessTable;

public class ModeSelect extends Activity {
	private ChessTable chessTable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_select);
		
		// The listener returns false, so it never consumes a touch and events go on to the view's
		// own handling.
		View.OnTouchListener okTouchListener = new View.OnTouchListener() 
		{ public boolean onTouch(View v, MotionEvent event ) 
			{return false;} 
		};			
		chessTable =  (ChessTable) findViewById (R.id.chessTable1);
		chessTable.setOnTouchListener(okTouchListener);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mode_select, menu);
		return true;
	}
	
	/**
	 * Public and taking a View, so the layout can bind it as a click handler; it opens
	 * SFRChipReadActivity on top of this screen.
	 */
	public void OpenStart(View v) {
		startActivity(new Intent(this, SFRChipReadActivity.class));
	}	

}
