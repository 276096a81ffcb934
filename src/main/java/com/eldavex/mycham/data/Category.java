/*
 * Holds a channel category, keyed by an int id, with its name.
 */
package com.eldavex.mycham.data;

import java.io.Serializable;

public class Category implements Serializable {
    public int id;
    public String name;
}
