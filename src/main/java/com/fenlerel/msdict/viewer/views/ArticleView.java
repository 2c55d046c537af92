/*
 * Shows a document in an Android View. GraphicContext implements the document engine's graphics
 * interface over one Canvas and Paint. The document view gets that context when it is built, and
 * onDraw binds a canvas to it before asking for a redraw. A drawing call that arrives with no
 * canvas bound only sets a dirty flag. After a selection or scroll change, callers check that flag
 * to decide whether to invalidate. Touches go through the GestureDetector in the scrolling state;
 * a down or long press on a link or word switches to a selection state, where moves reselect and
 * lifting the finger reports through OnLinkListener.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.IMSVGraphicContext;
import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVRect;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;
import com.fenlerel.views.ScrollingTask;
import com.fenlerel.views.TextBaloon;

/**
 * Implements Scrollable, so ScrollingTask can fling it through scrollTo and the getMin/getMax
 * bounds below.
 */
public class ArticleView extends View implements GestureDetector.OnGestureListener, ScrollingTask.Scrollable {

	/**
	 * onLink gets a tapped link's href; onWord gets a tapped word and the document's attribute 3
	 * at its start, which may be null.
	 */
	public interface OnLinkListener {
		void onLink(String szHref);

		void onWord(String szWord, String szDictionary);

	}

	/**
	 * Called by GraphicContext.DrawImage with the current canvas and the shared paint; with no
	 * drawer set, images are skipped and do not even mark the context dirty.
	 */
	public interface ImageDrawer {
		public void DrawImage(Canvas canvas, Paint paint, int nLeft,
				int nTop, IMSVImage img);
	}

	/**
	 * One Paint serves text, lines, points and rects, so each draw sets its own colour or style
	 * just before use. Text size, typeface and skew persist between calls until UseFont changes
	 * them.
	 */
	protected static class GraphicContext implements IMSVGraphicContext {

		private Canvas m_Canvas;
		private ImageDrawer imageDrawer;
		private DisplayMetrics m_displayMetrics;
		private Typeface m_typefaceMSSYMB;
		private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Filled once here and refreshed in place by UseFont only when size or typeface change;
		 * FontDescent and FontHeight read this cache.
		 */
		private Paint.FontMetrics m_fontMetrics = m_paint.getFontMetrics();
		private int m_textColor = 0xff000000;
		private int m_penColor = 0xff000000;
		private int m_brushColor = 0xffffffff;
		/**
		 * The -1 sentinels make the first UseFont call always set the size and typeface.
		 */
		private int m_oldTextSize = -1;
		private int m_oldTypefaceStyle = -1;
		private int m_oldTypeface = -1;
		private int m_variant;
		private float m_smallCapsTextSize;
		private boolean m_oldUnderline = false;
		/**
		 * Set when a drawing call arrives with no canvas bound; cleared by setCanvas and
		 * RestoreState.
		 */
		private boolean m_bDirty;

		/**
		 * The display metrics supply scaledDensity for UseFont's text sizes; the asset font serves
		 * families 1 to 3 and the balloon text.
		 */
		GraphicContext(Context context) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			m_displayMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(m_displayMetrics);

			m_typefaceMSSYMB = Typeface.createFromAsset(context.getAssets(),
					"fonts/MSANDRSYM.ttf");
		}

		public void BackupState() {
		}

		/**
		 * Single-slot buffers reused by CharWidth so no array is allocated per measured character.
		 */
		protected char[] CharWidth_text = new char[1];
		protected float[] CharWidth_widths = new float[1];

		/**
		 * In the small caps variant, an ASCII lower-case letter is measured as its upper-case form
		 * at m_smallCapsTextSize, and then the size is restored. The float width is truncated, so
		 * 7.8 becomes 7.
		 */
		public int CharWidth(char ch) {
			int nWidth;
			// variant 1: small caps
			if (m_variant == 1 && isSmall(ch)) {
				CharWidth_text[0] = toUpper(ch);
				float fTextSize = m_paint.getTextSize();
				m_paint.setTextSize(m_smallCapsTextSize);
				m_paint.getTextWidths(CharWidth_text, 0, 1, CharWidth_widths);
				m_paint.setTextSize(fTextSize);
			} else {
				CharWidth_text[0] = ch;
				m_paint.getTextWidths(CharWidth_text, 0, 1, CharWidth_widths);
			}
			nWidth = toInt(CharWidth_widths[0]);
			return nWidth;
		}

		/**
		 * Never paints; it only records that drawing was asked for while no canvas was bound.
		 */
		public void ClearRect(int x1, int y1, int x2, int y2) {
			if (m_Canvas == null) {
				m_bDirty = true;
			}
		}

		public boolean CombiningDiacriticalMarksSupport() {
			return true;
		}

		public void DrawCursor(int x, int y, int height) {
		}

		public void DrawImage(int nLeft, int nTop, IMSVImage img) {
			if (imageDrawer != null) {
				if (m_Canvas == null) {
					m_bDirty = true;
				} else {
					imageDrawer.DrawImage(m_Canvas, m_paint, nLeft, nTop, img);
				}
			}

		}

		public void DrawLine(int x1, int y1, int x2, int y2) {
			if (m_Canvas == null) {
				m_bDirty = true;
			} else {
				m_paint.setColor(m_penColor);
				m_Canvas.drawLine(x1, y1, x2, y2, m_paint);
			}
		}

		public void DrawPoint(int x, int y) {
			if (m_Canvas == null) {
				m_bDirty = true;
			} else {
				m_paint.setColor(m_penColor);
				m_Canvas.drawPoint(x, y, m_paint);
			}
		}

		public void DrawRect(int left, int top, int right, int bottom) {
			if (m_Canvas == null) {
				m_bDirty = true;
			} else {
				// The rect is filled with the brush colour, and the previous style is put back so
				// later text and line drawing keep their style.
				Rect r = new Rect(left, top, right, bottom);
				Paint.Style oldStyle = m_paint.getStyle();
				m_paint.setStyle(Paint.Style.FILL);
				m_paint.setColor(m_brushColor);
				m_Canvas.drawRect(r, m_paint);
				m_paint.setStyle(oldStyle);
			}
		}

		public void DrawText(char[] szText, int nStart, int nTextlen, int nLeft,
				int y) {
			if (m_Canvas == null) {
				m_bDirty = true;
			} else {
				m_paint.setColor(m_textColor);
				switch (m_variant) {
				case 1: {
					// small caps: draw runs of lower case letters upper-cased in a smaller size
					IntRef nLen = new IntRef();
					nLen.value = nTextlen;
					IntRef offs = new IntRef();
					offs.value = nStart;
					float x = nLeft;
					// Each pass draws one run. Lower-case runs are upper-cased and drawn at the
					// small caps size, and x advances by the measured width so runs join up.
					while (nLen.value > 0) {
						boolean small = findFirstIndexOfDifferentCap(szText,
								offs, nLen);
						// offs has just been advanced past one run, so its new value minus nStart
						// is the run length. For "abCD" from 0: the first pass finds small=true
						// and offs=2, and draws "AB" small; the second finds small=false and
						// offs=4, draws "CD" normally, and nLen reaches 0.
						nTextlen = (int) offs.value - nStart;
						if (small) {
							float fTextSize = m_paint.getTextSize();
							m_paint.setTextSize(m_smallCapsTextSize);
							// copyToUpper returns a fresh array starting at index 0, hence the
							// draw offset of 0.
							char[] szTextUpper = copyToUpper(szText, nStart,
									nTextlen);
							m_Canvas.drawText(szTextUpper, 0, nTextlen, x, y,
									m_paint);
							x += m_paint.measureText(szTextUpper, 0, nTextlen);
							// The full size is restored before the next run or the next call.
							m_paint.setTextSize(fTextSize);
						} else {
							m_Canvas.drawText(szText, nStart, nTextlen, x, y,
									m_paint);
							x += m_paint.measureText(szText, nStart, nTextlen);
						}
						nStart = (int) offs.value;
					}
					break;
				}
				default:
					m_Canvas.drawText(szText, nStart, nTextlen, nLeft, y, m_paint);
					break;
				}
			}
		}

		/**
		 * Both values come from the cached metrics, so they reflect the last UseFont. Ascent is
		 * negative, so descent minus ascent is the full line height, truncated to int.
		 */
		public int FontDescent() {
			return toInt(m_fontMetrics.descent);
		}

		public int FontHeight() {
			return toInt(m_fontMetrics.descent - m_fontMetrics.ascent);
		}

		/**
		 * Selection colours ignore their arguments: a fixed background, and the text keeps its own
		 * colour.
		 */
		public long GetSelectionBackColor(long nTextColor, long nBackColor) {
			return 0xff000080;
		}

		public int GetSelectionDrawMode() {
			return 2;
		}

		public long GetSelectionTextColor(long nTextColor, long nBackColor) {
			return nTextColor;
		}

		/**
		 * Drops the canvas and clears the dirty flag only when a canvas was bound; without one it
		 * does nothing.
		 */
		public void RestoreState() {
			if (m_Canvas != null) {
				m_Canvas = null;
				m_bDirty = false;
			}
		}

		public void SetBrushColor(long nColor) {
			// The cast keeps the low 32 bits and the OR forces full opacity, so 0x00FF0000 becomes
			// 0xFFFF0000.
			m_brushColor = (int) nColor | 0xff000000;
		}

		public void SetClippingRect(int left, int top, int right, int bottom) {
			if (m_Canvas != null) {
				// Region.Op.REPLACE makes this rectangle the whole clip rather than intersecting
				// it with the current one.
				m_Canvas.clipRect(new Rect(left, top, right, bottom), Region.Op.REPLACE);
			}
		}

		public void SetPenColor(long nColor) {
			m_penColor = (int) nColor | 0xff000000;
		}

		public void SetTextColor(long nColor) {
			m_textColor = (int) nColor | 0xff000000;
		}

		/**
		 * Splits text into case runs exactly as DrawText does, so measured and drawn widths agree.
		 * Widths are summed as floats and truncated once at the end.
		 */
		public int TextWidth(char[] szText, int nStart, int nTextlen) {
			int nWidth;
			switch (m_variant) {
			case 1: {
				float nWidth_f = 0.0f;
				IntRef nLen = new IntRef();
				nLen.value = nTextlen;
				IntRef offs = new IntRef();
				offs.value = nStart;
				while (nLen.value > 0) {
					boolean small = findFirstIndexOfDifferentCap(szText, offs,
							nLen);
					nTextlen = (int) offs.value - nStart;
					if (small) {
						float fTextSize = m_paint.getTextSize();
						m_paint.setTextSize(m_smallCapsTextSize);
						nWidth_f += m_paint.measureText(
								copyToUpper(szText, nStart, nTextlen), 0,
								nTextlen);
						m_paint.setTextSize(fTextSize);
					} else {
						nWidth_f += m_paint.measureText(szText, nStart,
								nTextlen);
					}
					nStart = (int) offs.value;
				}
				nWidth = toInt(nWidth_f);
				break;
			}
			default:
				nWidth = toInt(m_paint.measureText(szText, nStart, nTextlen));
				break;
			}
			return nWidth;
		}

		/**
		 * The variant is stored on every call. Size and typeface are rebuilt only when they differ
		 * from the last call, and metrics are refetched only then.
		 */
		public void UseFont(int nFamily, int nSize, int nStyle, int nVariant) {

			m_variant = nVariant;
			boolean bRecalcMetrics = false;

			if (m_oldTextSize != nSize) {
				// nSize 0 to 3 map to 14, 16, 18 and 20 units times scaledDensity; any other value
				// keeps 16. With scaledDensity 2.0, nSize 2 gives 36 px.
				float fTextSize = 16 * m_displayMetrics.scaledDensity;
				switch (nSize) {
				case 0:
					fTextSize = 14 * m_displayMetrics.scaledDensity;
					break;
				case 1:
					fTextSize = 16 * m_displayMetrics.scaledDensity;
					break;
				case 2:
					fTextSize = 18 * m_displayMetrics.scaledDensity;
					break;
				case 3:
					fTextSize = 20 * m_displayMetrics.scaledDensity;
					break;
				}
				m_paint.setTextSize(fTextSize);
				m_oldTextSize = nSize;
				bRecalcMetrics = true;
			}

			int nTypefaceStyle = Typeface.NORMAL;
			// Bit 2 requests bold and bit 4 italic; other bits of nStyle are ignored.
			if ((nStyle & 2) != 0) {
				nTypefaceStyle |= Typeface.BOLD;
			}
			if ((nStyle & 4) != 0) {
				nTypefaceStyle |= Typeface.ITALIC;
			}

			if (m_oldTypefaceStyle != nTypefaceStyle || m_oldTypeface != nFamily) {
				Typeface tf;
				// Families 1, 2 and 3 share the bundled asset typeface, 4 to 8 map to platform
				// families, and any other value uses the default typeface.
				switch (nFamily) {
				case 6:
					tf = Typeface.create("Cursive", nTypefaceStyle);
					break;
				case 7:
					tf = Typeface.create("Fantasy", nTypefaceStyle);
					break;
				case 8:
					tf = Typeface.create(Typeface.MONOSPACE, nTypefaceStyle);
					break;
				case 5:
					tf = Typeface.create(Typeface.SANS_SERIF, nTypefaceStyle);
					break;
				case 4:
					tf = Typeface.create(Typeface.SERIF, nTypefaceStyle);
					break;
				case 1:
				case 2:
				case 3:
					tf = m_typefaceMSSYMB;
					break;
				default:
					tf = Typeface.defaultFromStyle(nTypefaceStyle);
				}

				// styles the typeface lacks are simulated on the paint
				int nFakeStyle = nTypefaceStyle & ~tf.getStyle();

				// For example, the asset typeface asked for bold gives nFakeStyle BOLD, so the
				// paint thickens strokes; a missing italic is faked with a -0.25 horizontal skew.
				m_paint.setFakeBoldText((nFakeStyle & Typeface.BOLD) != 0);
				if ((nFakeStyle & Typeface.ITALIC) != 0) {
					m_paint.setTextSkewX(-0.25f);
				} else {
					m_paint.setTextSkewX(0f);
				}
				m_paint.setTypeface(tf);
				m_oldTypefaceStyle = nTypefaceStyle;
				m_oldTypeface = nFamily;
				bRecalcMetrics = true;
			}

			if (bRecalcMetrics) {
				m_paint.getFontMetrics(m_fontMetrics);
			}

			// Runs on every call, but it only changes anything in the small caps variant.
			calcSmallCapsTextSize();
		}

		/**
		 * Scales the current size by the ratio of the top of "a" to the top of "A". Both tops are
		 * negative, above the baseline, so upper-case letters at the result reach about the
		 * lower-case height. With tops of -12 and -9 at size 16, the result is 12.
		 */
		protected void calcSmallCapsTextSize() {
			if (m_variant == 1) {
				Rect r = new Rect();
				m_paint.getTextBounds("A", 0, 1, r);
				float fTopDelta = r.top;
				m_paint.getTextBounds("a", 0, 1, r);
				fTopDelta = (r.top * m_paint.getTextSize()) / fTopDelta;
				m_smallCapsTextSize = fTopDelta;
			}
		}

		/**
		 * Only ASCII a to z are changed; every other char is returned as is.
		 */
		protected static char toUpper(char ch) {
			if (isSmall(ch)) {
				ch = (char) (ch - 'a' + 'A');
			}
			return ch;
		}

		/**
		 * Needs pnLen greater than 0, since the first char is read unchecked. Advances pnStart
		 * past the longest run whose chars agree with the first on being ASCII lower case, lowers
		 * pnLen by the same count, and returns whether that run is lower case. It always consumes
		 * at least one char, so the callers' loops end.
		 */
		protected static boolean findFirstIndexOfDifferentCap(char[] szText,
				IntRef pnStart, IntRef pnLen) {
			int nStart = (int) pnStart.value;
			int nEnd = nStart + (int) pnLen.value;
			boolean bStartSmall = isSmall(szText[nStart]);
			nStart++;
			while ((nStart < nEnd) && (isSmall(szText[nStart]) == bStartSmall)) {
				nStart++;
			}
			pnLen.value -= nStart - pnStart.value;
			pnStart.value = nStart;
			return bStartSmall;
		}

		/**
		 * Copies nLen chars from szText at nStart into a new array from index 0, upper-casing
		 * ASCII letters; it walks backwards only as a countdown.
		 */
		protected static char[] copyToUpper(char[] szText, int nStart, int nLen) {
			char[] szUpper = new char[nLen];
			while (nLen > 0) {
				nLen--;
				szUpper[nLen] = toUpper(szText[nLen + nStart]);
			}
			return szUpper;
		}

		/**
		 * The cast truncates toward zero, so widths are rounded down, never up.
		 */
		protected static int toInt(float value) {
			return (int) value;
		}

		protected static boolean isSmall(char ch) {
			return ('a' <= ch) && (ch <= 'z');
		}

		public boolean dirty() {
			return m_bDirty;
		}

		/**
		 * Binding a canvas also clears the dirty flag, so the flag then reflects only calls made
		 * without a canvas.
		 */
		public void setCanvas(Canvas canvas) {
			this.m_Canvas = canvas;
			m_bDirty = false;
		}

		public void setImageDrawer(ImageDrawer imageDrawer) {
			this.imageDrawer = imageDrawer;
		}

	}

	private static final int TOUCH_STATE_SCROLLING = 0;
	private static final int TOUCH_STATE_WORD_SELECTION = 1;
	private static final int TOUCH_STATE_LINK_SELECTION = 2;
	private MSVDocView m_docView;
	/**
	 * Field initializers run after the View constructor, so getContext already returns the context
	 * here.
	 */
	private GraphicContext m_graphicContext = new GraphicContext(getContext());
	private GestureDetector gestureDetector = new GestureDetector(this);

	// scrolling
	private ScrollingTask scrollingTask = new ScrollingTask(getContext());

	private TextBaloon _linkBaloon;
	private MSVDocView.TSelection touchedWord;
	private MSVDocView.TLink touchedLink;
	/**
	 * Starts at 0, the scrolling state, and onDown resets it to that at each new gesture.
	 */
	private int touch_state;
	private OnLinkListener onLinkListener;
	/**
	 * MoveTo stores an offset in savedCharPos until the first layout gives the document view a
	 * real size; -1 marks it as used.
	 */
	private boolean laidOut = false;
	private int savedCharPos;
	private IArticleViewKeyHandler _keyHandler;

	/**
	 * construct runs after the field initializers, so the graphic context passed to the document
	 * view already exists.
	 */
	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct();
		_linkBaloon = new TextBaloon(context);
	}

	public void ClearContent() {
		m_docView.ClearContent();
	}

	public int FirstVisibleCharOffset() {
		return m_docView.FirstVisibleCharOffset();
	}

	/**
	 * After moving the document view, scrollTo clamps and mirrors its offsets into the View's
	 * scroll position.
	 */
	public void MoveTo(int offset) {
		if (laidOut) {
			m_docView.MoveTo(offset);
			scrollTo(getCurrX(), getCurrY());
		} else {

			savedCharPos = offset;
		}
	}

	/**
	 * The scrollbars take extent, offset and range from the document view, not from the View's own
	 * scroll fields.
	 */
	@Override
	protected int computeHorizontalScrollExtent() {
		return m_docView.Rect().getWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return m_docView.VisibleRectOffsetX();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return m_docView.DocWidthInPixels();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return m_docView.Rect().getHeight();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return m_docView.VisibleRectOffsetY();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return m_docView.DocHeightInPixels();
	}

	/**
	 * The document view starts at 0 by 0 and gets its real size in onMeasure or onLayout.
	 */
	protected void construct() {
		MSVRect r = new MSVRect();
		r.SetSize(0, 0);
		m_docView = new MSVDocView(m_graphicContext, r, null);

		laidOut = false;
		_keyHandler = new ArticleViewWordSelectionHandler();
	}

	public void enableWordScrolling(boolean enabled) {
		if (enabled) {
			_keyHandler = new ArticleViewWordSelectionHandler();
		} else {
			_keyHandler = new ArticleViewScrollKeyHandler();
		}
	}

	public int getCurrX() {
		return m_docView.VisibleRectOffsetX();
	}

	public int getCurrY() {
		return m_docView.VisibleRectOffsetY();
	}

	public MSVDocView getDocView() {
		return m_docView;
	}

	public int getDocumentWidth() {
		return m_docView.DocWidthInPixels();
	}

	@Override
	public int getMaxX() {
		// Document size minus view size, floored at 0: a document 1200 wide in a 480 view gives
		// 720, and one 300 wide gives 0.
		int maxX = m_docView.DocWidthInPixels() - m_docView.Rect().getWidth();
		return (maxX < 0 ? 0 : maxX);
	}

	@Override
	public int getMaxY() {
		int maxY = m_docView.DocHeightInPixels() - m_docView.Rect().getHeight();
		return (maxY < 0 ? 0 : maxY);
	}

	@Override
	public int getMinX() {
		return 0;
	}

	@Override
	public int getMinY() {
		return 0;
	}

	/**
	 * Touch coordinates are rounded and shifted by the scroll offsets into document coordinates,
	 * so 10.6 with currX 100 gives 111. On a miss, touch_state is left as it was.
	 */
	public boolean getSelectedLink(MotionEvent event) {
		touchedWord = null;
		scrollingTask.stop();

		touchedLink = m_docView.GetLinkByPoint(
				(int) (event.getX() + 0.5) + getCurrX(),
				(int) (event.getY() + 0.5) + getCurrY());

		boolean linkFound;
		if (touchedLink != null) {
			touch_state = TOUCH_STATE_LINK_SELECTION;
			linkFound = true;
		} else {
			linkFound = false;
		}
		return linkFound;
	}

	/**
	 * Falls back to a word only when no link is under the point; a found link takes the link
	 * state.
	 */
	public void getSelectedLinkOrWord(MotionEvent event) {
		touchedWord = null;
		scrollingTask.stop();

		touchedLink = m_docView.GetLinkByPoint(
				(int) (event.getX() + 0.5) + getCurrX(),
				(int) (event.getY() + 0.5) + getCurrY());
		if (touchedLink == null) {
			getSelectedWord(event);
		} else {
			touch_state = TOUCH_STATE_LINK_SELECTION;
		}
	}

	/**
	 * A word is taken only when attribute 3 at that offset is null or non-empty, so an empty
	 * attribute marks text that cannot be looked up. In that case touchedWord is not reset here;
	 * getSelectedLinkOrWord clears it beforehand.
	 */
	public void getSelectedWord(MotionEvent event) {
		int nCharPos = m_docView.PointToDocOffset(
				(int) (event.getX() + 0.5) + getCurrX(),
				(int) (event.getY() + 0.5) + getCurrY(), true);

		if (nCharPos >= 0) {

			String szDictionary = m_docView.GetAttribute(nCharPos, 3);
			if ((szDictionary == null) || (szDictionary.length() > 0)) {
				touchedWord = new MSVDocView.TSelection(0, 0);
				if (!m_docView.GetWordByDocOffset(nCharPos, touchedWord)) {
					touchedWord = null;
				}
			}
		} else {
			touchedWord = null;
		}

		if (touchedWord != null) {
			touch_state = TOUCH_STATE_WORD_SELECTION;
		}

	}

	/**
	 * Collapses the selection by moving the anchor onto the cursor, which makes its length 0, and
	 * hides the balloon. It redraws only when the document view made drawing calls without a
	 * canvas.
	 */
	protected void makeSelectionInvisible() {
		if (m_docView.Selection().Length() > 0) {
			_linkBaloon.dismiss();
			MSVDocView.TSelection selection = new MSVDocView.TSelection(
					m_docView.Selection());
			selection.nAnchorPos = selection.nCursorPos;
			m_docView.SetSelection(selection, false);
			if (m_graphicContext.dirty()) {
				invalidate();
			}
		}
	}

	/**
	 * Every gesture starts in the scrolling state. A link under the finger is selected at once,
	 * which moves onTouchEvent off the gesture detector for the rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		touchedWord = null;
		touch_state = TOUCH_STATE_SCROLLING;
		if (getSelectedLink(event)) {
			selectCurrentLink(event);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Binding the canvas clears the dirty flag before the document view draws its visible
		// rectangle.
		m_graphicContext.setCanvas(canvas);
		m_docView.Draw(m_docView.Rect());
	}

	/**
	 * Drops any link or selection before ScrollingTask scrolls this view, clamped by getMaxX and
	 * getMaxY.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		touchedLink = null;
		makeSelectionInvisible();
		scrollingTask.fling(this, (int) velocityX, (int) velocityY);
		return true;
	}

	/**
	 * Stops any fling first. After the key handler acts, scrollTo re-clamps and syncs the scroll
	 * position.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		scrollingTask.stop();

		if (_keyHandler.onKeyDown(keyCode, event, this)) {
			scrollTo(getCurrX(), getCurrY());
			if (m_graphicContext.dirty()) {
				invalidate();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		m_docView.SetSize(right - left, bottom - top);
		laidOut = true;
		// The check is greater than 0, so a saved offset of 0 is never applied, and the view stays
		// at its current position.
		if (savedCharPos > 0) {
			m_docView.MoveTo(savedCharPos);
			savedCharPos = -1;
		}
		scrollTo(getCurrX(), getCurrY());
	}

	@Override
	public void onLongPress(MotionEvent event) {

		// Only when onDown found no link; a long press on plain text can then select a word.
		if (touch_state == TOUCH_STATE_SCROLLING) {
			getSelectedLinkOrWord(event);
			selectCurrentLink(event);
		}
	}

	/**
	 * Content size is limited by the spec: AT_MOST caps it, EXACTLY replaces it, and UNSPECIFIED
	 * keeps it. The document view is resized only when the width is capped or exact. With AT_MOST
	 * 480 and a document 1000 wide, the width becomes 480 and the height is read again after the
	 * reflow.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int lastHeight = m_docView.DocHeightInPixels();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			if (lastHeight > MeasureSpec.getSize(heightMeasureSpec)) {
				lastHeight = MeasureSpec.getSize(heightMeasureSpec);
			}
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			lastHeight = MeasureSpec.getSize(heightMeasureSpec);
		}

		int lastWidth = m_docView.DocWidthInPixels();
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			if (lastWidth > MeasureSpec.getSize(widthMeasureSpec)) {
				lastWidth = MeasureSpec.getSize(widthMeasureSpec);
				m_docView.SetSize(lastWidth, lastHeight);
			}
		} else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			lastWidth = MeasureSpec.getSize(widthMeasureSpec);
			m_docView.SetSize(lastWidth, lastHeight);
		}

		// the document height depends on the width just set
		lastHeight = m_docView.DocHeightInPixels();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			if (lastHeight > MeasureSpec.getSize(heightMeasureSpec)) {
				lastHeight = MeasureSpec.getSize(heightMeasureSpec);
			}
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			lastHeight = MeasureSpec.getSize(heightMeasureSpec);
		}

		setMeasuredDimension(lastWidth, lastHeight);

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		touchedLink = null;
		makeSelectionInvisible();
		// The gesture distance is the old position minus the new one, so adding it moves the
		// content with the finger.
		scrollBy((int) (distanceX), (int) (distanceY));
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Feeds the new View scroll into the document view, since getCurrX and getCurrY read their
		// offsets from it.
		m_docView.SetPosition(l, t);
		m_docView.ScrollHorTo(l);
		m_docView.ScrollVertTo(t);
		if (m_graphicContext.dirty()) {
			invalidate();
		}
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	/**
	 * Also called from onTouchEvent on ACTION_UP in the selection states. touchedLink and
	 * touchedWord are not cleared here.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		makeSelectionInvisible();
		if (onLinkListener != null) {
			if ((touchedLink != null) && (touchedLink.szHref != null)) {
				onLinkListener.onLink(touchedLink.szHref);
			}
			if (touchedWord != null) {
				String szWord = m_docView.ExtractText(
						touchedWord.SelectionStart(), touchedWord.Length(),
						false);
				String szDictionary = m_docView.GetAttribute(
						touchedWord.SelectionStart(), 3);
				onLinkListener.onWord(szWord, szDictionary);
			}
		}
		return true;
	}

	/**
	 * In the selection states, each move hit-tests again and updates the selection and balloon,
	 * and lifting the finger reports it. Other actions still go to the gesture detector. The state
	 * returns to scrolling only at the next onDown.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean res;

		if (touch_state == TOUCH_STATE_SCROLLING) {
			res = gestureDetector.onTouchEvent(event);
		} else {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				getSelectedLinkOrWord(event);
				selectCurrentLink(event);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				onSingleTapUp(event);
			} else {
				return gestureDetector.onTouchEvent(event);
			}
			return true;
		}

		return res;
	}

	/**
	 * Does nothing when no listener is set; openWord behaves the same way.
	 */
	void openLink(String szLink) {
		if (onLinkListener != null) {
			onLinkListener.onLink(szLink);
		}
	}

	void openWord(String szWord, String szDictionary) {
		if (onLinkListener != null) {
			onLinkListener.onWord(szWord, szDictionary);
		}
	}

	/**
	 * Repeats onLayout's handling of a pending offset, without resizing, after the document view's
	 * layout is invalidated, then redraws.
	 */
	public void relayout() {
		m_docView.Invalidate();
		laidOut = true;
		if (savedCharPos > 0) {
			m_docView.MoveTo(savedCharPos);
			savedCharPos = -1;
		}
		scrollTo(getCurrX(), getCurrY());
		invalidate();
	}

	@Override
	public void scrollBy(int dx, int dy) {
		scrollTo(getCurrX() + dx, getCurrY() + dy);
	}

	@Override
	public void scrollTo(int x, int y) {
		int t;
		// Clamps each axis into min to max; with max 720, x 800 becomes 720 and x -5 becomes 0.
		x = (((t = getMinX()) <= x) ? x : t);
		x = (((t = getMaxX()) >= x) ? x : t);
		y = (((t = getMinY()) <= y) ? y : t);
		y = (((t = getMaxY()) >= y) ? y : t);
		super.scrollTo(x, y);
	}

	/**
	 * A touched word wins over a link, because it is assigned last. The balloon shows the trimmed
	 * selected text at the touch point, with the asset typeface for special symbols. With nothing
	 * touched, any visible selection is collapsed.
	 */
	protected void selectCurrentLink(MotionEvent event) {
		MSVDocView.TSelection selection = null;
		if (touchedLink != null) {
			selection = new MSVDocView.TSelection(
					touchedLink.nContentOffset,
					touchedLink.nContentOffset + touchedLink.nContentLength);
		}
		if (touchedWord != null) {
			selection = touchedWord;
		}
		if (selection != null) {
			m_docView.SetSelection(selection, false);
			if (m_graphicContext.dirty()) {
				invalidate();
			}

			String text = m_docView.ExtractText(selection.SelectionStart(),
					selection.Length(), false);
			text = text.trim();
			if (text.length() > 0) {
				Spannable str = SpecialSymbols.makeSpannable(text,
						m_graphicContext.m_typefaceMSSYMB);
				_linkBaloon.SetText(str);
				_linkBaloon.ShowAt(this, (int) (event.getX() + 0.5),
						(int) (event.getY() + 0.5));
			}

		} else {
			makeSelectionInvisible();
		}
	}

	/**
	 * Stops any fling and returns to the top-left corner, so the new document does not open at the
	 * old offset.
	 */
	public void setDocument(MSVDocumentNode document) {
		scrollingTask.stop();
		m_docView.SetDocument(document);
		scrollTo(0, 0);
		invalidate();
	}

	public void setImageDrawer(ImageDrawer imageDrawer) {
		m_graphicContext.setImageDrawer(imageDrawer);
	}

	/**
	 * Passed on to the document view, so images load through the loader and are painted by the
	 * ImageDrawer.
	 */
	public void setImageLoader(IMSVImageLoader imageLoader) {
		m_docView.setImageLoader(imageLoader);
	}

	public void setOnLinkListener(OnLinkListener listener) {
		onLinkListener = listener;
	}
}
