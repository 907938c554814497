/*
 * Draws a 4x3 numeric keypad and turns touches into key indexes. Keys are laid out row by row as 7
 * 8 9, 4 5 6, 1 2 3, then 0, a value -1 and a value -2 labelled X; the -1 slot gets no key face
 * and a blank label. RecalcTable sizes cells and font from the view size. touch_start highlights
 * the key under the finger through the static p, and touch_end clears it and reports where the
 * finger lifted; getN turns an index into its key value.
 */
package com.BradeNia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// ------------------
// Таблица для отображения кнопок с цифрами 
// ------------------
public class KeyNumTable extends View {
    Paint cp = new Paint();

    /**
     * Key values in row-major order; index = row*cols + column.
     */
    private static final Integer n[] = {7,8,9,4,5,6,1,2,3,0,-1,-2};
    /**
     * Index of the pressed key, or -1 when none; being static, it is shared by all instances.
     */
    public static Integer p = -1;
 
    static final double MIN_HEIGHT_INCH = 0.33;
    static final double MIN_WIDTH_INCH  = 0.55;

    private int rows = 4;
    private int cols = 3;
    private int cellW = 100;
    private int cellH = 80;
    private float fs = 10.f;
    
    private Rect outRect = new Rect();
    private Rect bounds = new Rect();
    private RectF keyR = new RectF();

    public KeyNumTable(Context context) {
        super(context);
        this.RecalcTable();
    }

    public KeyNumTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // -------------------
    // Отрисовка клавиатуры
    // -------------------
    @Override
    public void onDraw(Canvas canvas) {
        cp.getTextBounds("0", 0, 1, bounds);
        bounds.left = (cellW - bounds.width())/2;
        bounds.top  = bounds.height();

        // dX centres the grid horizontally and adds 5% of a cell; dY centres it against 105% of
        // the height, then lifts it by 10% of a cell.
        float 
        dX = (outRect.width() - cellW*cols)/2 + cellW*0.05f,
        dY = (outRect.height()*1.05f - cellH*rows)/2 - cellH*0.1f;
 
        cp.setColor(0xffaaaaaa);
        for(int j=0; j<rows; j++) {
            for(int i=0; i<cols; i++) {
                // Skips row 3, column 1, the slot of value -1.
                if( !((j>=(rows-1))&&(i==(cols-2))) ) {
                    keyR.set(i*cellW+dX, (j+0.1f)*cellH+dY, (i+0.9f)*cellW+dX, (j+1)*cellH+dY);
                    canvas.drawRoundRect(keyR, 0.25f*cellW, 0.25f*cellH, cp);
                }
            }
        }

        cp.setColor(0xffdddddd);
        for(int j=0; j<rows; j++) {
            for(int i=0; i<cols; i++) {
                // The pressed key's face takes the darker outline colour, and the normal colour is
                // restored after it.
                if( p == (j*cols+i) )
                    cp.setColor(0xffaaaaaa);
                if( !((j>=(rows-1))&&(i==(cols-2))) ) {
                    keyR.set((i+0.1f)*cellW+dX, (j+0.2f)*cellH+dY, (i+0.8f)*cellW+dX, (j+0.9f)*cellH+dY);
                    canvas.drawRoundRect(keyR, 0.2f*cellW, 0.2f*cellH, cp);
                }
                if( p == (j*cols+i) )
                    cp.setColor(0xffdddddd);
            }
        }

        cp.setColor(0xff000000);
        cp.setTextSize(fs);
        for(int i=0; i<n.length; i++) {
            // Integer division puts label i in row i/cols; -2 prints X and -1 a blank.
            canvas.drawText(n[i] > -1 ? Integer.toString(n[i]) : (n[i] < -1 ? "X" : " "), i%cols*cellW+dX+0.65f*bounds.left, (float)(Math.floor(i/cols)*cellH+1.3f*bounds.top)+dY, cp);
        }        
    }

    // -------------------
    // Пересчет размеров кнопок в таблице
    // -------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.RecalcTable();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.RecalcTable();
    }
    
    public void RecalcTable() {
        Rect bounds = new Rect();
        cellW = cellH = 0;
        getDrawingRect(outRect);
        if( outRect.width() <= 0 || outRect.height() <= 0 || cols == 0 || rows == 0 )
            return;
        cellW = (int)Math.floor(outRect.width()*1.f/cols);
        cellH = (int)Math.floor(outRect.height()*1.f/rows);
        cp.setTextSize(100);
        cp.setTextScaleX(1.f);
        cp.getTextBounds("0", 0, 1, bounds);
        // Measured at size 100, the font is scaled so a "0" is about 80% of cellH-10 tall; e.g.
        // cellH 100 and a 70 px glyph give 90/70*80 ≈ 102.9.
        double yc = (bounds.height() > 0.01 ? (double)(cellH-10)/(double)bounds.height() * 80.f : cellH);
        cp.setTextSize((float)yc);
        fs = (float)yc;
    }

    // -------------------
    // Выбор цифры
    // -------------------
    public int touch_start(float x, float y) {
        if( cellH == 0 || cellW == 0 )
            return -1;
        // p keeps the raw index even past the last key; only the return value is turned into -1.
        p = (int)(Math.floor(y/cellH)*cols + Math.floor(x/cellW));
        invalidate();
        return (p >= n.length ? -1 : p);
    }
    
    public int touch_end(float x, float y) {
        if( cellH == 0 || cellW == 0 )
            return -1;
        // Uses the lift position, which may differ from the pressed key; p is cleared either way.
        int num = (int)(Math.floor(y/cellH)*cols + Math.floor(x/cellW));
        p = -1; 
        invalidate();
        return (num >= n.length ? -1 : num);
    }

    public static Integer getN(int pos) {
        // Out-of-range indexes map to 0, the same value as the 0 key.
        return (pos < n.length ? n[pos] : 0);
    }
}
