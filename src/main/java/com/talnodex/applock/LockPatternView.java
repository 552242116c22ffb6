/*
 * Turns touches on a view split into a 3x3 grid into an ordered list of cells, and draws that
 * list. onTouchEvent feeds points to addCellAt, which grows the shared pattern list and drawn
 * table and reports each new cell to the listener. onDraw reads the same two structures, with
 * displayMode and stealth mode, to paint lines and dots. A press starts a fresh pattern, lifting
 * the finger reports the pattern, and a cancel wipes it. The owner sets the display mode after
 * judging a pattern, and calls clearPattern to reset.
 */
package com.talnodex.applock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// A 3x3 grid of cells that a finger joins into a pattern
public class LockPatternView extends View {

	/**
	 * Rows and columns run from 0 to 2, and PatternHasher turns a cell into row * 3 + column, so
	 * cell (1, 2) becomes 5.
	 */
	public static class Cell {
		public final int row;
		public final int column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}

	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStarted();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern, MotionEvent event);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener listener;
	private final List<Cell> pattern = new ArrayList<Cell>();
	/**
	 * Mirrors the pattern list as a lookup, so a cell joins at most once per pattern; clearPattern
	 * replaces the array instead of wiping it.
	 */
	private boolean[][] drawn = new boolean[3][3];
	/**
	 * Left package-visible so the tests can read it; clearPattern puts it back to Correct.
	 */
	DisplayMode displayMode = DisplayMode.Correct;
	private boolean inStealthMode = false;
	private boolean tactileFeedbackEnabled = true;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setTactileFeedbackEnabled(boolean enabled) {
		tactileFeedbackEnabled = enabled;
	}

	public void setInStealthMode(boolean inStealthMode) {
		this.inStealthMode = inStealthMode;
		invalidate();
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		drawn = new boolean[3][3];
		displayMode = DisplayMode.Correct;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			if (listener != null) {
				listener.onPatternStarted();
			}
			addCellAt(event.getX(), event.getY(), event);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Batched move samples are replayed oldest first, so a fast swipe across a middle cell
			// still adds that cell before the current point.
			for (int i = 0; i < event.getHistorySize(); i++) {
				addCellAt(event.getHistoricalX(i), event.getHistoricalY(i), event);
			}
			addCellAt(event.getX(), event.getY(), event);
			return true;
		case MotionEvent.ACTION_UP:
			// A lift with no cell hit reports nothing, so the listener never gets an empty
			// pattern; the list it gets is the live one, which the next press clears.
			if (listener != null && !pattern.isEmpty()) {
				listener.onPatternDetected(pattern);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (listener != null) {
				listener.onPatternCleared();
			}
			return true;
		}
		return false;
	}

	// Adds the cell whose centre the finger is near, if not in the pattern yet
	private void addCellAt(float x, float y, MotionEvent event) {
		float width = getWidth() / 3f, height = getHeight() / 3f;
		int column = (int) (x / width), row = (int) (y / height);
		// Negative points are rejected before indexing because casting -0.5 to int gives 0; a row
		// or column above 2 means the point is past the right or bottom edge.
		if (x < 0 || y < 0 || row > 2 || column > 2 || drawn[row][column]) {
			return;
		}
		// A point counts only within a third of the smaller cell side from the cell centre. In a
		// 300x300 view each cell is 100 wide and the reach is 33.3, so (120, 150) is 30 off the
		// centre of (1, 1) and hits it, while (110, 150) is 40 off and misses.
		float dx = x - (column + 0.5f) * width, dy = y - (row + 0.5f) * height;
		float reach = Math.min(width, height) / 3;
		if (dx * dx + dy * dy > reach * reach) {
			return;
		}
		drawn[row][column] = true;
		pattern.add(new Cell(row, column));
		if (tactileFeedbackEnabled) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		if (listener != null) {
			// The listener gets the live list and the event that caused the hit, which for a
			// historical sample is the whole batched event.
			listener.onPatternCellAdded(pattern, event);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() / 3f, height = getHeight() / 3f;
		// The dot radius is a sixth of the smaller cell side, which is half the hit reach, and
		// lines are drawn half as thick as the radius.
		float radius = Math.min(width, height) / 6;
		// In stealth mode only a wrong pattern is shown
		boolean showPattern = !inStealthMode || displayMode == DisplayMode.Wrong;
		int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.GREEN;
		paint.setStrokeWidth(radius / 2);
		paint.setColor(color);
		// Only consecutive cells are joined, so a one-cell pattern draws no line; when the pattern
		// is hidden, the loop condition skips every line.
		for (int i = 1; showPattern && i < pattern.size(); i++) {
			Cell from = pattern.get(i - 1), to = pattern.get(i);
			canvas.drawLine((from.column + 0.5f) * width, (from.row + 0.5f) * height,
					(to.column + 0.5f) * width, (to.row + 0.5f) * height, paint);
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				// Dots are drawn after the lines so they sit on top; unchosen dots, and every dot
				// when the pattern is hidden, are white.
				paint.setColor(showPattern && drawn[row][column] ? color : Color.WHITE);
				canvas.drawCircle((column + 0.5f) * width, (row + 0.5f) * height, radius, paint);
			}
		}
	}
}
