// Stand-in for SuperSLiM's LayoutManager (not served by any registry): lays out sectioned lists.
// Sections are not rebuilt; the items are laid out one under another by RecyclerView's
// LinearLayoutManager, and the section settings in LayoutParams are kept but not used.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context);
    }

    /** An item's section settings: which section layout and the section's first position. */
    public static class LayoutParams extends RecyclerView.LayoutParams {
        private String slm;
        private int firstPosition;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) source;
                setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
        }

        public void setSlm(String slm) {
            this.slm = slm;
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }
    }
}
