/*
 * Measures the picture with the width spec for both sides, so a grid cell comes out square at
 * whatever width its column gives it.
 */
package com.evnedor.lib.filepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Picture of a chooser cell: as tall as the width its column gives it.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
