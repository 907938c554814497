/*
 * Draws a button face with a connection status icon in its left quarter, a chip number next to it
 * and a clock on the right, with seconds large and hours and minutes stacked small. setNfcStatus
 * and setText store the values and request a redraw. calckFontSize fits text size and horizontal
 * scale to the view and stores them in TimeFn and ChipFn, which onDraw applies. Font sizes are
 * recalculated on a size change and when a chip number grows past four characters.
 */
package com.BradeNia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

public class MainMenuButton extends Button {
    private int NfcStatus = 0;
    private String  Time  = "00:00:00";
    /**
     * [0] is the text size and [1] the horizontal text scale; ChipFn has the same layout.
     */
    private float[] TimeFn= new float[] {1.f, 1.f};

    private String  ChipNum= "0000";
    private float[] ChipFn = new float[] {1.f, 1.f};

    Paint cp = new Paint();

    public MainMenuButton(Context context) {
        super(context);
    }
    public MainMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MainMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only this constructor sizes fonts at creation, from the current drawing rect; the others
        // rely on onSizeChanged.
        calckFontSize(0, 0, 0);
    }

    public int GetNfcStatus() {
        return NfcStatus;
    }
    public void setNfcStatus(int st) {
        if( st != NfcStatus ) {
            NfcStatus = st;
            invalidate();
        }
    }
    public void setText(int pos, String text) {
        // pos 3 sets the time and pos 2 the chip number; other values are ignored. Time must hold
        // at least 8 characters laid out as HH:MM:SS, since onDraw cuts it at fixed offsets.
        if( pos == 3 && Time != text ) {
            Time = text;
            invalidate();
        }
        if( pos == 2 && ChipNum != text ) {
            // Only a longer number above four characters needs a new font; shorter ones reuse the
            // size fitted for "0000" or for a longer earlier value.
            if( (ChipNum.length() < text.length()) && (text.length() > 4) ) {
                ChipNum = text;
                calckFontSize(0, 0, 2);
            }
            else {
                ChipNum = text;
                invalidate();
            }
        }
    }

    // -------------------
    // Пересчет размеров канвы
    // -------------------  
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calckFontSize(w, h, 0);
    }
    
    /*
       0 - время и Chip ID
       1 - только время
       2 - только Chip ID
     */
    private void calckFontSize(int w, int h, int pos) {
        Rect bounds = new Rect(), outRect = new Rect();
        if( w == 0 || h == 0 )
            getDrawingRect(outRect);
        else
            outRect.set(0, 0, w, h);
        
        cp.setTextScaleX(1.f);
        if( pos == 0 || pos == 1 ) {
            cp.setTextSize(100);
            cp.getTextBounds(":00", 0, 3, bounds);
            // Fits the text height to 70% of the view: a view 100 px tall and a 72 px glyph height
            // at size 100 give size 97.2.
            TimeFn[0] = outRect.height()*0.7f/(bounds.bottom - bounds.top)*100.f;
            cp.setTextSize(TimeFn[0]);
            cp.getTextBounds(":00", 0, 3, bounds);
            // The horizontal scale makes four widths of ":00" fill the content width less 10 px.
            TimeFn[1] = (outRect.width() - getPaddingLeft() - getPaddingRight() - 10.f)/bounds.width()/4f;
        }
        if( pos == 0 || pos == 2 ) {
            String s = ChipNum;
            // Up to four characters, the sample "0000" sets the size, so all short numbers get the
            // same font.
            if( ChipNum.length() <= 4 )
                s = "0000";
            cp.setTextSize(100);
            cp.getTextBounds(s, 0, s.length(), bounds);
            ChipFn[0] = outRect.height()*0.7f/(bounds.bottom - bounds.top)*100.f;
            cp.setTextSize(ChipFn[0]);
            cp.getTextBounds(s, 0, s.length(), bounds);
            // The chip text is fitted to a third of the content width.
            ChipFn[1] = (outRect.width() - getPaddingLeft() - getPaddingRight() - 10.f)/bounds.width()/3f;
        }
        
        invalidate();
    }

    // -------------------
    // Отрисовка значков
    // -------------------
    @Override
    public void onDraw(Canvas canvas) {
        int x1 = getPaddingLeft();
        int y1 = getPaddingTop();
        int x2 = getWidth()/4;
        int y2 = getHeight()-getPaddingBottom();
        // Status 0 or below draws a red block, 1 a yellow cross and 2 a green circle; other values
        // draw no icon.
        if( NfcStatus <= 0 ) {
            cp.setColor(0xffBB0000);
            canvas.drawRect(x1, y1, x2, y2, cp);
        }
        if( NfcStatus == 1 ) {
            cp.setColor(0xffA1A100);
            cp.setStrokeWidth((y2-y1)/5);
            canvas.drawLines(new float[] {x1, y1, x2, y2, x2, y1, x1, y2}, cp);
        }
        if( NfcStatus == 2 ) {
            cp.setColor(0xff00AA00);
            cp.setStrokeWidth((y2-y1)/5);
            canvas.drawCircle((x2-x1)/2+x1, (y2-y1)/2+y1, Math.min(x2-x1, y2-y1)/2, cp);
        }
        cp.setColor(0xff000000);
        cp.setTextSize(TimeFn[0]);
        cp.setTextScaleX(TimeFn[1]);
        // Seconds are drawn at full size from three quarters of the width; hours and minutes are
        // drawn at half size, stacked, at two thirds of the width.
        canvas.drawText(Time.substring(6),  3*getWidth()/4 + getPaddingLeft(), (float)(y2*0.93), cp);
        cp.setTextSize(TimeFn[0]/2);
        canvas.drawText(Time.substring(0,2), 2*getWidth()/3-6, (float)(y2*0.93)/2, cp);
        canvas.drawText(Time.substring(3,5), 2*getWidth()/3-6, (float)(y2*0.93), cp);
        
        cp.setTextSize(ChipFn[0]);
        cp.setTextScaleX(ChipFn[1]);
        canvas.drawText(ChipNum, getWidth()/4 + getPaddingLeft(), (float)(y2*0.93), cp);
    }
}
