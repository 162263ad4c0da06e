// Stand-in for PhotoView (com.github.chrisbanes.photoview): an ImageView for a full-screen picture.
// The app only loads an image into it, so it adds nothing to ImageView.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
