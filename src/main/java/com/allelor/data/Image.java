/*
 * Mutable record of an image's id, title and file path; setters store values unchecked, and the
 * path has a getter.
 */
package com.allelor.data;

public class Image {
    private int image_id;
    private String image_title, image_path;

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public void setImage_title(String image_title) {
        this.image_title = image_title;
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }
}
