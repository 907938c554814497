/*
 * Button that draws its own label, sized so the glyphs fill about 70% of the view height and
 * stretched horizontally to the width inside the padding. The size is recomputed on size,
 * configuration and text changes. onDraw paints the centered label with this private paint and
 * skips the inherited text drawing.
 */
package com.BradeNia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

public class TextButton extends Button {
	private Paint cp; 
	private Rect bounds;	
	
	public TextButton(Context context) {
		super(context);
		bounds = new Rect();
		cp = new Paint();
	}

	public TextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		bounds = new Rect();
		cp = new Paint();
	}

	public TextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bounds = new Rect();

		cp = new Paint();
		calckFontSize(0, 0);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		calckFontSize(0, 0);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calckFontSize(w, h);
	}



	private void calckFontSize(int width, int height) {
		float fsize,ww;
		Rect tb = new Rect();
		Rect r = new Rect();

		cp.setTextSize(100);
		cp.setTextScaleX(1);
		cp.getTextBounds(getText().toString(),0,getText().length(), tb);

		// Zero sizes fall back to the current drawing rect.
		if (width!=0 && height!=0) r.set(0,0,width,height);
		else getDrawingRect(r);
		
		// The text is measured at size 100 and scaled linearly: a 50 px view whose text measures
		// 72 px tall at 100 gives 0.7 * 50 / 72 * 100, about 48.6.
		fsize=((0.7f *r.height()) / (tb.bottom - tb.top))*100;
		cp.setTextSize(fsize);
		cp.getTextBounds(getText().toString(),0,getText().length(), tb);		//не известен точный размер букв

		// The horizontal scale fits the text into the width left after padding and a further 10 px
		// margin.
		ww=r.width()-getPaddingLeft()-getPaddingRight()-10;

		float xscale = ww / tb.width();
		cp.setTextScaleX(xscale);
		invalidate();
	}
	
	/**
	 * Overloads rather than overrides, so only calls with a String argument trigger the resize.
	 */
	public void setText(String text) {
		super.setText(text);
		calckFontSize(0, 0);
	}

	@Override
	public void onDraw(Canvas canvas) {
		float x ;
		if (getText().length()==0) return;
		
		cp.setColor(0xFF000000);
        cp.getTextBounds(getText().toString(),0,getText().length(), bounds);

        x = bounds.width();
        canvas.drawText(getText().toString(), (getWidth() - x) / 2, bounds.height()+(getHeight()-bounds.height())/2, cp);
	}
	
}
