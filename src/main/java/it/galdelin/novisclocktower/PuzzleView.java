package it.galdelin.novisclocktower;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.screens.PuzzleBoard;

/**
 * View showing the slide puzzle: the bitmap cut into the board's tiles, drawn in the board's
 * order with the blank tile left empty. A tap on a tile in the blank's row or column slides it,
 * together with the tiles between, toward the blank.
 */
public class PuzzleView extends View {

	/**
	 * Whether tile numbers are drawn over the tiles: the puzzle shows the picture alone.
	 */
	public enum ShowNumbersMode {
		NONE
	}

	private final SlidePuzzleMain activity;
	private final PuzzleBoard puzzle;
	private Bitmap bitmap;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint linePaint = new Paint();
	private final RectF boardRect = new RectF();
	private final RectF tileRect = new RectF();
	private final Rect sourceRect = new Rect();

	public PuzzleView(SlidePuzzleMain activity, PuzzleBoard puzzle) {
		super(activity);
		this.activity = activity;
		this.puzzle = puzzle;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.BLACK);
		// A long press opens the activity's context menu (see onCreateContextMenu there).
		activity.registerForContextMenu(this);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public ShowNumbersMode getShowNumbers() {
		return ShowNumbersMode.NONE;
	}

	/**
	 * Width the puzzle can be shown at: the view's width, or the display's before layout.
	 */
	public int getTargetWidth() {
		int width = getWidth();
		return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Height the puzzle can be shown at: the view's height, or the display's before layout.
	 */
	public int getTargetHeight() {
		int height = getHeight();
		return height > 0 ? height : getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Set boardRect to the largest area of the view with the bitmap's aspect ratio (square
	 * tiles when there is no bitmap), centred.
	 */
	private void updateBoardRect() {
		float aspectRatio = bitmap == null
			? (float)puzzle.getWidth() / (float)puzzle.getHeight()
			: (float)bitmap.getWidth() / (float)bitmap.getHeight();
		float width = getWidth();
		float height = width / aspectRatio;
		if (height > getHeight()) {
			height = getHeight();
			width = height * aspectRatio;
		}
		float left = (getWidth() - width) / 2.0f;
		float top = (getHeight() - height) / 2.0f;
		boardRect.set(left, top, left + width, top + height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateBoardRect();
		int[] tiles = puzzle.getTiles();
		int columns = puzzle.getWidth();
		int rows = puzzle.getHeight();
		float tileWidth = boardRect.width() / columns;
		float tileHeight = boardRect.height() / rows;
		// The tile numbered tiles.length - 1 is the blank.
		int blank = tiles.length - 1;
		for (int i = 0; i < tiles.length; i++) {
			int tile = tiles[i];
			if (tile == blank)
				continue;
			float left = boardRect.left + puzzle.columnOf(i) * tileWidth;
			float top = boardRect.top + puzzle.rowOf(i) * tileHeight;
			tileRect.set(left, top, left + tileWidth, top + tileHeight);
			if (bitmap != null) {
				// The tile's home cell in the bitmap.
				int column = puzzle.columnOf(tile);
				int row = puzzle.rowOf(tile);
				sourceRect.set(column * bitmap.getWidth() / columns, row * bitmap.getHeight() / rows,
							   (column + 1) * bitmap.getWidth() / columns,
							   (row + 1) * bitmap.getHeight() / rows);
				canvas.drawBitmap(bitmap, sourceRect, tileRect, bitmapPaint);
			}
			canvas.drawRect(tileRect, linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap slides on release; a press held long enough for the context menu does not.
		if (event.getActionMasked() == MotionEvent.ACTION_UP
			&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout())
			slideTileAt(event.getX(), event.getY());
		// The superclass detects the long press that opens the context menu.
		super.onTouchEvent(event);
		return true;
	}

	/**
	 * Slide the tile at the given view coordinates, and the tiles between it and the blank,
	 * if it is in the blank's row or column. One sound (and move) per slide.
	 */
	private void slideTileAt(float x, float y) {
		updateBoardRect();
		if (!boardRect.contains(x, y))
			return;
		int columns = puzzle.getWidth();
		int rows = puzzle.getHeight();
		int column = Math.min((int)((x - boardRect.left) * columns / boardRect.width()), columns - 1);
		int row = Math.min((int)((y - boardRect.top) * rows / boardRect.height()), rows - 1);
		int tileIndex = row * columns + column;
		int blankIndex = puzzle.getBlankIndex();
		// directionTo gives DIR_DOWN for the blank itself, so it is excluded first.
		if (tileIndex == blankIndex)
			return;
		int direction = puzzle.directionTo(tileIndex);
		if (direction < 0)
			return;
		// The tile shares the blank's row or column, so one of the two terms is 0.
		int moves = Math.abs(puzzle.rowOf(tileIndex) - puzzle.rowOf(blankIndex))
			+ Math.abs(puzzle.columnOf(tileIndex) - puzzle.columnOf(blankIndex));
		puzzle.slide(direction, moves);
		invalidate();
		// playSlideSound also counts the move and shows the count.
		activity.playSlideSound();
		if (puzzle.isSolved())
			activity.celebrate();
	}
}
