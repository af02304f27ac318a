/*
 * An action bar that inflates a fixed layout into itself and configures it from XML attributes.
 * The title is either an image or styled text. There are three image buttons, one on the left and
 * two on the right, plus a frame beneath whose background can be colored. Each button appears only
 * when its enabled attribute is true and a drawable is given. The constructor keeps that
 * attribute, so setActionButtonEnabled can never show a button the XML left off. A click listener
 * set on the bar goes to all three buttons, so the handler must tell them apart, for example by
 * view id.
 */
package com.callarel.light.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.light.R;

public class GSTActionBar extends LinearLayout {

    private ImageButton leftButton, rightButton1, rightButton2;

    private ImageView imageTitle;

    private FrameLayout underLayout;

    private TextView titleView;

    /**
     * These hold the XML enabled attributes, defaulting to false, and cap what
     * setActionButtonEnabled may turn on.
     */
    private boolean leftEnabled, rightEnabled1, rightEnabled2;

    public GSTActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true places the layout's views under this LinearLayout, which the
        // findViewById calls below depend on.
        inflater.inflate(R.layout.layout_actionbar, this, true);

        imageTitle = (ImageView) findViewById(R.id.imgTitle);
        titleView = (TextView) this.findViewById(R.id.txtTitle);
        leftButton = (ImageButton) findViewById(R.id.btnLeft);
        rightButton1 = (ImageButton) findViewById(R.id.btnRight1);
        rightButton2 = (ImageButton) findViewById(R.id.btnRight2);
        underLayout = (FrameLayout) findViewById(R.id.layoutUnder);

        // indices into the GSTActionBar styleable attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GSTActionBar);
        if (ta != null) {
            // A title image takes precedence: when one is set, the text view is hidden and the
            // text, color and size attributes are never read.
            Drawable imageTitleDrawable = ta.getDrawable(R.styleable.GSTActionBar_titleImage);
            if (imageTitleDrawable != null) {
                imageTitle.setImageDrawable(imageTitleDrawable);
                titleView.setVisibility(View.INVISIBLE);
            } else {
                // INVISIBLE rather than GONE, so hidden views here and on the buttons still keep
                // their layout space.
                imageTitle.setVisibility(View.INVISIBLE);

                CharSequence title = ta.getText(R.styleable.GSTActionBar_titleText);
                if (title != null) {
                    titleView.setText(title);
                }

                ColorStateList textColorStateList = ta.getColorStateList(R.styleable.GSTActionBar_titleColor);
                if (textColorStateList != null) {
                    titleView.setTextColor(textColorStateList);
                } else {
                    // Without a titleColor attribute the text falls back to white.
                    titleView.setTextColor(Color.WHITE);
                }

                // getDimension returns pixels, hence COMPLEX_UNIT_PX. The current size is the
                // fallback, so a missing titleSize leaves the layout's size as it was.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimension(R.styleable.GSTActionBar_titleSize, titleView.getTextSize()));
            }

            leftEnabled = ta.getBoolean(R.styleable.GSTActionBar_leftEnabled, false);
            Drawable leftDrawable = ta.getDrawable(R.styleable.GSTActionBar_leftDrawable);
            // Both conditions are needed; an enabled button with no drawable stays disabled and
            // hidden.
            if (leftEnabled && leftDrawable != null) {
                leftButton.setEnabled(true);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setImageDrawable(leftDrawable);
            } else {
                leftButton.setEnabled(false);
                leftButton.setVisibility(View.INVISIBLE);
            }

            rightEnabled1 = ta.getBoolean(R.styleable.GSTActionBar_right1Enabled, false);
            Drawable rightDrawable1 = ta.getDrawable(R.styleable.GSTActionBar_right1Drawable);
            if (rightEnabled1 && rightDrawable1 != null) {
                rightButton1.setEnabled(true);
                rightButton1.setVisibility(View.VISIBLE);
                rightButton1.setImageDrawable(rightDrawable1);
            } else {
                rightButton1.setEnabled(false);
                rightButton1.setVisibility(View.INVISIBLE);
            }

            rightEnabled2 = ta.getBoolean(R.styleable.GSTActionBar_right2Enabled, false);
            Drawable rightDrawable2 = ta.getDrawable(R.styleable.GSTActionBar_right2Drawable);
            if (rightEnabled2 && rightDrawable2 != null) {
                rightButton2.setEnabled(true);
                rightButton2.setVisibility(View.VISIBLE);
                rightButton2.setImageDrawable(rightDrawable2);
            } else {
                rightButton2.setEnabled(false);
                rightButton2.setVisibility(View.INVISIBLE);
            }
            // The TypedArray must not be read after recycle, so this comes last.
            ta.recycle();
        }
    }

    /**
     * Index 0 is the left button, and 1 and 2 are the right buttons; any other index changes
     * nothing. For example, if right1Enabled was false in XML, setActionButtonEnabled(1, true)
     * still leaves that button disabled and invisible.
     */
    public void setActionButtonEnabled(int index, boolean enabled) {
        ImageButton button = null;

        switch (index) {
            case 0:
                button = leftButton;
                button.setEnabled(leftEnabled && enabled);
                break;

            case 1:
                button = rightButton1;
                button.setEnabled(rightEnabled1 && enabled);
                break;

            case 2:
                button = rightButton2;
                button.setEnabled(rightEnabled2 && enabled);
                break;
        }

        // Visibility follows the resulting enabled state, not the requested one.
        if (button != null && button.isEnabled()) {
            button.setVisibility(View.VISIBLE);
        } else if (button != null) {
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the live view, so callers can change the title text or style directly.
     */
    public TextView getTitleView() {
        return this.titleView;
    }

    /**
     * Colors the layoutUnder frame, not this LinearLayout's own background.
     */
    public void setBackgroundLayoutUnder(int color) {
        this.underLayout.setBackgroundColor(color);
    }

    /**
     * super is not called, so the bar itself gets no listener; only the three buttons do.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
        rightButton1.setOnClickListener(listener);
        rightButton2.setOnClickListener(listener);
    }
}
