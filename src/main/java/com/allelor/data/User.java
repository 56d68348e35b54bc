/*
 * Mutable record of a user's int id and title; setters store values unchecked, and the title has a
 * getter.
 */
package com.allelor.data;

public class User {
    private int user_id;
    private String user_title;

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUser_title() {
        return user_title;
    }

    public void setUser_title(String user_title) {
        this.user_title = user_title;
    }
}
