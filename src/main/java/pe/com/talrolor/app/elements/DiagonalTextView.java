/*
 * Draws a text view's content rotated 45 degrees counterclockwise about the view's centre.
 */
package pe.com.talrolor.app.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class DiagonalTextView extends AppCompatTextView {

    public DiagonalTextView(Context context) {
        super(context);
    }

    public DiagonalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiagonalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore bracket the rotation, so it applies only to this view's own drawing and
        // not to anything drawn later on the same canvas.
        canvas.save();
        canvas.rotate(-45, this.getWidth() / 2f, this.getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
