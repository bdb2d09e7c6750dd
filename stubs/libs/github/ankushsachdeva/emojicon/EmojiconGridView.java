// Stand-in for the emojicon library's github.ankushsachdeva.emojicon.EmojiconGridView (UI library, fork not
// served): a grid of the Unicode emoticons block (U+1F600 to U+1F64F) that reports the tapped one.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class EmojiconGridView extends GridView {
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    private OnEmojiconClickedListener listener;

    public EmojiconGridView(Context context) {
        this(context, null);
    }

    public EmojiconGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int cell = (int) (48 * getResources().getDisplayMetrics().density);
        setColumnWidth(cell);
        setNumColumns(AUTO_FIT);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        List<Emojicon> emojicons = new ArrayList<Emojicon>();
        // Fills the grid with only the 80 emoticons U+1F600 to U+1F64F (0x1F64F − 0x1F600 + 1 =
        // 80), whereas the library's grid shows whatever Emojicon array it is created with.
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            emojicons.add(Emojicon.fromCodePoint(codePoint));
        }
        setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                view.setGravity(Gravity.CENTER);
                view.setMinHeight(cell);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                view.setText(getItem(position).getEmoji());
                return view;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
                }
            }
        });
    }

    public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
        this.listener = listener;
    }
}
