/*
 * Draws a grey track and an orange progress arc in a square centred in the view, and turns touches
 * into a clamped step reported to one listener. Programmatic and touch changes both go through
 * updateProgress, which notifies and redraws only when the step really changes, and touches report
 * start and stop of tracking around it.
 */
package com.callarel.light.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Arc-shaped seek control with 20 steps (progress 0..19). The arc runs clockwise through 270
 * degrees from the lower left to the lower right; a touch along it sets the progress.
 */
public class SeekArc extends View {

	private static final int MAX = 19;
	private static final float START_ANGLE = 135f;
	private static final float SWEEP = 270f;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private int progress;
	private OnSeekArcChangeListener listener;

	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		float width = 12 * getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(width);
		trackPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(width);
		progressPaint.setColor(Color.rgb(255, 152, 0));
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		this.listener = listener;
	}

	private void updateProgress(int value, boolean fromUser) {
		// Out-of-range input is clamped, so setProgress(25) lands on 19; a value equal to the
		// current one, including 0 on a fresh view, neither notifies nor redraws.
		value = Math.max(0, Math.min(MAX, value));
		if (value != progress) {
			progress = value;
			if (listener != null) {
				listener.onProgressChanged(this, progress, fromUser);
			}
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The square is inset by one stroke width on each side so that the stroke, centred on the
		// arc's path, stays inside the view.
		float inset = trackPaint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight()) - 2 * inset;
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		arcRect.set(left, top, left + size, top + size);
		canvas.drawArc(arcRect, START_ANGLE, SWEEP, false, trackPaint);
		if (isEnabled()) {
			// The filled part counts the current step itself, so step 0 already fills 270 × 1/20 =
			// 13.5 degrees and step 19 fills all 270; a disabled arc shows only the track.
			canvas.drawArc(arcRect, START_ANGLE, SWEEP * (progress + 1) / (MAX + 1), false, progressPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) {
					listener.onStartTrackingTouch(this);
				}
				updateOnTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				updateOnTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				updateOnTouch(event);
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
		}
		// Every touch on an enabled arc is consumed, so the rest of the same gesture keeps
		// arriving here; CANCEL stops tracking without moving the step.
		return true;
	}

	/**
	 * Angles are measured clockwise from the arc's start. A touch in the gap below the centre
	 * goes to the nearer end.
	 */
	private void updateOnTouch(MotionEvent event) {
		// atan2 on screen coordinates, where y grows downward, gives angles that grow clockwise,
		// with 0 pointing right and 90 straight down.
		double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
		// Adding 720 keeps the operand positive before the remainder; a touch to the right at 0
		// degrees gives (0 - 135 + 720) % 360 = 225, which maps to round(225 / 270 × 19) =
		// round(15.83) = 16.
		double fromStart = (angle - START_ANGLE + 720) % 360;
		if (fromStart > SWEEP) {
			// The gap spans 90 degrees; straight down gives 315, which is 45 past the end and not
			// less than 45, so it goes to step 0.
			fromStart = fromStart - SWEEP < (360 - SWEEP) / 2 ? SWEEP : 0;
		}
		updateProgress((int) Math.round(fromStart / SWEEP * MAX), true);
	}
}
