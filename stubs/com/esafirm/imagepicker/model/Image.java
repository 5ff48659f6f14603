// Stand-in for esafirm ImagePicker (not served): a picked image, as a file on this device.
package com.esafirm.imagepicker.model;

public class Image {
    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
