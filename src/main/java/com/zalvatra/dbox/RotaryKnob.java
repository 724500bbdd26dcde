/*
 * Shows a knob image that turns the angle of a finger around the view's centre into a value
 * between minimumValue and maximumValue, 0 to 1 by default, across a 315-degree arc, and draws the
 * image rotated to match. Accepted touches and setValue report the value through
 * RotaryKnobListener, while setValueWithoutNotify updates it without reporting. A touch is
 * accepted only after it passes a jump filter and the dim limits read from mainActivity, which
 * must be assigned before the knob is touched.
 */
package com.zalvatra.dbox;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RotaryKnob extends AppCompatImageView {
    public MainActivity mainActivity;

    public interface RotaryKnobListener {
        void onKnobChanged(float arg);
    }

    private RotaryKnobListener listener;
    private float startAngle = 0;
    private float endAngle = 0;
    private float angleRange = 0;

    private float valueRange = 0;
    private float maximumValue = 1;
    private float minimumValue = 0;
    private float value = 0;

    /**
     * angleRadians is the knob position on the same radian scale as startAngle and endAngle; angle
     * is the same position in degrees and is what onDraw rotates by.
     */
    private float angleRadians = 0;
    private float angle = 0;

    private boolean touching = false;

    public RotaryKnob(Context context) {
        super(context);
        initialize();
    }

    public RotaryKnob(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RotaryKnob(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
        this.invalidate(); // Call this to update the view
    }

    public void setKnobListener(RotaryKnobListener l) {
        listener = l;
    }

    /**
     * The equality test uses the unclamped input, so passing the current value does nothing, not
     * even a redraw. Because value starts at 0, setValue(0) leaves the initial 120-degree angle in
     * place.
     */
    public void setValue(float newValue) {
        // Set the value and notify the listener
        if (value != newValue) {
            InterpretValue(newValue);
            invalidate();
            notifyChangeListener();
        }
    }

    public void setValueWithoutNotify(float newValue) {
        // Same as setValue except the listener isn't notified
        if (value != newValue) {
            InterpretValue(newValue);
            invalidate();
        }
    }

    public boolean BeingTouched() {
        return touching;
    }

    /**
     * Clamps first, then maps linearly onto the arc. For example, value 0.5 gives -4.3197 + 0.5 *
     * 5.4978 = -1.5708 radians, which is -90 degrees, straight up.
     */
    private void InterpretValue(float newValue) {
        value = Math.min(maximumValue, Math.max(minimumValue, newValue));
        angleRadians = startAngle + (value - minimumValue) / valueRange * angleRange;
        angle = (float) (angleRadians * 180f / Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates about the view centre by 12 degrees less than angle before the image is drawn.
        canvas.rotate(angle-12, this.getWidth() / 2, this.getHeight() / 2);
        super.onDraw(canvas);
    }

    /**
     * Not an override of View.onTouchEvent; the touch listener set in initialize calls it. Only
     * the first pointer is read, and every path returns true, so each touch is consumed.
     */
    public boolean onTouchEvent(View view, MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);
        float theta = getTheta(x, y);

        // Handle the knob wrapping around
        float wrapPoint = (float)((Math.PI * 2f + startAngle - endAngle) / 2f + endAngle);
        if (theta > wrapPoint) {
            theta -= (float)(Math.PI * 2f);
        } else if (theta < wrapPoint - Math.PI * 2f) {
            theta += (float)(Math.PI * 2f);
        }

        // Angles inside the gap clamp to the nearer end: 1.6 wraps to -4.683 and gives 0, while
        // 1.5 clamps to endAngle and gives 1.
        float newAngle = Math.min(endAngle, Math.max(startAngle, theta));
        float newValue = minimumValue + (newAngle - startAngle) / angleRange * valueRange;

        // Ignore sudden jumps in knob position
        float valueChange = value-newValue;
        if (valueChange < 0) { valueChange = valueChange * -1f; }
        // 0.25 of the range is 78.75 degrees of arc. A touch that far from the current value is
        // dropped without setting touching or notifying, and this includes a first touch down
        // somewhere else on the knob.
        if (valueChange >= .25) {
            return true;
        }

        // Check for Dim conditions
        if(!mainActivity.ignoreDimValue && mainActivity.buttonData.getButtonByName("SMLD").Value) {
            // Small Dim is on... ignore values above the dimmed limit
            if(mainActivity.maxVolume*newValue > (mainActivity.maxVolume - mainActivity.dimAmount + 1)) {
                return true;
            }
        }
        // Under full dim, values above maxDimVolume are dropped, and values below
        // minDimVolumePercent, compared on the 0 to 1 scale, are raised to it.
        if(!mainActivity.ignoreDimValue && mainActivity.isDimOn) {
            // Ignore values above max dim volume, raise values below min dim volume
            if (mainActivity.maxVolume * newValue > mainActivity.maxDimVolume) {
                return true;
            } else if (newValue < mainActivity.minDimVolumePercent) {
                newValue = mainActivity.minDimVolumePercent;
            }
        }

        value = newValue;
        angleRadians = startAngle + (value - minimumValue) / valueRange * angleRange;
        angle = (float) (angleRadians * 180f / Math.PI);

        // Every accepted touch updates the value. Down, move, up and cancel notify and redraw,
        // and touching clears on up and on cancel, which ends a gesture that gets no up.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                notifyChangeListener();
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                touching = true;
                notifyChangeListener();
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                notifyChangeListener();
                invalidate();
                touching = false;
                break;
        }

        return true;
    }

    private void initialize() {
        setImageResource(R.drawable.knob);

        startAngle = -4.3196898F; // -247.5 degrees
        endAngle = 1.1780972F; // 67.5 degrees
        angle = 120;

        // With the defaults, angleRange is 5.4978 radians, which is 315 degrees, and valueRange is
        // 1.
        angleRange = endAngle - startAngle;
        valueRange = maximumValue - minimumValue;

        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return onTouchEvent(view, event);
            }
        });
    }

    /**
     * Angle of the point from the view centre. Because y grows downwards, 0 is to the right and
     * pi/2 is straight below.
     */
    private float getTheta(float x, float y) {
        float dX = x - this.getWidth() / 2f;
        float dY = y - this.getHeight() / 2f;
        return (float) Math.atan2(dY, dX);
    }

    private void notifyChangeListener() {
        // With no listener set, changes are not reported.
        if (listener != null) {
            listener.onKnobChanged(value);
        }
    }
}
