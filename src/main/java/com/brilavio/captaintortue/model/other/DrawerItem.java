/*
 * Immutable pair of an int id and a title, fixed in the constructor and read through getters.
 */
package com.brilavio.captaintortue.model.other;

public class DrawerItem {

    private int id;
    private String title;

    public DrawerItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
