package com.calbetro.volumetric.list;

import android.view.View;
import android.widget.TextView;

/**
 * Class that stores modifiable references to the GUI elements in one factor list item
 */
public class FactorListItemHolder {
    /**
     * Holds one factor row's label, background and value.
     */
    public TextView lblName;
    public View backgroundView = null;
    /**
     * Boxed so that the row can hold no value, as null.
     */
    public Integer theValue = null;
}
