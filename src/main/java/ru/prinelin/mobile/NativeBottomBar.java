/*
 * Builds a five-tab bottom navigation bar in code. Each tab is a vertical column holding a vector
 * icon and an auto-sized label, and a click reports the tab's index to the IntConsumer passed to
 * the constructor. Clicking does not change the selection by itself: the owner calls select with
 * an index to recolour icons and labels and to move the pale green pill background. The three view
 * arrays share one index per tab; the constructor fills them and select reads them.
 */
package ru.prinelin.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class NativeBottomBar extends LinearLayout {
    /**
     * Sized for the five names; the constructor writes these arrays and select reads them by the
     * same index, so the names list and array sizes must stay equal.
     */
    private final LinearLayout[] tabs = new LinearLayout[5];
    private final TextView[] labels = new TextView[5];
    private final ImageView[] icons = new ImageView[5];
    private final int green = Color.rgb(39, 115, 70);
    private final int muted = Color.rgb(107, 121, 113);

    NativeBottomBar(Context context, IntConsumer onTab) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        setPadding(dp(6), dp(8), dp(6), dp(6));
        setBackgroundColor(Color.WHITE);
        setElevation(dp(8));

        String[] names = {
            "Главная", "Товары", "Услуги", "Кабинет", "Ещё"
        };

        for (int index = 0; index < names.length; index++) {
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(2), dp(5), dp(2), dp(5));
            tab.setMinimumHeight(dp(58));
            tab.setClickable(true); tab.setFocusable(true);
            tab.setContentDescription(names[index]);
            // Copied into a final local so each listener captures its own tab index rather than
            // the loop variable.
            final int selected = index;
            tab.setOnClickListener(ignored -> onTab.accept(selected));

            ImageView icon = new ImageView(context);
            tab.addView(icon, new LayoutParams(dp(24), dp(24)));
            icons[index] = icon;

            TextView label = new TextView(context);
            label.setText(names[index]);
            label.setMaxLines(1);
            // Shrinks the text from 14 down to 9 in steps of 1 (unit 1 is dp) so a name fits on
            // one line in the fixed 24 dp label height.
            label.setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, 1);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(getResources().getFont(R.font.manrope));
            label.setPadding(0, dp(4), 0, 0);
            // The label is hidden from accessibility because the tab's content description already
            // gives the same name, so it is not read out twice.
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            tab.addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, dp(24)));
            labels[index] = label;

            // Zero width with weight 1 splits the bar's width equally among the tabs.
            LayoutParams tabParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            tabParams.setMargins(dp(2), 0, dp(2), 0);
            addView(tab, tabParams);
            tabs[index] = tab;
        }
        select(0);
    }

    /**
     * Every call builds a new icon drawable and pill background for every tab instead of changing
     * the old ones. An index outside 0 to 4 leaves all tabs unselected and muted.
     */
    void select(int selected) {
        for (int index = 0; index < tabs.length; index++) {
            boolean active = index == selected;
            int colour = active ? green : muted;
            icons[index].setImageDrawable(new Icon(index, colour));
            labels[index].setTextColor(colour);
            tabs[index].setSelected(active);
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(active ? Color.rgb(232, 246, 237) : Color.WHITE);
            pill.setCornerRadius(dp(16));
            tabs[index].setBackground(pill);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Strokes one of five glyphs on a 24 by 24 grid, chosen by kind: 0 a house outline, 1 a grid
     * of four squares, 2 a box with a handle and a cross, 3 a head and shoulders, and any other
     * value three dots.
     */
    private static final class Icon extends Drawable {
        private final int kind;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(int kind, int colour) {
            this.kind = kind;
            pen.setColor(colour);
            pen.setStrokeWidth(1.8f);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Scaling by bounds over 24 lets the fixed 24-unit coordinates fill any bounds; the
            // stroke width scales as well. For example, a 24 dp icon at density 3 has 72 px
            // bounds, so the scale is 3 and the strokes are 5.4 px wide.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            if (kind == 0) {
                Path home = new Path();
                home.moveTo(3, 11); home.lineTo(12, 3); home.lineTo(21, 11);
                home.moveTo(5, 10); home.lineTo(5, 21); home.lineTo(19, 21); home.lineTo(19, 10);
                home.moveTo(10, 21); home.lineTo(10, 15); home.lineTo(14, 15); home.lineTo(14, 21);
                canvas.drawPath(home, pen);
            } else if (kind == 1) {
                for (int x : new int[]{3, 14}) for (int y : new int[]{3, 14})
                    canvas.drawRoundRect(x, y, x + 7, y + 7, 1.5f, 1.5f, pen);
            } else if (kind == 2) {
                canvas.drawRoundRect(3, 7, 21, 21, 3, 3, pen);
                canvas.drawRoundRect(8, 3, 16, 8, 2, 2, pen);
                canvas.drawLine(3, 13, 21, 13, pen); canvas.drawLine(12, 11, 12, 15, pen);
            } else if (kind == 3) {
                canvas.drawCircle(12, 7, 4, pen);
                // A 180-degree sweep starting at 180 degrees draws the upper half of an oval
                // centred at y 20, so the shoulders span y 13 to 20 inside the box.
                canvas.drawArc(4, 13, 20, 27, 180, 180, false, pen);
            } else {
                canvas.drawCircle(5, 12, 1, pen); canvas.drawCircle(12, 12, 1, pen); canvas.drawCircle(19, 12, 1, pen);
            }
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { pen.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); }
        /**
         * Reports translucent because only strokes are painted and the rest of the bounds stays
         * clear.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
