/*
 * Draws three numeric time labels (start, midpoint and end) along the top of its own bitmap,
 * aligned left, center and right. setSize must run before draw or clear, since it creates the
 * canvas and records the width that places the labels.
 */
package com.calvedor.jbeat.graph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.telvirix.sound.utils.Setting;

public class TimeGraphBitmap {
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private int mPosition;
	private int mWidth, mStart, mEnd;
	private Paint mPaint = new Paint();

	public TimeGraphBitmap( int position, int color ) {
		mStart = 0;
		mEnd = 0;
		mPaint.setColor( color );
		mPaint.setTextSize(  20);
		mPaint.setAntiAlias( true );
		mPosition = position;
	}
	
	public int getPosition(){
		return mPosition;
	}

	public void setTimeRange( int start, int end ){
		mStart = start;
		mEnd = end;
	}
	
	public void setRange( int start, int end ){
		// Frame counts become whole seconds, and the int cast drops any fraction.
		mStart = (int)(start / Setting.FRAME_COUNT_PER_SECOND );
		mEnd = (int)( end / Setting.FRAME_COUNT_PER_SECOND );
	}

	public void draw(){
		// Nothing is drawn while the end is 0 or less, as before any range is set.
		if( mEnd <= 0 ){
			return;
		}
		
		String start = String.format( "%d", mStart );
		// Integer midpoint: start 3 and end 8 give 5.
		String middle = String.format( "%d", (mStart + mEnd ) / 2 );
		String end = String.format( "%d", mEnd );
		// ascent is negative, so this is its height less 2 pixels, which puts the baseline just
		// below the top edge.
		final float textHeight = -mPaint.ascent() - 2;

		mPaint.setTextAlign(Paint.Align.LEFT);
		mCanvas.drawText( start, 2, textHeight, mPaint );

		mPaint.setTextAlign(Paint.Align.CENTER);
		mCanvas.drawText( middle, mWidth / 2, textHeight, mPaint );

		mPaint.setTextAlign(Paint.Align.RIGHT);
		mCanvas.drawText( end, mWidth - 2, textHeight, mPaint );
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}
	
	public void clear(){
		mCanvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
	}
	
	public void setSize( int width, int height ){
		mBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		mCanvas = new Canvas( mBitmap );	
		mWidth = mBitmap.getWidth();
	}
}
