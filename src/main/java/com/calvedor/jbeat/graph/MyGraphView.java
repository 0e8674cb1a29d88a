/*
 * Draws recorded audio as a wave or RMS graph on a SurfaceView, over a background bitmap that is
 * cropped and scaled to the surface. While recording, onData passes each sample count to the
 * current IDrawGraph, which draws single columns and later a trailing window. stopRecord then
 * loads the full AudioUtils buffers into both GraphBitmaps. Touch gestures either drag the flag
 * under the finger or pan the visible sample window mOffsetX..mOffsetX+mWidth. setGraphMode puts
 * one graph into mGraphList, which is the one painted, and its last entry receives every flag
 * lookup, add, drag and delete.
 */
package com.calvedor.jbeat.graph;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.calvedor.jbeat.R;
import com.telvirix.sound.utils.AudioUtils;
import com.telvirix.sound.utils.Flags;
import com.telvirix.sound.utils.Setting;
import com.telvirix.sound.utils.Util;

import java.util.ArrayList;

/**
 * The view is its own touch listener, surface callback, gesture listener and scale listener, and
 * init registers it for all of them.
 */
public class MyGraphView extends SurfaceView implements View.OnTouchListener,
        SurfaceHolder.Callback, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener {

    /**
     * These mode values are only stored by setFlagMode and returned by getFlagMode in the code
     * here.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_EDIT = 1;
    public static final int FLAG_INSERT = 2;

    /**
     * Index of the first sample at the left edge; it is static, so every instance shares one
     * offset.
     */
    public static int mOffsetX = 0;
    /**
     * Pixels per sample, e.g. a 1080 px view showing a 540-sample window gives 2.0.
     */
    public float mScaleX; // Value should be (screen's width/data count)
    /**
     * Stays -1 until surfaceChanged or setMaxValue assigns it.
     */
    public int mViewWidth = -1; // View's Width : 화면이 아닌 차트의 길이

    /**
     * Number of samples in the visible window, set by setRange or setWidth.
     */
    public int mWidth;

    protected int mViewHeight;
    /**
     * Starts at 1 so the first mScaleX computed in surfaceChanged is finite.
     */
    protected int mCount = 1;
    private Bitmap mBackgroundBitmap;

    public final static int GRAPH_WAVE = 0x0010;
    public final static int GRAPH_RMS = 0x0011;
    /**
     * Starts at -1 so the first setGraphMode call always differs from it and builds mGraphList.
     */
    private int mGraphMode = -1;
    private int mFlagMode = FLAG_NONE;

    private Paint mPlayPaint;

    public GraphBitmap mWaveGraph;
    public GraphBitmap mRmsGraph;

    private boolean mbRecord = false;
    private boolean mbPlay = false;

    private Context mContext;

    private ArrayList<GraphBitmap> mGraphList = new ArrayList<>();

    // 6 event마다 한번 draw
    private static int nDrawCount = 0;

    public int totalBeat = 0;
    public int minBeat = 0;
    /**
     * init overwrites these per screen width; surfaceChanged uses index 2 as the wave height and
     * index 1 plus index 2 plus 110 as the RMS height.
     */
    private int mHeights[] = {30, 157, 330};
    /**
     * Flag point under the finger, set in onDown and cleared on ACTION_UP by onFinished.
     */
    private PointF mCurrentFlag = null;

    public MyGraphView(Context context) {
        super(context);
        // The layout editor preview skips init, which needs the resources, screen width and
        // Activity host.
        if (!this.isInEditMode()) {
            init(context);
        }
    }

    public MyGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode()) {
            init(context);
        }
    }

    public MyGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!this.isInEditMode()) {
            init(context);
        }
    }

    public int getFlagMode() {
        return mFlagMode;
    }

    public void setFlagMode(int mode) {
        mFlagMode = mode;
    }

    /**
     * Registers the gesture and surface listeners, then builds both graphs with geometry chosen by
     * an exact match on screen width.
     */
    public void init(Context context) {
        mContext = context;

        setOnTouchListener(this);
        mScaleDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setOnDoubleTapListener(this);
        this.getHolder().addCallback(this);

        // The shared GraphBitmap setup runs before either GraphBitmap is constructed.
        GraphBitmap.initBitmap(context);

        // Only the exact widths 800, 720, 1080 and 1440 match; any other width uses the last
        // branch.
        if (Util.getWidth(mContext) == 800) {
            mWaveGraph = new GraphBitmap(153, 128, 256, Setting.COLOR_WAVE_GRAPH);
            mRmsGraph = new GraphBitmap(3, 310, 340, Setting.COLOR_RMS_GRAPH);
            mHeights[0] = 30;
            mHeights[1] = 156;
            mHeights[2] = 200;
        } else if (Util.getWidth(mContext) == 720) {
            mWaveGraph = new GraphBitmap(153, 128, 256, Setting.COLOR_WAVE_GRAPH);
            mRmsGraph = new GraphBitmap(253, 310, 340, Setting.COLOR_RMS_GRAPH);
            mHeights[0] = 30;
            mHeights[1] = 156;
            mHeights[2] = 200;
        } else if (Util.getWidth(mContext) == 1080) {
            mWaveGraph = new GraphBitmap(153, 128, 256, Setting.COLOR_WAVE_GRAPH);
            mRmsGraph = new GraphBitmap(253, 310, 340, Setting.COLOR_RMS_GRAPH);
            mHeights[0] = 30;
            mHeights[1] = 156;
            mHeights[2] = 360;
        } else if (Util.getWidth(mContext) == 1440) {
            mWaveGraph = new GraphBitmap(153, 128, 256, Setting.COLOR_WAVE_GRAPH);
            mRmsGraph = new GraphBitmap(253, 310, 340, Setting.COLOR_RMS_GRAPH);
            mHeights[0] = 30;
            mHeights[1] = 156;
            mHeights[2] = 700;

        } else {
            mWaveGraph = new GraphBitmap(153, 128, 256, Setting.COLOR_WAVE_GRAPH);
            mRmsGraph = new GraphBitmap(253, 310, 340, Setting.COLOR_RMS_GRAPH);
            mHeights[0] = 30;
            mHeights[1] = 156;
            mHeights[2] = 700;
        }
        // mGraphMode is still -1 here, so checkSize sizes nothing; the sizes come later from
        // surfaceChanged and setGraphMode.
        checkSize();

        mPlayPaint = new Paint();
        mPlayPaint.setColor(Setting.COLOR_PLAY_GRAPH);

        setOnTouchListener(this);
    }

    /**
     * When the screen is not 800 wide, this sets the active graph to mViewWidth wide. Because h is
     * 0, the else branches run: RMS at y 30 with height mHeights[1]+mHeights[2]+110
     * (156+360+110=626 at 1080 width), and wave at y 50 with height mHeights[1]+230.
     */
    private void checkSize() {
        int w = Util.getWidth(mContext);
        int h = 0;

        if (w != 800) {
            if (mGraphMode == GRAPH_RMS) {
                if (h == 1) {
                    mRmsGraph.setSize(mViewWidth, mHeights[1] + mHeights[2] + 80 + 30);
                    mRmsGraph.setPosition(30);
                } else {
                    mRmsGraph.setSize(mViewWidth, mHeights[1] + mHeights[2] + 80 + 30);
                    mRmsGraph.setPosition(30);
                }

            } else if (mGraphMode == GRAPH_WAVE) {
                if (h == 1) {
                    mWaveGraph.setSize(mViewWidth, mHeights[1] + 230);
                    mWaveGraph.setPosition(80);
                } else {
                    mWaveGraph.setSize(mViewWidth, mHeights[1] + 230);
                    mWaveGraph.setPosition(50);
                }
            }
        }
    }

    public int getGraphMode() {
        return mGraphMode;
    }

    /**
     * Choosing the mode already active does nothing; otherwise mGraphList is rebuilt and the title
     * images in the host Activity are swapped, so the context must be that Activity.
     */
    public void setGraphMode(int graphMode) {
        if (mGraphMode != graphMode) {
            mGraphList.clear();

            switch (graphMode) {
                case GRAPH_WAVE:
                    mGraphList.add(mWaveGraph);
                    ((ImageView) ((Activity) getContext()).findViewById(R.id.imageViewGraphTitle1)).setImageResource(R.drawable.txt_amplitude);
                    ((ImageView) ((Activity) getContext()).findViewById(R.id.imageViewGraphTitle2)).setImageDrawable(null);
                    break;
                case GRAPH_RMS:
                    mGraphList.add(mRmsGraph);
                    ((ImageView) ((Activity) getContext()).findViewById(R.id.imageViewGraphTitle1)).setImageResource(R.drawable.txt_enhanced);
                    ((ImageView) ((Activity) getContext()).findViewById(R.id.imageViewGraphTitle2)).setImageDrawable(null);
                    break;
            }
            // This is assigned before checkSize because checkSize reads mGraphMode to choose which
            // graph to size.
            mGraphMode = graphMode;
            checkSize();

            clear();
            drawGraph();
            redraw();
        }
    }

    /**
     * Reads the platform's status_bar_height dimension and returns 0 if the resource is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Counts the device as having on-screen navigation when either the back key or the home key is
     * absent from the key map.
     */
    private boolean hasNavBar(Context context) {
        boolean ret = false;
        boolean hasBackKey = KeyCharacterMap
                .deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap
                .deviceHasKey(KeyEvent.KEYCODE_HOME);

        if (!hasBackKey || !hasHomeKey) {
            ret = true;
        }
        return ret;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        Log.d("Test", " surface width :" + width);
        Log.d("Test", " surface height :" + height);

        // The background is decoded again on every surface change, and each crop and resize below
        // replaces it.
        mBackgroundBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.img_adultbg);

        // 네비게이션바 있을 때 예외처리
        if (hasNavBar(mContext)) {
            Log.d("Test", "has soft button : " + getStatusBarHeight());

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Converts density to dpi, e.g. a density of 2.625 gives 420.
            int dpi = (int) (metrics.density * 160f);

            // 상태바 높이의 1/2만큼 위 자르기
            if (dpi == 420) {
                // cropBitmap only uses its last argument, so this removes the top half of the
                // status bar height from the image, minus 3 dp more at 420 dpi.
                mBackgroundBitmap = cropBitmap(mBackgroundBitmap, width,
                        (getStatusBarHeight() / 2)
                                - (int) (Util.convertDpToPixel(3, mContext)));
            } else {
                mBackgroundBitmap = cropBitmap(mBackgroundBitmap, width,
                        (getStatusBarHeight() / 2));
            }
        }

        // The image is scaled to the surface width, then its top 150 dp are cut off.
        mBackgroundBitmap = resizeBitmap(mBackgroundBitmap, width, height);
        mBackgroundBitmap = cropBitmap(mBackgroundBitmap, 0, (int) (Util
                .convertDpToPixel(150, mContext)));
        Log.d("Test", " surface image width :" + mBackgroundBitmap.getWidth());
        Log.d("Test", " surface image height :" + mBackgroundBitmap.getHeight());

        // An unchanged size only repaints; a new size recomputes the scale and the graph sizes.
        if (mViewWidth == width && mViewHeight == height) {
            redraw();
        } else {
            mViewWidth = width;
            mViewHeight = height;

            // Only a negative count is replaced; the initial value of 1 and values from
            // setMaxValue are kept.
            if (mCount < 0)
                mCount = mViewWidth;

            mScaleX = (float) mViewWidth / mCount;

            mWaveGraph.setSize(width, mHeights[2]);
            mRmsGraph.setSize(width, mHeights[1] + mHeights[2] + 80 + 30);

            redraw();
        }
    }

    /**
     * Scales both sides by the width ratio, so the aspect ratio is kept and maxHeight only matters
     * for the early return, e.g. 720x1280 with maxWidth 1080 gives ratio 1.5 and a 1080x1920
     * bitmap.
     */
    public Bitmap resizeBitmap(Bitmap source, int maxWidth, int maxHeight) {
        if (source.getWidth() == maxWidth && source.getHeight() == maxHeight)
            return source;
        float ratio = (float) maxWidth / (float) source.getWidth();
        return Bitmap.createScaledBitmap(source,
                (int) (source.getWidth() * ratio),
                (int) (source.getHeight() * ratio), false);
    }

    /**
     * Only offSetY affects the result: it removes the top offSetY rows and keeps the full width.
     * offSetY must be at least 0 and below the height, or createBitmap throws.
     */
    public Bitmap cropBitmap(Bitmap srcBmp, int offSetX, int offSetY) {
        Bitmap dstBmp;

        int originBitmapWidth = srcBmp.getWidth();
        int originBitmapHeight = srcBmp.getHeight();

        int dstBitmapWidth = originBitmapWidth;
        int dstBitmapHeight = originBitmapHeight - offSetY; // 위에서 offSetY만큼만 자르기

        dstBmp = Bitmap.createBitmap(srcBmp, 0, offSetY, dstBitmapWidth,
                dstBitmapHeight);

        return dstBmp;
    }

    /**
     * Any exception is swallowed, including a null canvas before the surface exists, so a frame is
     * skipped and not reported.
     */
    public void redraw() {
        try {
            Canvas canvas = getHolder().lockCanvas();
            redraw(canvas);
            getHolder().unlockCanvasAndPost(canvas);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the play position centred once the recording is wider than the window, e.g. mWidth
     * 500, mCount 2000: index 800 gives offset 550, and index 1900 (above 1750) pins the offset at
     * 1500.
     */
    public void drawForPlay(int index) {
        int mid = mWidth / 2;

        Canvas canvas = getHolder().lockCanvas();
        // No surface (not yet created, or destroyed in the background): nothing to draw on.
        if (canvas == null)
            return;

        // The whole recording fits in the window, so there is no scrolling.
        if (mCount < mWidth) {
            mOffsetX = 0;
        } else {
            if (index <= mid) {
                mOffsetX = 0;
            } else {
                mOffsetX = index - mid;
            }

            if (index > mCount - mid) {
                mOffsetX = mCount - mWidth;
            }
        }

        clear();
        drawGraph();
        redraw(canvas);

        // Converts the sample index to a screen x, e.g. (800-550)*mScaleX.
        float pos = index - mOffsetX;
        pos = pos * mScaleX;
        canvas.drawLine(pos, 0, pos, mViewHeight - 30, mPlayPaint);

        canvas.save();
        canvas.restore();
        getHolder().unlockCanvasAndPost(canvas);
    }

    /**
     * Paints the background at the origin, then each graph bitmap at its own vertical position.
     */
    private void redraw(Canvas canvas) {
        canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
        for (GraphBitmap g : mGraphList) {
            canvas.drawBitmap(g.getBitmap(), 0, g.getPosition(), null);
        }
    }

    public void clear() {
        for (GraphBitmap g : mGraphList)
            g.clear();
    }

    /**
     * Equal start and end make mWidth 0 and mScaleX infinite.
     */
    public void setRange(int start, int end) {
        mOffsetX = start;
        mWidth = end - start;
        mScaleX = (float) mViewWidth / mWidth;
    }

    /**
     * Each implementation receives all three buffers but reads only one of them.
     */
    private interface IDrawGraph {
        void drawRange(short[] buffer, short[] buf2, short[] buf3, int index);

        void drawPixel(short[] buffer, short[] buf2, short[] buf3, int index);
    }

    /**
     * drawRange clears and draws the samples from mOffsetX up to index; drawPixel adds only the
     * column at index.
     */
    IDrawGraph mDrawWave = new IDrawGraph() {

        @Override
        public void drawRange(short[] buffer, short[] buf2, short[] buf3,
                              int index) {
            clear();
            mWaveGraph.drawGraph(buffer, mOffsetX, index - mOffsetX);
        }

        @Override
        public void drawPixel(short[] buffer, short[] buf2, short[] buf3,
                              int index) {
            mWaveGraph.drawGraph(buffer, index);
        }
    };

    /**
     * Draws buf2, the RMS data, where mDrawWave draws buffer.
     */
    IDrawGraph mDrawRms = new IDrawGraph() {

        @Override
        public void drawRange(short[] buffer, short[] buf2, short[] buf3,
                              int index) {
            clear();
            mRmsGraph.drawGraph(buf2, mOffsetX, index
                    - mOffsetX);
        }

        @Override
        public void drawPixel(short[] buffer, short[] buf2, short[] buf3,
                              int index) {
            mRmsGraph.drawGraph(buf2, index);

        }
    };

    /**
     * Wave drawing is used until startRecord or resetRecord picks by mode.
     */
    IDrawGraph mDraw = mDrawWave;

    /**
     * Any mode other than GRAPH_WAVE, including -1, records into the RMS graph. setRange comes
     * before save, so each graph is handed the scale of the record window.
     */
    public void startRecord() {
        switch (mGraphMode) {
            case GRAPH_WAVE:
                mDraw = mDrawWave;
                break;
            case GRAPH_RMS:
            default:
                mDraw = mDrawRms;
                break;
        }

        mWaveGraph.getFlags().clear();
        mRmsGraph.getFlags().clear();

        AudioUtils.initBuffer();

        mOffsetX = 0;
        setRange(0, Setting.FRAME_COUNT_FOR_RECORD);
        clear();

        for (GraphBitmap g : mGraphList)
            g.save(mScaleX);

        mbRecord = true;
    }

    /**
     * Runs the same setup as startRecord, then calls stopRecord at once, so the graphs are
     * reloaded from the freshly initialised AudioUtils buffers and recording is left off.
     */
    public void resetRecord() {
        switch (mGraphMode) {
            case GRAPH_WAVE:
                mDraw = mDrawWave;
                break;
            case GRAPH_RMS:
            default:
                mDraw = mDrawRms;
                break;
        }

        mWaveGraph.getFlags().clear();
        mRmsGraph.getFlags().clear();

        AudioUtils.initBuffer();

        mOffsetX = 0;
        setRange(0, Setting.FRAME_COUNT_FOR_RECORD);
        clear();

        for (GraphBitmap g : mGraphList)
            g.save(mScaleX);

        mbRecord = true;

        stopRecord();
    }

    /**
     * Restores each graph's saved state, then loads the full buffers and repaints.
     */
    public void stopRecord() {
        mbRecord = false;

        for (GraphBitmap g : mGraphList)
            g.restore();

        fillData();

        clear();
        drawGraph();
        redraw();

        // fillData has set mScaleX from mCount, and this overrides it with the current window
        // width mWidth.
        mScaleX = (float) mViewWidth / mWidth;
    }

    public void clearLine() {

    }

    /**
     * A count of 0 makes mScaleX infinite; a negative mViewWidth (no surface yet) falls back to
     * the count.
     */
    public void setMaxValue(int nValue) {
        mCount = nValue;
        if (mViewWidth < 0)
            mViewWidth = mCount;

        mScaleX = (float) mViewWidth / mCount;
    }

    public void setOffset(int offset) {
        mOffsetX = offset;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * Hands both graphs the whole recorded buffers, mGraphIndex entries long, and makes that
     * length the total count.
     */
    public void fillData() {
        setMaxValue(AudioUtils.mGraphIndex);

        mWaveGraph.setBuffer(AudioUtils.mWaveFormGraphBuffer,
                AudioUtils.mGraphIndex);
        mRmsGraph.setBuffer(AudioUtils.mRMSGraphBuffer, AudioUtils.mGraphIndex);
    }

    /**
     * Up to the record window, each call draws one column and repaints every sixth call. Past it,
     * the offset advances by one per call, so the window trails the newest sample; e.g. with
     * window W, nCount W+1 gives offset 1, and the range is drawn every sixth call.
     */
    public void onData(short[] buffer, short[] buf2, short[] buf3, int nCount) { // buf2는 RMS data, buffer는 wave data

        // The same window that startRecord and resetRecord set.
        if (nCount > Setting.FRAME_COUNT_FOR_RECORD) {
            // Advances on every call, not only on drawn ones, so the offset stays equal to nCount
            // minus the window.
            mOffsetX++;
            if (++nDrawCount >= 6) {
                nDrawCount = 0;
                mDraw.drawRange(buffer, buf2, buf3, nCount);
                redraw();
            }
        } else {
            mDraw.drawPixel(buffer, buf2, buf3, nCount);
            if (++nDrawCount >= 6) {
                nDrawCount = 0;
                redraw();
            }
        }
    }

    /**
     * Sets the window to the whole recording and lets each graph draw it fitted.
     */
    public void drawFit() {
        setRange(0, AudioUtils.mGraphIndex);
        for (GraphBitmap g : mGraphList)
            g.drawFit();
    }

    /**
     * Renders the current window into each graph's bitmap; the caller still has to call redraw to
     * show it.
     */
    public void drawGraph() {
        for (GraphBitmap g : mGraphList)
            g.drawGraph(mOffsetX, mWidth);
    }

    /**
     * Shifts y by the graph's vertical position, changing pt in place, before mapping to the
     * graph's logical coordinates; an empty mGraphList throws.
     */
    public PointF DPtoLP(PointF pt) {
        GraphBitmap g = mGraphList.get(mGraphList.size() - 1);
        pt.y -= g.getPosition();
        return g.DPtoLP(pt, mOffsetX);
    }

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    /**
     * Both detectors see every event, and ACTION_UP ends any flag drag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean b1 = mScaleDetector.onTouchEvent(event);
        boolean b2 = mGestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP)
            onFinished(event);

        return b1 | b2;
    }

    /**
     * Returns true only when a flag sits under the finger; mLast then keeps the logical start
     * point for onScroll deltas.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (mGraphList.size() > 0) {
            PointF pt = DPtoLP(new PointF(e.getX(), e.getY()));
            GraphBitmap g = mGraphList.get(mGraphList.size() - 1);
            mCurrentFlag = g.findFlag(pt.x, pt.y);
            if (mCurrentFlag == null) {
                return false;
            }

            mLast = pt;
            return true;
        }

        return false;
    }

    PointF mLast;
    MotionEvent mEvent;

    public void onFinished(MotionEvent e) {
        if (mCurrentFlag != null) {
            mCurrentFlag = null;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    /**
     * The event is kept because the OK button is pressed after ACTION_UP has cleared mCurrentFlag,
     * so the flag is looked up again from mEvent.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (mCurrentFlag != null) {

            mEvent = e;

            AlertDialog.Builder alert = new AlertDialog.Builder(
                    mContext);
            alert.setMessage(R.string.dialog_title_delete);
            alert.setNegativeButton(android.R.string.cancel,
                    null);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    PointF pt = DPtoLP(new PointF(mEvent.getX(), mEvent.getY()));
                    GraphBitmap g = mGraphList.get(mGraphList.size() - 1);
                    mCurrentFlag = g.findFlag(pt.x, pt.y);
                    g.removeFlag(mCurrentFlag);

                    clear();
                    drawGraph();
                    redraw();
                }
            });
            AlertDialog deleteAlert = alert.create();
            deleteAlert.show();
        }
    }

    /**
     * With a flag held, this moves it by the logical delta since the last event and keeps it
     * inside the graph bounds. Otherwise, when neither recording nor playing, it pans by distanceX
     * scaled by mWidth/mViewWidth, e.g. 540/1080 turns 40 px into 20 samples.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        if (mCurrentFlag != null) {
            PointF pt = DPtoLP(new PointF(e2.getX(), e2.getY()));
            mCurrentFlag.offset(pt.x - mLast.x, pt.y - mLast.y);
            GraphBitmap g = mGraphList.get(mGraphList.size() - 1);
            g.checkFlagBoundary(mCurrentFlag);
            mLast = pt;

            clear();
            drawGraph();
            redraw();

            return false;
        } else {
            if (!mbRecord && !mbPlay) {
                float fRange = mWidth;
                float fViewWidth = mViewWidth;
                float fScale = fRange / fViewWidth;

                // The compound assignment truncates the float sum back to int.
                mOffsetX += distanceX * fScale;
                if (mOffsetX < 0) {
                    mOffsetX = 0;
                }

                // Keeps the window inside the data, e.g. mCount 1000, mWidth 540, offset 470
                // becomes 459; the next check resets a negative result when the recording is
                // shorter than the window.
                if (mOffsetX + mWidth >= mCount) {
                    mOffsetX = mCount - mWidth - 1;
                }

                if (mOffsetX < 0) {
                    mOffsetX = 0;
                }

                clear();
                drawGraph();
                redraw();
            }
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Builds an off-screen copy of the current frame; it needs a positive mViewWidth and
     * mViewHeight, or createBitmap throws.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mViewWidth, mViewHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        redraw(canvas);

        return bitmap;
    }

    /**
     * Any mode other than 0 returns the RMS flags.
     */
    public Flags getFlags(int mode) {
        return mode == 0 ? mWaveGraph.getFlags() : mRmsGraph.getFlags(); // 0일 때 wave
    }

    public void setFlags(Flags flags1, Flags flags2) {
        mWaveGraph.setFlags(flags1);
        mRmsGraph.setFlags(flags2);
    }

    public void addFlag() {
        GraphBitmap g = mGraphList.get(mGraphList.size() - 1);
        // The new flag sits at the window centre with integer division, e.g. offset 100 and width
        // 540 give x 370, y 0.
        mCurrentFlag = new PointF(mOffsetX + mWidth / 2, 0);
        g.addFlag(mContext, mCurrentFlag);

        clear();
        drawGraph();
        redraw();
    }

    /*
     * ZOOM FUNCTION
     */
    private int mSavedOffset;
    private int mSavedWidth;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    /**
     * Records the window at the start of a pinch; onScale returns false and does not change the
     * window.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mSavedOffset = mOffsetX;
        mSavedWidth = mWidth;

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    /**
     * Nothing is drawn here; sizing and the first paint happen in surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
