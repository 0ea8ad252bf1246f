package com.quavator.digitaldiary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the angle picks the hue and the distance from the centre the saturation, from
 * white at the centre to the full colour at the rim. A touch on the wheel tells the listener the
 * colour there, with its radius and angle in degrees.
 */
public class ColorPickerView extends View {

	public interface onColorChangedListener {
		void onColorChanged(int color, int r, int theta);
	}

	private onColorChangedListener mListener;
	private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangeListener(onColorChangedListener listener) {
		mListener = listener;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	/** The colour at radius r and angle theta (degrees, counter-clockwise from the right). */
	int colorAt(float r, float theta) {
		return Color.HSVToColor(new float[] { theta, Math.min(1f, r / radius()), 1f });
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float cx = w / 2f, cy = h / 2f;
		// the sweep runs clockwise on screen, so its hues run backwards to match colorAt
		int[] hues = new int[13];
		for (int i = 0; i < hues.length; i++)
			hues[i] = Color.HSVToColor(new float[] { (360 - i * 30) % 360, 1f, 1f });
		mHuePaint.setShader(new SweepGradient(cx, cy, hues, null));
		mWhitePaint.setShader(new RadialGradient(cx, cy, Math.max(1f, radius()), Color.WHITE,
				0x00FFFFFF, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), mHuePaint);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), mWhitePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f;
		float dy = getHeight() / 2f - event.getY();
		float r = (float) Math.hypot(dx, dy);
		// a touch that starts off the wheel is not the wheel's
		if (r > radius())
			return event.getActionMasked() != MotionEvent.ACTION_DOWN;
		float theta = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
		if (mListener != null)
			mListener.onColorChanged(colorAt(r, theta), (int) r, (int) theta);
		return true;
	}
}
