package com.calbetro.volumetric.list;

import android.widget.TextView;

import com.calbetro.volumetric.dom.ConfigDocument;

/**
 * Class that stores modifiable references to the GUI elements in one config list item
 */
public class ConfigListItemHolder {
    /**
     * Holds one row's name label and the config it shows.
     */
    public TextView lblName;
    /**
     * Stays null until a config is assigned to the row.
     */
    public ConfigDocument theConfig = null;
}
