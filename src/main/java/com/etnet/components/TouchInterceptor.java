/*
 * Lets a ListView reorder rows by dragging. onInterceptTouchEvent claims a press that lands on a
 * row's visible drag_icon and stores that row in dragFrom; onTouchEvent then consumes every event
 * until the finger lifts. On release it reports the start row and the row under the finger to the
 * DropListener. The list moves no rows itself, so the listener must reorder the data. Without a
 * listener, touches behave as in a plain ListView.
 */
package com.etnet.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.telvezo.ssplus.android.R;

/**
 * A list whose rows are dragged by their visible drag icon; on release the drop listener gets
 * the row's index and the index of the row it was dropped on.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	/**
	 * The row under the press that started a drag, or INVALID_POSITION when no drag is under way.
	 */
	private int dragFrom = INVALID_POSITION;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// pointToPosition gives an adapter position, but getChildAt takes an index among the
			// visible children, hence the first visible position is subtracted.
			View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			View drag = row == null ? null : row.findViewById(R.id.drag_icon);
			// Only the icon's horizontal span, from getLeft to getRight, is tested against the
			// press.
			if (drag != null && drag.getVisibility() == VISIBLE
					&& ev.getX() >= drag.getLeft() && ev.getX() <= drag.getRight()) {
				dragFrom = position;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		// dragFrom is reset on both up and cancel, so the next touch starts fresh; a cancel ends
		// the drag without a drop. Releasing off any row, e.g. below the last one, drops onto the
		// last row (getCount() - 1).
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			if (action == MotionEvent.ACTION_UP) {
				dropListener.drop(from, to == INVALID_POSITION ? getCount() - 1 : to);
			}
		}
		return true;
	}
}
