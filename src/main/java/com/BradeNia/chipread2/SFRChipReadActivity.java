/*
 * Runs a start-control screen that reads and writes NFC-V chips and follows a start list held in
 * ReadSfrBase.array, whose rows hold a minute-of-day time in milliseconds, a competitor number (0
 * marks the end of the used rows) and a started flag. A one-second timer rereads the present tag
 * into the chip log. A half-second timer updates the clock and the write countdown, and fills the
 * ChessTable with the rows due in the current minute. Taps on the table or the number field write
 * a chip through ChipOps. Clock math adds the shared statics tzOffset and devOffset to the device
 * time, and ChipOps reads them too. onResume enables foreground dispatch of tags and onPause
 * disables it; handleIntent stores each new tag in ChipOps.tagV for the timers to use.
 */
package com.BradeNia.chipread2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BradeNia.ChessTable;
import com.BradeNia.FilesActivity;
import com.BradeNia.MainMenuButton;
import com.BradeNia.ReadSfrBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

@SuppressLint("InlinedApi")
public class SFRChipReadActivity extends Activity {
	
	/**
	 * Whether touches reschedule the delayed hide callback.
	 */
	private static final boolean AUTO_HIDE = true;
	
	/**
	 * Delay in milliseconds used when a touch reschedules the hide callback.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

	private static final String TAG = SFRChipReadActivity.class.getSimpleName();
    
   
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters = null;
    private String[][] mTechLists = null;
    /**
     * Static, so ChipOps and the timer tasks see the adapter; it stays null on devices without
     * NFC, and then no timers are started.
     */
    public static NfcAdapter mAdapter = null;
   
    private EditText ChipLog;
    private MainMenuButton mainMenuButton;
    /**
     * Chip-setting panel; it is shown in place of the table, and at most one of the table, the
     * Settings panel and this panel is made visible at a time.
     */
    private SetChipActivity SetChipA = null;
    private TextView countdownTextView;
    private TextView numberTextView;
    private SharedPreferences preferences;
    private ChessTable chessTable1 = null;
    /**
     * Touch-down y and x on the table, or -1 when no gesture is in progress or the last one was
     * already used.
     */
    private float MoveLen=-1, ResetLen = -1;
    /**
     * base_pos indexes the first array row of the shown minute, or -1 to force a rebuild;
     * verticalDelta shifts the shown minute by whole minutes (multiples of 60000 ms) through
     * vertical swipes.
     */
    private int base_pos = -1, verticalDelta = 0;
    /**
     * Selection the confirm dialog acts on: [0] is the table cell (-1 when the entry came from the
     * number field) and [1] is the array row.
     */
    private int []ccel = {-1, -1};
    /**
     * Shown minute as milliseconds since midnight on the shifted clock, including verticalDelta.
     */
    private long currentMinute = -1;
    private LinearLayout Settings;
    private EditText StartDelayF;
    private ReadSfrBase SfrBase;
    private AlertDialog alertDialog;

    /**
     * The timers are static, so they outlive the screen; onDestroy cancels only this screen's
     * tasks.
     */
    final static Timer cTimer = new Timer();
    final static Timer cTimer1 = new Timer();
    final static int clockDelay = 1000;
    /**
     * tzOffset is the zone's raw offset and devOffset is the start delay in minutes times 60000;
     * together they form the shifted clock used everywhere.
     */
    static long tzOffset = 0, 
    		prevTime = 0, 
    		currTime = 0,
    		devOffset = 0,
    		deltaTime = clockDelay; 
    
    
    /**
     * Every second it rereads the present tag (mode 35) and refreshes the NFC status icon, moving
     * the work to the UI thread because TimerTask runs on the timer's own thread.
     */
    final TimerTask clockTimer = new TimerTask() {
    	@SuppressLint("InlinedApi")
	@Override  	
    	public void run() {
    		SFRChipReadActivity.this.runOnUiThread(new Runnable() { 
    			public void run() {  
    				// While the user is editing the log, the read still runs (keeping Status
    				// current) but the text is not overwritten.
    				if (!ChipLog.isInputMethodTarget())
    					ChipLog.setText(ChipOps.TagWork(35, null));
    				else {
    					ChipOps.TagWork(35, null);
    				}
    				// Status 0 means no tag was ever worked, so the icon falls back to whether an
    				// adapter exists; 2 (failure) shows 1 and 3 (connected) shows 2.
    				mainMenuButton.setNfcStatus(ChipOps.Status > 0 ? ChipOps.Status - 1: 
    					(mAdapter != null ? 1 : 0));
    			}
    		});
    	}
    };

 
	/**
	 * Every 500 ms it updates the clock, the countdown before a mode-3 write time, and the start
	 * table.
	 */
	final TimerTask clockTimer1 = new TimerTask() {
    	@Override  	
    	public void run() {
    		SFRChipReadActivity.this.runOnUiThread(new Runnable() { 
    			public void run() {  
    				mainMenuButton.setText(3, timeToString(System.currentTimeMillis()));
    				// Shifted clock in milliseconds, the same one write_time is set on.
    				long t = System.currentTimeMillis() + tzOffset + devOffset;
    				if (ChipOps.write_time > 0 && ChipOps.write_time - t > 0 && ChipOps.write_time - t < 10000) {
    					// Whole seconds left: 3500 ms gives 3, 900 ms gives 0, which shows
    					// "Press!".
    					int s = (int) Math.floor((ChipOps.write_time - t) % 60000) / 1000; 
    					System.out.printf("Write Station %d (%d) %s\n", (int) ChipOps.write_time/1000, (int) t/1000, s);
    					if (s == 3)
    						countdownTextView.setTextColor(0xffff0505);
        				if (s == 2)
        					countdownTextView.setTextColor(0xff101005);
        				if (s < 2 ) 
        					countdownTextView.setTextColor(0xff10ff10);
    					if (s > 0)
    						countdownTextView.setText(Integer.toString(s));
    					else countdownTextView.setText("Press!");
    				} else
    					if (ChipOps.write_time > 0) {
    						// For 2 s after write_time the prompt stays, then the field resets and
    						// write_time is cleared so this branch stops.
    						if (t - ChipOps.write_time < 2000)
    							countdownTextView.setText("Press!");
    						else {
    							countdownTextView.setTextColor(0xff000000);
    							countdownTextView.setText("Enter CP Number");
    							ChipOps.write_time = 0;
    						}
    					}
    				// base_pos stays -1 until the base holds a first used entry. A tick that starts
    				// from -1 always rebuilds the table.
    				int c = base_pos;
    				// Starts the search once the first array row is in use.
    				if (base_pos < 0 && SfrBase != null && SfrBase.array[0][1] > 0)
						base_pos = 0;
    				// Current time of day rounded down to the minute
    				currentMinute = (long) (Math.floor((verticalDelta + t)%86400000/60000) * 60000.0);
					// Clamped so the loops below start inside the array.
					if (base_pos >= ReadSfrBase.AL) base_pos = ReadSfrBase.AL - 1;
					// The backward loop moves to row 0 or to a used row earlier than
					// currentMinute; the forward loop then stops at the first used row not earlier
					// than it, so base_pos ends on the first row of the current minute when the
					// rows are in time order.
					if (base_pos >= 0) {
						while( (SfrBase.array[base_pos][0] >= currentMinute || SfrBase.array[base_pos][1] == 0) && base_pos > 0) base_pos--;
						while(SfrBase.array[base_pos][0] < currentMinute && base_pos < ReadSfrBase.AL && SfrBase.array[base_pos][1] > 0) base_pos++;
						// When no entry lies within a minute of currentMinute, the table is emptied,
						// unless it is already empty and shows no minute shift.
						if (Math.abs(SfrBase.array[base_pos][0] - currentMinute) >= 60000) {
								if (chessTable1.DrawDigitChanged() || !chessTable1.isNumsNull()) {
									chessTable1.setNums(new Vector<Integer[]>());
									ccel[0] = -1;
								}
						} else {
							if (Math.abs(SfrBase.array[base_pos][0] - currentMinute) < 60000) {
								// Rebuilds only when the minute's first row changed or the table
								// is empty, so ticks within a minute keep the table as it is.
								if (c != base_pos || chessTable1.isNumsNull()) {
									System.out.printf("bp=%d, dt=%d, t=%d\n", base_pos, (int)devOffset + verticalDelta, (int)currentMinute);
									int i = base_pos;
									Vector<Integer[]> nv = new Vector<Integer[]>();
									// Takes up to 20 consecutive used rows whose time is not later
									// than currentMinute; e.g. rows at 10:00, 10:00, 10:01 with
									// currentMinute 10:00 yield two cells.
									while (i < ReadSfrBase.AL && i-base_pos < 20 
											&& SfrBase.array[i][0] <= currentMinute 
											&& SfrBase.array[i][0] > 0 
											&& SfrBase.array[i][1] > 0) {
										// Each cell carries the number, the started flag and the
										// array row, which touch_start later returns as pos[1].
										nv.add(new Integer[] {SfrBase.array[i][1], SfrBase.array[i][2], i});
										i++;
									}
									System.out.printf("add %d els\n", nv.size());
									chessTable1.setNums(nv);
									// Cell indices change with the new list, so a pending cell
									// selection is dropped.
									ccel[0] = -1;
								}
							}
								
						}
					}
    			}
    		});
    	}
    };
    
	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (AUTO_HIDE) {
				delayedHide(AUTO_HIDE_DELAY_MILLIS);
			}
			return false;
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	
		setContentView(R.layout.activity_sfrchip_read);
		
		// LocalDir, saved in onPause and onSaveInstanceState, tells the base where to load the
		// start list from.
		SfrBase = new ReadSfrBase();
		preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("LocalDir")) {
				String s = preferences.getString("LocalDir", "");
				SfrBase.DecodeLoadStart(s);
			}
		}

        
		ChipLog = (EditText) findViewById(R.id.ChipInfo);
		mainMenuButton = (MainMenuButton) findViewById(R.id.TopButton);
		SetChipA = (SetChipActivity) findViewById(R.id.setChipActivity1);
		countdownTextView = (TextView) findViewById(R.id.textViewSS2);
		chessTable1 = (ChessTable) findViewById(R.id.chessTable1);
		numberTextView = (TextView) findViewById(R.id.textViewSC2);
		Settings = (LinearLayout) findViewById(R.id.Settings);
		
		StartDelayF = (EditText) findViewById(R.id.StartDelay);
		
		// The StartDelay field must hold an integer here, or parseInt throws.
		devOffset = Integer.parseInt(StartDelayF.getText().toString()) * 60000;
		
		chessTable1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchChess(v, event);
			}
		
		});
		
		View.OnClickListener onCL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WriteClick();
			}
			
		};
		
		Button b1, b2;
		b2 = (Button) findViewById(R.id.WriteChipSCBut);
		b2.setOnClickListener(onCL);
		View.OnLongClickListener onLCL = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Long press on the menu button toggles between the Settings panel and the table
				// and always hides the chip panel.
				if (Settings.getVisibility() == View.GONE)
				{
					SetChipA.setVisibility(View.GONE);
					chessTable1.setVisibility(View.GONE);
					Settings.setVisibility(View.VISIBLE);
				} else {
					SetChipA.setVisibility(View.GONE);
					chessTable1.setVisibility(View.VISIBLE);
					Settings.setVisibility(View.GONE);
				}
				return true;
			}
		};
		mainMenuButton.setOnLongClickListener(onLCL);
		
		b1 = (Button) findViewById(R.id.WriteChipInfo);

		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the edited log back to the chip, one 4-byte block per line.
				String[] toChip = ChipLog.getText().toString().split("\\n");
				System.out.printf("split L=%d\n", toChip.length);
				if (toChip != null && toChip.length >= 1) {
					// Each line of the form a:b:c:d in hex fills four bytes. Other lines, and
					// fields that are empty or not hex, leave their bytes as zero.
					byte[] buff = new byte[toChip.length * 4];
					for (byte i = 0; i < toChip.length; i++) {
						if (toChip[i] != null && toChip[i].length() > 0) {
							String []cc = toChip[i].split("[:]", 4);
							if (cc != null && cc.length == 4) {
								for(byte j = 0; j < 4; j++) {
									try {
										// Each field is parsed as hex and cut to its low byte, so
										// "1ff" stores 0xff.
										buff[i*4 + j] = Integer.valueOf(cc[j], 16).byteValue();
									} catch (NumberFormatException e) {
									}
								}
							}
							System.out.printf("split L2=%d [%d,%d,%d,%d]\n", cc.length, buff[i*4],buff[i*4+1],buff[i*4+2],buff[i*4+3]);
						}
					}
					// Mode 4 writes line n to block n+1 with its four bytes in reverse, matching
					// the reversed order the mode-35 dump shows.
					ChipOps.TagWork(4, buff);
				}
			}
		});

		StartDelayF.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty field means no start delay; any other text must parse as an integer or
				// this throws.
				devOffset = StartDelayF.getText().length() > 0 ? Integer.parseInt(StartDelayF.getText().toString()) * 60000 : 0;
				// Forces the table to be rebuilt on the next tick under the new shifted clock.
				base_pos = -1;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		mAdapter = NfcAdapter.getDefaultAdapter(this);
		
		if (mAdapter != null) {
			if (mAdapter.isEnabled()) 
				mainMenuButton.setNfcStatus(1);
		
			ConnectNfc();
			long stt;


			tzOffset = TimeZone.getDefault().getRawOffset();
			currTime = System.currentTimeMillis();
			
			// Milliseconds left until the next full second of the shifted clock; e.g. a clock
			// ending in .300 gives 700.
			stt = 1000 - (devOffset + currTime + tzOffset)%1000;
			
			handleIntent(getIntent());
		
			// Both tasks first run after the milliseconds already past the shifted second (300 in
			// that example), or after 1 ms when stt is 1000.
			cTimer.schedule(clockTimer, stt < 1000 ? 1000 - stt : 1, 1000);
			cTimer1.scheduleAtFixedRate(clockTimer1, stt < 1000 ? 1000 - stt : 1, 500);
		} else {
			mainMenuButton.setNfcStatus(0);
		}
		
		
		alertDialog = new AlertDialog.Builder(this).create();
		//	Setting OK and Cancel Buttons							
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Да", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {								    					        
			      // Yes: a started entry has its flag and cell mark cleared; an entry not started
			      // is written to the chip.
			      if (ccel[1] >= 0) {
				   numberTextView.setText("");
				   if (SfrBase.array[ccel[1]][2] > 0) {
					   SfrBase.array[ccel[1]][2] = 0;
					   if (ccel[0] > -1) { 
						   chessTable1.setStart(false, ccel[0]);
					   }
					   chessTable1.invalidate();
				   } else {
					   WriteCompetitor(ccel[1], ccel[0]);
					   chessTable1.invalidate();
				   }
				}
			   }
			});		
		
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Нет", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
			     	   // No: drops the selection so no later dialog acts on it.
			     	   ccel[1] = -1;
			     	   ccel[0] = -1;
				   numberTextView.setText("");
			   }
			});
	}

	public void ConnectNfc() {
		// SINGLE_TOP makes tags discovered while this screen is in front arrive in onNewIntent
		// instead of opening a new screen.
		mPendingIntent = PendingIntent.getActivity(this, 0,
				   new Intent(this, getClass()).addFlags(
				   Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		    // Setup an intent filter for all MIME based dispatches
		    IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		    IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		    // Setup a tech list for all NfcV tags
		    if ( mFilters == null) {
		    try {
		       techFilter.addDataType("*/*");
		       tagFilter.addDataType("*/*");
		    } catch (IntentFilter.MalformedMimeTypeException e) {
		     throw new RuntimeException("fail", e);
		    }
		    mFilters = new IntentFilter[] {	techFilter, tagFilter};
		    if (mFilters != null)
		    mTechLists = new String[][] { new String[] { NfcV.class.getName() } };
		    }
	}
	
	/**
	 * Replaces the pending intent with FLAG_CANCEL_CURRENT and cancels it, so it no longer
	 * delivers tags.
	 */
	public void killNfc() {
		mPendingIntent = PendingIntent.getActivity(this, 0,
				   new Intent(this, getClass()),
				   PendingIntent.FLAG_CANCEL_CURRENT);
		    mPendingIntent.cancel();
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		delayedHide(100);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the start list and its folder, so the next onCreate can reload it from LocalDir.
		SfrBase.SaveList();
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putString("LocalDir", ReadSfrBase.localDir);
		editor.commit();		
	}

	/**
	 * Schedules mHideRunnable in [delayMillis] milliseconds, canceling any
	 * previously scheduled run.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}
	
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timers are static and outlive the screen, so its tasks leave them here.
		clockTimer.cancel();
		clockTimer1.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The pending intent must exist before foreground dispatch is enabled.
		ConnectNfc();
		Log.i("Foreground dispatch", "Resume");
		if (mAdapter != null)	
		mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
				mTechLists);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Stores the new intent so a later getIntent, as in onConfigurationChanged, returns it.
		super.setIntent(intent);
		Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		handleIntent(intent);
		
	}

	
	
	private void handleIntent(Intent intent) {
		Log.i("Foreground dispatch", "Intent: " + intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		// The same Tag object is not processed twice; a new one replaces tagV and is read at once
		// with mode 35.
		if (intent != null && tag != null && ChipOps.tagV != tag) {
			ChipOps.tagV = tag;
		
			if (!ChipLog.isInputMethodTarget())
				ChipLog.setText(ChipOps.TagWork(35, null));
			else ChipOps.TagWork(35, null);

			mainMenuButton.setNfcStatus(ChipOps.Status - 1);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i("Foreground dispatch", "Pause");
		SfrBase.SaveList();

        if (mAdapter != null)
		mAdapter.disableForegroundDispatch(this);
		
		
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putString("LocalDir", ReadSfrBase.localDir);
		editor.commit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		prevTime = 0;
		handleIntent(getIntent());
	}

	@Override
	public void onBackPressed() {
		// Back closes the Settings or chip panel first and returns to the table; only when both
		// are hidden does it leave the screen.
		if (Settings.getVisibility() != View.VISIBLE && SetChipA.getVisibility() != View.VISIBLE)
			super.onBackPressed();
		else {
			SetChipA.setVisibility(View.GONE);
			Settings.setVisibility(View.GONE);
			chessTable1.setVisibility(View.VISIBLE);
		}
	}

	public void onMenuClck(View view) {
		// The menu click cycles Settings to table, table to chip panel, and chip panel back to
		// table.
		if (Settings.getVisibility() == View.VISIBLE) {
			Settings.setVisibility(View.GONE);
			chessTable1.setVisibility(View.VISIBLE);
			
		}
		else if (chessTable1.getVisibility() == View.VISIBLE) {
			chessTable1.setVisibility(View.GONE);
			Settings.setVisibility(View.GONE);
			SetChipA.setVisibility(View.VISIBLE);
		} else {
			chessTable1.setVisibility(View.VISIBLE);
			Settings.setVisibility(View.GONE);
			SetChipA.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Formats the shifted clock, with tzOffset and devOffset added, as HH:MM:SS of the day.
	 */
	public String timeToString(long t) { // Time of day as HH:MM:SS
		long m;
		String ret;
		currTime = t;
		m = t + (tzOffset + devOffset);
		prevTime = currTime;
		long l = m%86400000, s;
		// With deltaTime at its initial 1000, s lies in 1..1000, so a second is added:
		// 10:00:00.300 shows as 10:00:01.
		s = deltaTime - l % deltaTime;
		if (s <= 1000) 
			l += 1000;
		l = l / 1000;
		int H = (int) Math.floor(l/3600);
		int M = (int) Math.floor((l%3600)/60);
		int S = (int) l%60;
		ret = ((H < 10) ? "0" : "") + Integer.toString(H) + ":" +
				((M < 10) ? "0" : "") + Integer.toString(M) + ":" +
				((S < 10) ? "0" : "") + Integer.toString(S);
		return ret;
	}
	
	/**
	 * Packs 0..99 as two decimal digits in one byte: 45 becomes 4*16+5 = 0x45.
	 */
	public static byte toHex(byte t) {
		return (byte) (((t - t%10) / 10)*16 + t%10);
	}
	
	public void WriteClick() 
	{
        this.runOnUiThread(new Runnable() {
		    public void run() {
				// Text that does not parse leaves cp_num at 0, which falls to the branch that just
				// clears the field.
				if (numberTextView != null && numberTextView.getText().length() != 0) {
					int cp_num = 0;
					try {
						cp_num = Integer.parseInt(numberTextView.getText().toString());
					} catch (NumberFormatException e) {
					}
					System.out.printf("Write chip %d (%d)\n", cp_num, (byte) cp_num);
					numberTextView.setTextColor(0xff000000);
					if (cp_num > 0 && cp_num < 65536) {
						int i;
						// Linear search by number, stopping at the first empty row.
						for (i = 0; i < ReadSfrBase.AL && SfrBase.array[i][1] > 0 && SfrBase.array[i][1] != cp_num; i++);
						if (i < ReadSfrBase.AL && SfrBase.array[i][1] == cp_num) {
							// A listed number not yet started is written, but no table cell is
							// marked because its cell is not known (-1).
							if (SfrBase.array[i][2] < 1)
								WriteCompetitor(i, -1);
							else {
								// A listed number already started asks whether to reset its start
								// mark.
								ccel[0] = -1;
								ccel[1] = i;
								ShowAlert(0);
							}
						} else {
							// A number not in the list is written directly, logged to
							// StartList.txt and announced with the notification sound; the field
							// is cleared whether or not the write works.
							if (ChipOps.WriteChipToNumber(cp_num, ((CheckBox)findViewById(R.id.ClearBox)).isChecked())) {
								if (mainMenuButton != null)
								mainMenuButton.setText(2, Integer.toString(cp_num));
								SaveNumber(cp_num);
								try {
									Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
									r.play();
								} catch (Exception e) {
								    
								}
								numberTextView.setText("");
							} else numberTextView.setText("");
						}
					} else numberTextView.setText("");
				}
		    }
		});
	}
	
	public void OpenFileClick(View v) {
        Intent intent = new Intent(this, FilesActivity.class);
        startActivityForResult(intent, 2);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  Log.d("myLogs", "requestCode = " + requestCode + ", resultCode = " + resultCode);
	 
	  switch (requestCode) {	 
	
	  // Result of OpenFileClick: an empty filename shows that no base is loaded, and any other
	  // name loads that base.
	  case 2:
	    if (data != null) {
			String fileName = data.getStringExtra("filename");
			if (fileName.length() < 1)
			((TextView) findViewById(R.id.textView2)).setText("Нет загруженной базы");
			
			else {
				SfrBase.loadFullbase(fileName);
				// Forces the table to be rebuilt from the new base.
				base_pos = -1;
				((TextView) findViewById(R.id.textView2)).setText(fileName);
			}
	    }
	    break;
	 
	  }
	}
	
	/**
	 * Handles gestures on the table: a horizontal swipe across half the width resets the minute
	 * shift, a vertical swipe of a third of the height shifts it by one minute, and a tap selects
	 * a cell.
	 */
	public boolean onTouchChess(View v, MotionEvent event) {
		float 
			x = event.getX(), 
			y = event.getY(); 
	    switch (event.getAction()) {
	       case MotionEvent.ACTION_DOWN:
	           MoveLen = event.getY();
	           ResetLen = event.getX();
	           break;
	       case MotionEvent.ACTION_MOVE:
	           break;
	       case MotionEvent.ACTION_UP:
	    	  	// Only applies while a shift is active; otherwise a wide horizontal swipe falls
	    	  	// through to the vertical test.
	    	  	if (verticalDelta != 0 && MoveLen > -1 && Math.abs(ResetLen - event.getX()) > v.getWidth()/2) {
	    	  		verticalDelta = 0;
	    	  	    ResetLen = -1;
	    	        MoveLen = -1;
	    	      ((ChessTable)v).setDrawDigit(0);
	    		} else {
	    			
		    	   if (MoveLen > -1 && Math.abs(MoveLen - event.getY()) > v.getHeight()/3) {
		    		   // Swiping up (y decreasing) shows the next minute, swiping down the
		    		   // previous one.
		    		   verticalDelta += ((MoveLen - event.getY()) > 0 ? 1 : -1) * 60000;
		    	       ResetLen = -1;
		    	       MoveLen = -1;
		    	       ((ChessTable)v).setDrawDigit(verticalDelta/60000);
		    	   } else {
		    		   // Moves over 15 px that did not qualify as swipes are dropped instead of
		    		   // counting as taps.
		    		   if ((ResetLen > - 1 && Math.abs(ResetLen - event.getX()) > 15) || (MoveLen > - 1 && Math.abs(MoveLen - event.getY()) > 15)) {
		    	           ResetLen = -1;
		    	           MoveLen = -1;
		    		   } else {
							
							MoveLen = -1;
							ResetLen = -1;
							int []pos = ((ChessTable)v).touch_start(x, y);
							if (pos != null && pos[1] >= 0 && pos[1] < ReadSfrBase.AL) {
								if (SfrBase.array[pos[1]][2] < 1) { 
									ccel[0] = pos[0];
									ccel[1] = pos[1];
								    // Minutes between the entry's time and the real current minute
								    // (the shift removed, wrapping below midnight): an entry at
								    // 10:03 tapped at 10:00 gives 3, one at 09:58 gives -2.
								    int dt = (int) Math.floor((SfrBase.array[pos[1]][0] - (currentMinute - verticalDelta + (currentMinute >= verticalDelta ? 0 : 86400000)))%86400000/60000);
									// An on-time entry is written at once; early or late ones ask
									// first through ShowAlert.
									if (dt == 0)
										WriteCompetitor(pos[1], pos[0]);
									else ShowAlert(dt);
								} else {
									ccel[0] = pos[0];
									ccel[1] = pos[1];
									ShowAlert(0);
								}
		    		   		}
		    	   		}
	    	   		}
	    		}
	           break;
	       default:
	    	   MoveLen = -1;
	    	   ResetLen = -1;
	           break;
	    }
		return true;
	}

	/**
	 * Writes the row's number to the chip and, on success, marks the row started, marks the cell
	 * when pos is not -1, shows the number and plays the notification sound; on failure nothing
	 * changes.
	 */
	private void WriteCompetitor(int num, int pos) {
		if (ChipOps.WriteChipToNumber(SfrBase.array[num][1], ((CheckBox)findViewById(R.id.ClearBox)).isChecked())) {
			SfrBase.array[num][2] = 1;
			if (pos > -1) {
			chessTable1.setStart(true, pos);
			chessTable1.invalidate();
			}
			if (mainMenuButton != null)
			mainMenuButton.setText(2, Integer.toString(SfrBase.array[num][1]));
			try {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();
			} catch (Exception e) {
			    
			}
			numberTextView.setText("");													
		}
	}

	/**
	 * prz 0 asks to reset a start mark; positive prz reports minutes early; negative prz is
	 * compared with the delay minutes: with a 3-minute delay, -1 gives 3-1 = 2 in the third title
	 * and -5 gives 5-3 = 2 minutes in the second.
	 */
	private void ShowAlert(int prz) {
		String txt[] = {"Reset Start Mark", "Are you sure?", "Reset", "НЕТ"};
		if (prz > 0) {txt[0] = "Раньше на " + Integer.toString(prz) + " мин"; txt[1] = "Выпустить?"; txt[2] = "Да"; txt[3] = "НЕТ";}
		if (prz < 0 && -prz >= devOffset/60000) {txt[0] = "Опоздал на " + Integer.toString((int) (-prz - devOffset/60000)) + " мин"; txt[1] = "Выпустить?"; txt[2] = "Да"; txt[3] = "НЕТ";}
		if (prz < 0 && -prz < devOffset/60000) {txt[0] = "На " + Integer.toString((int) (devOffset/60000) + prz) + " линию"; txt[1] = "Выпустить?"; txt[2] = "Да"; txt[3] = "НЕТ";}
		alertDialog.setTitle(txt[0]);
		alertDialog.setMessage(txt[1]);
		alertDialog.show();
	}
	
	/**
	 * Appends "number<TAB>HH:MM:SS" in windows-1251 to StartList.txt in external storage, creating
	 * the file when needed.
	 */
	public void SaveNumber(int num) {
		File file = new File(Environment.getExternalStorageDirectory(), "StartList.txt");
		OutputStreamWriter dso = null;
		try {
			dso = new OutputStreamWriter(new FileOutputStream(file, true), "windows-1251");
				dso.write(Integer.toString(num) + "\t" + "" + timeToString(System.currentTimeMillis()) + "\n");
				
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (dso != null)
			try {
				dso.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
	}
	public void SaveDNSClick(View v) {
	
		// Overwrites dnsList.txt in the base folder with the numbers of rows before the real
		// current minute that were never started.
		String dnsFile = ReadSfrBase.localDir + "dnsList.txt";
		OutputStreamWriter dso = null;
		try {
			dso = new OutputStreamWriter(new FileOutputStream(dnsFile, false), "windows-1251");
			for (int i = 0; i < ReadSfrBase.AL && SfrBase.array[i][1] > 0; i++) { // Stop at the first empty entry
				// Stops at the first row not earlier than the current minute with the shift
				// removed, wrapping below midnight as in onTouchChess.
				if (SfrBase.array[i][0] >= currentMinute - verticalDelta + (currentMinute >= verticalDelta ? 0 : 86400000))
					break;
				if (SfrBase.array[i][2] == 0)
					dso.write(Integer.toString(SfrBase.array[i][1]) + "\n");
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (dso != null)
			try {
				dso.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		
	}

	/**
	 * Static tag operations shared by the timers, the buttons and handleIntent; all state is
	 * static, so one tag is worked at a time.
	 */
	static class ChipOps {
			
			/**
			 * The tag the timers work on; failures reset it to null so nothing is sent until a new
			 * tag arrives.
			 */
			public static Tag tagV = null;
			/**
			 * 3 after a successful connect, 2 after a failure or an empty reply, 0 before any
			 * work.
			 */
			public static int Status = 0;
			

			/**
			 * Shifted-clock time in milliseconds set by mode 3; 0 when no countdown is running.
			 */
			public static long write_time = 0;
			public final static byte R_UID[] = {(byte) 0xea, (byte) 0xbb, 0x53, 0x3};

			/**
			 * Connects, runs one mode, closes the tag and returns text: 0 and 35 return hex dumps,
			 * 1 and 11 the matching bytes read back from block 3, 3 and 4 "1234", and any failure
			 * "".
			 */
			synchronized static String TagWork(int mode, byte[] buff) {
				
				String ret = "";

				if (tagV == null )  return "";
				
				
				NfcV nfcV = NfcV.get(tagV);
				// After mode 3 sets write_time to four seconds ahead on the shifted clock, every
				// call returns "" without touching the tag until write_time plus 4000 ms has
				// passed, which is eight seconds after the write. Then write_time is cleared.
				if (write_time > 0) if (write_time + 4000 - (System.currentTimeMillis() + tzOffset + devOffset) > 0) return ""; 
				else write_time = 0;
				// The connection is closed in finally on every path, so each call opens its own
				// connection.
				try {
					nfcV.connect();

					if (nfcV.isConnected()) {
						Status = 3;

						byte[] payload = null;
						if (mode == 0) { // chipID
							payload = nfcV.transceive(new byte[] {
								 (byte) 0x26,
								 (byte) 0x01,
								 (byte) 0x00
							 });
							int i = 0;	
							for (i = payload.length - 1; i > -1; i--) {
								// Reply bytes in reverse order as two-digit hex with a colon after
								// each.
								ret += Integer.toHexString(0x100 | (payload[i] & 0xFF)).substring(1) + ":"; 
							}
							ret += "\n";
						}

						if (mode == 35) { // read blocks
							payload = nfcV.transceive(new byte[] {
								 (byte) 0x00,
								 (byte) 0x23,
								 (byte) 0x01,
								 (byte) 0x05
							 });
							// A reply longer than 20 bytes has its first byte skipped; the rest is
							// printed as one line per group of four bytes, each group in reverse.
							int i = 0,j = payload.length > 20 ? 1 : 0;	
							for(i = 0; i < (payload.length - j) / 4; i++) {
								for (int k = 3 + j; k > j - 1 && i * 4 + k < payload.length; k--) {
									ret += Integer.toHexString(0x100 | (payload[i * 4 + k] & 0xFF)).substring(1) + (k > 1 ? ":" : ""); 
								}
								ret += "\n";
							}
						}
						
						if (mode == 1) { // write number and time
							// BCD seconds, minutes and hours of the shifted clock now.
							byte []t = timeToByte(0); 
							// The third byte of each write command is the block number; blocks 1
							// to 5 are written in order.
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x01,
									 t[0],t[1],t[2],
									 0
								 });
							
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x02,
									 (byte) 0x00,
									 0,
									 0,
									 0
								 });

							// Block 3 takes the four bytes from WriteChipToNumber, the same block
							// that is read back below.
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x03,
									 buff[0],
									 buff[1], 
									 buff[2], 
									 buff[3]
								 });
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x04,
									 (byte) 0x00,
									 (byte) 0xf2,
									 (byte) 0x00,
									 (byte) 0x05
								 });
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x05,
									 t[0],
									 t[1], 
									 t[2], 
									 (byte) 0xf2
								 });

							payload = nfcV.transceive(new byte[] {
								 (byte) 0x00,
								 (byte) 0x20,
								 (byte) 0x03
							 });
							int i = 0;	
							int j = 0;	
							// This reads block 3 back and appends each of its last four bytes that
							// equals the matching byte of buff. WriteChipToNumber reports success
							// only when all four bytes match.
							for (i = payload.length-4, j = payload.length - 1; j >= i; j--) {
								if (buff[j - i] == payload[j])
								ret += Integer.toHexString(0x100 | (payload[j] & 0xFF)).substring(1) + ":"; 
							}
							Log.i("Write chip", ret);
						}

						// Same writes and check as mode 1, plus zeroing blocks 6 to 0x32 before
						// the read-back.
						if (mode == 11) { // as mode 1, then clears blocks 6..50
							byte []t = timeToByte(0); 
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x01,
									 t[0],t[1],t[2],
									 0
								 });
							
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x02,
									 (byte) 0x00,
									 0,
									 0,
									 0
								 });

							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x03,
									 buff[0],
									 buff[1], 
									 buff[2], 
									 buff[3]
								 });
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x04,
									 (byte) 0x00,
									 (byte) 0xf2,
									 (byte) 0x00,
									 (byte) 0x05
								 });
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x05,
									 t[0],
									 t[1], 
									 t[2], 
									 (byte) 0xf2
								 });
							
							for (byte i = 0x06; i < 0x33; i++) {
								TagWrite(nfcV, new byte[] {
										 (byte) 0x40,
										 (byte) 0x21,
										 i,
										 0,
										 0,
										 0,
										 0
									 });
							}

							payload = nfcV.transceive(new byte[] {
								 (byte) 0x00,
								 (byte) 0x20,
								 (byte) 0x03
							 });
							int i = 0;	
							int j = 0;	
							for (i = payload.length-4, j = payload.length - 1; j >= i; j--) {
								if (buff[j - i] == payload[j])
								ret += Integer.toHexString(0x100 | (payload[j] & 0xFF)).substring(1) + ":"; 
							}
							Log.i("Write chip", ret);
						}
						
						// Clears blocks 2 and 3, writes block 4, and puts the time four seconds
						// ahead and buff[0] in block 5; it then starts the countdown through
						// write_time.
						if (mode == 3) {

						    TagWrite(nfcV, new byte[] {
								 (byte) 0x40,
								 (byte) 0x21,
								 (byte) 0x02,
								 (byte) 0x00,
								 0,
								 0,
								 0
							 });
						    TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x03,
									 (byte) 0x00,
									 0,
									 0,
									 0
								 });
						    
						    TagWrite(nfcV, new byte[] {
								 (byte) 0x40,
								 (byte) 0x21,
								 (byte) 0x04,
								 (byte) 0x00,
								 0,
								 (byte) 0x01,
								 0
							 });
						    byte []t = timeToByte(4);
							TagWrite(nfcV, new byte[] {
									 (byte) 0x40,
									 (byte) 0x21,
									 (byte) 0x05,
									 t[0],
									 t[1],
									 t[2],
									 buff[0]
								 });
							// The countdown in clockTimer1 shows the time left until write_time, on
							// its clock shifted by the time zone and the start delay.
							write_time = System.currentTimeMillis() + tzOffset + devOffset + 4000;
							payload = nfcV.transceive(new byte[] {
								 (byte) 0x00,
								 (byte) 0x20,
								 (byte) 0x05
							 });
							// The fixed result only marks that the mode ran; TagWrite hides write
							// failures.
							ret = "1234";							
						}
						
						if (mode == 4) {
						 // Writes block i from buff bytes 4(i-1)..4(i-1)+3 in reverse; trailing
						 // bytes beyond a multiple of four are not written.
						 for (byte i = 1; i <= buff.length/4; i++) {
							TagWrite(nfcV, new byte[] {
									(byte) 0x40,
									(byte) 0x21,
									i,
									buff[(i-1)*4+3],
									buff[(i-1)*4+2],
									buff[(i-1)*4+1],
									buff[(i-1)*4]
								});
						 }
						 ret = "1234";
						}

						// An empty reply from the last read or transceive sets the failure status,
						// although the connection worked.
						if (payload != null && payload.length == 0)
							Status = 2;
						
					} else {
						Status = 2;
						tagV = null;
						ret = "";
					}
				} catch (IOException e) {
					Log.e(TAG, "IOException while working with the NfcV tag...", e);
					// Any IO error drops the tag and returns "", which WriteChipToNumber counts as
					// a failure.
					Status = 2;
					tagV = null;
					ret = "";
				} finally {
					if (nfcV != null) {
						try {
							nfcV.close();
						}
						catch (IOException e) {
							Log.e(TAG, "Error closing tag...", e);
						}
					}
				}
				return ret;
			}
				
			/**
			 * Shifted time of day plus dSec seconds as three BCD bytes [seconds, minutes, hours];
			 * 13:05:42 gives 0x42, 0x05, 0x13.
			 */
			public static byte[] timeToByte(int dSec) {
				long m, l;
				
				m = System.currentTimeMillis();

				m = m + (tzOffset + devOffset);
				l = (long) Math.floor(m%86400000/1000) + dSec;
				
				return new byte[] { 
						 toHex((byte) (l % 60)),
						 toHex((byte) Math.floor(l % 3600/60)),
						 toHex((byte) Math.floor(l / 3600))
				 };
				
			}

			public static boolean WriteChipToNumber(int number, boolean mode) {
				boolean r = false;
				if (tagV != null) {
					// Splits the number into mixed-radix bytes: 12345 gives 0, 0, 61 (12345/200)
					// and 145 (12345%200), stored as the signed byte -111.
					byte []b = {(byte)0, (byte)(number/40000), (byte) ((number%40000)/200), (byte) ((number%200))};
					// Success needs all four bytes of block 3 to match, each adding "xx:", so 4
					// times 3 = 12 characters; mode 11 is used when the clear box is checked.
					if (TagWork(mode ? 11 : 1, b).length() == 12) r= true;
				}
				return r;
			}
			
			/**
			 * Errors are ignored here, so a failed write shows up only through the block-3
			 * read-back.
			 */
			private static void TagWrite(NfcV nfcV, byte[] buff) {
				try {
					nfcV.transceive(buff);
				} catch (IOException e) {
				}
			}
		}
}
