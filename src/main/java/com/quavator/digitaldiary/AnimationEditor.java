/*
 * An Android activity that hosts a drawing canvas with side panels for pen type, size, colour,
 * opacity and eraser size, plus undo/redo and save buttons. onCreate reads a file path (extra
 * "BaseClass") or text (extra TEXTTAG) from the intent and registers the listeners. Loading waits
 * until the canvas reports it is initialized: a path containing "Photo" becomes the background
 * image, any other path is loaded as a SAMM file, and text is placed in a centred box. The panels
 * write into the shared PenSettingInfo, and the canvas calls back through mSettingStrokeListener,
 * which redraws the preview circles and seek-bar tints. Saving runs Save2DBTask and blocks for its
 * path; on a configuration change the same task runs without a database insert, and the new
 * instance receives the path.
 */
package com.quavator.digitaldiary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.samm.common.SObjectText;
import com.samsung.samm.common.SOptionSCanvas;
import com.samsung.sdraw.CanvasView;
import com.samsung.sdraw.PenSettingInfo;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SettingStrokeChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Relies on members inherited from BaseClass (myTrackDB, mLocHelper, checkForNullDB, send2DB) in
 * the save path.
 */
public class AnimationEditor extends BaseClass {

	/**
	 * Small preview canvases inside the pen and colour panels. mSettingStrokeListener copies
	 * colour, alpha, width and type into each preview's own PenSettingInfo so the previews follow
	 * the main pen.
	 */
	private CanvasView mColorPenPreview, mCanvasPenPreview;
	
	/**
	 * Intent extra key for text to place on the canvas. It is read only when the intent carries no
	 * path under "BaseClass".
	 */
	static final String TEXTTAG = "noteiscool";
	private SCanvasView mCanvasView;
	/**
	 * Obtained from the canvas in onCreate and shared by every control. The seek bars, pen-type
	 * buttons and colour picker write into it, and the preview drawing reads it back.
	 */
	private PenSettingInfo mPenSettingInfo;
	private ImageButton mSettingBtn;
	private ImageButton mColorBtn;
	private ImageButton mEraserBtn;
	private ImageButton mUndoBtn;
	private ImageButton mRedoBtn;
	private ImageButton mSaveBtn;
	/**
	 * Index i is the button for pen type i set in mPenTypeClickListener; after a click, only the
	 * clicked button is selected.
	 */
	private ImageButton[] mPen = new ImageButton[4];
	/**
	 * Size and eraser bars run 0..72; the alpha bar runs 0..255.
	 */
	private SeekBar mPenSize, mEraserSize, mPenAlpha;
	private ImageButton mColorCloseBtn, mPenCloseBtn, mEraserCloseBtn;
	private Button mEraserClearAll;
	private ColorPickerView mColorPicker;
	private View mColorSetting, mPenSetting, mEraserSetting;
	private ImageView mStrokeCircle, mEraserCircle, mAlphaCircle;
	private TextView mAlphaTV;
	/**
	 * Preview bitmaps created on first draw, then cleared and reused on every redraw.
	 */
	private Bitmap colorCircle, eraserCircle;
	/**
	 * Side of the square preview bitmaps in pixels, also used to scale widths. A width of 36 gives
	 * 70 * 36/72 = 35, times 0.7 = 24.5, drawn with radius 12.25.
	 */
	private static final int PREVIEW_R = 70;
	
	/**
	 * Path being edited, or null for a new drawing. onInitialized treats a path containing "Photo"
	 * as a background image; Save2DBTask uses the path to pick its target file.
	 */
	private String mSAMMData = null;
	private String mTextData = null;
	/**
	 * Built on the first save and reused for later saves.
	 */
	SOptionSCanvas mSaveOptions;

	// Handle state of undo/redo button while changing pen history
	HistoryUpdateListener mHistoryUpdateListener = new HistoryUpdateListener() {
		
		// Called by the canvas when its history changes, so the buttons stay in step after every
		// stroke, not only after undo/redo clicks.
		@Override
		public void onHistoryChanged(boolean undoable, boolean redoable) {
			mUndoBtn.setEnabled(undoable);
			mRedoBtn.setEnabled(redoable);
		}
	};

	/**
	 * A SAMM file can only be loaded once the canvas is initialized, so loading is deferred from
	 * onCreate to this callback.
	 */
	SCanvasInitializeListener mSCanvasInitializeListener = new SCanvasInitializeListener() {
		@Override
		public void onInitialized() {
			
			
			// Set App icon, name
			mCanvasView.setAppID(getString(R.string.app_name), 1, 1, getString(R.string.app_name));
			// Set title
			mCanvasView.setTitle("Create Drawing");

			if(mSAMMData != null) {
				
				// The return skips the text setup below, so text is never inserted over a photo
				// background.
				if(mSAMMData.contains("Photo")) {
					
					mCanvasView.setBGImagePath(mSAMMData);
					return;
					
				} else {

					// This is the canvas's two-argument load, not this class's
					// loadSAMMFile(String). Animation mode is switched off afterwards; this
					// class's loadSAMMFile refuses to run while it is on.
					if(mCanvasView.loadSAMMFile(mSAMMData, true)) {
						mCanvasView.setAnimationMode(false);
						
						// Applies save size 1, quality 1 and animation speed 2. If either setter
						// returns false, the method returns before the text setup.
						SOptionSCanvas canvasOption = new SOptionSCanvas();
		                canvasOption.mSaveOption.setSaveImageSize(1);
		                canvasOption.mSaveOption.setContentsQuality(1);
		                canvasOption.mSaveOption.setSaveOnlyForegroundImage(false);

		                // Speed of Animation
		                if (!canvasOption.mPlayOption.setAnimationSpeed(2)
		                		|| !mCanvasView.setOption( canvasOption )) {
		                	return;
		                }
						
					} else {
						Log.e("BaseClass", "loadSammData failed, try loading the file?");
					}
				}
			}
			
			// Reached only when no branch above returned early.
			if(mTextData != null) {
				setupText();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);

		// get data passed in to form drawing frame etc
		if(getIntent().getExtras()!=null) {
			// Only one source is read from the intent: text is looked up only when no path was
			// passed.
			mSAMMData = getIntent().getExtras().getString("BaseClass");
			Log.d("BaseClass", "extra sent " + mSAMMData);
			if(mSAMMData == null) {
				mTextData = getIntent().getExtras().getString(TEXTTAG);
			}
		}

		if(mSAMMData==null) {
			// After rotation, the previous instance's onRetainNonConfigurationInstance result (the
			// path it just saved) comes back here. It is used only when the intent supplied no
			// path.
			mSAMMData = (String) getLastNonConfigurationInstance();
		}
		
		// init right menu bar
		mSettingBtn = (ImageButton) findViewById(R.id.settingBtn);
		// The settings, colour, eraser and save buttons share one listener that switches on the
		// view id.
		mSettingBtn.setOnClickListener(mButtonClickListener);

		mColorBtn = (ImageButton) findViewById(R.id.colorBtn);
		mColorBtn.setOnClickListener(mButtonClickListener);

		mEraserBtn = (ImageButton) findViewById(R.id.eraseBtn);
		mEraserBtn.setOnClickListener(mButtonClickListener);

		// init undo-redo canvas buttton

		mUndoBtn = (ImageButton) findViewById(R.id.undoBtn);
		mUndoBtn.setOnClickListener(undoNredoBtnClickListener);

		mRedoBtn = (ImageButton) findViewById(R.id.redoBtn);
		mRedoBtn.setOnClickListener(undoNredoBtnClickListener);

		// store samm file
		mSaveBtn = (ImageButton) findViewById(R.id.saveBtn);
		mSaveBtn.setOnClickListener(mButtonClickListener);

		// init samm canvas view and set settingChangeListener
		mCanvasView = (SCanvasView) findViewById(R.id.canvas_view);
		// The listeners are registered before the canvas finishes initializing, so onInitialized
		// is guaranteed to see mSAMMData and mTextData.
		mCanvasView.setHistoryUpdateListener(mHistoryUpdateListener);
		mCanvasView.setSettingStrokeChangeListener(mSettingStrokeListener);
		mCanvasView.setSCanvasInitializeListener(mSCanvasInitializeListener);

		// Disabled first, then refreshed from the canvas state; mHistoryUpdateListener keeps them
		// current afterwards.
		mUndoBtn.setEnabled(false);
		mRedoBtn.setEnabled(false);

		/* Setting Part */
		/*
		 * Get pensettingInfo to make pensetting view and initializing each view
		 */
		mPenSettingInfo = mCanvasView.getPenSettingInfo();

		mUndoBtn.setEnabled(mCanvasView.isUndoable());
		mRedoBtn.setEnabled(mCanvasView.isRedoable());

		// init pen settings
		initPenSetting();

	}//OnCreate closing
	
	
	//retain instance data between screen orientation changes
	@Override
	public Object onRetainNonConfigurationInstance () {
		// Saves the drawing synchronously with insert=false, so the file is written but not
		// recorded in the database. A non-null path becomes mSAMMData in the recreated activity;
		// on null the result is set to RESULT_CANCELED and the new instance gets null.
		super.onRetainNonConfigurationInstance();
	
		try {
			String result = new Save2DBTask(false).execute().get();
			if (result != null) {
				return result;
			} else {
				Log.e("BaseClass", "Error saving pen data in async task from onSaveInstanceState, result string is null");
			    setResult(RESULT_CANCELED);

			}
		} catch (InterruptedException e) {
			Log.e("BaseClass", "async task error " + e.getMessage());
			e.printStackTrace();
		} catch (ExecutionException e) {
			Log.e("BaseClass", "async task error " + e.getMessage());
			e.printStackTrace();
		} 
		
		// Also reached when the wait is interrupted or the task throws.
		return null;
	}

	/**
	 * Returns a square centred on the canvas whose half-side is a quarter of the shorter
	 * dimension. For 800x480: half-side 120, centre (400,240), rect (280,120,520,360). A canvas
	 * not yet laid out has size 0 and gives an empty rect at the origin.
	 */
	RectF getDefaultRect() {
		int nScreenWidth = mCanvasView.getWidth();
		int nScreenHeight = mCanvasView.getHeight();

		int nRectLength = 0;
		if (nScreenWidth > nScreenHeight)
			nRectLength = nScreenHeight / 4;
		else
			nRectLength = nScreenWidth / 4;

		int nCenterX = nScreenWidth / 2;
		int nCenterY = nScreenHeight / 2;

		return new RectF(nCenterX - nRectLength, nCenterY - nRectLength,
				nCenterX + nRectLength, nCenterY + nRectLength);
	}


	/**
	 * Finds the three panels and sets ranges and defaults. Each listener is attached before
	 * setProgress, so the defaults (width 10, alpha 255, eraser 40) are written into
	 * mPenSettingInfo through the change listeners.
	 */
	void initPenSetting() {
		// init penSetting menu
		mPenSetting = findViewById(R.id.pen_setting);

		//set up preview canvas view
		mCanvasPenPreview = (CanvasView)mPenSetting.findViewById(R.id.strokepreview);
		
		mPen[0] = (ImageButton) mPenSetting.findViewById(R.id.pentype_1);
		mPen[0].setOnClickListener(mPenTypeClickListener);
		mPen[1] = (ImageButton) mPenSetting.findViewById(R.id.pentype_2);
		mPen[1].setOnClickListener(mPenTypeClickListener);
		mPen[2] = (ImageButton) mPenSetting.findViewById(R.id.pentype_3);
		mPen[2].setOnClickListener(mPenTypeClickListener);
		mPen[3] = (ImageButton) mPenSetting.findViewById(R.id.pentype_4);
		mPen[3].setOnClickListener(mPenTypeClickListener);
		// The first pen type is shown as selected by default.
		mPen[0].setSelected(true);

		mPenSize = (SeekBar) mPenSetting.findViewById(R.id.pen_size_seekbar);
		mPenSize.setOnSeekBarChangeListener(mPenSizeChangeListener);
		// 72 matches the divisor used when scaling widths in drawSizeCircle and drawEraserCircle.
		mPenSize.setMax(72);
		mPenSize.setProgress(10);

		mPenCloseBtn = (ImageButton) mPenSetting
				.findViewById(R.id.btnClosePenSetting);
		mPenCloseBtn.setOnClickListener(mCloseBtnClickListener);

		// init color setting
		mColorSetting = findViewById(R.id.color_setting);
		mAlphaTV = (TextView) mColorSetting.findViewById(R.id.alphaText);
		
		
        //init color preview canvas view
		mColorPenPreview = (CanvasView) mColorSetting.findViewById(R.id.clr_strokepreview);
		
		mColorCloseBtn = (ImageButton) mColorSetting
				.findViewById(R.id.btnCloseColorSetting);
		mColorCloseBtn.setOnClickListener(mCloseBtnClickListener);

		/* Pen Alpha Setting */
		mPenAlpha = (SeekBar) mColorSetting.findViewById(R.id.opa_thickness);
		mPenAlpha.setOnSeekBarChangeListener(mPenAlphaChangeListener);
		mPenAlpha.setMax(255);
		mPenAlpha.setProgress(255);

		// Color Picker View
		mColorPicker = (ColorPickerView) mColorSetting
				.findViewById(R.id.gradience);
		mColorPicker.setOnColorChangeListener(mOnColorPickerChangedListener);

		// init eraser setting
		mEraserSetting = findViewById(R.id.eraser_setting);

		mEraserSize = (SeekBar) mEraserSetting
				.findViewById(R.id.eraser_size_seekbar);
		mEraserSize.setOnSeekBarChangeListener(mEraserSizeChangeListener);
		mEraserSize.setMax(72);
		mEraserSize.setProgress(40);

		mEraserCloseBtn = (ImageButton) mEraserSetting
				.findViewById(R.id.btnCloseEraseSetting);
		mEraserCloseBtn.setOnClickListener(mCloseBtnClickListener);

		// Clear All Change ButtonListener
		mEraserClearAll = (Button) findViewById(R.id.clear_all);
		mEraserClearAll.setOnClickListener(mClearAllListener);

		// All panels start hidden until their toolbar button opens them.
		mPenSetting.setVisibility(View.GONE);
		mEraserSetting.setVisibility(View.GONE);
		mColorSetting.setVisibility(View.GONE);


		// Any preview redraw that runs before these lookups returns early on the null view, so the
		// block below paints every preview once from the current settings.
		mStrokeCircle = (ImageView) mPenSetting.findViewById(R.id.penSizeCircle);
		mEraserCircle = (ImageView) mEraserSetting.findViewById(R.id.erase_circle);
		mAlphaCircle = (ImageView) mColorSetting.findViewById(R.id.alphaCircle);
		if (mPenSettingInfo != null) {
			drawOpacityCircle(mPenSettingInfo.getPenColor(), mPenSettingInfo.getPenAlpha());
			drawSizeCircle(mPenSettingInfo.getPenColor(), mPenSettingInfo.getPenWidth());
			drawEraserCircle(mPenSettingInfo.getEraserWidth());
			drawPenSeekbarColor(mPenSettingInfo.getPenColor(), mPenSettingInfo.getPenAlpha());
		}
	}

    /**
     * Tints the size bar's progress layer with the opaque pen colour, and the alpha bar's with the
     * pen RGB plus the given alpha in the top byte. With colour 0x336699 and alpha 0x80, the
     * filters are 0xFF336699 and 0x80336699. Both progress drawables must be LayerDrawables with
     * an android.R.id.progress layer.
     */
    private void drawPenSeekbarColor(int color, int alpha) {
        
        LayerDrawable drawable = (LayerDrawable) mPenSize.getProgressDrawable();
        Drawable progress = drawable.findDrawableByLayerId(android.R.id.progress);
        progress.setColorFilter(0xff000000 | color, PorterDuff.Mode.DARKEN);
        
        LayerDrawable drawableTransp = (LayerDrawable) mPenAlpha.getProgressDrawable();
        Drawable progressTransp = drawableTransp.findDrawableByLayerId(android.R.id.progress);
         progressTransp.setColorFilter(0x00FFFFFF & color | alpha << 24 & ~0x00FFFFFF, PorterDuff.Mode.DARKEN);
    }

    /**
     * The radius is taken from the current pen width in mPenSettingInfo, scaled by PREVIEW_R/72
     * and 0.7, and at least 1. The circle is drawn with half that radius centred at (34.5, 35.5),
     * so a width of 72 gives a drawn radius of 24.5.
     */
    private void drawSizeCircle(int color, int width) {
        if( mStrokeCircle == null )
            return;
        
        if (colorCircle == null) {
            colorCircle = Bitmap.createBitmap(PREVIEW_R, PREVIEW_R, Bitmap.Config.ARGB_8888);
        }
        // Clears to transparent so a previously larger circle does not remain around a smaller
        // one.
        colorCircle.eraseColor(0);
        
        float radius = PREVIEW_R * (mPenSettingInfo.getPenWidth() / 72f);
        
        Canvas canvas = new Canvas(colorCircle);
        Paint p = new Paint();
        p.setAlpha(255);
        radius *= .7;
        // Forced opaque; opacity is shown separately by drawOpacityCircle.
        color = color | 0xFF000000;
        p.setColor(color);
        p.setAntiAlias(true);
        if (radius < 1) {
            radius = 1;
        }
        canvas.drawCircle(PREVIEW_R / 2 - 0.5f,(float)PREVIEW_R / 2 + 0.5f, radius / 2, p);
        if (mStrokeCircle != null) {
            mStrokeCircle.setImageBitmap(colorCircle);
        }

    }

    /**
     * Same geometry as drawSizeCircle, drawn in white from the eraser width. Eraser 40: 70 * 40/72
     * = 38.9, times 0.7 = 27.2, drawn radius 13.6.
     */
    private void drawEraserCircle(int width) {
        if( mEraserCircle == null )
            return;
        if (eraserCircle == null) {
            eraserCircle = Bitmap.createBitmap(PREVIEW_R, PREVIEW_R, Bitmap.Config.ARGB_8888);
        }
        eraserCircle.eraseColor(0);
        
        float radius = PREVIEW_R * (mPenSettingInfo.getEraserWidth() / 72f);
        
        Canvas canvas = new Canvas(eraserCircle);
        Paint p = new Paint();
        p.setAlpha(255);
        radius *= .7;
        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        if (radius < 1) {
            radius = 1;
        }
        canvas.drawCircle(PREVIEW_R / 2 - 0.5f,(float)PREVIEW_R / 2 + 0.5f, radius / 2, p);
        mEraserCircle.setImageBitmap(eraserCircle);

    }
    
    private void drawOpacityCircle(int color, int alpha) {
        // Returns early like the other previews: SeekBar.setMax in initPenSetting already reports
        // a progress, before the alpha preview view is found.
        if( mAlphaCircle == null )
            return;
        // LightingColorFilter(0, color) zeroes each RGB channel and then adds the colour, so every
        // visible pixel becomes the pen colour while the image keeps its own transparency. The pen
        // opacity is applied through setAlpha (0..255).
        color = color | 0xFF000000;
        mAlphaCircle.setColorFilter(new LightingColorFilter(0, color));
        mAlphaCircle.setAlpha(alpha);
        mAlphaCircle.invalidate();
    }

	
	// load SAMMFile
	boolean loadSAMMFile(String strFileName) {
		// Refuses a null name, or a load while animation mode is on, and shows a toast naming the
		// file. Otherwise it loads the file keeping background, history and options, and returns
		// the canvas's result.
		boolean bRet = true;
		if (strFileName == null || mCanvasView.isAnimationMode() == true) {
			Util.toaster(this, 
			getString(R.string.loadError) + " (" + strFileName + ")"); 
			
			bRet = false;
		} else {
			boolean bLoadBG = true;
			boolean bkeepHistory = true;
			boolean bApplyOption = true;
			bRet = mCanvasView.loadSAMMFile(strFileName, bLoadBG, bkeepHistory, bApplyOption);
		}

		return bRet;
	}

	/* BUTTON CLICK BEGIN */

	View.OnClickListener mButtonClickListener = new View.OnClickListener() {

		// The eraser icon is reset on every click and set to its selected image only in the eraser
		// branch. Each panel button hides the other two panels and toggles its own, so at most one
		// panel is visible.
		@Override
		public void onClick(View v) {
			mEraserBtn.setImageResource(R.drawable.icons2_02_eraser_enbld);
			switch (v.getId()) {
			// on setting button clicked
			case R.id.settingBtn:
				mEraserSetting.setVisibility(View.GONE);
				mColorSetting.setVisibility(View.GONE);
				// if View is shown, close the view.
				if (mPenSetting.getVisibility() == View.VISIBLE)
					mPenSetting.setVisibility(View.GONE);
				// else show the view.
				else {
					mPenSetting.setVisibility(View.VISIBLE);
					mCanvasPenPreview.clearAll(false);
				}
				// set samm pen mode
				mCanvasView.changeModeTo(1);
				break;
			case R.id.colorBtn:
				mEraserSetting.setVisibility(View.GONE);
				mPenSetting.setVisibility(View.GONE);
				if (mColorSetting.getVisibility() == View.VISIBLE)
					mColorSetting.setVisibility(View.GONE);
				else {
					mColorSetting.setVisibility(View.VISIBLE);
					mColorPenPreview.clearAll(false);
                    // Change View or Pensetting according to PenType
                    if( (mPenSettingInfo.getPenType() == 3) ) {
                        
                        // Only pen type 3 shows the alpha bar; other types show the text label
                        // instead. onStrokeStyleChanged applies the same rule.
                        mAlphaTV.setVisibility(View.GONE);
                        mPenAlpha.setVisibility(View.VISIBLE);
                        
                    } else {
                        mAlphaTV.setVisibility(View.VISIBLE);
                        mPenAlpha.setVisibility(View.GONE);
                    }
				}

				// Per the comments above, mode 1 is the pen and mode 2 the eraser; setupText
				// switches to mode 4.
				mCanvasView.changeModeTo(1);
				break;
			case R.id.eraseBtn:
				mEraserBtn.setImageResource(R.drawable.icons2_02_eraser_slctd);
				mPenSetting.setVisibility(View.GONE);
				mColorSetting.setVisibility(View.GONE);
				if (mEraserSetting.getVisibility() == View.VISIBLE)
					mEraserSetting.setVisibility(View.GONE);
				else
					mEraserSetting.setVisibility(View.VISIBLE);

				// set eraser mode
				mCanvasView.changeModeTo(2);
				break;

			case R.id.saveBtn:
				try {
					// Saves with a database insert and blocks until the task returns its path. For
					// a photo path it reopens ReviewGallery with trackid and index copied from
					// this activity's extras; REORDER_TO_FRONT brings an existing instance
					// forward.
					String result = new Save2DBTask(true).execute().get();
					
					if (result != null) {
					    setResult(RESULT_OK);
						
						if(result.contains("Photo")) {
							Bundle savedBundle = getIntent().getExtras();
							Intent tnt = new Intent(AnimationEditor.this, ReviewGallery.class);
							tnt.putExtra("trackid", savedBundle.getLong("trackid"));
							tnt.putExtra("index", savedBundle.getInt("index"));
							tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							
							Log.d("BaseClass", "set extras, id " + savedBundle.getLong("trackid") + " index value is " + savedBundle.getInt("index"));
							
							startActivity(tnt);
						}
					} else {
						Log.e("BaseClass", "Error saving pen data, result string is null");
						setResult(RESULT_CANCELED);
					}
				} catch (InterruptedException e) {
					Log.e("BaseClass", "async task error " + e.getMessage());
					e.printStackTrace();
				} catch (ExecutionException e) {
					Log.e("BaseClass", "async task error " + e.getMessage());
					e.printStackTrace();
				} 
				
				// Runs on success, failure and exceptions alike, so the editor closes after every
				// save attempt.
				finish();
				
				break;
			}
		}

	};


	/**
	 * Saves the canvas and returns the saved path, or null when the save fails. The flag
	 * decides whether the save is also recorded in the database.
	 */
	class Save2DBTask extends AsyncTask<Void, Void, String> { 

		/**
		 * True when the saved file should also be recorded in the database; false for the
		 * configuration-change save.
		 */
		private boolean insert;
		
		public Save2DBTask(boolean insertToDB) {
			insert = insertToDB;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			File file = null;
			// Names a new drawing "DigiPen<millis>.png", resolved to a file through Util.getFile.
			long timestamp = System.currentTimeMillis();
			
			//brand new samm file
			if(mSAMMData==null)
				file = Util.getFile("DigiPen" + timestamp + ".png");
			else 
				//edit existing samm file
				file = new File(mSAMMData);
			
			// Existing path: a "DigiPhoto" path is overwritten with a JPEG snapshot; any other
			// path is saved as SAMM with one retry. A path containing "Photo" but not "DigiPhoto"
			// fails both tries, because saveSAMMFile refuses such paths, so the task returns null.
			if(mSAMMData != null) {
				//save the edited photo as a picture
				if(mSAMMData.contains("DigiPhoto")) {
						Log.d("BaseClass", "editing photo");
						//The layout to measure and show
						RelativeLayout container = (RelativeLayout)findViewById(R.id.canvas_container);
					    // Turns cache on for the view and draw it
					    container.setDrawingCacheEnabled(true);
					    // Creates a copy of the cached image
					    Bitmap bitmap = Bitmap.createBitmap(container.getDrawingCache());
					    // Turns cache off for the view
					    container.setDrawingCacheEnabled(false);
					    // The bitmap was copied from the drawing cache before the cache was turned
					    // off, so it is still valid. It overwrites the original file at JPEG
					    // quality 95; an IOException makes the task return null.
					    try {
					    	FileOutputStream out = new FileOutputStream(file);
					    	bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
					    	out.close();
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("BaseClass",e.getMessage());
							return null;
						}
				    	// The thumbnail is refreshed only when checkForNullDB() returns true; the
				    	// path is returned either way.
				    	if (checkForNullDB()) { 
				    		myTrackDB.putThumb(mSAMMData);
				    	}
							 	
				    	setResult(RESULT_OK);
			    		return mSAMMData;					
				} else if (saveSAMMFile(file.getPath())) {
					if(insert) {
						// Existing files are sent with the last known location; new files at the
						// send2DB call below are not.
						send2DB(Database.PEN, file.getPath(), mLocHelper.getLastKnownLocation());
					} else {
						Log.i("BaseClass", "save samm file fine, no save to DB");
					}
					
					return file.getPath();
				} else {
					// try once more under the existing path
					if (saveSAMMFile(mSAMMData)) {
						Log.d("BaseClass", "saved changed pen file");
					} else {
						Log.d("BaseClass", "error saving changed pen file");
						return null;
					}
					// Reached only when the retry under the original path succeeded.
					return mSAMMData;
				}
			} else if (saveSAMMFile(file.getPath())) {
				// Logs the new file path before the optional database insert.
				Log.d("BaseClass", "save new SAMM file" + file.getPath());
				if(insert) {
					send2DB(Database.PEN, file.getPath());
				} else {
					Log.i("BaseClass", "save samm file fine, no save to DB");
				}
				
				return file.getPath();
			} else {
				Log.e("BaseClass", "pen data failed to save");
				return null;
			}
		}
	}

	/**
	 * Returns false without saving, and leaves the activity result unchanged, for any path
	 * containing "Photo". Otherwise it applies the save options (size 2, quality 0, which differ
	 * from the 1/1 set after loading) on every call, saves, and sets RESULT_OK or RESULT_CANCELED
	 * to match.
	 */
	boolean saveSAMMFile(String strFileName) {
		boolean bRet = false;
		
		if(strFileName.contains("Photo")) {
			Log.d("BaseClass", "should not be here, photo in save samm file");
		} else {
			
			if(mSaveOptions == null) {
				mSaveOptions = new SOptionSCanvas();
				mSaveOptions.mSaveOption.setSaveImageSize(2);
				mSaveOptions.mSaveOption.setContentsQuality(0);
				mSaveOptions.mSaveOption.setSaveOnlyForegroundImage(false);
			}
			
			mCanvasView.setOption(mSaveOptions);

			Log.d("BaseClass", "save SAMM file as " + strFileName);
			bRet = mCanvasView.saveSAMMFile(strFileName);
			
			if (bRet) {
				Log.i("BaseClass", "Saved File(" + strFileName + ") Success!"); 
				setResult(RESULT_OK);
			} else {
				Log.e("BaseClass", "Saving the file did not succeed!");
			    setResult(RESULT_CANCELED);
			}
		}
		return bRet;
	}

	/**
	 * Inserts mTextData as magenta size-12 text in getDefaultRect(). It runs from onInitialized
	 * because the rect depends on the canvas size, which is 0 before layout.
	 */
	void setupText() {
		mCanvasView.setAnimationMode(false);
		// switch canvas to text mode
		mCanvasView.changeModeTo(4);
		
		RectF rt = getDefaultRect();
		
		SObjectText sTextData = new SObjectText();
        sTextData.setColor(0xffff00ff);
        sTextData.setStyle(1);
        sTextData.setSize(12f);
        sTextData.setText(mTextData);
        sTextData.setTextAlign(2, 2);
        sTextData.setRect(rt);

        mCanvasView.insertSAMMText(sTextData, false);
		
	}

	/* BUTTON CLICK END */

	private View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Buttons are compared by reference; both enabled states are recomputed from the
			// canvas after either action.
			if (v == mUndoBtn) {
				mCanvasView.undo();
			} else if (v == mRedoBtn) {
				mCanvasView.redo();
			}

			mUndoBtn.setEnabled(mCanvasView.isUndoable());
			mRedoBtn.setEnabled(mCanvasView.isRedoable());
		}
	};

	/* PEN TYPE BEGIN */
	/**
	 * implifies pentype button(1~4) click event Set PenType
	 */
	View.OnClickListener mPenTypeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clears the selection on all four buttons, maps the clicked id to pen type 0..3, then
			// marks only the clicked button as selected.
			for (int i = 0; i < mPen.length; i++)
				mPen[i].setSelected(false);
			if (v.getId() == R.id.pentype_1)
				mPenSettingInfo.setPenType(0);
			else if (v.getId() == R.id.pentype_2)
				mPenSettingInfo.setPenType(1);
			else if (v.getId() == R.id.pentype_3)
				mPenSettingInfo.setPenType(2);
			else if (v.getId() == R.id.pentype_4)
				mPenSettingInfo
						.setPenType(3);

			v.setSelected(true);

		}
	};

	/**
	 * inner class that changes penSize when you change its SeekbBar information
	 */
	SeekBar.OnSeekBarChangeListener mPenSizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * size of penSetting
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, final int progress,
				boolean fromUser) {
			// Progress 0..72 is written directly as the pen width. It also fires for programmatic
			// setProgress, such as in onStrokeStyleChanged and initPenSetting.
			mPenSettingInfo.setPenWidth(progress);
		}

	};

	/**
	 * inner class to change eraser size when you change its SeekbBar
	 * Information
	 */
	SeekBar.OnSeekBarChangeListener mEraserSizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * eraser size change
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, final int progress,
				boolean fromUser) {
			// Progress 0..72 is written directly as the eraser width.
			mPenSettingInfo.setEraserWidth(progress);
		}

	};

	/**
	 * pentype alpha change
	 */
	SeekBar.OnSeekBarChangeListener mPenAlphaChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * pen alpha Change
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, final int progress,
				boolean fromUser) {
			// Progress 0..255 is written directly as the pen alpha.
			mPenSettingInfo.setPenAlpha(progress);
		}

	};

	/**
	 * pen color change
	 */

	ColorSelectView.OnColorChangedListener mOnColorSelectChangedListener = new ColorSelectView.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			mPenSettingInfo.setPenColor(color);
		}
	};

	ColorPickerView.onColorChangedListener mOnColorPickerChangedListener = new ColorPickerView.onColorChangedListener() {
		@Override
		public void onColorChanged(int color, int r, int theta) {
			// Only the packed colour is used; r and theta are ignored.
			mPenSettingInfo.setPenColor(color);
		}
	};

	View.OnClickListener mCloseBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The eraser panel has no preview, so only the pen and colour branches clear one.
			if (v == mPenCloseBtn) {
				mPenSetting.setVisibility(View.GONE);
				mCanvasPenPreview.clearAll(false);
			} else if (v == mEraserCloseBtn) {
				mEraserSetting.setVisibility(View.GONE);
			} else if (v == mColorCloseBtn) {
				mColorSetting.setVisibility(View.GONE);
				mColorPenPreview.clearAll(false);
			}
		}

	};

	/* Clear All PEN BEGIN */
	/**
	 * on clear all listener Clear all the whole pen canvas and draw background
	 * media data.
	 */
	View.OnClickListener mClearAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the whole main canvas.
			mCanvasView.clearAll(true);
		}
	};

	/**
	 * samm canvas view change listener class
	 * */
	SettingStrokeChangeListener mSettingStrokeListener = new SettingStrokeChangeListener() {

		/*
		 * (non-Javadoc)
		 *
		 * @see com.samsung.spensdk.applistener.SettingStrokeChangeListener#
		 * onClearAll(boolean)
		 */
		@Override
		public void onClearAll(boolean bClearAllCompleted) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.samsung.spensdk.applistener.SettingStrokeChangeListener#
		 * onEraserWidthChanged(int)
		 */
		@Override
		public void onEraserWidthChanged(int eraserWidth) {
			// Redraws from the stored eraser width rather than the callback argument.
			if (mPenSettingInfo != null) {
				drawEraserCircle(mPenSettingInfo.getEraserWidth());
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.samsung.spensdk.applistener.SettingStrokeChangeListener#
		 * onStrokeAlphaChanged(int)
		 */
		@Override
		public void onStrokeAlphaChanged(int strokeAlpha) {
			// The previews are updated before the circles and bar tints are redrawn from the
			// shared settings.
			if (mColorPenPreview != null) {
				mColorPenPreview.getPenSettingInfo().setPenAlpha(strokeAlpha);
			}
			if (mCanvasPenPreview != null) {
				mCanvasPenPreview.getPenSettingInfo().setPenAlpha(strokeAlpha);
			}
			if (mPenSettingInfo != null) {
				drawOpacityCircle(mPenSettingInfo.getPenColor(),
						mPenSettingInfo.getPenAlpha());
				drawPenSeekbarColor(mPenSettingInfo.getPenColor(),
                        mPenSettingInfo.getPenAlpha());

			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.samsung.spensdk.applistener.SettingStrokeChangeListener#
		 * onStrokeColorChanged(int)
		 */
		@Override
		public void onStrokeColorChanged(int strokeColor) {
			// A colour change affects three previews (opacity circle, size circle and bar tint),
			// so all three are redrawn.
			if (mColorPenPreview != null) {
				mColorPenPreview.getPenSettingInfo().setPenColor(strokeColor);
			}
			if (mCanvasPenPreview != null) {
				mCanvasPenPreview.getPenSettingInfo().setPenColor(strokeColor);
			}
			if (mPenSettingInfo != null) {
				drawOpacityCircle(mPenSettingInfo.getPenColor(),
						mPenSettingInfo.getPenAlpha());
				drawSizeCircle(mPenSettingInfo.getPenColor(),
						mPenSettingInfo.getPenWidth());
                drawPenSeekbarColor(mPenSettingInfo.getPenColor(),
                        mPenSettingInfo.getPenAlpha());
			}
			
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.samsung.spensdk.applistener.SettingStrokeChangeListener#
		 * onStrokeStyleChanged(int)
		 */
		@Override
		public void onStrokeStyleChanged(int strokeStyle) {
			// The pen preview is cleared first, so strokes drawn with the old type do not remain.
			if (mCanvasPenPreview != null) {
				mCanvasPenPreview.clearAll(false);
				mCanvasPenPreview.getPenSettingInfo().setPenType(strokeStyle);

			}
			if (mColorPenPreview != null) {
				mColorPenPreview.getPenSettingInfo().setPenType(strokeStyle);
			}

			if (mPenSettingInfo != null) {
				drawSizeCircle(mPenSettingInfo.getPenColor(),
						mPenSettingInfo.getPenWidth());
                drawPenSeekbarColor(mPenSettingInfo.getPenColor(),
                        mPenSettingInfo.getPenAlpha());
				// Syncs both bars to the stored width and alpha after a type change. setProgress
				// calls their listeners, which write the same values back into mPenSettingInfo.
				mPenSize.setProgress(mPenSettingInfo.getPenWidth());
				mPenAlpha.setProgress(mPenSettingInfo.getPenAlpha());
				drawOpacityCircle(mPenSettingInfo.getPenColor(),
						mPenSettingInfo.getPenAlpha());
			
			}
			// Only type 3 enables and shows the alpha bar; the colour button applies the same rule
			// when it opens the panel.
			if (strokeStyle == 3) {
				mAlphaTV.setVisibility(View.GONE);
				mPenAlpha.setEnabled(true);
		        mPenAlpha.setVisibility(View.VISIBLE);
			} else {
				mAlphaTV.setVisibility(View.VISIBLE);
				mPenAlpha.setVisibility(View.GONE);
			}

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.samsung.spensdk.applistener.SettingStrokeChangeListener#
		 * onStrokeWidthChanged(int)
		 */
		@Override
		public void onStrokeWidthChanged(int strokeWidth) {
			// Both previews take the new width; the size circle is redrawn from the shared
			// settings.
			if (mCanvasPenPreview != null) {
				mCanvasPenPreview.getPenSettingInfo().setPenWidth(strokeWidth);
			}
			if (mColorPenPreview != null) {
				mColorPenPreview.getPenSettingInfo().setPenWidth(strokeWidth);
			}
			if (mPenSettingInfo != null) {
				drawSizeCircle(mPenSettingInfo.getPenColor(),
						mPenSettingInfo.getPenWidth());
			}
		}
	}; // mSettingStrokeListener

}//AnimationEditor class closing
