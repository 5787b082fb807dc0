// A small replacement for Android Image Cropper's CropImageView: only its option enums, which
// CropImage's builder takes (the crop view itself is not used; CropImageActivity crops without
// showing one).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
