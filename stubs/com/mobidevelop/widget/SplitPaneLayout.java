/*
 * Stand-in for the outside split-pane widget (com.mobidevelop.widget), which no registry serves
 * with these members: only what TreeNote calls, written for this project. Its attributes are the
 * ones R.styleable.SplitPaneLayout declares in the app's resources.
 */
package com.mobidevelop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.qualefen.noname.treenote.R;

/**
 * Two children side by side (horizontal) or one over the other (vertical) with a splitter between
 * them that can be dragged. The position is the main child's share of the room, from 0 to 1. The
 * other child can be minimised, so that the main child takes all the room, and brought back at
 * its old share.
 */
public class SplitPaneLayout extends ViewGroup {
	private static final int HORIZONTAL = 0;
	private static final int SECONDARY = 1;

	private final int mOrientation;
	private final boolean mMainIsSecond;
	private final int mSplitterSize;
	private float mPosition;
	private boolean mMinimized = false;
	private boolean mDragging = false;

	public SplitPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SplitPaneLayout);
		mOrientation = a.getInt(R.styleable.SplitPaneLayout_orientation, HORIZONTAL);
		mPosition = a.getFloat(R.styleable.SplitPaneLayout_splitterPosition, 0.5f);
		mMainIsSecond = a.getInt(R.styleable.SplitPaneLayout_mainView, 0) == SECONDARY;
		a.recycle();
		mSplitterSize = (int) (8 * getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	public float getSplitterPositionPercent() {
		return mPosition;
	}

	public void setSplitterPositionPercent(float position) {
		mPosition = Math.max(0, Math.min(1, position));
		requestLayout();
	}

	public boolean isSubViewMinimized() {
		return mMinimized;
	}

	/**
	 * Minimises the other child, or brings it back.
	 */
	public void toggleSubView() {
		mMinimized = !mMinimized;
		getChildAt(mMainIsSecond ? 0 : 1).setVisibility(mMinimized ? View.GONE : View.VISIBLE);
		requestLayout();
	}

	private boolean isHorizontal() {
		return mOrientation == HORIZONTAL;
	}

	/**
	 * The first child's length along the split.
	 */
	private int firstLength(int room) {
		if (mMinimized) {
			return mMainIsSecond ? 0 : room;
		}
		int main = Math.round((room - mSplitterSize) * mPosition);
		return mMainIsSecond ? room - mSplitterSize - main : main;
	}

	/**
	 * The splitter's thickness; a minimised pane has none.
	 */
	private int gap() {
		return mMinimized ? 0 : mSplitterSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int room = isHorizontal() ? width : height;
		int first = firstLength(room);
		int second = Math.max(0, room - first - gap());
		measureChild(getChildAt(0), first, width, height);
		measureChild(getChildAt(1), second, width, height);
	}

	private void measureChild(View child, int length, int width, int height) {
		if (child.getVisibility() != View.GONE) {
			child.measure(
					MeasureSpec.makeMeasureSpec(isHorizontal() ? length : width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(isHorizontal() ? height : length, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int first = firstLength(isHorizontal() ? r - l : b - t);
		View a = getChildAt(0);
		View c = getChildAt(1);
		if (isHorizontal()) {
			a.layout(0, 0, first, b - t);
			c.layout(first + gap(), 0, r - l, b - t);
		} else {
			a.layout(0, 0, r - l, first);
			c.layout(0, first + gap(), r - l, b - t);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mMinimized) {
			int first = firstLength(isHorizontal() ? getWidth() : getHeight());
			canvas.save();
			if (isHorizontal()) {
				canvas.clipRect(first, 0, first + mSplitterSize, getHeight());
			} else {
				canvas.clipRect(0, first, getWidth(), first + mSplitterSize);
			}
			canvas.drawColor(mDragging ? Color.LTGRAY : Color.GRAY);
			canvas.restore();
		}
	}

	/**
	 * A press on the splitter starts a drag; the main child's share follows the finger.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMinimized) {
			return false;
		}
		float at = isHorizontal() ? event.getX() : event.getY();
		int room = isHorizontal() ? getWidth() : getHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int first = firstLength(room);
			mDragging = at >= first && at <= first + mSplitterSize;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				float share = (at - mSplitterSize / 2f) / (room - mSplitterSize);
				setSplitterPositionPercent(mMainIsSecond ? 1 - share : share);
			}
			break;
		default:
			mDragging = false;
			break;
		}
		invalidate();
		return mDragging;
	}
}
