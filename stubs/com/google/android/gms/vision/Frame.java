// Stand-in for Google Mobile Vision, which no registry here serves. One camera image, as the app's camera
// source hands it to a detector. The recogniser here reads nothing from a frame (see
// TextRecognizer), so a frame keeps none of the image.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    public static class Builder {
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            return this;
        }

        public Builder setRotation(int rotation) {
            return this;
        }

        public Frame build() {
            return new Frame();
        }
    }
}
