/*
 * Shows three dots in a row with one highlighted, and the highlight moves one step right on each
 * draw, wrapping after the third. start posts ticker, which redraws and posts itself again every
 * 150ms while running is set. stop clears the flag and removes the pending ticker.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotLoadingView extends View {
	private Context context;
	private Paint dotPaint,activePaint;
	private float dotSpacing,dotRadius;
	private int activeIndex=0;
	
	private boolean running=false;

	public DotLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		initPaints();
	}

	private float dpToPx(Context context, float dpValue) {
		float scale = 1.0f;
		if (context != null) {
			scale = context.getResources().getDisplayMetrics().density;
		}
		return dpValue * scale + 0.5f;
	}

	private void initPaints(){
		dotPaint = new Paint();
		dotPaint.setColor(Color.parseColor("#4D45affd"));
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setAntiAlias(true);
		activePaint = new Paint();
		activePaint.setColor(Color.parseColor("#45affd"));
		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setAntiAlias(true);
		dotSpacing = dpToPx(context,14);
		dotRadius = dpToPx(context,4);
	}

	public void start(){
		if(!running){
			running = true;
			post(ticker);
		}
	}
	/**
	 * The pending ticker is dropped, so a start right after begins a single new chain.
	 */
	public void stop(){
		running=false;
		removeCallbacks(ticker);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centers the middle dot: the first dot sits one spacing left of the horizontal center.
		float startX=getWidth()/2-dotSpacing;
		float centerY=getHeight()/2;
		for (int i = 0; i < 3; i++) {
			canvas.drawCircle(startX + i * dotSpacing, centerY, dotRadius, dotPaint);
		}
		canvas.drawCircle(startX + activeIndex * dotSpacing, centerY, dotRadius, activePaint);
		// The index advances on every draw, not only on ticker ticks, so any other redraw also
		// moves the highlight.
		activeIndex++;
		if(activeIndex==3){
			activeIndex=0;
		}
	}

	private Runnable ticker = new Runnable() {
		@Override
		public void run() {
			// The flag ends the chain: the ticker posts itself again only while running is true.
			if (running) {
				postInvalidate();
				postDelayed(ticker, 150);
			}
		}
	};
}
