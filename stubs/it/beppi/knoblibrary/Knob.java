/* Stand-in for beppi Knob (not served): a round dial with a ring of 100 states; turning it by touch steps the state and reports it. */
package it.beppi.knoblibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a ring with a pointer and, as a touch drags around the centre, moves a state in a ring of
 * 100 by whole steps and reports each change. XML attributes passed in attrs are ignored here,
 * unlike the library's Knob, which reads its styling and number of states from them.
 */
public class Knob extends View {

    public interface OnStateChanged {
        void onState(int state);
    }

    private static final int STATES = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state;
    private double lastAngle;
    private OnStateChanged onStateChanged;

    public Knob(Context context) {
        this(context, null);
    }

    public Knob(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setOnTouchListener((v, event) -> turn(event));
    }

    public void setOnStateChanged(OnStateChanged onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    /** Angle of the touch around the centre, clockwise from the top, in degrees. */
    private double angle(MotionEvent event) {
        return Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
    }

    private boolean turn(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastAngle = angle(event);
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            double delta = angle(event) - lastAngle;
            delta -= 360 * Math.round(delta / 360);
            int steps = (int) (delta * STATES / 360);
            if (steps != 0) {
                lastAngle += steps * 360.0 / STATES;
                state = Math.floorMod(state + steps, STATES);
                invalidate();
                if (onStateChanged != null) {
                    onStateChanged.onState(state);
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - paint.getStrokeWidth();
        canvas.drawCircle(cx, cy, r, paint);
        double a = Math.toRadians(state * 360.0 / STATES);
        canvas.drawLine(cx + (float) (Math.sin(a) * r * 0.6), cy - (float) (Math.cos(a) * r * 0.6),
                cx + (float) (Math.sin(a) * r), cy - (float) (Math.cos(a) * r), paint);
    }
}
