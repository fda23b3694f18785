/*
 * ImageView that paints an optional text label over its image and darkens the whole view while
 * pressed, or while disabled unless an image resource was applied. The constructor reads the
 * label, size, colour, alignment, offsets and enabled flag from XML. init then builds the paints,
 * turns on the drawing cache and installs the internal touch listener. onDraw paints the text,
 * then redraws the cached view through the colour filter that applyState built. TouchListener sets
 * touchPressed, invalidates, then passes the event to any listener given to setOnTouchListener.
 */
package com.alnovik.checkme.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alnovik.checkme.R;

import java.io.IOException;
import java.io.InputStream;

public class FeedbackImageButton extends ImageView {
    /**
     * Per-channel RGB multipliers with alpha kept at 1: about 0.63 darkens an enabled button while
     * pressed, and about 0.79 is used once it is disabled.
     */
    private final float enabledScale = 0.62992126f;
    private final float disabledScale = 0.78740156f;
    private ColorMatrixColorFilter colorFilter;
    private Paint filterPaint, textPaint;
    private PointF textPosition;
    private boolean touchPressed = false;
    private Bitmap drawingCache = null;
    private TextAlign textAlign;
    private FeedbackImageButton self;
    private int textSize, textAlignOffsetX, textAlignOffsetY;
    private int textColor;
    private OnTouchListener touchListener = null;
    private String text = "";
    private Context context;
    /**
     * Set by applyState when a resource id is given; onDraw then skips the disabled dimming.
     */
    private boolean enabled, usingImageResource = false;

    public FeedbackImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        textAlignOffsetX = textAlignOffsetY = 0;
        self = this;
        this.context = context;

        // get xml attributes StyledAttributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.FeedbackImageButton, 0, 0);
        try {
            text = a.getString(R.styleable.FeedbackImageButton_text);
            textSize = a.getDimensionPixelSize(R.styleable.FeedbackImageButton_textSize, 20);
            textColor = a.getInteger(R.styleable.FeedbackImageButton_textColor, Color.BLACK);
            enabled = a.getBoolean(R.styleable.FeedbackImageButton_setEnabled, true);
            // The attribute is taken as an ordinal in TextAlign's declaration order (0 centre, 1
            // right, 2 left); any value outside 0..2 throws.
            textAlign = TextAlign.values()[a.getInteger(R.styleable.FeedbackImageButton_textAlign, TextAlign.ALIGN_CENTER.ordinal())];
            textAlignOffsetX = a.getDimensionPixelSize(R.styleable.FeedbackImageButton_textAlignOffsetX, 0);
            textAlignOffsetY = a.getDimensionPixelSize(R.styleable.FeedbackImageButton_textAlignOffsetY, 0);
        } finally {
            // recycle the TypedArray
            a.recycle();
        }

        init();
    }

    private Bitmap decodeBitmap(Resources r, int resId) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPurgeable = true;
        bitmapOptions.inInputShareable = true;

        InputStream iStream = r.openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(iStream, null, bitmapOptions);
        // A failed close is only logged; the decoded bitmap, null if decoding failed, is still
        // returned.
        try {
            iStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Order matters: the colour filter exists only after the final setEnabled, which runs
     * applyState with -1. The touch listener is installed through super because this class's
     * setOnTouchListener only stores a caller's listener.
     */
    private void init() {
        // textPaint
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        textPosition = new PointF(-1, -1);

        // drawing cache
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

        // touchListener
        super.setOnTouchListener(new TouchListener());

        // set filter paint
        filterPaint = new Paint();

        // apply the enabled state read from xml
        setEnabled(enabled);
    }

    public void applyState(boolean enable, int resId) {
        this.enabled = enable;
        super.setEnabled(enable);

        // Example: when enabled, a red value of 200 becomes about 126 while pressed; when
        // disabled, it becomes about 157.
        float deltaScale = enable ? enabledScale : disabledScale;
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.setScale(deltaScale, deltaScale, deltaScale, 1);
        colorFilter = new ColorMatrixColorFilter(cMatrix);

        // -1 keeps the image and just redraws; any other id switches the image and turns off the
        // disabled dimming.
        if (resId == -1) {
            // use non-image resource method
            usingImageResource = false;
            invalidate();
        } else {
            // use image resource method
            usingImageResource = true;
            setSuperImageResource(resId);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // text
        float w = getMeasuredWidth(), h = getMeasuredHeight();
        // The Paint alignment and the x anchor are set together: right-aligned text ends at the
        // width, left-aligned text starts at 0 and centred text sits at half the width. The X
        // offset is added afterwards.
        switch (textAlign) {
            case ALIGN_RIGHT:
                textPaint.setTextAlign(Paint.Align.RIGHT);
                textPosition.x = w;
                break;
            case ALIGN_LEFT:
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPosition.x = 0;
                break;
            default:
            case ALIGN_CENTER:
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPosition.x = w / 2;
                break;
        }
        // align offset
        textPosition.x += textAlignOffsetX;

        // y align to center
        textPosition.y = (h / 2) - ((textPaint.descent() + textPaint.ascent()) / 2) + textAlignOffsetY;
        // The baseline above is the centre minus the mean of ascent, which is negative, and
        // descent. For h 100, ascent -19 and descent 5 it lands at 57. text is null when the XML
        // attribute is absent.
        if (text != null) {
            canvas.drawText(text, textPosition.x, textPosition.y, textPaint);
        }

        // drawing cache for all view
        drawingCache = self.getDrawingCache();

        // apply filter
        if ((touchPressed || (!enabled && !usingImageResource)) && drawingCache != null && filterPaint != null) {
            // Redraws the cached image of the whole view over itself through the scale matrix,
            // darkening the image and text already painted; with no cache there is no overlay.
            filterPaint.setColorFilter(colorFilter);
            canvas.drawBitmap(drawingCache, 0, 0, filterPaint);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        applyState(enabled, -1);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // refresh drawing cache
        super.setDrawingCacheEnabled(false);
        // Turning the cache off and on again drops the old cached bitmap, so the next overlay
        // matches the new image.
        super.setImageBitmap(bitmap);
        super.setDrawingCacheEnabled(true);
        super.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
    }

    @Override
    public void setImageResource(int resId) {
        setImageBitmap(decodeBitmap(context.getResources(), resId));
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        // Does not install the listener on the view; TouchListener calls it after its own
        // handling.
        this.touchListener = onTouchListener;
    }

    public void setSuperImageResource(int resId) {
        super.setImageResource(resId);
    }

    public void setTextAlign(TextAlign align) {
        this.textAlign = align;
    }

    /**
     * Text aligning.
     *
     */
    enum TextAlign {
        ALIGN_CENTER, ALIGN_RIGHT, ALIGN_LEFT;
    }

    class TouchListener implements OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // draw filter
                    touchPressed = true;
                    self.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // draw filter
                    touchPressed = false;
                    self.invalidate();
                    break;
            }

            // perform the view's own touch handling
            self.onTouchEvent(event);

            // handle touchListener
            if (touchListener != null) {
                touchListener.onTouch(v, event);
            }

            // Always consumes the event; the result of the caller's listener is ignored.
            return true;
        }

    }
}
