package com.veltaren.vigilante.util;

/**
 * Callback for the click on a button inside a list row.
 *
 */
public interface BtnListViewClickListener {
    /**
     * position is the index of the row whose button was clicked.
     */
    void onBtnClick(int position);
}
