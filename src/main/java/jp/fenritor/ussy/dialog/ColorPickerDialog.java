/*
 * Shows a color picker dialog: a custom view draws a hue ring, a saturation/value square for the
 * current hue and a swatch of the selected color, with an EditText below that holds the color as
 * six hex digits. A touch on the ring picks a hue from its angle, and a touch in the square picks
 * saturation from x and value from y. Every touch-down or move reports the color through
 * onChangeColor, and while a touch is active each redraw copies the swatch color into the text. OK
 * parses the text back into an opaque color for onClickOk, and Cancel calls onClickCancel; both
 * then cancel the dialog. setTitle, showCancel and showBottom only store values that onCreate
 * reads, so they take effect only if called before the dialog is first shown.
 */
package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.utsuserundesu.R;

public class ColorPickerDialog extends Dialog {
	/**
	 * Zero means no title was set, and onCreate then requests a window without a title bar.
	 */
	private int mTitle = 0;
	private boolean mShowCancel = true;
	private boolean mShowBottom = false;
	/**
	 * Seeds both the view's starting selection and the starting hex text.
	 */
	private final int mInitialColor;

	/**
	 * Each dialog keeps its own; its ColorPickerView reads them through the enclosing dialog.
	 */
	private Context mContext;
	/**
	 * Called by both buttons and on every down or move touch in the picker view.
	 */
	private ColorPickerListener mColorPickerListener;
	private EditText mEditText;
	ColorPickerView mCView;

	public interface ColorPickerListener {
		// OKボタンが押された場合の処理
		public void onClickOk(int color);

		// Cancelボタンが押された場合の処理
		public void onClickCancel();

		// 色の変更をした場合の処理
		public void onChangeColor(int color);
	};

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param listener
	 * @param initialColor
	 */
	public ColorPickerDialog(final Context context,
			final ColorPickerListener listener, final int initialColor) {
		super(context);

		mContext = context;
		mColorPickerListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	public void setTitle(final int titleId) {
		// Stored so onCreate can tell whether a title exists.
		mTitle = titleId;

		super.setTitle(titleId);
	}

	/**
	 * @param show
	 *            キャンセルボタンを表示するかどうか。 default = true
	 */
	public void showCancel(final boolean show) {
		mShowCancel = show;
	}

	/**
	 * ダイアログを画面の下に表示させる
	 * 
	 * @param show
	 *            default = false
	 */
	public void showBottom(final boolean show) {
		mShowBottom = show;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, which is why this check comes
		// first.
		if (mTitle == 0) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// ソフトキーボードを常に非表示にする
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Anchors the window to the screen bottom, and setFlags with a zero value clears
		// FLAG_DIM_BEHIND so the screen behind stays undimmed.
		if (mShowBottom) {
			// 表示位置を下にする
			final WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.gravity = Gravity.BOTTOM;
			getWindow().setAttributes(lp);

			// 背景を暗くしない
			getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		// A ScrollView takes a single child, so all controls go into one vertical LinearLayout
		// inside it.
		final ScrollView mainLayout = new ScrollView(mContext);
		this.setContentView(mainLayout);

		final LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(layout);

		// ColorPickerView作成
		mCView = new ColorPickerView(getContext(), mInitialColor);
		LinearLayout.LayoutParams CVparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		CVparam.gravity = Gravity.CENTER;
		// These margins are raw pixels, while the text field's margins below are converted from
		// dp.
		CVparam.leftMargin = 20;
		CVparam.rightMargin = 20;
		CVparam.topMargin = 10;
		CVparam.bottomMargin = 0;
		mCView.setLayoutParams(CVparam);
		mCView.requestLayout();
		layout.addView(mCView);

		mEditText = new EditText(mContext);
		// Subtracting the alpha byte leaves the RGB part of an opaque color, e.g. 0xff3366cc
		// becomes 0x3366cc and shows as "3366cc".
		mEditText.setText(String.format("%06x", mInitialColor - 0xff000000));
		// Caps typed input at the six hex digits the OK handler parses.
		final InputFilter[] filters = { new InputFilter.LengthFilter(6) };
		mEditText.setFilters(filters);

		LinearLayout.LayoutParams edittextParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		edittextParam.leftMargin = CommonUtil.getDp(mContext, 40);
		edittextParam.rightMargin = CommonUtil.getDp(mContext, 40);
		edittextParam.gravity = Gravity.CENTER;
		mEditText.setLayoutParams(edittextParam);

		mEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(mEditText);

		final LinearLayout buttonsLayout = new LinearLayout(mContext);
		final LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Zero width with weight 1 makes the buttons split the row equally.
		btnParam.width = 0;
		btnParam.weight = 1;
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(buttonsLayout);

		if (mShowCancel) {
			final Button cancelButton = new Button(mContext);
			buttonsLayout.addView(cancelButton);
			cancelButton.setLayoutParams(btnParam);
			cancelButton.setText(R.string.btn_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					mColorPickerListener.onClickCancel();
					cancel();
				}
			});
		}

		final Button okButton = new Button(mContext);
		buttonsLayout.addView(okButton);
		okButton.setLayoutParams(btnParam);
		okButton.setText(R.string.btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final String str = mEditText.getText().toString();
				// The parsed digits are added to opaque black, so "3366cc" gives 0xff3366cc; an
				// empty or non-hex string throws, and the color stays 0xff000000.
				int color = 0xff000000;
				try {
					color += Integer.parseInt(str, 16);
				} catch (final Exception e) {
					e.printStackTrace();
				}

				Log.d("ColorPicker", "color = " + String.format("%08x", color));
				mColorPickerListener.onClickOk(color);
				cancel();
			}
		});
	}

	private class ColorPickerView extends View {
		private static final float PI = 3.1415927f;
		/**
		 * These sizes are computed for each view from its dialog's context.
		 */
		private final int CENTER_X = CommonUtil.getDp(mContext,
				150);
		private final int CENTER_Y = CommonUtil.getDp(mContext,
				150);
		private final int CENTER_RADIUS = CommonUtil.getDp(
				mContext, 36);
		/**
		 * CENTER_X / 2 is integer division before the float conversion; the same pair bounds the
		 * square on both axes, giving a side of CENTER_X.
		 */
		private final float SQ_X0 = -CENTER_X / 2; // SV領域の左(上)端
		private final float SQ_X1 = CENTER_X / 2;

		private final float LINE_X0 = -CENTER_X;
		private final float LINE_X1 = CENTER_X;
		/**
		 * The swatch spans the full width, from 1.2 to 1.5 times CENTER_X below the center, which
		 * lies under the ring.
		 */
		private final float LINE_Y0 = (float) (CENTER_X * 1.2);
		private final float LINE_Y1 = (float) (CENTER_X * 1.5);

		private float selectHue = 0.0f;
		private boolean mIsTouched = false;
		private int selectColor;
		/**
		 * Seven stops run red, magenta, blue, cyan, green, yellow and back to red, so the ring
		 * closes; onTouchEvent interpolates this same array by angle, so the picked color matches
		 * the drawn ring.
		 */
		private final int[] mColors; // 色相カラー配列 (外側の円)
		/**
		 * Replaced with a fresh ten-color row on every row drawn by drawSVRegion.
		 */
		private int[] mChroma; // 彩度 ( x軸)

		private final Shader sweepGradient; // 外側円
		private Shader linearGradient; // SV領域(中)
		private final Paint mPaint; // H領域(外側の円)
		private final Paint mPaintC; // SV
		private final Paint mLinePaint; // 選択色を表示する四角

		private boolean mTrackingOK;
		private boolean mHighlightOK;

		// 初期色を設定して描画用のPaintを作成
		ColorPickerView(final Context c, final int color) {
			super(c);
			selectColor = color;
			// The square's hue comes from the initial color until the ring is touched.
			selectHue = getHue(selectColor);

			mColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
					0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
			mChroma = new int[] { 0xFF000000, 0xFF888888, 0xFFFFFFFF };
			// Centered at the origin, which matches the ring only because onDraw translates to the
			// view center first.
			sweepGradient = new SweepGradient(0, 0, mColors, null);
			linearGradient = new LinearGradient(SQ_X0, 0, SQ_X1, 0, mChroma,
					null, Shader.TileMode.CLAMP);

			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Hを決める
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setShader(sweepGradient);
			// Ring thickness; onDraw insets the radius by half of it and the touch test uses the
			// same band, so drawing and hit-testing agree.
			mPaint.setStrokeWidth(CENTER_RADIUS);

			mPaintC = new Paint(Paint.ANTI_ALIAS_FLAG); // 四角形SV決める
			mPaintC.setStyle(Paint.Style.FILL);
			mPaintC.setShader(linearGradient);
			mPaintC.setStrokeWidth(2);

			mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 選択色表示
			mLinePaint.setStyle(Paint.Style.FILL);
			mLinePaint.setColor(selectColor);
			mLinePaint.setStrokeWidth(0.0f);

		}

		// 四角形の描画
		private void drawSVRegion(final Canvas canvas) {
			// Draws about 200 one-pixel rows for v from 0 up to 1 in steps of 0.005. Each row is a
			// gradient of ten colors at selectHue with s from 0 to 0.9, so the right edge stops
			// short of full saturation. A row's y is SQ_X0 + CENTER_X * v, so the top is black and
			// the bottom is brightest.
			float v;
			for (v = 0; v < 1.0f; v += 0.005f) {
				float s;
				mChroma = new int[10];
				s = 0;
				for (int j = 0; j < 10; ++j) {
					mChroma[j] = setHSVColor(selectHue, s, v);
					s = (float) (s + 0.1);
				}
				linearGradient = new LinearGradient(SQ_X0, 0, SQ_X1, 0,
						mChroma, null, Shader.TileMode.CLAMP); // SV領域(中)
				mPaintC.setShader(linearGradient);

				canvas.drawLine(SQ_X0, SQ_X0 + CENTER_X * v, SQ_X1, SQ_X0
						+ CENTER_X * v, mPaintC);
			}
		}

		@Override
		protected void onDraw(final Canvas canvas) {

			// For example, with CENTER_X 300 and stroke 72 the radius is 264, so the stroke covers
			// 228 to 300 from the center, the band onTouchEvent treats as the ring.
			final float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f; // 円の半径

			// CENTER_X and CENTER_Y have equal values, so this moves the origin to the ring center
			// on both axes.
			canvas.translate(CENTER_X, CENTER_X); // 描画の原点を円の中心に移動
			canvas.drawOval(new RectF(-r, -r, r, r), mPaint); // 外側のカラー円を描画

			drawSVRegion(canvas); // 四角形部分の描画

			canvas.drawRoundRect(new RectF(LINE_X0, LINE_Y0, LINE_X1, LINE_Y1),
					0f, 0f, mLinePaint); // 選択色の四角を描画

			final int color = mLinePaint.getColor();
			// The text follows the swatch only during a touch, so text typed by the user is not
			// overwritten by later redraws.
			if ((mEditText != null) && (mIsTouched)) {

				mEditText.setText(String.format("%06x", color - 0xff000000));
			}

			if (mTrackingOK) {
				mLinePaint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(
						new RectF(LINE_X0 - 5, LINE_Y0 - 5, LINE_X1 + 5,
								LINE_Y1 + 5), 0f, 0f, mLinePaint);
				mLinePaint.setStyle(Paint.Style.FILL);
				mLinePaint.setColor(color);
			}
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec,
				final int heightMeasureSpec) {
			// A height of 2.5 times CENTER_Y covers the space above the center plus the swatch
			// bottom at 1.5 times CENTER_X below it.
			setMeasuredDimension(CENTER_X * 2, (int) (CENTER_Y * 2.5));
		}

		public int getColor() {
			return mLinePaint.getColor();
		}

		// float を整数に丸める
		private int floatToByte(final float x) {
			final int n = java.lang.Math.round(x);
			return n;
		}

		/*
		 * 色を0～255 に固定 ( 整数値に合わせる)
		 */
		private int pinToByte(int n) {
			if (n < 0) {
				n = 0;
			} else if (n > 255) {
				n = 255;
			}
			return n;
		}

		// Hueを返す
		private float getHue(final int color) {
			final float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			return hsv[0];
		}

		// 2つの色成分の間を補間する
		private int interpolateChannel(final int colorA, final int colorB,
				final float v0To1) {
			// For example, 0 to 255 at 0.5 gives 0 + round(127.5) = 128.
			return colorA + Math.round(v0To1 * (colorB - colorA));
		}

		/**
		 * Outside values clamp to the end stops, so upperIndex stays in range. For example, seven
		 * stops at 0.25 give vScaled 1.5, which blends magenta and blue halfway into 0xFF8000FF.
		 */
		private int interpColor(final int[] colors, final float v0To1) {
			if (v0To1 <= 0.0f) {
				return colors[0];
			}
			if (v0To1 >= 1.0f) {
				return colors[colors.length - 1];
			}

			final float vScaled = v0To1 * (colors.length - 1);
			final int lowerIndex = (int) vScaled;
			final float segFraction = vScaled - lowerIndex;

			final int upperIndex = lowerIndex + 1;

			final int colorA = colors[lowerIndex];
			final int colorB = colors[upperIndex];

			return Color.argb(
					interpolateChannel(Color.alpha(colorA), Color.alpha(colorB),
							segFraction),
					interpolateChannel(Color.red(colorA), Color.red(colorB),
							segFraction),
					interpolateChannel(Color.green(colorA),
							Color.green(colorB), segFraction),
					interpolateChannel(Color.blue(colorA), Color.blue(colorB),
							segFraction));
		}

		private int rotateColor(final int rgb, final float rad) {
			final float r = Color.red(rgb);
			final float g = Color.green(rgb);
			final float b = Color.blue(rgb);

			// YUV空間で色相を回転させる
			final ColorMatrix cm = new ColorMatrix();
			final ColorMatrix tmp = new ColorMatrix();
			cm.setRGB2YUV();
			tmp.setRotate(0, rad * 180 / PI);
			cm.postConcat(tmp);
			tmp.setYUV2RGB();
			cm.postConcat(tmp);

			final float[] a = cm.getArray();

			final int ir = floatToByte(a[0] * r + a[1] * g + a[2] * b);
			final int ig = floatToByte(a[5] * r + a[6] * g + a[7] * b);
			final int ib = floatToByte(a[10] * r + a[11] * g + a[12] * b);

			return Color.argb(Color.alpha(rgb), pinToByte(ir), pinToByte(ig),
					pinToByte(ib));
		}

		// 色を返す
		private int setHSVColor(float h, float s, float v) {
			final float[] hsv = new float[3];
			if (h >= 360) {
				h = 359;
			} else if (h < 0) {
				h = 0;
			}
			if (s > 1) {
				s = 1;
			} else if (s < 0) {
				s = 0;
			}
			if (v > 1) {
				v = 1;
			} else if (v < 0) {
				v = 0;
			}
			hsv[0] = h;
			hsv[1] = s;
			hsv[2] = v;
			return Color.HSVToColor(hsv);
		}

		// タッチした時の処理
		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			// Coordinates are taken relative to the ring center.
			final float x = event.getX() - CENTER_X;
			final float y = event.getY() - CENTER_Y;

			final float d = (float) Math.sqrt((x * x) + (y * y));
			final boolean inInnerRing = d <= CENTER_X;
			final boolean inOuterRing = inInnerRing
					&& (d > CENTER_X - CENTER_RADIUS);
			// The square's corners lie at about 0.71 * CENTER_X from the center, so the circle
			// test never cuts the square.
			final boolean inSquare = inInnerRing && (x >= SQ_X0) && (x < SQ_X1)
					&& (y >= SQ_X0) && (y < SQ_X1);

			switch (event.getAction()) {
			// There is no break here, so a down resets the state and then picks a color exactly as
			// a move does.
			case MotionEvent.ACTION_DOWN:
				mTrackingOK = false;
				mIsTouched = true;
			case MotionEvent.ACTION_MOVE:
				if (mTrackingOK) {
					if (mHighlightOK) {
						mHighlightOK = false;
						invalidate();
					}

				} else if (inOuterRing) {
					// atan2 gives -π to π, and dividing by 2π then adding 1 to negatives maps it
					// to 0–1. For example, a touch straight below the center gives 0.25, the
					// magenta-blue blend drawn there.
					float angle = (float) Math.atan2(y, x) / (2 * PI);
					if (angle < 0) {
						angle += 1;
					}
					selectColor = this.interpColor(mColors, angle);
					mLinePaint.setColor(selectColor);
					// The new hue makes the next drawSVRegion repaint the square in that hue.
					selectHue = getHue(selectColor);
					invalidate();
				} else if (inSquare) {

					// Saturation runs from 0 at the left edge to 1 at the right, and value from 0
					// at the top to 1 at the bottom, mirroring how drawSVRegion lays out rows.
					selectColor = this.setHSVColor(selectHue, (x - SQ_X0)
							/ CENTER_X, (y - SQ_X0) / CENTER_Y);
					mLinePaint.setColor(selectColor);
					invalidate();

				}
				// This is reported even when the touch hits neither region, in which case the
				// previous selectColor is repeated.
				mColorPickerListener.onChangeColor(selectColor);
				break;

			case MotionEvent.ACTION_UP:
				if (mTrackingOK) {
					mTrackingOK = false;
					invalidate();
				}
				// Clearing this stops onDraw from rewriting the text after the finger lifts.
				mIsTouched = false;

				break;
			case MotionEvent.ACTION_CANCEL:
				mIsTouched = false;
				break;
			}
			// Consuming every event keeps the move and up events coming after a down.
			return true;
		}

	}
}
