/*
 * Holds one channel's record. Its ids point into the language, category and country tables, and it
 * also carries the logo file name and the link text.
 */
package com.eldavex.mycham.data;

import java.io.Serializable;

public class TVInfo implements Serializable {
    public int id;
    public int id_category;
    public String id_country;
    public String id_lang;
    public String en_name;
    public String local_name;
    public String logo;
    public String tv_desc;
    public String urls;
}
