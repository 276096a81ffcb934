package com.eldavex.mycham.data;

import java.io.Serializable;

/**
 * Serializable because it is written inside TVData to the saved_data file.
 */
public class Country implements Serializable {
    public String id;
    public String name;

    /**
     * The country spinner shows each country by this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
