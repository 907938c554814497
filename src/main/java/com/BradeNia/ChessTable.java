/*
 * Draws a grid of numbered cells sized so each meets a minimum physical size in inches while its
 * number fills the cell, and maps touches back to cell indexes. setNums stores the entries,
 * records the largest number as text and calls RecalcTable, which derives the row and column
 * counts, the cell size and the text size that onDraw then uses; onSizeChanged and
 * onConfigurationChanged rerun it. Each entry holds a number at [0], a flag at [1] that setStart
 * writes and onDraw shows as a grey cross, and a value at [2] that touch_start returns.
 * setDrawDigit adds a badge with a digit at the right edge.
 */
package com.BradeNia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Vector;

public class ChessTable extends View {
    Paint paint = new Paint();

    static final double MIN_HEIGHT_INCH = 0.33;
    static final double MIN_WIDTH_INCH  = 0.55;

    private int rows = 5;
    private int cols = 3;
    private int cellW = 100;
    private int cellH = 80;

    private DisplayMetrics metrics = getResources().getDisplayMetrics();

    private String max_s = "0000";
    /**
     * Starts empty rather than null; setNums leaves it null when given an empty vector, which
     * isNumsNull reports.
     */
    private Integer[][] n = new Integer[0][];

    private int DrawDigit = 0;
    private boolean DDC = false;

    private Rect bounds = new Rect();
    private RectF fonR = new RectF();

    public ChessTable(Context context) {
        super(context);
        this.RecalcTable();
    }

    public ChessTable(Context context, AttributeSet attrs) {
        // Unlike the one-argument constructor, this does not call RecalcTable; cell sizes come
        // from onSizeChanged once the view is laid out.
        super(context, attrs);
    }

    public void setDrawDigit(int digit) {
        DrawDigit = digit;
        DDC = true;
    }

    /**
     * Reports and clears the flag set by setDrawDigit, so only the first call after a change
     * returns true.
     */
    public boolean DrawDigitChanged() {
        boolean res = false;
        if(DDC) {
            DDC = false;
            res = true;
        }
        return res;
    }

    public boolean isNumsNull() {
        return n == null;
    }

    public void setNums(Vector<Integer[]> Nums) {
        int max_num = 9999;
        if( n != null )
            n = null;
        // With no entries, max_num stays 9999 and n stays null, so text is sized for four digits
        // and no cells are drawn.
        if( Nums.size() > 0 ) {
            max_num = 0;
            n = new Integer[Nums.size()][3];
            n = Nums.toArray(n);
            for(int i=0; i<n.length; i++) {
                if( max_num < n[i][0] )
                    max_num = n[i][0]; 
            }
        }
        // The widest expected label; RecalcTable and onDraw size and centre every number by this
        // string.
        max_s = Integer.toString(max_num);

        RecalcTable();
        invalidate();
    }

    // -------------------
    // Рисование
    // -------------------
    @Override
    public void onDraw(Canvas canvas) {
        paint.getTextBounds(max_s, 0, max_s.length(), bounds);
        // left becomes the offset that centres the widest label in a cell, and top the text
        // height, used as the baseline below the cell's top edge.
        bounds.left = (cellW - bounds.width())/2;
        bounds.top  = bounds.height();

        paint.setColor(Color.WHITE);
        canvas.drawPaint(paint);

        int W = getWidth(), H = getHeight();
        
        paint.setColor(0x8f000000);
        paint.setStrokeWidth(Math.min(cellW, cellH)/20);
        for(int i=0; i<rows+1; i++) {
            canvas.drawLine(0, i*cellH, W, i*cellH, paint);
        }
        for(int i=0; i<cols+1; i++) {
            canvas.drawLine(i*cellW, 0, i*cellW, H, paint);
        }
        if( n != null ) {
            // Entry i sits at column i%cols and row floor(i/cols); with cols 3, entry 7 lands in
            // column 1, row 2.
            for(int i=0; i<n.length; i++) {
                // Unflagged entries draw in black, flagged ones get a grey cross and yellow text;
                // a nonzero DrawDigit makes both half transparent.
                if( n[i][1] <= 0 )
                    paint.setColor(DrawDigit == 0 ? 0xff000000 : 0x8f000000);
                else {
                    paint.setColor(0xff8f8f8f);
                    canvas.drawLine(i%cols*cellW,   (float)Math.floor((float)i/cols)*cellH,   (i%cols+1)*cellW, ((float)Math.floor((float)i/cols)+1)*cellH, paint);
                    canvas.drawLine(i%cols*cellW, ((float)Math.floor((float)i/cols)+1)*cellH, (i%cols+1)*cellW,   (float)Math.floor((float)i/cols)*cellH,   paint);
                    paint.setColor(DrawDigit == 0 ? 0xffffff00 : 0x8fffff00);
                }
                canvas.drawText(Integer.toString(n[i][0]), i%cols*cellW + bounds.left, (float)(Math.floor((float)i/cols)*cellH + bounds.top), paint);
            }
        }
        if( DrawDigit != 0 ) {
            // bounds is overwritten with the badge digit's size; the next onDraw measures max_s
            // again at its start.
            paint.getTextBounds(Integer.toString(DrawDigit), 0, Integer.toString(DrawDigit).length(), bounds);
            // Negative digits get a green circle and positive ones a red rounded rectangle, both
            // near the right edge at mid height.
            if( DrawDigit < 0) {
                paint.setColor(0xaf00af00);
                canvas.drawCircle(W-bounds.width()*3/4-5, H/2, Math.max(bounds.width()*3/2, bounds.height())/2, paint);
            }
            else {
                paint.setColor(0xafaf0000);
                fonR.set(W-bounds.width()*2-5, H/2-bounds.height()/2, W-5, H/2+bounds.height()/2);
                canvas.drawRoundRect(fonR, 5, 5, paint);
            }
            paint.setColor(0xffffff00);
            canvas.drawText(Integer.toString(DrawDigit), W-bounds.width()*3/2-5, H/2+bounds.height()/2, paint);

            paint.setColor(0x8ff0ff00);
            canvas.drawText("0", W/2-bounds.width()/2, H-5, paint);
            fonR.set(5, H-bounds.height(), W/2-bounds.width(), H-bounds.height()/2);
            canvas.drawRoundRect(fonR, 5, 5, paint);
            fonR.set(W/2+bounds.width(), H-bounds.height(), W-5, H-bounds.height()/2);
            canvas.drawRoundRect(fonR, 5, 5, paint);
        }
    }

    // -------------------
    // Пересчет размеров ячеек таблицы
    // -------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RecalcTable();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RecalcTable();
    }
    
    public void RecalcTable() {
        Rect rc = new Rect(), bounds = new Rect();
        // rows and cols fall back to 3 and stay so on the early returns below, while cellW and
        // cellH keep their previous values.
        rows = cols = 3;

        getDrawingRect(rc);
        double dH = MIN_HEIGHT_INCH*metrics.ydpi, dW = MIN_WIDTH_INCH*metrics.xdpi;
        if( rc.width() <= 0 || rc.height() <= 0 )
            return;
        if( n == null || n.length == 0 )
            return;
        // Both divisions are integer ones; when the view's whole-number aspect ratio differs from
        // the screen's, the dpi axes are swapped for the minimum cell size.
        if( Math.floor(rc.width()/rc.height()) !=
            Math.floor(metrics.widthPixels/metrics.heightPixels) ) {
            dH = MIN_HEIGHT_INCH*metrics.xdpi;
            dW = MIN_WIDTH_INCH*metrics.ydpi;
        }

        float k = (rc.width()/rc.height() > 1 ? 2f : 1.5f);
        // h is the height of a cell k times as wide as tall, such that n.length cells cover the
        // area. Example: 600x400 px and 12 entries give k 1.5 (600/400 is 1 in integer math), h
        // about 115.5, rown ceil(3.46)=4 and coln 3.
        float h = (float)Math.sqrt(rc.height()*rc.width()/(n.length*k));
        int rown = (int)Math.ceil(rc.height()/h), coln = (int)Math.ceil((float)n.length/(rown > 0 ? rown : 1));
        int coln2 = (int)Math.ceil((float)n.length/(rown-1 > 0 ? rown-1 : 1));
        
        // Takes one row fewer when that gives fewer total cells; in the example 4x3=12 is not
        // above 3x4=12, so 4 rows and 3 columns stay.
        if( ((rown*coln) > ((rown-1)*coln2)) && (rown > 1) ) {
            rown--;
            coln = coln2;
        }

        // rows and cols now count how many minimum-size cells fit, e.g. 7 and 6 at 160 dpi for
        // 600x400.
        rows = (int)Math.floor(rc.height()/dH);
        cols = (int)Math.floor(rc.width()/dW);
        System.out.printf("rows=%d cols=%d k=%f n=%d [%f,%d]\n", rown, coln, k, n.length, h, coln2);
        
        // Counts are raised to at least half the minimum-size counts, rounded up: 6 columns give 3
        // and 7 rows give 4, so the example ends with 4x3 cells of 200x100 px.
        if( cols/2+cols%2 > coln ) coln = cols/2+cols%2;
        cols = coln;
        if( rows/2+rows%2 > rown ) rown = rows/2+rows%2;
        rows = rown;
        
        if( cols == 0 || rows == 0 )
            return;

        cellW = rc.width()/cols;
        cellH = rc.height()/rows;

        paint.getTextBounds(max_s, 0, max_s.length(), bounds);
        // xc and yc scale the font so max_s is cellW-20 px wide and cellH-10 px tall; the text
        // size takes yc, and the horizontal scale xc/yc makes up the width.
        double xc = (double)(cellW-20) / (double)paint.measureText(max_s) * paint.getTextScaleX();
        double yc = (bounds.height() > 0.01 ? (double)(cellH-10)/(double)bounds.height() : cellH);
        paint.setTextSize((float)(yc*paint.getTextSize()));
        paint.setTextScaleX((float)(xc/yc));
    }

    // -------------------
    // Выбор блока
    // -------------------
    public int[] touch_start(float x, float y) {
        int[] res = null;

        if( cellH == 0 || cellW == 0 )
            return res;
        // The index follows the row-major layout of onDraw: row floor(y/cellH) times cols, plus
        // column floor(x/cellW).
        int num = (int)(Math.floor(y/cellH)*cols + Math.floor(x/cellW));
        if( (n == null) || (num >= n.length) )
            return res;
        // Returns the cell index and the entry's [2] value; null when sizes are zero, there are no
        // entries, or the touch lies past the last entry.
        res = new int[2];
        res[0] = num;
        res[1] = n[num][2];
        return res;
    }

    public void setStart(boolean s, int num) {
        if( n == null || num >= n.length )
            return;
        // No redraw is requested here; the cross appears on the next onDraw.
        n[num][1] = (s ? 1 : 0);
    }
}
