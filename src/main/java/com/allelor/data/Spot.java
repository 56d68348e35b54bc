/*
 * Mutable record of a spot's int id and title; setters store values unchecked, and the title has a
 * getter.
 */
package com.allelor.data;

public class Spot {
    private int spot_id;
    private String spot_title;

    public void setSpot_id(int spot_id) {
        this.spot_id = spot_id;
    }

    public String getSpot_title() {
        return spot_title;
    }

    public void setSpot_title(String spot_title) {
        this.spot_title = spot_title;
    }
}
