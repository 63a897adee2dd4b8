package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

import com.fenlerel.layout.Dimensioned;
import com.fenlerel.markup.Node;
import com.fenlerel.document.DocumentView;
import com.fenlerel.document.ImageLoader;
import com.fenlerel.document.LayoutOptions;

/**
 * ArticleView is the class which view's the content of articles retrieved from
 * MSDict dictionaries.
 */
public class ArticleView extends View {
	private DocumentView docView;
	Scroller scroller;
	private KeyHandler keyHandler;

	private TextRenderer graphicContext = new TextRenderer(this.getContext());

	float scale = 1;

	ZoomButtonsController zoomButtons = null;
	ScaleDetector scaleDetector = null;

	class GestureHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
		final int tapMessageWhat = 1;

		Handler handler;

		GestureHandler() {
			// handler to detect single tap
			handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// Only the delayed single-tap message is expected on this handler.
					if(msg.what != tapMessageWhat)
						throw new RuntimeException("Unexpected message");

					lookupSelection();
					return true;
				}

			});
		}

		/**
		 * Selects the link or word under the tap, or clears the selection
		 */
		public void handleTap(MotionEvent e) {
			int offset;
			// Screen coordinates are divided by the zoom and rounded, then shifted by the document
			// offset, to get document coordinates; at scale 2 a tap at x=101 with offset 10 gives
			// 51+10=61.
			int x = (int)(e.getX()/scale + 0.5) + docView.getOffsetX();
			int y = (int)(e.getY()/scale + 0.5) + docView.getOffsetY();

			offset = docView.getOffsetAt(x, y, true);
			if(offset < 0) {
				clearSelection();
				return;
			}

			DocumentView.TextSpan b = docView.getLinkAt(offset);
			if(b != null && b.link != null) {
				// Select the link
				docView.setSelection(b.start + b.length, b.start, false);
				if(graphicContext.needsRedraw())
					postInvalidate();
				return;
			}

			b = docView.getWordAt(offset);
			if(b != null) {
				docView.setSelection(b.start + b.length, b.start, false);
				if(graphicContext.needsRedraw())
					postInvalidate();
			} else
				clearSelection();
		}

		// GestureDetector.OnDoubleTapListener
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Cancels the pending single-tap lookup so a double tap never also triggers a link or
			// word lookup.
			handler.removeMessages(tapMessageWhat);

			clearSelection();

			if(scaleDetector != null || zoomButtons != null) {
				// Finishes any running animation at its target first so the toggle below reads the
				// settled scale.
				if(zoomAnimator != null)
					zoomAnimator.resetScale();

				// Double tap toggles between scale 1 and 2; any other scale zooms back to 1.
				float new_scale = (scale == 1) ? 2 : 1;
				zoomAnimator = new ZoomAnimator(scale, new_scale, e.getX(), e.getY()); 
			}

			return true;
		}

		// GestureDetector.OnDoubleTapListener
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			scroller.forceFinished(true);
			clearSelection();
			if(zoomButtons != null) {
				// Zooming out is only offered while the scaled document is wider than the visible
				// area.
				zoomButtons.setZoomOutEnabled(computeHorizontalScrollRange() > computeHorizontalScrollExtent());
				zoomButtons.setVisible(true);
			}

			// The tap target is selected on touch down; the lookup happens later only if no double
			// tap follows.
			handleTap(e);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			clearSelection();
			scroller.fling(
					computeHorizontalScrollOffset(),
					computeVerticalScrollOffset(),
					(int)-velocityX,
					(int)-velocityY,
					0, computeHorizontalScrollRange(),
					0, computeVerticalScrollRange());


			// Fling animation advances the scroller every 42 ms and stops once the scroller
			// reports it has finished.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if(scroller.computeScrollOffset()) {
						scrollTo(scroller.getCurrX(), scroller.getCurrY());
						postDelayed(this, 42);
					}
				}
			};
			post(runnable);

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Long press is ignored while a pinch zoom is in progress.
			if(scaleDetector == null || scaleDetector.isIdle()) {
				performLongClick();
			}
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A single tap is delayed by the double-tap timeout so a following double tap can
			// cancel it before the lookup runs.
			handler.sendEmptyMessageDelayed(tapMessageWhat, ViewConfiguration.getDoubleTapTimeout());
			return false;
		}

		class ZoomAnimator implements Runnable {
			float pivotX, pivotY;
			float current, target;

			ZoomAnimator(float startScale, float finalScale, float pivotX, float pivotY) {
				this.current = startScale;
				this.target = finalScale;
				this.pivotX = pivotX;
				this.pivotY = pivotY;
				// The first step runs at once; later steps are posted every 42 ms until the target
				// is reached.
				run();
			}

			void resetScale() {
			    if (this.current != this.target)
			        ArticleView.this.zoomAt(this.target, pivotX, pivotY);
			    this.current = this.target;
			}

			@Override
			public void run() {
				// Each step changes scale by 0.25, clamped so it never overshoots; 1 to 2 takes
				// four steps.
				float step = 0.25f;

				if(current < target) {
					current += step;
					if(current > target)
						current = target;
				}
				else if(current > target) {
					current -= step;
					if(current < target)
						current = target;
				}
				else
					return;

				ArticleView.this.zoomAt(current, pivotX, pivotY);
				if(current != target)
					ArticleView.this.postDelayed(this, 42);
			}
		}
		
		ZoomAnimator zoomAnimator;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			clearSelection();
			scrollBy((int)distanceX, (int)distanceY);
			return true;
		}
	}

	private GestureDetector gestureDetector = new GestureDetector(this.getContext(), new GestureHandler());

	/**
	 * Referenced document if any
	 */
	private Node document = null;

	/**
	 * When disabled, words are not looked up on selection; links still are.
	 */
	private boolean lookupEnabled = true;

	/**
	 * Listener notified about selected links and words
	 */
	public interface LinkListener {
		/**
		 * The selected document notifies the listener that a link appeared in
		 * the document and the user have clicked on the link
		 * 
		 * @param link
		 *            The link
		 */
		public abstract void onLinkSelected(String link);

		public abstract void onWordSelected(String word, String language);
	}

	/**
	 * The listener notified about selected links and words
	 */
	private LinkListener linkListener;

	/**
	 * ArticleView constructor
	 * 
	 * @param context
	 *            parent context
	 * @param attrs
	 *            XML attributes
	 */
	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void zoomAt(float scale, float pivotX, float pivotY) {
		// Zoom is always clamped to the range 1 to 3, so callers may pass any value.
		if(scale < 1)
			scale = 1;
		else if(scale > 3)
			scale = 3;

		// Shift needed to keep the pivot fixed on screen; going from scale 1 to 2 with pivot x=100
		// gives dx=100, so the content under x=100 stays there.
		float dx = (pivotX * scale / this.scale) - pivotX;
		float dy = (pivotY * scale / this.scale) - pivotY;

	    // The old scroll position is rescaled by the same ratio and the pivot shift added,
	    // rounding to the nearest pixel.
	    int offset_x = (int)(dx + getScrollX() * scale / this.scale + 0.5);
	    int offset_y = (int)(dy + getScrollY() * scale / this.scale + 0.5);

        // The new scale must be stored only after dx, dy and the offsets are computed, since those
        // use the old scale as divisor.
        this.scale = scale;
		this.graphicContext.setZoom(this.scale);

        // Change document view's width and height
		int w = (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) / this.scale + 0.5);
		int h = (int) ((getHeight() - getPaddingTop() - getPaddingBottom()) / this.scale + 0.5);
		docView.setViewSize(w, h, false);

        // Scroll To Position
		scrollTo(offset_x, offset_y);						
        // Reset the start offset of the page in the new sized coordinate system
		int offset = docView.getStartOffset();
		docView.setStartOffset(offset, false);

		postInvalidate();
	}

	/**
	 * Scrolls the document so that the given position appears at the top of
	 * the viewport.
	 * 
	 * @param pos
	 *            The position to which to scroll to
	 */
	public void scrollToPosition(int pos) {
		docView.goToPosition(pos);
		int x = (int) (docView.getOffsetX() * scale + 0.5);
		int y = (int) (docView.getOffsetY() * scale + 0.5);
		scrollTo(x, y);
	}

	/**
	 * Notifies the link listener that the given link was selected.
	 * 
	 * @param link
	 *            The selected link
	 */
	void selectLink(String link) {
		if(linkListener != null) {
			linkListener.onLinkSelected(link);
		}
	}

	/**
	 * Notifies the link listener that the given word was selected, if lookup
	 * is enabled.
	 * 
	 * @param word
	 *            The selected word
	 * @param language
	 *            The language of the word
	 */
	void selectWord(String word, String language) {
		if(this.lookupEnabled && linkListener != null)
			linkListener.onWordSelected(word, language);
	}

	/**
	 * Enables or disables word lookup and picks the matching key handler
	 */
	public void setLookupEnabled(boolean lookupEnabled) {
		// The key handler is swapped together with the flag so key navigation matches the lookup
		// mode.
		if(lookupEnabled)
			this.keyHandler = new ArticleKeyHandler();
		else
			this.keyHandler = new KeyNavigationHandler();

		this.lookupEnabled = lookupEnabled;
	}

	boolean lookupSelection() {
		if(linkListener != null) {
			// Only an existing selection is looked up; a link takes priority over a word, and
			// words only when lookup is enabled.
			if(docView.getSelectionLength() != 0) {
				int offset = docView.getSelectionStart();
				DocumentView.TextSpan b = docView.getLinkAt(offset);
				if(b != null && b.link != null) {
					linkListener.onLinkSelected(b.link);
					return true;
				} else if(lookupEnabled) {
					b = docView.getWordAt(offset);
					if(b != null) {
						String word = docView.getText(b.start, b.length, false);
						// Language is looked up from the word start with the same length argument
						// of 3 used in getSelectedLanguage.
						String language = docView.getLanguage(b.start, 3);
						selectWord(word, language);
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Shared initialization point for all constructors
	 */
	protected void init() {
		setFocusableInTouchMode(true);
		LayoutOptions opt = new LayoutOptions();
		opt.setPageSize(0, 0);
		docView = new DocumentView(this.graphicContext, opt, null);

		Rect r = new Rect();
		// Initial layout size uses the visible display frame until onSizeChanged reports the real
		// size.
		getWindowVisibleDisplayFrame(r);
		docView.setViewSize(r.width(), r.height(), true);

		scroller = new Scroller(getContext());
		keyHandler = new ArticleKeyHandler(); 
	}

	/**
	 * Clears the document shown in the view
	 */
	public void clearDocument() {
		this.document = null;
		docView.clear();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		// Scroll offsets and ranges are reported in screen pixels, so document units are
		// multiplied by the zoom and rounded.
		return (int) (scale * docView.getOffsetX() + 0.5);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return (int) (scale * docView.getDocumentWidth() + 0.5);
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return (int) (scale * docView.getOffsetY() + 0.5);
	}

	@Override
	protected int computeVerticalScrollRange() {
		return (int) (scale * docView.getDocumentHeight() + 0.5);
	}

	/**
	 * Resets the document view and scrolls to its current offset.
	 */
	public void resetView() {
		docView.reset();
		int x = (int) (docView.getOffsetX() * scale + 0.5);
		int y = (int) (docView.getOffsetY() * scale + 0.5);
		scrollTo(x, y);
		postInvalidate();

	}

	/**
	 * Deselect the selected word if such exists
	 */
	public void clearSelection() {
		if(docView.getSelectionLength() > 0) {
			// Collapsing the selection onto the caret clears it without moving the caret.
			docView.setSelection(docView.getCaretOffset(), docView.getCaretOffset(), false);
			if(graphicContext.needsRedraw()) {
				postInvalidate();
			}
		}
	}

	/**
	 * Returns the current position within the document.
	 * 
	 * @return The current position within the document
	 */
	public int getCurrentPosition() {
		return docView.getStartOffset();
	}

	public DocumentView getDocView() {
		return docView;
	}

	public int getDocumentHeightInPixels() {
		return docView.getDocumentHeight();
	}

	public int getDocumentWidth() {
		return docView.getDocumentWidth();
	}

	public int getDocumentLength() {
		return docView.getLength();
	}
	
	/**
	 * Returns the language of the selected word
	 */
	public String getSelectedLanguage() {
		if(docView.getSelectionLength() > 0)
			return docView.getLanguage(docView.getSelectionStart(), 3);
		return null;
	}

	/**
	 * Returns the link of the selected text
	 */
	public String getSelectedLink() {
		if(docView.getSelectionLength() > 0) {
			DocumentView.TextSpan b = docView.getLinkAt(docView.getSelectionStart());
			if(b != null)
				return b.link;
		}
		return null;
	}

	public String getSelectedText() {
		if(docView.getSelectionLength() > 0)
			return docView.getText(docView.getSelectionStart(), docView.getSelectionLength(), false);

		return null;
	}

	public String getText() {
		return docView.getText(0, docView.getLength(), false);
	}

	/**
	 * Hides the zoom buttons before the view is detached
	 */
	@Override
	protected void onDetachedFromWindow() {
		if(this.zoomButtons != null)
			this.zoomButtons.setVisible(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int x = getPaddingLeft() + getScrollX();
		int y = getPaddingTop() + getScrollY();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Drawing is clipped to the padded area at the current scroll position so content does not
		// paint over the padding.
		canvas.clipRect(x, y, x + w, y + h);

		this.graphicContext.focused = this.isFocused();
		this.graphicContext.setCanvas(canvas);

		docView.draw();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		scroller.forceFinished(true);
		if(this.keyHandler.handleKey(keyCode, event, this)) {
			int x = (int) (docView.getOffsetX() * scale + 0.5);
			int y = (int) (docView.getOffsetY() * scale + 0.5);
			scrollTo(x, y);
			if(graphicContext.needsRedraw())
				postInvalidate();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

		if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			measuredWidth = docView.getDocumentWidth();
		}

		int measuredHeight = 0;

		// Height is only measured when a document is set and the width is known; otherwise it
		// stays 0 unless the spec is EXACTLY.
		if(measuredWidth > 0 && document != null) {
			LayoutOptions opt = new LayoutOptions();
			opt.setPageSize(measuredWidth - getPaddingLeft() - getPaddingRight(), 0);
			DocumentView dv = new DocumentView(graphicContext, opt, null);
			if(document != null)
				dv.layoutDocument(document, false);

			measuredHeight = dv.getDocumentHeight();
		}

		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			// AT_MOST caps the measured height at the parent limit; EXACTLY always uses the given
			// size.
			if(measuredHeight > MeasureSpec.getSize(heightMeasureSpec)) {
				measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			}
		} else if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onScrollChanged(int my_x, int my_y, int oldx, int oldy) {
		// Screen scroll position is converted back to document units; at scale 2 a scroll of 200
		// becomes offset 100.
		int x = (int) (my_x / scale + 0.5);
		int y = (int) (my_y / scale + 0.5);

		docView.setOrigin(getPaddingLeft() + x, getPaddingTop() + y);
		docView.setOffsetX(x);
		docView.setOffsetY(y);

		if(graphicContext.needsRedraw())
			postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if(h > 0 && w > 0) {
			// While text is selected the start offset is not reset, so the selection is not
			// scrolled away on resize.
			if(docView.getSelectionLength() == 0) {
				int startOffset = getCurrentPosition();
				docView.setStartOffset(startOffset, false);
			}

			w -= getPaddingLeft() + getPaddingRight();
			h -= getPaddingTop() + getPaddingBottom();

			docView.setOrigin(getPaddingLeft(), getPaddingTop());
			// The view size is set first in screen pixels, then again in document units at the
			// current zoom.
			docView.setViewSize(w, h, true);
			w = (int) (w / scale + 0.5);
			h = (int) (h / scale + 0.5);
			docView.setViewSize(w, h, false);

			float x = docView.getOffsetX(); 
			float y = docView.getOffsetY();
			scrollTo((int) (x * scale + 0.5), (int) (y * scale + 0.5));

			postInvalidate();
		}
	}

	/**
	 * Lets a parent ScrollView intercept touches only while the view is not
	 * zoomed, then passes the event to the scale and gesture detectors.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The grandparent ScrollView may intercept vertical drags only at scale 1; when zoomed
		// this view handles its own panning.
		if(getParent().getParent() instanceof ScrollView)
			((ScrollView) (getParent().getParent())).requestDisallowInterceptTouchEvent(scale > 1);

		if(e.getAction() == MotionEvent.ACTION_DOWN) {
			requestFocus();
		}

		boolean result = true;
		// The scale detector gets the event first; the gesture detector only sees events it did
		// not consume.
		if(scaleDetector == null || !scaleDetector.onTouchEvent(e)) {
			if(gestureDetector.onTouchEvent(e) == false) {
				result = super.onTouchEvent(e);
			}
		}
		return result;
	}

	@Override
	public void scrollBy(int x, int y) {
		// Relative scroll starts from the offset derived from the document view rather than
		// getScrollX.
		int my_x = computeHorizontalScrollOffset();
		int my_y = computeVerticalScrollOffset();

		my_x += x;
		my_y += y;

		// scrollTo keeps the position within range
		scrollTo(my_x, my_y);
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// Clamps to the far edge first and then to 0, so content smaller than the view is pinned
		// at 0.
		if(x + computeHorizontalScrollExtent() > computeHorizontalScrollRange()) {
			x = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		}

		if(x < 0)
			x = 0;

		if(y + computeVerticalScrollExtent() > computeVerticalScrollRange()) {
			y = computeVerticalScrollRange() - computeVerticalScrollExtent();
		}

		if(y < 0)
			y = 0;

		// onScrollChanged is called even when the position is unchanged so the document view
		// offsets are kept in step.
		if(x != getScrollX() || y != getScrollY())
			super.scrollTo(x, y);
		else
			// Report the state of the scroll bars in all cases
			onScrollChanged(x, y, x, y);
	}

	/**
	 * Sets the document of the view
	 */
	public void setDocument(Node document) {
		this.document = document;

		scroller.forceFinished(true);
		docView.setDocument(document);
		// A new document always starts at scale 1, scrolled to the top left.
		zoomAt(1, 0, 0);

		scrollTo(0, 0);
		postInvalidate();
	}

	public void setGraphicContext(TextRenderer graphicContext) {
		this.graphicContext = graphicContext;
	}

	public interface ImageDrawer {
		void drawImage(Canvas c, Paint p, int x, int y, Dimensioned image);
	}

	/**
	 * Allows to specify a class that draws an image and does any image specific
	 * modifications.
	 * 
	 * @param drawer
	 *            the image drawer
	 */
	public void setImageDrawer(ImageDrawer drawer) {
		graphicContext.setImageDrawer(drawer);
	}

	/**
	 * Sets the loader used by the document view to load images.
	 * 
	 * @param imageLoader
	 *            the image loader
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.docView.setImageLoader(imageLoader);
	}

	/**
	 * Sets the a link listener. onLinkSelected event of that class will be
	 * fired on link select
	 */
	public void setOnLinkListener(LinkListener handler) {
		linkListener = handler;
	}

	/**
	 * Sets the text size at the control from a size name or a level from "0"
	 * to "6".
	 * 
	 * @param size
	 *            the size name or level
	 */
	public void setTextSize(String size) {
		float fontSize;

		// Unknown names or levels throw, so callers must pass only the listed values.
		if("small".equals(size))
			fontSize = 0.8f;
		else if("large".equals(size))
			fontSize = 1.4f;
		else if("normal".equals(size))
			fontSize = 1.0f;
		else if("0".equals(size))
			fontSize = 0.4f;
		else if("1".equals(size))
			fontSize = 0.6f;
		else if("2".equals(size))
			fontSize = 0.8f;
		else if("3".equals(size))
			fontSize = 1.0f;
		else if("4".equals(size))
			fontSize = 1.2f;
		else if("5".equals(size))
			fontSize = 1.4f;
		else if("6".equals(size))
			fontSize = 2.0f;
		else
			throw new RuntimeException("Unsuported text size");
		
		// apply the system font scale
		fontSize *= getResources().getConfiguration().fontScale;
		// Returns early when the effective size is unchanged, avoiding a relayout and zoom reset.
		if(graphicContext.getFontScale() == fontSize)
			return;
		graphicContext.setFontScale(fontSize);

		// A text size change resets zoom to 1 before relayout.
		scale = 1;
		this.graphicContext.setZoom(scale);

		if(docView.getSelectionLength() == 0) {
			int offset = getCurrentPosition();
			docView.setStartOffset(offset, false);
		}
		docView.reset();
	}

	/**
	 * Enables/disables zoom control. Pinch zoom is used on SDK 5 and later,
	 * zoom buttons on older versions.
	 * @param enable true to enable zoom, false to disable it
	 */
	public void setZoomEnabled(boolean enable) {
		if(enable) {
			if(scaleDetector == null) {
				// SDK 5 and later use pinch zoom; zoom buttons are created only on older versions.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					scaleDetector = new ScaleDetector();
					ScaleDetector.ScaleListener sl = new ScaleDetector.ScaleListener() {
						float startScale;

						@Override
						public void onScale(ScaleDetector s) {
							float scale = startScale * s.getScaleFactor();
							zoomAt(scale, s.getFocus().x, s.getFocus().y);
						}

						@Override
						public void onScaleBegin(ScaleDetector s) {
							// Pinch factors are applied to the scale at gesture start, not
							// compounded per event.
							startScale = scale;
						}

						@Override
						public void onScaleEnd(ScaleDetector s) {
						}
					};

					scaleDetector.setScaleListener(sl);
				} else if(zoomButtons == null) {
					ZoomButtonsController.OnZoomListener zl = new ZoomButtonsController.OnZoomListener() {

						@Override
						public void onVisibilityChanged(boolean visible) {
						}

						@Override
						public void onZoom(boolean zoomIn) {
							float scale = ArticleView.this.scale;
							// The zoomIn branch grows the scale by a quarter and the other shrinks
							// it by a fifth; 1 becomes 1.25 and 1.25 becomes 1.0.
							if(zoomIn)
								scale += scale / 4;
							else
								scale -= scale / 5;

							zoomAt(scale, getWidth()/2, getHeight()/2);
							zoomButtons.setZoomOutEnabled(computeHorizontalScrollRange() > computeHorizontalScrollExtent());
							// Zoom in is disabled at 3, the upper clamp in zoomAt.
							zoomButtons.setZoomInEnabled(ArticleView.this.scale < 3);
						}
					};

					zoomButtons = new ZoomButtonsController(this);
					zoomButtons.setOnZoomListener(zl);
				}
			}
		} else {
			if(zoomButtons != null)
				zoomButtons.setVisible(false);
			zoomButtons = null;
			scaleDetector = null;
		}
	}
}
