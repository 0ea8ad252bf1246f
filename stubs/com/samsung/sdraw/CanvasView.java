/*
 * Stand-in for the S Pen SDK, which no registry serves: a drawing surface on white paper. A touch
 * draws a stroke with the pen settings of the moment; the drawing is a list of steps (strokes,
 * erasures, texts and clears) drawn in order.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class CanvasView extends View {

	/** One step of a drawing. */
	protected static class Step {
		public static final int STROKE = 0, ERASE = 1, TEXT = 2, CLEAR = 3;
		public int kind, type, color, alpha, width;
		/** x, y pairs of a stroke or an erasure */
		public final ArrayList<Float> points = new ArrayList<Float>();
		/** a text step's text, size, Typeface style and alignment (0 start, 1 end, 2 centre) */
		public String text;
		public float size;
		public int style, alignH, alignV;
		public final RectF rect = new RectF();

		public Step(int kind) {
			this.kind = kind;
		}
	}

	protected PenSettingInfo settings = new PenSettingInfo();
	protected final ArrayList<Step> steps = new ArrayList<Step>();
	/** how many steps are drawn, all of them when negative */
	protected int shown = -1;
	private Step current;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public PenSettingInfo getPenSettingInfo() {
		return settings;
	}

	/** Empties the drawing. */
	public void clearAll(boolean undoable) {
		steps.clear();
		invalidate();
	}

	/** The step that a touch starts, or null when a touch draws nothing. */
	protected Step newStroke() {
		Step s = new Step(Step.STROKE);
		s.type = settings.getPenType();
		s.color = settings.getPenColor();
		s.alpha = settings.getPenAlpha();
		s.width = settings.getPenWidth();
		return s;
	}

	/** Adds a finished step to the drawing. */
	protected void add(Step step) {
		steps.add(step);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			current = newStroke();
		if (current == null)
			return false;
		if (action == MotionEvent.ACTION_CANCEL) {
			current = null;
		} else {
			for (int i = 0; i < e.getHistorySize(); i++) {
				current.points.add(e.getHistoricalX(i));
				current.points.add(e.getHistoricalY(i));
			}
			current.points.add(e.getX());
			current.points.add(e.getY());
			if (action == MotionEvent.ACTION_UP) {
				add(current);
				current = null;
			}
		}
		invalidate();
		return true;
	}

	/** Draws behind the steps; the paper is white. */
	protected void drawBackground(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		// the steps go on a layer of their own, so that erasing leaves the background
		int layer = canvas.saveLayer(null, null);
		int n = shown < 0 ? steps.size() : Math.min(shown, steps.size());
		for (int i = 0; i < n; i++)
			draw(canvas, steps.get(i));
		if (current != null)
			draw(canvas, current);
		canvas.restoreToCount(layer);
	}

	private void draw(Canvas canvas, Step s) {
		if (s.kind == Step.CLEAR) {
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		} else if (s.kind == Step.TEXT) {
			TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			tp.setColor(s.color);
			tp.setTextSize(s.size * getResources().getDisplayMetrics().scaledDensity);
			tp.setTypeface(Typeface.defaultFromStyle(s.style));
			Layout.Alignment[] aligns = { Layout.Alignment.ALIGN_NORMAL,
					Layout.Alignment.ALIGN_OPPOSITE, Layout.Alignment.ALIGN_CENTER };
			StaticLayout layout = StaticLayout.Builder.obtain(s.text, 0, s.text.length(), tp,
					(int) Math.max(1, s.rect.width())).setAlignment(aligns[s.alignH % 3]).build();
			float[] offsets = { 0f, 1f, 0.5f };
			canvas.save();
			canvas.translate(s.rect.left,
					s.rect.top + (s.rect.height() - layout.getHeight()) * offsets[s.alignV % 3]);
			layout.draw(canvas);
			canvas.restore();
		} else {
			path.rewind();
			path.moveTo(s.points.get(0), s.points.get(1));
			for (int i = 0; i < s.points.size(); i += 2)
				path.lineTo(s.points.get(i), s.points.get(i + 1));
			paint.setStrokeWidth(Math.max(1, s.width));
			if (s.kind == Step.ERASE) {
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			} else {
				paint.setXfermode(null);
				paint.setColor((s.color & 0x00FFFFFF) | (s.alpha << 24));
			}
			canvas.drawPath(path, paint);
		}
	}
}
