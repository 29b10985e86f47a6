package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

/**
 * A subclass of GridLayout which tries to fill rows based on how many items can fit in a row
 */
public class SmartGridLayout extends GridLayout {

    /**
     * Any value of 0 or below leaves onMeasure as a plain GridLayout measure, so the smart column
     * layout runs only after setItemWidth gets a positive width.
     */
    private int _itemWidth = 0; //Item width used to determine the number of columns
    /**
     * The row and column placement below calls setLayoutParams and requestLayout from inside
     * onMeasure. This flag keeps a nested onMeasure during that work from placing the children a
     * second time.
     */
    private boolean _isInOnMeasure = false; //Whether onMeasure has been called, used to prevent infinite loop from requestLayout being called in onMeasure

    /**
     * Basic constructor for code.
     */
    public SmartGridLayout(Context context) {
        super(context);
    }

    /**
     * Constructor for inflation from a layout.
     */
    public SmartGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A constructor for inflation from an XML layout, taking the default style directly from the theme.
     */
    public SmartGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Determine the correct column counts, assuming the view will be inflated to the given max width, override this to do custom measure logic
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_itemWidth > 0 && !_isInOnMeasure) {
            //Set a variable to indicate we're in onMeasure.  This prevents the call to requestLayout below from looping infinitely
            _isInOnMeasure = true;

            //Compute base calculations based on params
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Integer division floors, so leftover width is never a partial column. For example,
            // 1000 px with 300 px items gives 3 columns and 100 px left over.
            int columnCount = Math.max(1, maxWidth / _itemWidth);
            int rowIndex = 0;
            int columnIndex = 0;

            //We're going to use this child view count a lot, less method calls
            int childCount = getChildCount();

            //Set up layout params for children
            for (int childIndex = 0; childIndex < childCount; childIndex++) {
                //Get child and params
                View child = getChildAt(childIndex);
                LayoutParams params = (LayoutParams) child.getLayoutParams();

                //Set row and column for this child
                params.rowSpec = GridLayout.spec(rowIndex, 1);
                // The weight of 1 on every column lets GridLayout share the leftover width evenly
                // among the columns.
                params.columnSpec = GridLayout.spec(columnIndex, 1, 1);
                child.setLayoutParams(params);

                //Increment column index
                columnIndex++;

                //Check if we need to go to the next row
                if (columnIndex >= columnCount) {
                    // Children fill each row left to right, then wrap. With 3 columns, child 4
                    // lands at row 1, column 0.
                    columnIndex = 0;
                    rowIndex++;
                }
            }

            //Request a layout again after all params have been set - this sets us back up with the correct layout params
            requestLayout();
            // The column count is set after every child has a position, so no child's spec is out
            // of range for the new count.
            setColumnCount(columnCount);

            //Set flag so we don't loop infinitely
            _isInOnMeasure = false;
        }

        //Call super.onMeasure last so we don't override the correct width
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     *
     * @param itemWidth Width of row items.  Each item's width must be <strong>exactly</strong> this for optimal usage.  Failure to adhere to this will result in a sub-optimal layout
     */
    public void setItemWidth(int itemWidth) {
        // This only stores the width. It takes effect on the next measure pass, because this
        // method does not request a layout itself.
        _itemWidth = itemWidth;
    }
}
