// Stand-in for net.yazeed44.imagepicker (not served): one picked image or video file.
package net.yazeed44.imagepicker.model;

public class ImageEntry {
    public int imageId;
    public String path;

    public ImageEntry(int imageId, String path) {
        this.imageId = imageId;
        this.path = path;
    }
}
