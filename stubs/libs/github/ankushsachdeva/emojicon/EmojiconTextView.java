// Stand-in for the emojicon fork's github.ankushsachdeva.emojicon.EmojiconTextView (UI library, fork not served): a
// TextView whose emoji are drawn by the system font.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFont(Typeface typeface) {
        setTypeface(typeface);
    }
}
