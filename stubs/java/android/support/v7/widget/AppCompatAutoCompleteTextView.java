// Stand-in for the support library's android.support.v7.widget.AppCompatAutoCompleteTextView, which
// com.rengwuxian.materialedittext 2.1.4 extends (what Jetifier would rewrite in a Gradle build).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatAutoCompleteTextView extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {
    public AppCompatAutoCompleteTextView(Context context) { super(context); }
    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
