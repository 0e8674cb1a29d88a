package com.calvedor.jbeat.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;

import com.calvedor.jbeat.R;
import com.telvirix.sound.utils.Flags;

/**
 * One graph layer drawn into its own bitmap. Data index i maps to x, and a sample value maps to y
 * through yCenter and ySize. Flags are kept in data units: x is a data index, y a bitmap row.
 */
public class GraphBitmap {
	/**
	 * Full-scale value of a 16-bit sample. It spans ySize / 2 pixels on each side of yCenter.
	 */
	private static final float FULL_SCALE = 32768.f;
	private static final double LOG_FULL_SCALE = Math.log1p( FULL_SCALE );
	/**
	 * Hit size in pixels used when a flag has no bitmap.
	 */
	private static final int DEFAULT_FLAG_SIZE = 20;

	/**
	 * Shared marker, used for a flag that has no bitmap of its own.
	 */
	private static Bitmap sMarkerBitmap;

	protected Bitmap mBitmap;
	protected Canvas mCanvas;
	protected Paint mPaint = new Paint();

	private int mPosition;
	private int mYCenter, mYSize;
	private short[] mData;
	private int mCount;
	/**
	 * Pixels per data sample for the last drawn range. DPtoLP and findFlag use it.
	 */
	private float mScale = 1.f;
	private Flags mFlags = new Flags();

	public GraphBitmap( int position, int yCenter, int ySize, int color ) {
		mPosition = position;
		mYCenter = yCenter;
		mYSize = ySize;
		mPaint.setColor( color );
		mPaint.setStyle( Paint.Style.STROKE );
	}

	/**
	 * Loads what all graphs share. Call it once before building graphs.
	 */
	public static void initBitmap( Context context ) {
		sMarkerBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.img_check );
	}

	public void setSize( int width, int height ) {
		mBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		mCanvas = new Canvas( mBitmap );
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition( int position ) {
		mPosition = position;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void clear() {
		if( mCanvas != null )
			mCanvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
	}

	/**
	 * Scales the canvas so that recording draws one data sample per sx pixels.
	 */
	public void save( float sx ) {
		if( mCanvas == null )
			return;
		mCanvas.save();
		mCanvas.scale( sx, 1 );
		if( sx > 0 )
			mScale = sx;
	}

	public void restore() {
		if( mCanvas != null )
			mCanvas.restore();
	}

	/**
	 * Selects the amplitude mapping, for example (128, 256) or (32, 64).
	 */
	public void setYSize( int yCenter, int ySize ) {
		mYCenter = yCenter;
		mYSize = ySize;
	}

	/**
	 * Keeps a reference to the data. Only the first count samples are drawn.
	 */
	public void setBuffer( short[] data, int count ) {
		mData = data;
		mCount = count;
	}

	/**
	 * Log-scaled so raw 16-bit samples and RMS*100 values (0..100) both show: |v| = 32768 reaches
	 * ySize / 2 pixels from yCenter, 100 reaches about 44% of that and 1 about 7%. Positive values
	 * go up, and the result is clamped into the bitmap.
	 */
	protected float valueToY( short v ) {
		float dy = (float)( ( mYSize / 2.f ) * Math.log1p( Math.abs( v ) ) / LOG_FULL_SCALE );
		float y = v < 0 ? mYCenter + dy : mYCenter - dy;
		return Math.max( 0, Math.min( y, mBitmap.getHeight() - 1 ) );
	}

	/**
	 * A vertical line from yCenter to the value, at least one pixel long so silence still shows.
	 */
	private void drawSample( float x, short v ) {
		float y0 = Math.max( 0, Math.min( mYCenter, mBitmap.getHeight() - 1 ) );
		float y = valueToY( v );
		if( Math.abs( y - y0 ) < 1 )
			y = y0 > 0 ? y0 - 1 : y0 + 1;
		mCanvas.drawLine( x, y0, x, y, mPaint );
	}

	/**
	 * Draws the stored samples offset..offset+width-1 over the whole bitmap width, then the flags.
	 */
	public void drawGraph( int offset, int width ) {
		if( mData == null || mCanvas == null || width <= 0 )
			return;

		mScale = (float)mBitmap.getWidth() / width;
		int end = Math.min( Math.min( offset + width, mCount ), mData.length );
		for( int i = Math.max( offset, 0 ); i < end; i++ )
			drawSample( ( i - offset ) * mScale, mData[i] );

		drawFlags( offset );
	}

	/**
	 * Recording path: draws data[start..start+range-1] at x = i - start in the scaled canvas.
	 */
	public void drawGraph( short[] data, int start, int range ) {
		if( data == null || mCanvas == null )
			return;

		int end = Math.min( start + range, data.length );
		for( int i = Math.max( start, 0 ); i < end; i++ )
			drawSample( i - start, data[i] );
	}

	/**
	 * Recording path: draws the single sample at x = index in the scaled canvas.
	 */
	public void drawGraph( short[] data, int index ) {
		if( data == null || mCanvas == null || index < 0 || index >= data.length )
			return;

		drawSample( index, data[index] );
	}

	public void drawFit() {
		drawGraph( 0, mCount );
	}

	private Bitmap flagBitmap( int i ) {
		Bitmap b = i < mFlags.mFlagsBitmap.size() ? mFlags.mFlagsBitmap.get( i ) : null;
		return b != null ? b : sMarkerBitmap;
	}

	/**
	 * Each flag bitmap hangs below its point, centred on its x.
	 */
	private void drawFlags( int offset ) {
		for( int i = 0; i < mFlags.size(); i++ ) {
			Bitmap b = flagBitmap( i );
			if( b == null )
				continue;
			PointF pt = mFlags.mFlags.get( i );
			float x = ( pt.x - offset ) * mScale - b.getWidth() / 2.f;
			mCanvas.drawBitmap( b, x, pt.y, null );
		}
	}

	/**
	 * Never null: the graph keeps an empty Flags when none is set.
	 */
	public Flags getFlags() {
		return mFlags;
	}

	public void setFlags( Flags flags ) {
		mFlags = flags != null ? flags : new Flags();
	}

	public void addFlag( Context context, PointF pt ) {
		mFlags.addFlag( context, pt );
	}

	public void removeFlag( PointF pt ) {
		if( pt != null )
			mFlags.removeFlag( pt );
	}

	/**
	 * Returns the topmost flag whose drawn bitmap covers the logical point, or null. The bitmap's
	 * half width is converted to data units with the current scale.
	 */
	public PointF findFlag( float x, float y ) {
		for( int i = mFlags.size() - 1; i >= 0; i-- ) {
			Bitmap b = flagBitmap( i );
			int w = b != null ? b.getWidth() : DEFAULT_FLAG_SIZE;
			int h = b != null ? b.getHeight() : DEFAULT_FLAG_SIZE;
			PointF pt = mFlags.mFlags.get( i );
			if( Math.abs( x - pt.x ) <= w / 2.f / mScale && y >= pt.y && y <= pt.y + h )
				return pt;
		}
		return null;
	}

	/**
	 * Keeps a flag within the data (0..count-1) and the bitmap height.
	 */
	public void checkFlagBoundary( PointF pt ) {
		if( pt == null )
			return;
		pt.x = Math.max( 0, Math.min( pt.x, mCount - 1 ) );
		if( mBitmap != null )
			pt.y = Math.max( 0, Math.min( pt.y, mBitmap.getHeight() ) );
	}

	/**
	 * Screen point, already shifted by the position, to data point: x = offsetX + pt.x / scale.
	 */
	public PointF DPtoLP( PointF pt, int offsetX ) {
		return new PointF( offsetX + pt.x / mScale, pt.y );
	}
}
