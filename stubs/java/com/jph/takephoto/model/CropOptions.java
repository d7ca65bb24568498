/*
 * Stand-in for TakePhoto's crop options (camera and gallery pick): built as UserActivity builds it. No crop
 * screen is shown, so the settings are not kept.
 */
package com.jph.takephoto.model;

public class CropOptions {

    public static class Builder {
        private final CropOptions options = new CropOptions();

        public Builder setAspectX(int aspectX) {
            return this;
        }

        public Builder setAspectY(int aspectY) {
            return this;
        }

        public Builder setWithOwnCrop(boolean withOwnCrop) {
            return this;
        }

        public CropOptions create() {
            return options;
        }
    }
}
