/*
 * Sets a stock horizontal SeekBar on its side. Measuring swaps the sizes, drawing is rotated, and
 * touches are mapped from height to progress by hand. putValue is how the cursor watcher moves the
 * thumb. Touches report to the stored listener because super's touch handling is never called.
 */
package jp.qualefen.noname.treenote;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A vertical seek bar with 0 at the top and the maximum at the bottom. As the content pane's
 * callback it shows where the cursor is; a drag on it reaches the listener with fromUser true.
 */
class VerticalSeekBar_Reverse extends SeekBar implements EditTextCursorWatcher.Callback {
	/**
	 * Kept for onTouchEvent, which does not call super's touch code and so must notify by itself.
	 */
	private OnSeekBarChangeListener mListener = null;

	public VerticalSeekBar_Reverse(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	public void putValue(int percent) {
		setProgress(percent);
	}

	// The bar is drawn and measured as a horizontal one turned a quarter clockwise.
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width and height specs are swapped so the horizontal bar measures along the view's
		// height. The result is then swapped back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(90);
		// Brings the drawing back inside the view after the turn, so progress grows downward from
		// the top.
		canvas.translate(0, -getWidth());
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// moves the thumb along the turned bar
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Progress is the touch's share of the height. E.g. with max 100, a touch 80 % of the
			// way down gives 80. Points past the ends are left for setProgress to clamp.
			setProgress((int) (getMax() * event.getY() / getHeight()));
			if (mListener != null) {
				mListener.onProgressChanged(this, getProgress(), true);
			}
			break;
		}
		// Every event is consumed while the bar is enabled, so the rest of the gesture keeps
		// coming here.
		return true;
	}
}
