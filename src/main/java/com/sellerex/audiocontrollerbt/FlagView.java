/*
 * Frame that inflates the flag layout into itself and shows a number in its text view, with the
 * text sized in pixels.
 */
package com.sellerex.audiocontrollerbt;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Index number flag icon
 *
 */
public class FlagView extends FrameLayout {

    private TextView textView;

    public FlagView(final Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.image_flag_group, this);
        textView = (TextView) view.findViewById(R.id.textIndex);
    }

    public FlagView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.image_flag_group, this);
        textView = (TextView) view.findViewById(R.id.textIndex);
    }

    /**
     * Sets the number and its text size in raw pixels. It pads the top by a third of the size and
     * the right by half, using integer division; for example, size 30 gives top 10 and right 15.
     */
    public void setIndex(final int index,int size) {
        textView.setText(String.valueOf(index));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
        textView.setPadding(0,size/3,size/2,0);
    }
}
