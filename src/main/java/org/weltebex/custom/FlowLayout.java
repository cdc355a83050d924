/*
 * Arranges the visible children in wrapping rows. onMeasure walks the children once to find the
 * widest row and the summed row heights, and onLayout walks them again with the same wrap test to
 * place each child. Both passes must skip GONE children and wrap alike, or the measured size will
 * not match the rows that are placed. The layout-params overrides give every child
 * MarginLayoutParams, which both passes cast to.
 */
package org.weltebex.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right and starts a new row when the next child does not fit the
 * width, like words in a paragraph (the discipline "bubbles"). Children keep their measured size
 * and margins; a row is as tall as its tallest child, and children sit at the row's top.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        // An UNSPECIFIED width sets no limit, so every child stays on one row; otherwise a 300 px
        // spec with 16 px padding on each side allows rows of at most 268 px.
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - paddingH;

        int rowWidth = 0;
        int rowHeight = 0;
        int widest = 0;
        int height = 0;
        int childState = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole parent spec with nothing marked as used, so
            // earlier children in a row never shrink a later one.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The rowWidth > 0 guard puts a child wider than maxRowWidth alone on a fresh row
            // instead of adding an empty row; with a 268 px limit, a 200 px row and a 100 px child
            // total 300, so the row is closed.
            if (rowWidth > 0 && rowWidth + childWidth > maxRowWidth) {
                height += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            widest = Math.max(widest, rowWidth);
            childState = combineMeasuredStates(childState, child.getMeasuredState());
        }
        // The last row is closed here; with no visible children the height stays 0.
        height += rowHeight;

        int width = Math.max(widest + paddingH, getSuggestedMinimumWidth());
        height = Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        // getMeasuredState packs the height flag below the width flag, so the shift moves it back
        // into place for the height call.
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, childState),
                resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // r - l is this view's own width, so right is in local coordinates like the child
        // positions.
        int right = r - l - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // This mirrors the rowWidth > 0 test in onMeasure, so a child opens a new row exactly
            // where measuring counted one.
            if (x > left && x + childWidth > right) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            // rowHeight includes the margins, so the next row starts below the tallest child's
            // bottom margin.
            int childLeft = x + lp.leftMargin;
            int childTop = y + lp.topMargin;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes ViewGroup convert the params through generateLayoutParams, so the
        // MarginLayoutParams casts never fail.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // A child added without params gets wrap_content and zero margins.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /** Used when children are inflated with this layout as parent, so their margins are read. */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Existing margins are copied; other params keep only width and height, and their margins
        // are 0.
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // This layout does not scroll, so a pressed state can show at once.
        return false;
    }
}
