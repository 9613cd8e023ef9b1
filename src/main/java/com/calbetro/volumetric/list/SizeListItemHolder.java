package com.calbetro.volumetric.list;

import android.widget.TextView;

import com.calbetro.volumetric.dom.SizeDocument;

/**
 * Class that stores modifiable references to the GUI elements in one size list item
 */
public class SizeListItemHolder {
    /**
     * Holds one size row's name and fill labels.
     */
    public TextView lblName;
    public TextView lblFill;
    /**
     * Stays null until a size is bound to the row.
     */
    public SizeDocument theSize = null;
}
