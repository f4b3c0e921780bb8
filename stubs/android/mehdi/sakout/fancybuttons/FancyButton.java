/*
 * Stand-in for the FancyButton library's button, which no registry here serves: a LinearLayout
 * holding one TextView label, blue while enabled and grey while disabled. Only the members the app
 * calls are here.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {

    private final TextView textView;

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        textView = new TextView(context);
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        textView.setText(attributes.getText(0));
        attributes.recycle();
        addView(textView);
        setEnabled(isEnabled());
    }

    public TextView getTextViewObject() {
        return textView;
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setBackgroundColor(enabled ? 0xFF1565C0 : 0xFFCFD8DC);
        if (textView != null) {
            textView.setTextColor(enabled ? Color.WHITE : 0xFF455A64);
        }
    }
}
