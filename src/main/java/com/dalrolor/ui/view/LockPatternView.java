/*
 * Draws a 3x3 grid of dots and turns a drag across them into an ordered list of cells. Touch
 * events test the finger against each dot circle, and addCell appends new cells to pattern while
 * marking them in drawn, which onDraw reads to colour the dots; a straight jump over a dot adds
 * that dot too. Listeners receive copies of the pattern when a drag starts, grows and lifts, and a
 * clear on each new touch or cancel. Cells are interned in one static table, and the static
 * helpers convert patterns to and from digit text.
 */
package com.dalrolor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture lock. The user drags over the dots; the dots touched, in order, form the pattern,
 * which is reported to an OnPatternListener while drawing and when the finger lifts. A pattern is
 * stored as text through patternToString / stringToPattern.
 */
public class LockPatternView extends View {

    /**
     * Grid side; a pattern holds at most SIZE * SIZE = 9 cells, because each cell is added once.
     */
    private static final int SIZE = 3;
    private static final int COLOR_NORMAL = 0xFFCCCCCC;
    private static final int COLOR_CORRECT = 0xFF3DA9F5;
    private static final int COLOR_WRONG = 0xFFFF6D5E;

    /**
     * One dot of the grid. Cells are shared instances, one per position, so patterns compare with
     * equals as lists of cells.
     */
    public static final class Cell {
        /**
         * Filled once when the class loads; Cell.of hands out only these, so a given row and
         * column always map to the same object.
         */
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int i = 0; i < SIZE; i++) {
                for (int j = 0; j < SIZE; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        final int row;
        final int column;

        /**
         * Private, so the table entries are the only cells that exist.
         */
        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /**
         * Row and column must be 0 to 2; other values make the table lookup throw
         * ArrayIndexOutOfBoundsException.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /**
     * Correct and Animate draw the pattern in the normal colour, Wrong in red.
     */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternProgress(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> pattern = new ArrayList<Cell>(SIZE * SIZE);
    /**
     * Mirrors which cells are in pattern, giving addCell constant-time repeat checks and telling
     * onDraw which dots to mark.
     */
    private final boolean[][] drawn = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    /**
     * True from the first dot hit until the finger lifts; while true, onDraw extends the line to
     * the finger.
     */
    private boolean inProgress = false;
    /**
     * Last finger position, used as the end of that trailing line.
     */
    private float touchX = -1;
    private float touchY = -1;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotPaint.setStrokeWidth(2 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        // The mode lasts until the next touch or clearPattern, since resetPattern sets it back to
        // Correct.
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        resetPattern();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        // While input is disabled, onTouchEvent returns false and leaves the current pattern as it
        // is.
        inputEnabled = false;
    }

    /**
     * Each cell becomes one digit, row * 3 + column: the top row left to right is "012".
     */
    public static String patternToString(List<Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            // For example, cells (0,0), (1,1) and (2,2) give the digits 0, 4 and 8, so "048".
            sb.append((char) ('0' + cell.row * SIZE + cell.column));
        }
        return sb.toString();
    }

    /**
     * Reverse of patternToString; null gives an empty pattern. Characters that are not digits 0-8
     * are skipped.
     */
    public static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<Cell>();
        if (string == null) {
            return result;
        }
        for (int i = 0; i < string.length(); i++) {
            // For example, "048" gives (0,0), (1,1) and (2,2), and in "0a9" only the 0 is kept.
            // Repeated digits are not filtered, so "00" gives the same cell twice.
            int index = string.charAt(i) - '0';
            if (index >= 0 && index < SIZE * SIZE) {
                result.add(Cell.of(index / SIZE, index % SIZE));
            }
        }
        return result;
    }

    private void resetPattern() {
        pattern.clear();
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                drawn[i][j] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    private float cellWidth() {
        // Splits the content width in three: 300 px with no padding gives 100 px cells, so
        // centerX(1) = 150 and dotRadius is 30.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    private float dotRadius() {
        return Math.min(cellWidth(), cellHeight()) * 0.3f;
    }

    /**
     * The cell whose dot circle contains the point, or null.
     */
    private Cell hitCell(float x, float y) {
        // Compares squared distances, so no square root is needed; points between dots hit
        // nothing.
        float radius = dotRadius();
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    /**
     * Adds the cell if new. A cell passed over on the straight line from the last one (e.g. the
     * centre between two corners) is added first, so no dot can be skipped.
     */
    private boolean addCell(Cell cell) {
        if (cell == null || drawn[cell.row][cell.column]) {
            return false;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // A middle dot exists only when both deltas are 0 or ±2: (0,0) to (0,2) adds (0,1),
            // and (0,0) to (2,2) adds (1,1). A move such as (0,0) to (1,2) passes no dot centre
            // and adds nothing.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
                // A middle dot that is already drawn is not repeated, and only the target is
                // added.
                if (!drawn[middle.row][middle.column]) {
                    drawn[middle.row][middle.column] = true;
                    pattern.add(middle);
                }
            }
        }
        drawn[cell.row][cell.column] = true;
        pattern.add(cell);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every touch starts a new pattern, even one that misses all the dots.
                resetPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                touchX = x;
                touchY = y;
                if (addCell(hitCell(x, y))) {
                    inProgress = true;
                    if (listener != null) {
                        listener.onPatternStart();
                        listener.onPatternProgress(new ArrayList<Cell>(pattern));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                touchX = x;
                touchY = y;
                // Captured before addCell so that onPatternStart fires once when a drag that began
                // between dots reaches its first dot.
                boolean wasEmpty = pattern.isEmpty();
                if (addCell(hitCell(x, y))) {
                    inProgress = true;
                    if (listener != null) {
                        if (wasEmpty) {
                            listener.onPatternStart();
                        }
                        // Listeners get copies, so keeping or changing a list they receive does
                        // not touch the live pattern.
                        listener.onPatternProgress(new ArrayList<Cell>(pattern));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The pattern stays drawn after the lift; only the trailing segment to the finger
                // goes away.
                inProgress = false;
                // A drag that reached no dot reports nothing.
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<Cell>(pattern));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the pattern and reports a clear rather than a
                // detection.
                resetPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int activeColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        float radius = dotRadius();

        // Lines are drawn before the dots, so each dot's white fill covers the line ends at its
        // centre.
        if (!pattern.isEmpty()) {
            path.reset();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (inProgress) {
                path.lineTo(touchX, touchY);
            }
            linePaint.setColor(activeColor);
            canvas.drawPath(path, linePaint);
        }

        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float cx = centerX(column);
                float cy = centerY(row);
                boolean selected = drawn[row][column];
                dotPaint.setStyle(Paint.Style.FILL);
                dotPaint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy, radius, dotPaint);
                dotPaint.setStyle(Paint.Style.STROKE);
                // Untouched dots get a grey ring and touched ones the mode colour. Touched dots
                // also get a filled centre a third of the radius, drawn in the colour still set on
                // dotPaint.
                dotPaint.setColor(selected ? activeColor : COLOR_NORMAL);
                canvas.drawCircle(cx, cy, radius, dotPaint);
                if (selected) {
                    dotPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, radius / 3f, dotPaint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: the smaller of the offered sizes on both sides.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // For example, an offer of 400 by 600 gives 400 by 400.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }
}
