/*
 * Holds a language, given as a string id and its name.
 */
package com.eldavex.mycham.data;

import java.io.Serializable;

public class Lang implements Serializable {
    public String id;
    public String name;
}
