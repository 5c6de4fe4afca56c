/*
 * Draws a live ECG trace over a millimetre grid on a SurfaceView. Callers queue samples with
 * addEcgData, and startDrawWave launches a thread that repeatedly locks a clipped region of the
 * surface and passes the canvas to native code, while abcd1 paints the grid and abcd2 turns queued
 * samples into a path. The sample list, path and x position are shared between the caller and
 * drawing threads and are guarded by the view's monitor. Frames are skipped until surfaceCreated
 * has painted the grid and set isInited.
 */
package com.torvolio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torvolio.R;

import java.util.ArrayList;
import java.util.List;

public class EcgRealTimeView extends SurfaceView implements SurfaceHolder.Callback {

    static {
        System.loadLibrary("ecgview");
    }

    public static native void doSomething2(EcgRealTimeView ecgRealTimeView);

    /**
     * Volatile because the caller thread writes it and the drawing thread reads it as its loop
     * condition.
     */
    private volatile boolean running = false;

    /**
     * Sample queue: addEcgData appends to the end and abcd2 consumes from the front, both while
     * holding the view's lock.
     */
    private List<Float> ecgData = new ArrayList<>();

    @Keep
    private float abc_2;
    /**
     * Number of queued samples used up for each plotted point; only the first of them sets the y
     * value.
     */
    @Keep
    private int pointSpace = 1;
    private int drawCount;
    private Paint thinHorizontalPaint;
    private Paint thinVerticalPaint;
    private Paint boldHorizontalPaint;
    private Paint boldVerticalPaint;
    private Paint linesPaint;
    /**
     * Fallback styles used when the layout leaves an attribute unset; the widths are raw pixels,
     * not scaled dimensions.
     */
    private int defaultWaveColor = Color.parseColor("#333333");
    private int defaultThinColor = Color.parseColor("#EFEFEF");
    private int defaultBoldColor = Color.parseColor("#EFEFEF");
    private float defaultWaveWidth = 3;
    private float defaultThinWidth = 1;
    private float defaultBoldWidth = 2;

    private int waveColor;
    private int thinColor;
    private int boldColor;
    private float waveWidth;
    private float thinWidth;
    private float boldWidth;

    /**
     * Keeps growing across frames and is reset only when the trace wraps or cleanWave runs.
     */
    private Path linePath = new Path();
    private Canvas lockedCanvas;
    private int width;
    /**
     * Holds the view height, set in onSizeChanged.
     */
    @Keep
    private int abc_3;

    private Rect clipRect;
    @Keep
    private float abc_1;
    @Keep
    private float abc_d = 0;
    /**
     * Y of the last plotted point, so the path can restart at the same height after a wrap.
     */
    private float lastY;
    private boolean isInited;
    @Keep
    private boolean upside;

    /**
     * Runs until stopDrawWave clears running, then empties the queue and repaints the bare grid.
     */
    private Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            while (running) {
                drawFrame();
            }

            synchronized (EcgRealTimeView.this) {
                ecgData.clear();
            }
            Canvas canvas = null;
            try {
                // A null dirty rect locks the whole surface, so the grid repaint also erases any
                // trace left outside the last clip region.
                canvas = getHolder().lockCanvas(null);
                canvas.drawColor(Color.WHITE);
                abcd1(canvas);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posts only if the lock succeeded, even when the grid drawing threw.
                if (canvas != null) {
                    getHolder().unlockCanvasAndPost(canvas);
                }
            }
        }
    };

    public EcgRealTimeView(Context context) {
        this(context, null);
    }

    public EcgRealTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is recycled before setupPaints, which reads only the copied fields.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EcgRealTimeView);
        waveColor = typedArray.getColor(R.styleable.EcgRealTimeView_ecg_wave_color, defaultWaveColor);
        thinColor = typedArray.getColor(R.styleable.EcgRealTimeView_ecg_wave_bg_thin_color, defaultThinColor);
        boldColor = typedArray.getColor(R.styleable.EcgRealTimeView_ecg_wave_bg_bold_color, defaultBoldColor);
        waveWidth = typedArray.getDimension(R.styleable.EcgRealTimeView_ecg_wave_width, defaultWaveWidth);
        thinWidth = typedArray.getDimension(R.styleable.EcgRealTimeView_ecg_wave_thin_width, defaultThinWidth);
        boldWidth = typedArray.getDimension(R.styleable.EcgRealTimeView_ecg_wave_bold_width, defaultBoldWidth);
        typedArray.recycle();
        setupPaints();
        initSurface();
        setKeepScreenOn(true);
    }

    private void initSurface() {
        getHolder().addCallback(this);
        clipRect = new Rect();
        doSomething2(this);
    }

    private void createPaints() {
        thinHorizontalPaint = new Paint();
        boldHorizontalPaint = new Paint();
        thinVerticalPaint = new Paint();
        boldVerticalPaint = new Paint();
        linesPaint = new Paint();
    }

    private void setupHorizontalGrid() {
        thinHorizontalPaint.setColor(thinColor);
        thinHorizontalPaint.setStrokeJoin(Paint.Join.ROUND);
        thinHorizontalPaint.setStrokeWidth(thinWidth);

        boldHorizontalPaint.setColor(boldColor);
        boldHorizontalPaint.setStrokeJoin(Paint.Join.ROUND);
        boldHorizontalPaint.setStrokeWidth(boldWidth);
    }

    private void setupVerticalGrid() {
        thinVerticalPaint.setColor(thinColor);
        thinVerticalPaint.setStrokeJoin(Paint.Join.ROUND);
        thinVerticalPaint.setStrokeWidth(thinWidth);

        boldVerticalPaint.setColor(boldColor);
        boldVerticalPaint.setStrokeJoin(Paint.Join.ROUND);
        boldVerticalPaint.setStrokeWidth(boldWidth);
    }

    /**
     * STROKE style makes the path an outline instead of a filled shape.
     */
    private void setupWavePaint() {
        linesPaint.setColor(waveColor);
        linesPaint.setStrokeJoin(Paint.Join.ROUND);
        linesPaint.setAntiAlias(true);
        linesPaint.setDither(true);
        linesPaint.setStyle(Paint.Style.STROKE);
        linesPaint.setStrokeCap(Paint.Cap.ROUND);
        linesPaint.setStrokeWidth(waveWidth);
    }

    private void setupPaints() {
        createPaints();
        setupHorizontalGrid();
        setupVerticalGrid();
        setupWavePaint();
    }

    /**
     * Paints the grid once before setting isInited, so no frame is drawn on a surface that has no
     * background yet.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Canvas canvas = holder.lockCanvas();
        abcd1(canvas);
        holder.unlockCanvasAndPost(canvas);
        isInited = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        abc_3 = h;

        // Integer division: a height of 1001 gives a starting y of 500.
        lastY = abc_3 / 2;
    }

    /**
     * Each call starts a separate thread running drawTask.
     */
    public void startDrawWave() {
        running = true;
        new Thread(drawTask).start();
    }

    /**
     * Clears the queue and path under the lock, then drops running so the loop ends after its
     * current frame.
     */
    public synchronized void stopDrawWave() {
        this.ecgData.clear();
        abc_d = -5;
        cleanWave();
        this.running = false;
    }

    public void setUpside(boolean upside) {
        this.upside = upside;
    }

    public static native void doSomething3(EcgRealTimeView realTimeView, Canvas canvas);

    public static native int[] doSomething4(EcgRealTimeView realTimeView);

    public static native float doSomething6(EcgRealTimeView realTimeView, float value);

    /**
     * 画背景网格
     */
    @Keep
    private void abcd1(Canvas canvas) {
        // Fills the canvas with white first, so anything drawn before is covered.
        canvas.drawColor(Color.WHITE);
        float height = this.abc_3;//绘制重绘区域宽高

        // Both spacings are truncated to whole pixels. For example, ydpi 400 gives 400 * 0.03937 ≈
        // 15.75, which becomes 15 px per mm. Horizontal lines use the Y spacing and vertical lines
        // use the X spacing.
        float smallGridY = (int) mm2pxY(1);
        float smallGridX = (int) mm2pxX(1);
        // Lines are laid out from the vertical middle, so the centre line is bold no matter what
        // the height is.
        float startY = getMeasuredHeight() / 2;
        int num = 0;
        float startX = 0;
        int numW = 0;
        while (height > startY) {
            if (num % 5 == 0) {
                canvas.drawLine(0, startY, width, startY, boldHorizontalPaint);
            } else {
                canvas.drawLine(0, startY, width, startY, thinHorizontalPaint);
            }
            startY += smallGridY;
            num++;
        }

        num = 0;
        startY = getMeasuredHeight() / 2;
        // Upward pass from the middle; num restarts, so every fifth line counted from the centre
        // is again bold.
        while (startY > 0) {
            if (num % 5 == 0) {
                canvas.drawLine(0, startY, width, startY, boldHorizontalPaint);
            } else {
                canvas.drawLine(0, startY, width, startY, thinHorizontalPaint);
            }
            startY -= smallGridY;
            num++;
        }
        // Vertical lines start at x = 0 and run across the full width.
        while (width > startX) {
            if (numW % 5 == 0) {
                canvas.drawLine(startX, 0, startX, height, boldVerticalPaint);
            } else {
                canvas.drawLine(startX, 0, startX, height, thinVerticalPaint);
            }
            startX += smallGridX;
            numW++;
        }
    }

    /**
     * 绘画子线程
     */
    private void drawFrame() {
        if (!isInited) {
            return;
        }
        // Locks only the region stored by the previous frame.
        lockedCanvas = getHolder().lockCanvas(clipRect);
        int[] rect = doSomething4(this);
        // The rect read here takes effect on the next frame's lock, as this frame is already
        // locked; the array is read as left, top, right and bottom.
        clipRect.set(rect[0], rect[1], rect[2], rect[3]);
        if (lockedCanvas == null) {
            return;
        }
        // The canvas goes to native code and is posted afterwards.
        doSomething3(this, lockedCanvas);
        getHolder().unlockCanvasAndPost(lockedCanvas);
    }

    @Keep
    private synchronized void abcd2(Canvas canvas) {
        // Moves the origin to the vertical centre, so y = 0 is the baseline.
        canvas.translate(0, abc_3 * 0.5f);
        int size = ecgData.size();
        drawCount = doSomething1(size);
        try {

            // If the queue cannot cover drawCount points, a flat line at y = 0 is drawn instead.
            // For example, drawCount 4 with pointSpace 2 needs at least 8 samples.
            if (size <= 0 || size < drawCount * pointSpace) {
                for (int i = 0; i < drawCount; i++) {
                    float x = abc_d + abc_2;
                    float y = 0;
                    linePath.lineTo(x, y);

                    lastY = y;
                    abc_d = x;
                }
            } else {
                for (int i = 0; i < drawCount; i++) {
                    float x = abc_d + abc_2;
                    // Each step takes the value at the head of the queue and then drops pointSpace
                    // samples.
                    float y = toPixelY(ecgData.get(0));
                    for (int t = 0; t < pointSpace; t++) {
                        ecgData.remove(0);
                    }
                    linePath.lineTo(x, y);

                    lastY = y;
                    abc_d = x;
                }
            }

            // Wraps once x passes the width plus a margin: width 1080 with abc_2 of 2 wraps beyond
            // 1166. The path restarts at x = 0 and at the last y.
            if (abc_d > width + 40 * abc_2 + 6) {
                abc_d = 0;
                linePath.reset();
                linePath.moveTo(abc_d, lastY);
            }

            canvas.drawPath(linePath, linesPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Synchronized so it cannot reset the path while abcd2 is building it.
     */
    public synchronized void cleanWave() {
        linePath.reset();
        abc_d = 0;
    }

    public static native int doSomething1(int size);

    /**
     * A null sample maps to the baseline.
     */
    private float toPixelY(Float value) {
        return value == null ? 0 : doSomething6(this, value);
    }

    /**
     * Synchronized with abcd2, so samples cannot be added while a frame is removing them.
     */
    public synchronized void addEcgData(List<Float> data) {
        ecgData.addAll(data);
    }

    /**
     * applyDimension converts millimetres to pixels using the horizontal density.
     */
    public float mm2pxX(float mm) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, getResources().getDisplayMetrics());
    }

    /**
     * 0.03937008 is inches per millimetre, so ydpi 400 gives about 15.75 px for 1 mm.
     */
    public float mm2pxY(float mm) {
        return mm * getResources().getDisplayMetrics().ydpi * 0.03937008f;
    }

    /**
     * Reads the volatile flag, so it reflects a stop issued from any thread.
     */
    public boolean isRunning() {
        return running;
    }
}
