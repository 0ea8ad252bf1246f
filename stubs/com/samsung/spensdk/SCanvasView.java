/*
 * Stand-in for the S Pen SDK, which no registry serves: the drawing canvas. It draws in pen mode
 * (1), erases in eraser mode (2) and takes texts in text mode (4); each change goes into an undo
 * history. It shows a background image behind the drawing, saves the drawing (its steps with
 * their settings, and the background path) to a file and loads it back, and in animation mode
 * replays the steps in order while touches draw nothing.
 */
package com.samsung.spensdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.samsung.samm.common.SObjectText;
import com.samsung.samm.common.SOptionSCanvas;
import com.samsung.sdraw.CanvasView;
import com.samsung.sdraw.PenSettingInfo;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SettingStrokeChangeListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SCanvasView extends CanvasView {
	private static final String MAGIC = "SAMM-DRAWING";
	private static final int VERSION = 1;

	private SCanvasInitializeListener initListener;
	private HistoryUpdateListener historyListener;
	private SettingStrokeChangeListener strokeListener;
	private boolean initialized = false;
	private int mode = 1;
	/** undone steps, the last one undone at the end */
	private final ArrayList<Step> redoSteps = new ArrayList<Step>();
	/** the steps before this index can't be undone */
	private int base = 0;
	private String appName, title, bgPath;
	private Bitmap bg;
	private SOptionSCanvas option = new SOptionSCanvas();
	private boolean animationMode = false;

	private final Runnable nextStep = new Runnable() {
		public void run() {
			shown++;
			if (shown >= steps.size())
				shown = -1;
			else
				postDelayed(this, stepDelay());
			invalidate();
		}
	};

	public SCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// a change of a setting is told to the stroke listener
		settings = new PenSettingInfo() {
			@Override
			protected void changed(int setting, int value) {
				if (strokeListener == null)
					return;
				switch (setting) {
				case TYPE: strokeListener.onStrokeStyleChanged(value); break;
				case COLOR: strokeListener.onStrokeColorChanged(value); break;
				case ALPHA: strokeListener.onStrokeAlphaChanged(value); break;
				case WIDTH: strokeListener.onStrokeWidthChanged(value); break;
				default: strokeListener.onEraserWidthChanged(value); break;
				}
			}
		};
	}

	public void setSCanvasInitializeListener(SCanvasInitializeListener listener) {
		initListener = listener;
	}

	public void setHistoryUpdateListener(HistoryUpdateListener listener) {
		historyListener = listener;
	}

	public void setSettingStrokeChangeListener(SettingStrokeChangeListener listener) {
		strokeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!initialized && w > 0 && h > 0) {
			initialized = true;
			if (initListener != null)
				initListener.onInitialized();
		}
	}

	/** 1 pen, 2 eraser, 4 text */
	public void changeModeTo(int mode) {
		this.mode = mode;
	}

	@Override
	protected Step newStroke() {
		if (animationMode || (mode != 1 && mode != 2))
			return null;
		Step s = super.newStroke();
		if (mode == 2) {
			s.kind = Step.ERASE;
			s.width = settings.getEraserWidth();
		}
		return s;
	}

	@Override
	protected void add(Step step) {
		redoSteps.clear();
		super.add(step);
		historyChanged();
	}

	private void historyChanged() {
		if (historyListener != null)
			historyListener.onHistoryChanged(isUndoable(), isRedoable());
	}

	public boolean isUndoable() {
		return steps.size() > base;
	}

	public boolean isRedoable() {
		return !redoSteps.isEmpty();
	}

	public boolean undo() {
		if (!isUndoable())
			return false;
		redoSteps.add(steps.remove(steps.size() - 1));
		historyChanged();
		invalidate();
		return true;
	}

	public boolean redo() {
		if (!isRedoable())
			return false;
		steps.add(redoSteps.remove(redoSteps.size() - 1));
		historyChanged();
		invalidate();
		return true;
	}

	/**
	 * Empties the drawing and leaves the background. An undoable clear is a step of the history;
	 * any other clear drops the history too.
	 */
	@Override
	public void clearAll(boolean undoable) {
		if (undoable) {
			add(new Step(Step.CLEAR));
		} else {
			super.clearAll(false);
			redoSteps.clear();
			base = 0;
			historyChanged();
		}
		if (strokeListener != null)
			strokeListener.onClearAll(true);
	}

	public void setAppID(String appName, int major, int minor, String patch) {
		this.appName = appName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Shows the image behind the drawing; false when it can't be read. */
	public boolean setBGImagePath(String path) {
		bg = path == null ? null : BitmapFactory.decodeFile(path);
		bgPath = bg == null ? null : path;
		invalidate();
		return bg != null;
	}

	@Override
	protected void drawBackground(Canvas canvas) {
		super.drawBackground(canvas);
		if (bg == null || (shown >= 0 && option.mPlayOption.isInvisibleBGImageAnimation()))
			return;
		// scaled to fit, centred
		float scale = Math.min((float) getWidth() / bg.getWidth(), (float) getHeight() / bg.getHeight());
		int w = (int) (bg.getWidth() * scale), h = (int) (bg.getHeight() * scale);
		int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
		canvas.drawBitmap(bg, null, new Rect(left, top, left + w, top + h), null);
	}

	/** Places the text in its rect; a text that can't be undone becomes part of the base. */
	public boolean insertSAMMText(SObjectText text, boolean undoable) {
		if (text == null || text.getText() == null)
			return false;
		Step s = new Step(Step.TEXT);
		s.color = text.getColor();
		s.alpha = text.getColor() >>> 24;
		s.text = text.getText();
		s.size = text.getSize();
		s.style = text.getStyle();
		s.alignH = text.getTextAlignH();
		s.alignV = text.getTextAlignV();
		s.rect.set(text.getRect());
		add(s);
		if (!undoable) {
			base = steps.size();
			historyChanged();
		}
		return true;
	}

	public boolean setOption(SOptionSCanvas option) {
		if (option == null)
			return false;
		this.option = option;
		return true;
	}

	/** Writes the drawing to the file; false when it can't be written. */
	public boolean saveSAMMFile(String fileName) {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			out.writeUTF(MAGIC);
			out.writeInt(VERSION);
			out.writeUTF(appName == null ? "" : appName);
			out.writeUTF(title == null ? "" : title);
			boolean withBG = bgPath != null && !option.mSaveOption.isSaveOnlyForegroundImage();
			out.writeUTF(withBG ? bgPath : "");
			out.writeInt(steps.size());
			for (Step s : steps) {
				int[] ints = { s.kind, s.type, s.color, s.alpha, s.width, s.style, s.alignH, s.alignV };
				for (int i : ints)
					out.writeInt(i);
				out.writeInt(s.points.size());
				for (float f : s.points)
					out.writeFloat(f);
				out.writeUTF(s.text == null ? "" : s.text);
				out.writeFloat(s.size);
				float[] rect = { s.rect.left, s.rect.top, s.rect.right, s.rect.bottom };
				for (float f : rect)
					out.writeFloat(f);
			}
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				// already reported by the write
			}
		}
	}

	public boolean loadSAMMFile(String fileName, boolean loadBG) {
		return loadSAMMFile(fileName, loadBG, true, true);
	}

	/**
	 * Replaces the drawing with the one in the file: false, and the drawing unchanged, when the
	 * file is missing or unreadable. With keepHistory the loaded steps can be undone; applyOption
	 * has nothing to apply, as the file holds no options.
	 */
	public boolean loadSAMMFile(String fileName, boolean loadBG, boolean keepHistory,
			boolean applyOption) {
		ArrayList<Step> loaded = new ArrayList<Step>();
		String bgFile;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			if (!MAGIC.equals(in.readUTF()) || in.readInt() != VERSION)
				return false;
			appName = in.readUTF();
			title = in.readUTF();
			bgFile = in.readUTF();
			for (int n = in.readInt(); n > 0; n--) {
				Step s = new Step(in.readInt());
				s.type = in.readInt();
				s.color = in.readInt();
				s.alpha = in.readInt();
				s.width = in.readInt();
				s.style = in.readInt();
				s.alignH = in.readInt();
				s.alignV = in.readInt();
				for (int p = in.readInt(); p > 0; p--)
					s.points.add(in.readFloat());
				s.text = in.readUTF();
				s.size = in.readFloat();
				s.rect.set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
				loaded.add(s);
			}
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				// the drawing is read already
			}
		}
		if (loadBG && !bgFile.isEmpty())
			setBGImagePath(bgFile);
		doAnimationClose();
		steps.clear();
		steps.addAll(loaded);
		redoSteps.clear();
		base = keepHistory ? 0 : steps.size();
		historyChanged();
		invalidate();
		return true;
	}

	public void setAnimationMode(boolean on) {
		animationMode = on;
		if (!on)
			doAnimationClose();
	}

	public boolean isAnimationMode() {
		return animationMode;
	}

	/** Replays the steps in order, one every stepDelay() milliseconds. */
	public boolean doAnimationStart() {
		if (!animationMode)
			return false;
		removeCallbacks(nextStep);
		shown = 0;
		invalidate();
		postDelayed(nextStep, stepDelay());
		return true;
	}

	/** Stops a replay and shows the whole drawing. */
	public void doAnimationClose() {
		removeCallbacks(nextStep);
		shown = -1;
		invalidate();
	}

	private long stepDelay() {
		return 100L * (SOptionSCanvas.PlayOption.MAX_SPEED + 1 - option.mPlayOption.getAnimationSpeed());
	}
}
