/*
 * Lays out child elements and components in a grid of rows and columns inside a panel, with
 * leading columns and rows frozen in place and the rest scrolled by whole-cell offsets. Children
 * passed to addElement or addComponent go into the current Row as cells rather than straight into
 * the panel. layoutCells then decides which cells fit in the panel's box for the current scroll
 * offsets, attaches only those to the underlying UIPanel and detaches the rest. The private
 * UITableLayout drives this: its size pass sets each row's height from its tallest clamped cell,
 * and its position pass runs layoutCells before repositioning the scroll bars, whose handle
 * providers read the maxScrollX and maxScrollY values layoutCells leaves behind. Arrow clicks,
 * track clicks and drags, wheel scrolls and touch drags all end in scrollX or scrollY, which clamp
 * the offset and rerun both passes, while selections and swipes on a shown cell go to a
 * CellSelectionListener by row and cell index.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.MultiplierDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.ui.layout.UILayout;
import com.jalrilin.photon.ui.scrollbar.UIScrollBarTheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class UITablePanel extends UIPanel {

    /**
     * Where the vertical scroll bar sits; layoutCells and createScrollBars only test for
     * SCROLL_POSITION_END, so any other value lays out as the start position.
     */
    public static final int SCROLL_POSITION_START = 0;
    public static final int SCROLL_POSITION_END = 1;

    /**
     * Column justification values read by layoutCells; a value matching none of these leaves the
     * cell at the column's left edge, as LEFT does.
     */
    public static final int CELL_JUSTIFICATION_LEFT = 0;
    public static final int CELL_JUSTIFICATION_CENTER = 1;
    public static final int CELL_JUSTIFICATION_RIGHT = 2;

    /**
     * Vertical placement of a cell inside its row slot; an unmatched value puts the cell at the
     * slot's bottom, as BOTTOM does.
     */
    public static final int CELL_ALIGNMENT_TOP = 0;
    public static final int CELL_ALIGNMENT_CENTER = 1;
    public static final int CELL_ALIGNMENT_BOTTOM = 2;

    /**
     * Receives hits on laid-out cells. row is the index in the table's row list and column the
     * index in that row's cell list, both counted from the first entry, not from the first one
     * scrolled into view.
     */
    public interface CellSelectionListener {

        public abstract void cellSelected(int row, int column);
        public abstract void cellSwiped(int row, int column, Vector2f position, Vector2f drag);
    }
    
    /**
     * Holds one table row's cells in column order; a cell's index in the list is the column it is
     * laid out in. Rows are created only through addRow, insertRow or the addElement and
     * addComponent overrides, so each is placed in the enclosing panel's rows list.
     */
    public class Row {
        
        /**
         * Wraps a child so layout can treat elements and components alike. visible holds the
         * result of the last layoutCells pass, while each subclass's inView flag tracks whether
         * the child is actually attached to the panel; the two can differ until layoutCells
         * reaches its attach loop.
         */
        private abstract class Cell {

            private Dimensional dimensional;
            private boolean visible;

            protected Cell(Dimensional dimensional) {
                this.dimensional = dimensional;
                this.visible = false;
            }

            public Dimensional getDimensional() {
                return dimensional;
            }

            public void setDimensional(Dimensional dimensional) {
                this.dimensional = dimensional;
            }

            public boolean isVisible() {
                return visible;
            }

            public void setVisible(boolean visible) {
                this.visible = visible;
            }

            protected abstract void recalculateSize(View view) throws Exception;

            protected abstract void recalculatePosition(View view) throws Exception;

            protected abstract void onRegisterInView();

            protected abstract void onDeregisterFromView();

            protected abstract boolean containsPoint(Vector2f point);
        }

        private class ElementCell extends Cell {

            private Element element;
            /**
             * True while the element is attached to the underlying panel; the guards below use it
             * so repeated layout passes don't add or remove the element twice through this cell.
             */
            private boolean inView;

            protected ElementCell(Element element) {
                super(element);
                this.element = element;
            }

            @Override
            protected boolean containsPoint(Vector2f point) {
                // A cell that isn't attached can't be hit, so selection and swipe tests only find
                // cells the last layout put on screen.
                return inView && element.containsPoint(point);
            }

            /**
             * Element cells leave size and position work to the element's own recalculate methods;
             * the view argument isn't used.
             */
            @Override
            protected void recalculateSize(View view) throws Exception {
                element.recalculateSize();
            }

            @Override
            protected void recalculatePosition(View view) throws Exception {
                element.recalculatePosition();
            }

            @Override
            protected void onRegisterInView() {
                if (!inView) {
                    // Goes through UITablePanel.super because the table's own addElement would
                    // file the element into a row again instead of attaching it to the panel.
                    UITablePanel.super.addElement(element);
                    inView = true;
                }
            }

            @Override
            protected void onDeregisterFromView() {
                if (inView) {
                    UITablePanel.super.removeElement(element);
                    inView = false;
                }
            }
        }

        private class ComponentCell extends Cell {

            private UIComponent component;
            private boolean inView;

            protected ComponentCell(UIComponent component) {
                super(component);
                this.component = component;
            }

            @Override
            protected boolean containsPoint(Vector2f point) {
                return inView && component.containsPoint(point);
            }

            /**
             * Width and height are computed before the component's own size pass so that pass sees
             * current values, and again after it so dimensions depending on what the pass changed
             * are brought up to date.
             */
            @Override
            protected void recalculateSize(View view) throws Exception {
                component.getWidth().calculateValue(component);
                component.getHeight().calculateValue(component);
                component.onRecalculateSizes(view);
                component.getWidth().calculateValue(component);
                component.getHeight().calculateValue(component);
            }

            /**
             * Same before-and-after evaluation as recalculateSize, applied to x and y around the
             * component's position pass.
             */
            @Override
            protected void recalculatePosition(View view) throws Exception {
                component.getX().calculateValue(component);
                component.getY().calculateValue(component);
                component.onRecalculatePositions(view);
                component.getX().calculateValue(component);
                component.getY().calculateValue(component);
            }

            @Override
            protected void onRegisterInView() {
                if (!inView) {
                    // As with elements, UITablePanel.super bypasses the table's addComponent
                    // override, which would put the component back into a row.
                    UITablePanel.super.addComponent(component);
                    inView = true;
                }
            }

            @Override
            protected void onDeregisterFromView() {
                if (inView) {
                    UITablePanel.super.removeComponent(component);
                    inView = false;
                }
            }
        }
        
        private List<Cell> cells = new ArrayList<Cell>();
        /**
         * Height of the tallest cell after UITableLayout's size pass clamps each one; 0 until that
         * pass runs or when the row has no cells.
         */
        private float height = 0;

        protected Row() {
            // Do not construct a row directly
        }

        protected List<Cell> getCells() {
            return cells;
        }

        protected float getHeight() {
            return height;
        }

        protected void setHeight(float height) {
            this.height = height;
        }

        /**
         * Detaches every cell from the panel before dropping them, so no cleared child stays
         * attached; the row itself stays in the table.
         */
        public void clear() {
            for (Cell cell : cells) {
                cell.onDeregisterFromView();
            }
            cells.clear();
        }

        public void add(Element element) {
            cells.add(new ElementCell(element));
        }
        
        public void add(UIComponent component) {
            cells.add(new ComponentCell(component));
        }
        
        /**
         * Matches with equals on the wrapped child and stops at the first match. Removing from the
         * list inside the for-each is fine here only because the method returns right after,
         * before the iterator advances again.
         */
        public boolean removeCell(Dimensional dimensional) {
            for (Cell cell : cells) {
                if (cell.getDimensional().equals(dimensional)) {
                    cell.onDeregisterFromView();
                    cells.remove(cell);
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Detaches and re-attaches the matching cell's child when the last layout marked it
         * visible; the cell keeps its place in the row and its visible flag, and a child not found
         * in the row is ignored.
         */
        public void updateCell(Dimensional dimensional) {
            for (Cell cell : cells) {
                if (cell.getDimensional().equals(dimensional)) {
                    boolean wasVisible = cell.isVisible();
                    if (wasVisible) {
                        cell.onDeregisterFromView();
                    }
                    cell.setDimensional(dimensional);
                    if (wasVisible) {
                        cell.onRegisterInView();
                    }
                    return;
                }
            }
        }
        
        /**
         * Drops this row from the table and detaches its cells without a relayout; nothing else is
         * repositioned until the next layout pass, such as relayout.
         */
        public void remove() {
            rows.remove(this);
            // currentRow falls back to the last remaining row so later adds don't go to the
            // removed row; when no rows remain it becomes null and the next add creates a new row.
            currentRow = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            clear();
        }
    }

    /**
     * Per-column placement settings. One instance can be shared by many columns, since
     * setColumnStyle pads with the default style, so changing the default through its setters
     * affects every padded or unstyled column.
     */
    public static class ColumnStyle {

        private int cellJustification;
        private int cellAlignment;

        public ColumnStyle(int cellJustification, int cellAlignment) {
            this.cellJustification = cellJustification;
            this.cellAlignment = cellAlignment;
        }

        public int getCellJustification() {
            return cellJustification;
        }

        public int getCellAlignment() {
            return cellAlignment;
        }

        public void setCellJustification(int cellJustification) {
            this.cellJustification = cellJustification;
        }

        public void setCellAlignment(int cellAlignment) {
            this.cellAlignment = cellAlignment;
        }
    }
    
    /**
     * Optional; with null, selections and swipes on cells are still consumed but reported to no
     * one.
     */
    private CellSelectionListener cellSelectionListener;
    
    private UITableLayout layout = new UITableLayout();
    /**
     * Number of columns layoutCells walks; cells beyond this index in a row are never laid out and
     * stay detached.
     */
    private int totalColumns;
    /**
     * Leading columns and rows shown whatever the scroll offsets; scrolled columns and rows begin
     * after them.
     */
    private int frozenColumns;
    private int frozenRows;
    private List<Row> rows;
    private List<ColumnStyle> columnStyles;
    private ColumnStyle defaultColumnStyle;
    /**
     * Largest allowed scrollX and scrollY, set by each layoutCells pass from how many columns and
     * rows fit; the constructor's column value is replaced as soon as it runs layoutCells.
     */
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Number of non-frozen columns and rows skipped before the first scrolled one is shown.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Rows placed in the last column layoutCells examined; the touch drag handler divides the
     * panel height by it to get a row step.
     */
    private int displayedRows;
    private UIScrollBarTheme scrollBarTheme;
    private DimensionProvider minCellHeightProvider;
    private DimensionProvider maxCellHeightProvider;
    private DimensionProvider columnPaddingProvider;
    private DimensionProvider rowPaddingProvider;
    private DimensionProvider scrollBarThicknessProvider;
    private int scrollBarPosition;
    private Element vBackgroundScrollElement;
    private Element vUpScrollElement;
    private Element vDownScrollElement;
    private Element vHandleScrollElement;
    private Element hBackgroundScrollElement;
    private Element hLeftScrollElement;
    private Element hRightScrollElement;
    private Element hHandleScrollElement;
    private List<Element> hScrollElements;
    private List<Element> vScrollElements;
    private List<Element> scrollElements;
    /**
     * Row that addElement and addComponent append to: the row most recently added or inserted, or
     * the last row after Row.remove.
     */
    private Row currentRow;
    private View view;
    /**
     * Drag distance needed before a touch drag scrolls, and horizontal travel that cancels it; the
     * factor below is the row count scrolled per step.
     */
    private int touchDragScrollThreshold;
    private int touchDragScrollFactor;
    /**
     * Drag point at the last touch-drag scroll step, or null when the next step is measured from
     * the touch origin.
     */
    private Vector2f lastScrollMarker;
    /**
     * Touch origin seen on the previous drag event, used to tell that a new gesture has started.
     */
    private Vector2f lastScrollOrigin;
    private boolean debug;

    public UITablePanel(View view, int totalColumns, int frozenColumns, int frozenRows, UIScrollBarTheme scrollBarTheme, DimensionProvider minCellHeightProvider, DimensionProvider columnPaddingProvider, DimensionProvider rowPaddingProvider, DimensionProvider scrollBarThicknessProvider) {
        this(view, totalColumns, frozenColumns, frozenRows, scrollBarTheme, minCellHeightProvider, columnPaddingProvider, rowPaddingProvider, scrollBarThicknessProvider, SCROLL_POSITION_START);
    }

    public UITablePanel(View view, int totalColumns, int frozenColumns, int frozenRows, UIScrollBarTheme scrollBarTheme, DimensionProvider minCellHeightProvider, DimensionProvider columnPaddingProvider, DimensionProvider rowPaddingProvider, DimensionProvider scrollBarThicknessProvider, int scrollBarPosition) {
        this(view, totalColumns, frozenColumns, frozenRows, scrollBarTheme, minCellHeightProvider, columnPaddingProvider, rowPaddingProvider, scrollBarThicknessProvider, scrollBarPosition, 0, 0);
    }

    public UITablePanel(View view, int totalColumns, int frozenColumns, int frozenRows, UIScrollBarTheme scrollBarTheme, DimensionProvider minCellHeightProvider, DimensionProvider columnPaddingProvider, DimensionProvider rowPaddingProvider, DimensionProvider scrollBarThicknessProvider, int scrollBarPosition, int scrollX, int scrollY) {
        // Uses super because this class's setLayout ignores every call, keeping UITableLayout in
        // place.
        super.setLayout(layout);
        this.view = view;
        this.totalColumns = totalColumns;
        this.frozenColumns = frozenColumns;
        this.frozenRows = frozenRows;
        this.scrollBarTheme = scrollBarTheme;
        this.minCellHeightProvider = minCellHeightProvider;
        // Default upper bound for cell heights, derived from the view; setMaxCellHeightProvider
        // replaces it.
        this.maxCellHeightProvider = new FactorDimensionProvider(view, 3, 1, 0);
        this.columnPaddingProvider = columnPaddingProvider;
        this.rowPaddingProvider = rowPaddingProvider;
        this.scrollBarThicknessProvider = scrollBarThicknessProvider;
        this.scrollBarPosition = scrollBarPosition;
        this.rows = new ArrayList<Row>();
        this.columnStyles = new ArrayList<ColumnStyle>();
        this.defaultColumnStyle = new ColumnStyle(CELL_JUSTIFICATION_LEFT, CELL_ALIGNMENT_CENTER);
        this.maxScrollX = totalColumns - frozenColumns - 1;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.touchDragScrollThreshold = 25;
        this.touchDragScrollFactor = 1;
        // Scroll bars have to exist before layoutCells, which sets their visible angles through
        // the per-axis scroll element lists.
        createScrollBars();
        layoutCells();
    }

    public int getTouchDragScrollThreshold() {
        return touchDragScrollThreshold;
    }

    public void setTouchDragScrollThreshold(int touchDragScrollThreshold) {
        this.touchDragScrollThreshold = touchDragScrollThreshold;
    }

    public int getTouchDragScrollFactor() {
        return touchDragScrollFactor;
    }

    public void setTouchDragScrollFactor(int touchDragScrollFactor) {
        this.touchDragScrollFactor = touchDragScrollFactor;
    }
    
    public void enableDebug() {
        debug = true;
    }

    public ColumnStyle getDefaultColumnStyle() {
        return defaultColumnStyle;
    }

    /**
     * Pads the list with the shared default style up to the index, then stores the style; for an
     * empty list and column 3 it adds four defaults and replaces the fourth.
     */
    public void setColumnStyle(int column, ColumnStyle style) {
        while (columnStyles.size() <= column) {
            columnStyles.add(defaultColumnStyle);
        } columnStyles.set(column, style);
    }

    public void setMaxCellHeightProvider(DimensionProvider maxCellHeightProvider) {
        this.maxCellHeightProvider = maxCellHeightProvider;
    }

    public CellSelectionListener getCellSelectionListener() {
        return cellSelectionListener;
    }

    public void setCellSelectionListener(CellSelectionListener cellSelectionListener) {
        this.cellSelectionListener = cellSelectionListener;
    }
    
    /**
     * Reruns only the placement pass; row heights come from the size pass and aren't recomputed
     * here.
     */
    public void relayout() {
        layoutCells();
    }

    public int getTotalRows() {
        return rows.size();
    }

    /**
     * The new row becomes currentRow, so later addElement and addComponent calls fill it; nothing
     * is shown until a layout pass.
     */
    public Row addRow() {
        currentRow = new Row();
        rows.add(currentRow);
        return currentRow;
    }
    
    /**
     * Like addRow but at index, shifting later rows down; subsequent adds go to this row rather
     * than the last one, and an index outside 0..size throws from ArrayList.add.
     */
    public Row insertRow(int index) {
        currentRow = new Row();
        rows.add(index, currentRow);
        return currentRow;
    }
    
    /**
     * Files the element as the next cell of currentRow instead of attaching it to the panel,
     * creating the first row when none exists; layoutCells attaches it later if it fits.
     */
    @Override
    public void addElement(Element element) {
        if (currentRow == null) {
            currentRow = new Row();
            rows.add(currentRow);
        } currentRow.add(element);
    }

    @Override
    public void addComponent(UIComponent component) {
        if (currentRow == null) {
            currentRow = new Row();
            rows.add(currentRow);
        } currentRow.add(component);
    }

    /**
     * Removes the first cell, searching rows in order, whose child equals the element; the row
     * stays even when it becomes empty, and no relayout runs.
     */
    @Override
    public void removeElement(Element element) {
        for (Row row : rows) {
            if (row.removeCell(element)) {
                break;
            }
        }
    }

    /**
     * Same search as removeElement, for components.
     */
    @Override
    public void removeComponent(UIComponent component) {
        for (Row row : rows) {
            if (row.removeCell(component)) {
                break;
            }
        }
    }

    /**
     * Empties the rows and lays out again. The scroll bar pieces stay attached, since they were
     * added to the panel directly and this override doesn't call the panel's clear; scrollX and
     * scrollY keep their values.
     */
    @Override
    public void clear() {
        for (Row row : rows) {
            row.clear();
        } rows.clear();
        currentRow = null;
        layoutCells();
    }

    /**
     * Clamps the offset into 0..maxScrollX, so with maxScrollX 6, 9 becomes 6 and -2 becomes 0; a
     * negative maxScrollX yields 0 because the lower bound is applied last. It then reruns the
     * size and position passes and moves the handle, each step swallowing its exception so the
     * next still runs.
     */
    public void scrollX(int scrollX) {
        this.scrollX = Math.max(0, Math.min(maxScrollX, scrollX));
        try {
            onRecalculateSizes(view);
        } catch (Exception ex) {
            // Ignore
        } try {
            onRecalculatePositions(view);
        } catch (Exception ex) {
            // Ignore
        } try {
            // Recalculating the handle's position makes its x provider read the new scrollX.
            hHandleScrollElement.recalculatePosition();
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Same clamping and recalculation as scrollX, against maxScrollY, ending with the vertical
     * handle.
     */
    public void scrollY(int scrollY) {
        this.scrollY = Math.max(0, Math.min(maxScrollY, scrollY));
        try {
            onRecalculateSizes(view);
        } catch (Exception ex) {
            // Ignore
        } try {
            onRecalculatePositions(view);
        } catch (Exception ex) {
            // Ignore
        }
        try {
            vHandleScrollElement.recalculatePosition();
        } catch (Exception ex) {
            // Ignore
        }
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }
    
    /**
     * Children get the wheel first; only an unconsumed scroll inside the panel moves rows, and a
     * positive amount lowers scrollY toward the first rows.
     */
    @Override
    protected boolean onScroll(Vector2f position, int scroll) {
        if (!super.onScroll(position, scroll) && containsPoint(position)) {
            scrollY(scrollY - scroll);
            return true;
        } return false;
    }
    
    @Override
    public boolean canScroll() {
        return true;
    }
    
    @Override
    protected boolean onSwipe(Vector2f position, Vector2f drag) {
        if (!super.onSwipe(position, drag) && containsPoint(position)) {
            onSwiped(position, drag);
            return true;
        } return false;
    }
    
    @Override
    public boolean canSwipe() {
        return true;
    }
    
    /**
     * Children see the drag first; the table handles only drags they leave that fall inside it.
     */
    @Override
    protected boolean onTouchDrag(Vector2f position, Vector2f drag) {
        if (!super.onTouchDrag(position, drag) && containsPoint(position)) {
            onTouchDragged(position, drag);
            return true;
        } return false;
    }

    /**
     * Turns a vertical touch drag into row scroll steps. It clears the marker and stops when no
     * rows are shown, when horizontal travel reaches the threshold or when vertical travel doesn't
     * exceed it. Otherwise, each time the vertical distance from the marker, or from the origin
     * before the first step, reaches one row height, it scrolls touchDragScrollFactor rows and
     * moves the marker to the drag point, so a long drag scrolls row by row.
     */
    @Override
    public void onTouchDragged(Vector2f position, Vector2f drag) {
        float xDistance = PhotonUtils.getDistance(position.getX(), drag.getX());
        float yDistance = PhotonUtils.getDistance(position.getY(), drag.getY());
        if (displayedRows <= 0 || xDistance >= touchDragScrollThreshold || yDistance <= touchDragScrollThreshold) {
            lastScrollMarker = null;
        } else {
            // Average shown row height in whole pixels: a 300 pixel panel showing 6 rows gives 50.
            // A panel shorter than its shown row count truncates this to 0, and every event past
            // the threshold then scrolls.
            int rowHeight = (int) (getHeight().getValue() / (float) displayedRows);
            // A changed origin while a marker is set means a new gesture; the marker is dropped
            // and the distance from the new origin, computed above, is used for this event.
            if (lastScrollMarker != null && lastScrollOrigin != null && !lastScrollOrigin.equals(position)) {
                lastScrollOrigin = position;
                lastScrollMarker = null;
            } else {
                yDistance = PhotonUtils.getDistance(lastScrollMarker == null ? position.getY() : lastScrollMarker.getY(), drag.getY());
            } if (yDistance >= rowHeight) {
                float lastY = lastScrollMarker == null ? position.getY() : lastScrollMarker.getY();
                // Dragging to a lower y passes a positive amount to onScroll, which lowers
                // scrollY; dragging to a higher y raises it.
                onScroll(touchDragScrollFactor * (lastY > drag.getY() ? 1 : -1));
                lastScrollMarker = drag;
            } lastScrollOrigin = position;
        }
    }
    
    /**
     * Reports the first attached cell under the swipe start, scanning rows and then cells in
     * order; the cell hit test skips detached cells.
     */
    @Override
    public void onSwiped(Vector2f position, Vector2f drag) {
        for (int row = 0; row < rows.size(); row++) {
            Row tableRow = rows.get(row);
            for (int column = 0; column < tableRow.getCells().size(); column++) {
                if (tableRow.getCells().get(column).containsPoint(position)) {
                    if (cellSelectionListener != null) {
                        cellSelectionListener.cellSwiped(row, column, position, drag);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onScroll(int scroll) {
        scrollY(scrollY - scroll);
    }

    /**
     * Dropping the marker ends a touch-drag sequence so the next one is measured from its own
     * origin.
     */
    @Override
    public void onRest() {
        this.lastScrollMarker = null;
        super.onRest();
    }

    /**
     * Children are offered the selection first, but a scroll bar hit overrides their result:
     * arrows step one row or column, the rest of the track jumps the handle, and the table returns
     * itself. Otherwise a hit cell is reported to the listener and the child's result is returned,
     * or the table when that result is null; a miss returns the child's result unchanged.
     */
    @Override
    protected UIComponent onSelection(Vector2f position, boolean enabled) {
        UIComponent component = super.onSelection(position, enabled);
        if (vBackgroundScrollElement.containsPoint(position)) {
            if (vUpScrollElement.containsPoint(position)) {
                scrollY(scrollY - 1);
            } else if (vDownScrollElement.containsPoint(position)) {
                scrollY(scrollY + 1);
            } else {
                dragVerticalScrollHandle(position);
            } return this;
        } else if (hBackgroundScrollElement.containsPoint(position)) {
            if (hLeftScrollElement.containsPoint(position)) {
                scrollX(scrollX - 1);
            } else if (hRightScrollElement.containsPoint(position)) {
                scrollX(scrollX + 1);
            } else {
                dragHorizontalScrollHandle(position);
            } return this;
        }
        for (int row = 0; row < rows.size(); row++) {
            Row tableRow = rows.get(row);
            for (int column = 0; column < tableRow.getCells().size(); column++) {
                if (tableRow.getCells().get(column).containsPoint(position)) {
                    if (cellSelectionListener != null) {
                        cellSelectionListener.cellSelected(row, column);
                    } if (debug) {
                        System.out.println("SWIPE [" + row + ", " + column + "]: " + component);
                    } return component == null ? this : component;
                }
            }
        } if (debug) {
            System.out.println("RET SELECTION " + component);
        } return component;
    }

    /**
     * Drags on a track move its handle and are consumed; drags on the arrows or outside both bars
     * are left unconsumed.
     */
    @Override
    protected boolean onDrag(Vector2f position, boolean enabled) {
        if (vBackgroundScrollElement.containsPoint(position)) {
            if (vUpScrollElement.containsPoint(position) || vDownScrollElement.containsPoint(position)) {
                return false;
            } else {
                dragVerticalScrollHandle(position);
                return true;
            }
        } else if (hBackgroundScrollElement.containsPoint(position)) {
            if (hLeftScrollElement.containsPoint(position) || hRightScrollElement.containsPoint(position)) {
                return false;
            } else {
                dragHorizontalScrollHandle(position);
                return true;
            }
        } return false;
    }

    /**
     * Maps a touch on the vertical track to a row offset. The offset from the track's y is divided
     * by its height and the fraction inverted, so the track's lower end maps to maxScrollY. With
     * maxScrollY 10, a track at y 100 of height 200 and a touch at y 250, the fraction is 0.75 and
     * the raw scroll 2.5, which becomes 3.
     */
    private void dragVerticalScrollHandle(Vector2f position) {
        float percent = position.getY() - vBackgroundScrollElement.getY().getValue();
        float length = vBackgroundScrollElement.getHeight().getValue();
        if (length > 0) {
            float scroll = maxScrollY * (1 - (percent / length));
            // Any raw value above 0.5 is rounded up, so 2.3 also gives 3, while values up to 0.5
            // give 0.
            scrollY((int) (scroll > 0.5f ? Math.ceil(scroll) : Math.floor(scroll)));
        }
    }

    /**
     * Horizontal counterpart without the inversion: the track's left end maps to 0 and its right
     * end to maxScrollX, rounded as in the vertical case.
     */
    private void dragHorizontalScrollHandle(Vector2f position) {
        float percent = position.getX() - hBackgroundScrollElement.getX().getValue();
        float length = hBackgroundScrollElement.getWidth().getValue();
        if (length > 0) {
            float scroll = maxScrollX * (percent / length);
            scrollX((int) (scroll > 0.5f ? Math.ceil(scroll) : Math.floor(scroll)));
        }
    }

    /**
     * Falls back to the default style for columns past the list or set to null, so not every
     * column needs a style.
     */
    private ColumnStyle getColumnStyle(int column) {
        ColumnStyle style = defaultColumnStyle;
        if (columnStyles.size() > column) {
            style = columnStyles.get(column);
            if (style == null) {
                style = defaultColumnStyle;
            }
        }
        return style;
    }

    /**
     * Places the cells for the current scroll offsets and decides which are shown. Columns are
     * walked left to right from an x that leaves room for the vertical bar, and rows top to bottom
     * from the panel's top edge at y plus height. A column ends at the first row that would drop
     * below the horizontal bar, and the walk ends at the first column whose right edge passes the
     * usable width. Shown cells are then attached and recalculated, the rest detached, and the
     * scroll ranges, inner bounds and bar visibility updated.
     */
    private void layoutCells() {
        for (Row row : rows) {
            for (Row.Cell cell : row.getCells()) {
                // Every cell starts hidden; only cells in columns that fit are marked visible
                // below.
                cell.setVisible(false);
            }
        }
        maxScrollY = 0;
        float columnPadding = columnPaddingProvider.provideDimension(this);
        float rowPadding = rowPaddingProvider.provideDimension(this);
        float scrollBarThickness = scrollBarThicknessProvider.provideDimension(this);
        float pX = getX().getValue();
        float pY = getY().getValue();
        float pWidth = getWidth().getValue();
        float mX = pX + pWidth;
        // Bottom limit for cells: the panel's y plus room for the horizontal scroll bar.
        float mY = pY + scrollBarThickness;
        // The first column starts after the vertical bar and one column padding; with the bar at
        // the end, the start moves back by the bar thickness and the right limit moves in by the
        // same amount.
        float pX2 = pX + scrollBarThickness + columnPadding;
        if (scrollBarPosition == SCROLL_POSITION_END) {
            pX2 -= scrollBarThickness;
            mX -= scrollBarThickness;
        } float maxHeight = 0;
        float pY2 = 0;
        int paintedColumns = 0;
        for (int column = 0; column < totalColumns; column++) {
            // Frozen columns are always walked and others only from frozenColumns + scrollX on, so
            // one frozen column with scrollX 2 visits columns 0, 3, 4 and onward; rows below
            // follow the same rule with frozenRows and scrollY.
            if (column < frozenColumns || column - frozenColumns >= scrollX) {
                ColumnStyle style = getColumnStyle(column);
                List<Row.Cell> columnCells = new ArrayList<Row.Cell>();
                float pY3 = getY().getValue() + getHeight().getValue() - rowPadding;
                float paintedWidth = 0;
                displayedRows = 0;
                // The first pass sets the column width to its widest shown cell, using the larger
                // of each cell's computed width and inner bound width; it doesn't stop at the
                // bottom limit, so rows below it count too.
                for (int row = 0; row < rows.size(); row++) {
                    if (row < frozenRows || row - frozenRows >= scrollY) {
                        Row tableRow = rows.get(row);
                        if (column < tableRow.getCells().size()) {
                            Row.Cell cell = tableRow.getCells().get(column);
                            cell.getDimensional().getWidth().calculateValue(cell.getDimensional());
                            paintedWidth = Math.max(paintedWidth, Math.max(cell.getDimensional().getWidth().getValue(), cell.getDimensional().getInnerBoundWidth()));
                        }
                    }
                }
                for (int row = 0; row < rows.size(); row++) {
                    if (row < frozenRows || row - frozenRows >= scrollY) {
                        Row tableRow = rows.get(row);
                        if (column < tableRow.getCells().size()) {
                            Row.Cell cell = tableRow.getCells().get(column);
                            // The slot is taken before the fit check, so the first row that would
                            // cross the bottom limit ends the column and the rows after it aren't
                            // placed.
                            pY3 -= tableRow.getHeight();
                            if (pY3 < mY) {
                                break;
                            }
                            // Centre and right justification shift the cell within the column
                            // width: with width 80 and a 50 wide cell, centre starts it 15 in and
                            // right 30 in.
                            float pX3 = pX2;
                            switch (style.cellJustification) {
                                case CELL_JUSTIFICATION_LEFT:
                                    break;
                                case CELL_JUSTIFICATION_CENTER:
                                    pX3 = pX2 + (paintedWidth / 2) - (Math.max(cell.getDimensional().getWidth().getValue(), cell.getDimensional().getInnerBoundWidth()) / 2);
                                    break;
                                case CELL_JUSTIFICATION_RIGHT:
                                    pX3 = pX2 + paintedWidth - Math.max(cell.getDimensional().getWidth().getValue(), cell.getDimensional().getInnerBoundWidth());
                                    break;
                            } float pY4 = pY3;
                            switch (style.getCellAlignment()) {
                                case CELL_ALIGNMENT_BOTTOM:
                                    break;
                                case CELL_ALIGNMENT_CENTER:
                                    pY4 = pY3 + (tableRow.getHeight() / 2) - (cell.getDimensional().getHeight().getValue() / 2);
                                    break;
                                case CELL_ALIGNMENT_TOP:
                                    pY4 = pY3 + tableRow.getHeight() - cell.getDimensional().getHeight().getValue();
                                    break;
                            } columnCells.add(cell);
                            cell.getDimensional().getX().setValue(pX3);
                            cell.getDimensional().getY().setValue(pY4);
                            pY3 -= rowPadding;
                            displayedRows++;
                        }
                    }
                } if (pY3 > pY2) {
                    pY2 = pY3;
                } pX2 += paintedWidth;
                // A column crossing the right limit is dropped together with all later columns,
                // its cells staying hidden; a table with a single column always shows it even when
                // it is too wide.
                if (totalColumns > 1 && pX2 > mX) {
                    break;
                } else {
                    for (Row.Cell cell : columnCells) {
                        cell.setVisible(true);
                    } paintedColumns++;
                    // maxHeight tracks the most rows any shown column placed, which sets the
                    // vertical scroll range.
                    maxHeight = Math.max(maxHeight, displayedRows);
                } pX2 += columnPadding;
            }
        } for (Row row : rows) {
            for (Row.Cell cell : row.getCells()) {
                if (cell.isVisible()) {
                    cell.onRegisterInView();
                    try {
                        cell.recalculateSize(view);
                    } catch (Throwable t) {
                        // Ignore
                    } try {
                        cell.recalculatePosition(view);
                    } catch (Throwable t) {
                        // Ignore
                    }
                } else {
                    cell.onDeregisterFromView();
                }
            }
        } setInnerBoundWidth(pX2);
        setInnerBoundHeight(pY2);
        // With 20 rows and at most 8 placed in a column, maxScrollY is 12; it is 0 when every row
        // fits.
        maxScrollY = rows.size() - (int) maxHeight;
        // For example, 10 columns, 1 frozen and 4 painted give 6.
        maxScrollX = totalColumns - paintedColumns;
        // Each bar's pieces get an empty visible angle range when their axis has nothing to
        // scroll, and a full turn otherwise.
        for (Element element : vScrollElements) {
            element.setVisibleAngles(0.0f, maxScrollY <= 0 ? 0.0f : (float) (2.0f * Math.PI));
        } for (Element element : hScrollElements) {
            element.setVisibleAngles(0.0f, maxScrollX <= 0 ? 0.0f : (float) (2.0f * Math.PI));
        }
    }

    /**
     * Builds the eight scroll bar pieces from theme sprites. Every dimension is a provider tied to
     * the panel, the track or a sibling piece, so the pieces follow the panel on each
     * recalculation without being placed by hand. They are kept in scrollElements for the layout's
     * recalculation and in per-axis lists for the visibility step in layoutCells.
     */
    private void createScrollBars() {
        scrollElements = new ArrayList<Element>();
        hScrollElements = new ArrayList<Element>();
        vScrollElements = new ArrayList<Element>();
        boolean scrollBarEnd = scrollBarPosition == SCROLL_POSITION_END;

        vBackgroundScrollElement = new Element(scrollBarTheme.getVerticalBackgroundSprite(),
                new Dimension(0, new SumDimensionProvider(new DimensionProvider[] {
                new FactorDimensionProvider(this, 0, 1, 0),
                new FactorDimensionProvider(this, 2, scrollBarEnd ? 1 : 0, 0),
                new FactorDimensionProvider(2, scrollBarEnd ? -1 : 0, 0)})),
                new Dimension(0, new SumDimensionProvider(new DimensionProvider[] {
                new FactorDimensionProvider(this, 1, 1, 0),
                scrollBarThicknessProvider})), new Dimension(0, scrollBarThicknessProvider),
                new Dimension(0, new SumDimensionProvider(true, new DimensionProvider[] {new FactorDimensionProvider(this,
                3, 1, 0),
                scrollBarThicknessProvider, new DimensionProvider() {

                    // Sums the heights of the frozen rows, stopping at the rows that exist, each
                    // time it is evaluated, so the vertical track follows frozen row heights as
                    // they change.
                    @Override
                    public float provideDimension(Dimensional dimensional) {
                        float totalHeight = 0;
                        for (int row = 0; row < frozenRows && row < rows.size(); row++) {
                            totalHeight += rows.get(row).getHeight();
                        } return totalHeight;
                    }
                }}))
                );
        scrollElements.add(vBackgroundScrollElement);
        vScrollElements.add(vBackgroundScrollElement);

        vUpScrollElement = new Element(scrollBarTheme.getUpRestSprite(),
                new Dimension(0, new FactorDimensionProvider(vBackgroundScrollElement,
                0, 1, 0)),
                new Dimension(0, new SumDimensionProvider(new DimensionProvider[] {
                new FactorDimensionProvider(vBackgroundScrollElement, 1, 1, 0),
                new FactorDimensionProvider(vBackgroundScrollElement, 3, 1, 0),
                new FactorDimensionProvider(3, -1, 0)})),
                new Dimension(0, scrollBarThicknessProvider), new Dimension(0, scrollBarThicknessProvider));
        scrollElements.add(vUpScrollElement);
        vScrollElements.add(vUpScrollElement);

        vDownScrollElement = new Element(scrollBarTheme.getDownRestSprite(),
                new Dimension(0, new FactorDimensionProvider(vBackgroundScrollElement,
                0, 1, 0)),
                new Dimension(0, new FactorDimensionProvider(vBackgroundScrollElement,
                1, 1, 0)),
                new Dimension(0, scrollBarThicknessProvider), new Dimension(0, scrollBarThicknessProvider));
        scrollElements.add(vDownScrollElement);
        vScrollElements.add(vDownScrollElement);

        // Evaluated only when positions are recalculated, so it can refer to vHandleScrollElement,
        // which is assigned below; it must not be evaluated before that assignment.
        DimensionProvider handleYProvider = new DimensionProvider() {

            @Override
            public float provideDimension(Dimensional dimensional) {
                // At scrollY 0 the handle's y is the up arrow's y minus the handle height, and it
                // moves lower by the free track length times scrollY over maxScrollY. With a 200
                // track, 20 high arrows and a 40 handle the free length is 120, so scrollY 3 of 12
                // lowers it by 30; maxScrollY 0 keeps it at the start.
                return vUpScrollElement.getY().getValue() - vHandleScrollElement.getHeight().getValue() - (vBackgroundScrollElement.getHeight().getValue() - vUpScrollElement.getHeight().getValue()
                        - vDownScrollElement.getHeight().getValue() - vHandleScrollElement.getHeight().getValue()) * (maxScrollY == 0 ? 0 : (float) Math.min(scrollY, maxScrollY) / (float) maxScrollY);
            }
        };
        // The handle's thickness is the theme's handle width factor times the bar thickness,
        // offset from the track's x by half the remainder to centre it: a factor of 0.6 on a 20
        // thick bar gives 12, set 4 in.
        vHandleScrollElement = new Element(scrollBarTheme.getVerticalHandleRestSprite(),
                new Dimension(0, new SumDimensionProvider(new DimensionProvider[] {
                new FactorDimensionProvider(vBackgroundScrollElement, 0, 1, 0),
                new MultiplierDimensionProvider(scrollBarThicknessProvider, 0.5f * (1.0f - scrollBarTheme.getHandleWidthFactor()))})),
                new Dimension(0, handleYProvider), new Dimension(0, new MultiplierDimensionProvider(scrollBarThicknessProvider, scrollBarTheme.getHandleWidthFactor())),
                new Dimension(0, new FactorDimensionProvider(vUpScrollElement, 3, scrollBarTheme.getHandleLengthFactor(), 0)));
        scrollElements.add(vHandleScrollElement);
        vScrollElements.add(vHandleScrollElement);

        hBackgroundScrollElement = new Element(scrollBarTheme.getHorizontalBackgroundSprite(),
                new Dimension(0, new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(this, 0, 1, 0),
                scrollBarThicknessProvider})),
                new Dimension(0, new FactorDimensionProvider(this, 1, 1, 0)),
                new Dimension(0, new SumDimensionProvider(true, new DimensionProvider[] {new FactorDimensionProvider(this,
                2, 1, 0), scrollBarThicknessProvider})),
                new Dimension(0, scrollBarThicknessProvider));
        scrollElements.add(hBackgroundScrollElement);
        hScrollElements.add(hBackgroundScrollElement);

        hLeftScrollElement = new Element(scrollBarTheme.getLeftRestSprite(),
                new Dimension(0, new FactorDimensionProvider(hBackgroundScrollElement, 0, 1, 0)),
                new Dimension(0, new FactorDimensionProvider(hBackgroundScrollElement, 1, 1, 0)),
                new Dimension(0, scrollBarThicknessProvider), new Dimension(0, scrollBarThicknessProvider));
        scrollElements.add(hLeftScrollElement);
        hScrollElements.add(hLeftScrollElement);

        hRightScrollElement = new Element(scrollBarTheme.getRightRestSprite(),
                new Dimension(0, new SumDimensionProvider(new DimensionProvider[] {
                new FactorDimensionProvider(hBackgroundScrollElement, 0, 1, 0),
                new FactorDimensionProvider(hBackgroundScrollElement, 2, 1, 0),
                new FactorDimensionProvider(2, -1, 0)})),
                new Dimension(0, new FactorDimensionProvider(hBackgroundScrollElement, 1, 1, 0)),
                new Dimension(0, scrollBarThicknessProvider), new Dimension(0, scrollBarThicknessProvider));
        scrollElements.add(hRightScrollElement);
        hScrollElements.add(hRightScrollElement);

        // Horizontal counterpart: the handle starts right after the left arrow and moves right by
        // the free track length times scrollX over maxScrollX; it is likewise evaluated only after
        // hHandleScrollElement is assigned.
        DimensionProvider handleXProvider = new DimensionProvider() {

            @Override
            public float provideDimension(Dimensional dimensional) {
                return hLeftScrollElement.getX().getValue() + hLeftScrollElement.getWidth().getValue() + (hBackgroundScrollElement.getWidth().getValue()
                        - hLeftScrollElement.getWidth().getValue() - hRightScrollElement.getWidth().getValue()
                        - hHandleScrollElement.getWidth().getValue()) * (maxScrollX == 0 ? 0 : (float) Math.min(scrollX, maxScrollX) / (float) maxScrollX);
            }
        };
        hHandleScrollElement = new Element(scrollBarTheme.getHorizontalHandleRestSprite(),
                new Dimension(0, handleXProvider), new Dimension(0, new FactorDimensionProvider(hBackgroundScrollElement,
                1, 1, 0)),
                new Dimension(0, new FactorDimensionProvider(hLeftScrollElement, 2, scrollBarTheme.getHandleLengthFactor(), 0)),
                new Dimension(0, new MultiplierDimensionProvider(scrollBarThicknessProvider, scrollBarTheme.getHandleWidthFactor())));
        scrollElements.add(hHandleScrollElement);
        hScrollElements.add(hHandleScrollElement);

        // Attached through UIPanel directly so they aren't filed into a table row.
        for (Element element : scrollElements) {
            super.addElement(element);
        }
    }
    
    /**
     * Installed by the constructor as the panel's only layout. layoutCells relies on the row
     * heights and cell sizes set in the size pass, so that pass needs to have run before
     * positions.
     */
    private class UITableLayout implements UILayout {

        @Override
        public void onCalculateSizes(View view, Dimensional parent, Collection<Dimensional> children) {
            for (Row row : rows) {
                float maxCellHeight = 0;
                for (Row.Cell cell : row.getCells()) {
                    try {
                        cell.recalculateSize(view);
                    } catch (Exception ex) {
                        // Ignore
                    } cell.getDimensional().getHeight().setValue(
                            Math.min(Math.max(minCellHeightProvider.provideDimension(cell.getDimensional()),
                            Math.max(cell.getDimensional().getInnerBoundHeight(), cell.getDimensional().getHeight().getValue())),
                            maxCellHeightProvider.provideDimension(cell.getDimensional())));
                    // Width follows the content bounds directly, without the clamping applied to
                    // heights.
                    cell.getDimensional().getWidth().setValue(cell.getDimensional().getInnerBoundWidth());
                    maxCellHeight = Math.max(maxCellHeight, cell.getDimensional().getHeight().getValue());
                } row.setHeight(maxCellHeight);
            }
            // Scroll bar sizes come after the row heights because the vertical track's provider
            // sums frozen row heights.
            recalculateScrollBarSizes();
        }

        @Override
        public void onCalculatePositions(View view, Dimensional parent, Collection<Dimensional> children) {
            // Cells are placed first so maxScrollX and maxScrollY are current when the handle
            // providers run in the scroll bar pass.
            layoutCells();
            recalculateScrollBarPositions();
        }

        private void recalculateScrollBarPositions() {
            for (Element element : scrollElements) {
                try {
                    element.recalculatePosition();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }

        private void recalculateScrollBarSizes() {
            for (Element element : scrollElements) {
                try {
                    element.recalculateSize();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Ignored so the table layout can't be replaced; the constructor installs it through the
     * superclass.
     */
    @Override
    public void setLayout(UILayout layout) {
        // Cannot change layout of this component
    }
}
