// Stand-in for Google Mobile Vision, which no registry here serves. A block of recognised text: its words
// and where it stands in the frame. The recogniser here finds none (see TextRecognizer).
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public abstract class TextBlock {
    public abstract String getValue();

    public abstract Rect getBoundingBox();
}
