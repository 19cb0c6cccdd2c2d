// Stand-in for SuperSLiM's GridSLM (not served by any registry): the grid section layout's id and
// its item settings (columns). The settings are kept; the stand-in LayoutManager does not use them.
package com.tonicartos.superslim;

import android.view.ViewGroup;

public class GridSLM {

    public static final String ID = "grid";

    public static class LayoutParams extends LayoutManager.LayoutParams {
        private int numColumns;
        private int columnWidth;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public static LayoutParams from(ViewGroup.LayoutParams source) {
            return new LayoutParams(source);
        }

        /** -1 fits as many columns as the column width allows. */
        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        public void setColumnWidth(int columnWidth) {
            this.columnWidth = columnWidth;
        }
    }
}
