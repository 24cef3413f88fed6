/*
 * Draws a loading overlay on a translucent SurfaceView placed above other views. It shows an
 * outlined "Now Loading" text whose dots cycle, a sprite animated from a six-frame sheet and an
 * optional percentage. surfaceCreated starts a thread that redraws with no fixed pause, and
 * surfaceDestroyed stops it by clearing renderThread and joining it. setProgress sets the value
 * read by the drawing thread: -1 (the initial value) and other negatives except -2 draw nothing,
 * -2 draws text and sprite only, and 0 or more adds the percentage.
 */
package net.jaldelia.android.melt_base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.jaldelia.android.melt.R;

public class MeltLoadingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final String[] LOADING_MESSAGES = new String[]{
            "Now Loading",
            "Now Loading.",
            "Now Loading..",
            "Now Loading..."
    };
    private static final int PINK_COLOR = Color.rgb(255, 0x99, 0x99);
    Bitmap spriteSheet;
    private SurfaceHolder surfaceHolder;
    private volatile Thread renderThread;
    private int progress;
    private Paint paint;

    public MeltLoadingView(Context context) {
        super(context);
        this.progress = -1;
        this.paint = new Paint();
        this.initSurface();
    }

    public MeltLoadingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.progress = -1;
        this.paint = new Paint();
        this.initSurface();
    }

    private void initSurface() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the sheet at its pixel size, so the 24-pixel frame
        // rectangles below line up.
        options.inScaled = false;
        this.spriteSheet = BitmapFactory.decodeResource(this.getResources(), R.drawable.loading6, options);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.getHolder().addCallback(this);
        this.setFocusable(true);
        this.setZOrderOnTop(true);
    }

    private void drawLoadingIndicator(Canvas canvas) {
        // The surface is cleared to transparent each frame, so a hidden state leaves it empty
        // rather than showing the last frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (this.progress < 0 && this.progress != -2) {
            return;
        }
        this.paint.setTextSize(24.0f);
        // Measuring the longest message keeps the text's left edge fixed while the dots cycle. The
        // loop sums the widths into widths[0].
        String text = LOADING_MESSAGES[LOADING_MESSAGES.length - 1];
        float[] widths = new float[text.length()];
        this.paint.getTextWidths(text, widths);
        for (int i = 1; i < widths.length; ++i) {
            widths[0] += widths[i];
        }
        // The message changes every 240 ms. Example: elapsedRealtime 1000 gives 1000/240 = 4, and
        // 4 % 4 = 0 selects "Now Loading".
        String message = LOADING_MESSAGES[(int) (SystemClock.elapsedRealtime() / 240L) % LOADING_MESSAGES.length];
        // Four (dx, dy) pairs: black copies are drawn one pixel down, right, up and left, and then
        // white is drawn on top, which gives an outline.
        float[] outlineOffsets = new float[]{0.0f, 1.0f, 1.0f, 0.0f, 0.0f, -1.0f, -1.0f, 0.0f};
        this.paint.setColor(Color.BLACK);
        for (int i = 0; i < 4; ++i) {
            // x = width − (text width + 30), which right-aligns the text with a 30-pixel margin at
            // baseline 21.
            canvas.drawText(message, canvas.getWidth() - ((int) widths[0] + 30) + outlineOffsets[i * 2], 21.0f + outlineOffsets[i * 2 + 1], this.paint);
        }
        this.paint.setColor(Color.WHITE);
        canvas.drawText(message, canvas.getWidth() - ((int) widths[0] + 30), 21.0f, this.paint);
        // Six 24×24 frames sit side by side and also advance every 240 ms. For example, frame 2
        // reads x 48 to 72.
        int frame = (int) (SystemClock.elapsedRealtime() / 240L) % 6;
        Rect source = new Rect(frame * 24, 0, (frame + 1) * 24, 24);
        // The sprite's left edge is 36 pixels left of the text start and the sprite is 24 wide,
        // which leaves a 12-pixel gap before the text.
        Rect rect = new Rect(canvas.getWidth() - ((int) widths[0] + 36 + 30), 0, 0, 24);
        rect.right = rect.left + 24;
        canvas.drawBitmap(this.spriteSheet, source, rect, this.paint);
        if (this.progress >= 0) {
            this.paint.setColor(PINK_COLOR);
            // Right-aligned to the same 30-pixel margin, one line lower at baseline 68.
            text = this.progress + "%";
            widths = new float[text.length()];
            this.paint.getTextWidths(text, widths);
            for (int i = 1; i < widths.length; ++i) {
                widths[0] += widths[i];
            }
            canvas.drawText(text, canvas.getWidth() - ((int) widths[0] + 30), 68.0f, this.paint);
        }
    }

    private void renderFrame() {
        // lockCanvas returns null when the surface is not available, and that frame is then
        // skipped.
        Canvas canvas = this.surfaceHolder.lockCanvas();
        if (canvas != null) {
            this.drawLoadingIndicator(canvas);
            this.surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public void run() {
        this.paint.setAntiAlias(true);
        // Spins until surfaceDestroyed nulls the volatile renderThread. Thread.yield is the only
        // pause between frames.
        while (this.renderThread != null) {
            this.renderFrame();
            Thread.yield();
        }
        this.surfaceHolder = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        this.renderThread = new Thread(this);
        this.renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The field is cleared first so the loop in run exits, then the join waits for the last
        // frame to finish before the surface goes away. An interrupt during the join is ignored.
        Thread thread = this.renderThread;
        this.renderThread = null;
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }
}
