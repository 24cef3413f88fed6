package net.jaldelia.android.melt_base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
        options.inScaled = false;
        this.spriteSheet = BitmapFactory.decodeResource(this.getResources(), R.drawable.loading6, options);
        this.getHolder().setFormat(-3);
        this.getHolder().addCallback(this);
        this.setFocusable(true);
        this.setZOrderOnTop(true);
    }

    private void drawLoadingIndicator(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (this.progress < 0 && this.progress != -2) {
            return;
        }
        this.paint.setTextSize(24.0f);
        String string = LOADING_MESSAGES[LOADING_MESSAGES.length - 1];
        float[] arrf = new float[string.length()];
        this.paint.getTextWidths(string, arrf);
        for (int i = 1; i < arrf.length; ++i) {
            int n = 0;
            arrf[n] = arrf[n] + arrf[i];
        }
        Object object = LOADING_MESSAGES[(int) (SystemClock.elapsedRealtime() / 240L) % LOADING_MESSAGES.length];
        float[] arrf2 = new float[]{0.0f, 1.0f, 1.0f, 0.0f, 0.0f, -1.0f, -1.0f, 0.0f};
        this.paint.setColor(-16777216);
        for (int i = 0; i < 4; ++i) {
            canvas.drawText((String) object, canvas.getWidth() - ((int) arrf[0] + 30) + arrf2[0 + i * 2], 21.0f + arrf2[i * 2 + 1], this.paint);
        }
        this.paint.setColor(-1);
        canvas.drawText((String) object, canvas.getWidth() - ((int) arrf[0] + 30), 21.0f, this.paint);
        int n = (int) (SystemClock.elapsedRealtime() / 240L) % 6;
        object = new Rect(n * 24, 0, (n + 1) * 24, 24);
        Rect rect = new Rect(canvas.getWidth() - ((int) arrf[0] + 36 + 30), 0, 0, 24);
        rect.right = rect.left + 24;
        canvas.drawBitmap(this.spriteSheet, (Rect) object, rect, this.paint);
        if (this.progress >= 0) {
            this.paint.setColor(PINK_COLOR);
            string = this.progress + "%";
            arrf = new float[string.length()];
            this.paint.getTextWidths(string, arrf);
            for (int i = 1; i < arrf.length; ++i) {
                int n2 = 0;
                arrf[n2] = arrf[n2] + arrf[i];
            }
            canvas.drawText(string, canvas.getWidth() - ((int) arrf[0] + 30), 68.0f, this.paint);
        }
    }

    private void renderFrame() {
        Canvas canvas = this.surfaceHolder.lockCanvas();
        if (canvas != null) {
            this.drawLoadingIndicator(canvas);
            this.surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    public void setProgress(int n) {
        this.progress = n;
    }

    @Override
    public void run() {
        this.paint.setAntiAlias(true);
        while (this.renderThread != null) {
            this.renderFrame();
            Thread.yield();
        }
        this.surfaceHolder = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int n, int n2, int n3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        this.renderThread = new Thread(this);
        this.renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Thread thread = this.renderThread;
        this.renderThread = null;
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }
}
