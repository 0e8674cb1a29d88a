/*
 * Renders band-level frames as a color map: each frame of Setting.SONAR_GRAPH_DATA levels becomes
 * one vertical pixel column, with band 0 at the bottom and each level colored through a fixed
 * 251-entry ramp. setSize must run before any drawing, since it creates the bitmap, the canvas and
 * the pixel buffers. The one-argument drawGraph fills the shared colors buffer for the frames from
 * MyGraphView.mOffsetX to AudioUtils.mGraphIndex and blits it once. The other overloads fill
 * colorRow and blit one column at a time, and save and restore bracket drawing with a
 * horizontal-only scale.
 */
package com.calvedor.jbeat.graph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.telvirix.sound.utils.AudioUtils;
import com.telvirix.sound.utils.Setting;

public class SonarGraphBitmap extends GraphBitmap {
	/**
	 * Indexed by band level, so every level drawn must lie in 0..250 or the lookup throws.
	 */
	private final int[] paintColors = new int[251];

	public int[] colors;
	public int[] colorRow;
	public int w=250;		//bitmap width
	public int h=0;

	@Override
	public void setSize(int width, int height){
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

		h = mBitmap.getHeight();
		// colors is h rows of w pixels whatever width was passed, and it keeps earlier columns
		// between calls; colorRow holds a single column.
		colors = new int[h*w];
		colorRow = new int[h];
	}

	@Override
	public void save(float sx){
		mCanvas.save();
		mCanvas.scale(sx, 1);
	}

	@Override
	public void restore(){
		mCanvas.restore();
	}

	public SonarGraphBitmap( int position ) {
		super( position, 0, 0, 0 );

		// color ramp indexed by band level (0..250)
		for(int i=0; i<50; i++)
			paintColors[i] = Color.rgb(0, i, i*5);
	
		for(int i=50; i<100; i++)
			paintColors[i] = Color.rgb(0, i, (100-i)*5);

		for(int i=100; i<150; i++)
			paintColors[i] = Color.rgb((i-100)*3, (i-50)*2, 0);

		// Level 200 gives rgb(200, 150, 0) and level 250 gives rgb(250, 50, 0).
		for(int i=150; i<=250; i++)
			paintColors[i] = Color.rgb(i, 550-i*2, 0);

		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}


	
	public void drawGraph( short[] arr ) {
		if( arr == null ){
			return;
		}
		
		// Draws columns from mOffsetX up to mGraphIndex, capped by the columns arr holds (26
		// values each).
		int viewWidth = AudioUtils.mGraphIndex-MyGraphView.mOffsetX;
		int drawRange = MyGraphView.mOffsetX + viewWidth;
		// drawRange reduces to mGraphIndex, then is capped at the number of whole frames in arr.
		drawRange = Math.min(drawRange, arr.length / Setting.SONAR_GRAPH_DATA);
		
		int height = mBitmap.getHeight();
		// Each band gets an equal block of rows: height 265 with 26 bands gives 10, which leaves
		// the top 5 rows unwritten; a height below the band count gives 0, and nothing is filled.
		int dotsPerValue = (int)Math.floor(height/(double)Setting.SONAR_GRAPH_DATA);

		for (int i = MyGraphView.mOffsetX; i < drawRange; i++) {
			int curX = (i-MyGraphView.mOffsetX);
			int baseVal = i*Setting.SONAR_GRAPH_DATA;
			for (int j = 0; j < Setting.SONAR_GRAPH_DATA; j++) {
				short val = arr[baseVal+j];
				for (int k = 0; k < dotsPerValue; k++){
					// Band j fills rows height-(j+1)*d through height-j*d-1. curX must stay below
					// w, or the write lands in the next row.
					colors[w*(height-(j+1)*dotsPerValue+(dotsPerValue-k-1))+curX] = paintColors[val];
				}
			}
		}
		
		mCanvas.drawBitmap(colors, 0, w, 0, 0, w, height-dotsPerValue, false, null);
	}

	
	@Override
	public void drawGraph( short[] bandLevels, int start, int range ) {
		if( bandLevels == null ){
			return;
		}
		
		int drawRange = start + range;
		drawRange = Math.min(drawRange, bandLevels.length / Setting.SONAR_GRAPH_DATA);
		
		int height = mBitmap.getHeight();
		int dotsPerValue = (int)Math.floor(height/(double)Setting.SONAR_GRAPH_DATA);

		for (int i = start; i < drawRange; i++) {
			int curX = (i-start);
			int baseVal = i*Setting.SONAR_GRAPH_DATA;
			for (int j = 0; j < Setting.SONAR_GRAPH_DATA; j++) {
				short val = bandLevels[baseVal+j];
				for (int k = 0; k < dotsPerValue; k++){
					colorRow[height-(j+1)*dotsPerValue+(dotsPerValue-k-1)] = paintColors[val];
				}
			}
			mCanvas.drawBitmap(colorRow, 0, 1, curX, 0, 1, height-dotsPerValue, false, null);
		}
	}

	/**
	 * There is no null check here, so bandLevels must hold 26 values for this index. The column
	 * is drawn at x = index.
	 */
	@Override
	public void drawGraph( short[] bandLevels, int index ) {
		int height = mBitmap.getHeight();
		int dotsPerValue = (int)Math.floor(height/(double)Setting.SONAR_GRAPH_DATA);
		int baseVal = index*Setting.SONAR_GRAPH_DATA;
		
		for (int j = 0; j < Setting.SONAR_GRAPH_DATA; j++) {
			short val = bandLevels[baseVal+j];
			for (int k = 0; k < dotsPerValue; k++){
				colorRow[height-(j+1)*dotsPerValue+(dotsPerValue-k-1)] = paintColors[val];
			}
		}

		mCanvas.drawBitmap(colorRow, 0, 1, index, 0, 1, height-dotsPerValue, false, null);
	}	

}
