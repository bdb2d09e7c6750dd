// Stand-in for the emojicon library's github.ankushsachdeva.emojicon.emoji.Emojicon (UI library, fork not served).
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }
}
