package com.eldavex.mycham.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Everything read from the channel data, cached whole in the saved_data file.
 */
public class TVData implements Serializable {
    /**
     * Every field and element type must stay Serializable, or writing saved_data fails.
     */
    public Hashtable<String, Lang> langs;
    public Hashtable<String, Category> categories;
    public HashMap<String, Country> countries;
    public ArrayList<TVInfo> allTvs;
}
