/*
 * Mutable row model with a string id, title and detail, an int icon value and a checked flag. Each
 * field has a plain getter and setter with no validation, so null text and any icon value pass
 * through unchanged.
 */
package com.allelor.data;

public class Item {
    private String id, title, detail;
    private int icon;
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
