/*
 * Draws freehand red-pen marks over an image view. Strokes are committed to an offscreen bitmap,
 * which onSizeChanged recreates at view size, and onDraw paints that bitmap with the in-progress
 * path on top. The owner forwards touches through handleTouch along with the image position, which
 * decides whether a stroke may start or must end early. setConfig turns the packed pen settings
 * into paint width and color and can wipe all marks.
 */
package com.lanravex.android.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import org.apache.log4j.Logger;

public class RedPenView extends AppCompatImageView {
    private static final Logger logger = Logger.getLogger(RedPenView.class);
    Context context;

    public static class PenSettings {
        int penType;
        // 1=pen (freehand path)

        int width;
        // line thickness

        int color;
        // line color
        // 8-bit RGB in BGR order (red in the low byte)

        int erase;
        // 1=erase all previous marks
        // 0=don't erase

        public String toString() {
            return String.format("[%s] penType:%d width:%d color:%d erase:%d", PenSettings.class.getSimpleName(), penType, width, color, erase );
        }
    }

    boolean locked;     ///< when true disallow pen operations
    /**
     * Set by an accepted ACTION_DOWN and cleared when the finger leaves the image area; while
     * false, move and up events are refused.
     */
    boolean drawing;

    PenSettings config;
    /**
     * The previous touch sample, used as the control point of the next curve segment and as the
     * end point when the stroke is committed.
     */
    float lastX;
    float lastY;
    Bitmap bitmap;
    Canvas canvas;
    Path path;
    Paint strokePaint;
    Paint fillPaint;
    Paint eraserPaint;
    Paint bitmapPaint;

    int viewWidth;
    int viewHeight;

    /**
     * Multiplies by the display density, e.g. 20 dp at density 3.0 gives 60 px.
     */
    public static float dpToPixels(Context context, double dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (float) (dp * scale);
    }

    public RedPenView (Context c, AttributeSet attributeSet) {
        super (c, attributeSet);
        context = c;

        init();
    }

    /**
     * The default erase value stays 0, so the setConfig call at the end never reaches clearCanvas
     * here, before onSizeChanged has created the canvas.
     */
    private void init() {
        eraserPaint = new Paint();
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        config = new PenSettings();
        config.penType = 1;
        config.width = 20;
        // Under the BGR packing, 0xFF puts 255 in red only, so the default pen is red.
        config.color = 0xFF;

        path = new Path();
        strokePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        strokePaint.setColor(Color.RED);
        // 붓 설정
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setColor(Color.RED);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        // 기본 굵기 지정
        setConfig(config);
    }

    private void startPath(float x, float y) {
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void addQuadPoint(float x, float y) {
        // The previous sample acts as the control point and the curve ends halfway to the new one.
        // From (0,0) to (10,20), the segment is controlled by (0,0) and ends at (5,10), which
        // smooths the stroke.
        path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
    }

    private void finishPath() {
        // Quad segments stop at midpoints, so this line carries the stroke to the last real sample
        // before it is baked into the bitmap and the live path is emptied.
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, strokePaint);
        path.reset();
    }

    public void clearCanvas() {
        // CLEAR mode turns every pixel in the view-sized rectangle transparent; the sizes are the
        // fields set by onSizeChanged.
        canvas.drawRect(0, 0, viewWidth, viewHeight, eraserPaint);
        invalidate();
    }

    /**
     * The viewWidth and viewHeight parameters shadow the fields of the same name. Returning false
     * tells the caller the event was not consumed.
     */
    public boolean handleTouch(MotionEvent event, float viewWidth, float viewHeight, float imgLeft, float imgTop) {
        if (locked)
            return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A stroke may start only when imgLeft lies in 0..viewWidth and imgTop in
                // 0..viewHeight; for example, imgLeft of -5 refuses it.
                if (imgLeft < 0 || viewWidth < imgLeft || imgTop < 0 || viewHeight < imgTop) {
                    drawing = false;
                    return false;
                }
                drawing = true;
                if (config.penType == 1)
                    startPath(x, y);

                lastX = x;
                lastY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!drawing)
                    return false;

                // Leaving the image area ends the stroke as if the finger were lifted. The
                // caller's event is rewritten to ACTION_UP and pinned to the last x (or, below,
                // the last y) inside the area.
                if (imgLeft < 0 || viewWidth < imgLeft) {
                    drawing = false;
                    // 마지막 상태를 사용해 손을 뗀 것으로...
                    event.setAction(MotionEvent.ACTION_UP);
                    event.setLocation(lastX, event.getY());
                    finishPath();
                } else if (imgTop < 0 || viewHeight < imgTop) {
                    drawing = false;
                    event.setAction(MotionEvent.ACTION_UP);
                    event.setLocation(event.getX(), lastY);
                    finishPath();
                } else {
                    // 이전 좌표를 사용해 곡선을 구성한다.
                    addQuadPoint(x, y);

                    lastX = x;
                    lastY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!drawing)
                    return false;
                // Only pen type 1 commits anything to the bitmap; types 2 to 5 fall through to
                // invalidate without drawing, and any other type returns before invalidating.
                switch (config.penType) {
                    case 1:
                        finishPath();
                        break;

                    case 2:
                        // finish line
                        break;

                    case 3:
                        // finish stroke rectangle
                        break;

                    case 4:
                        // finish filled rectangle
                        new RectF(lastX, lastY, x, y);
                        break;

                    case 5:
                        // finish ellipse
                        break;

                    default:
                        // unknown pen type: handled without redraw
                        return true;
                }
                break;
        }

        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (locked)
            return;
        // Relies on onSizeChanged having created the bitmap before the first draw.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // 만들고 있는 패스를 화면에 반영
        canvas.drawPath(path, strokePaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        viewWidth = width;
        viewHeight = height;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (bitmap != null)
            bitmap.recycle();

        // Every resize starts from an empty bitmap, so existing marks are dropped.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public void setConfig(PenSettings newConf) {
        logger.debug(">>>>> setConfig " + newConf.toString() );
        config = newConf;

        strokePaint.setStrokeWidth(dpToPixels(context, newConf.width));
        fillPaint.setStrokeWidth(strokePaint.getStrokeWidth());
        int c = newConf.color;
        // The low byte is red, e.g. 0x00FF0000 becomes pure blue and 0x0000FF00 pure green.
        int R = (0x000000FF & c); //extracting the red color
        int G = (0x0000FF00 & c) >> 8; //extracting the green color
        int B = (0x00FF0000 & c) >> 16; //extracting the blue color
        strokePaint.setColor(Color.rgb(R, G, B));
        fillPaint.setColor(Color.rgb(R, G, B));

        // An erase value of 1 wipes all committed marks as part of applying the settings.
        if (newConf.erase == 1) {
            clearCanvas();
        }
    }

    public void setWidth(float percent) {
        PenSettings newSettings = config;
        // The result is in dp, e.g. 0.5 gives width 10, which becomes 20 px at density 2.0. The
        // current config object itself is modified and then reapplied.
        newSettings.width = (int)(percent * 20f);
        setConfig(newSettings);
    }
}
