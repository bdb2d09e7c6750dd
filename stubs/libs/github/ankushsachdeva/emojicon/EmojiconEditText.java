// Stand-in for the emojicon fork's github.ankushsachdeva.emojicon.EmojiconEditText (UI library, fork not served):
// an EditText (emoji shown by the system font) that tells its KeyboardListener when Back closes the keyboard.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    public interface KeyboardListener {
        void onStateChanged(EditText keyboardEditText, boolean open);
    }

    private KeyboardListener keyboardListener;

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && keyboardListener != null) {
            keyboardListener.onStateChanged(this, false);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
