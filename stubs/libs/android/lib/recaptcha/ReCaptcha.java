// Stand-in for the reCAPTCHA view library's android.lib.recaptcha.ReCaptcha (its challenge service is retired): an
// ImageView that draws its own random text challenge and checks the typed answer against it locally. A challenge
// can be answered once; the keys are not used.
package android.lib.recaptcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.security.SecureRandom;

public class ReCaptcha extends ImageView {
    public interface OnShowChallengeListener {
        void onChallengeShown(boolean shown);
    }

    public interface OnVerifyAnswerListener {
        void onAnswerVerified(boolean success);
    }

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String challenge;

    public ReCaptcha(Context context) {
        super(context);
    }

    public ReCaptcha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The challenge is made and drawn here at once, and onChallengeShown always gets true, whereas
     * the library loads the challenge image from the reCAPTCHA service.
     */
    public void showChallengeAsync(String publicKey, final OnShowChallengeListener listener) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            text.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        challenge = text.toString();
        setImageBitmap(draw(challenge));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onChallengeShown(true);
                }
            }
        });
    }

    public void verifyAnswerAsync(String privateKey, String answer, final OnVerifyAnswerListener listener) {
        // The answer is compared here with the drawn text, ignoring case and surrounding spaces,
        // rather than sent to the reCAPTCHA service, and the challenge is then cleared, so a
        // repeated call gives false.
        final boolean success = challenge != null && answer != null && challenge.equalsIgnoreCase(answer.trim());
        challenge = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAnswerVerified(success);
                }
            }
        });
    }

    private Bitmap draw(String text) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (200 * density);
        int height = (int) (60 * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(245, 245, 245));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(36 * density);
        float step = width / (text.length() + 1f);
        for (int i = 0; i < text.length(); i++) {
            canvas.save();
            float x = step * (i + 0.6f);
            float y = height * 0.7f;
            canvas.rotate(random.nextInt(41) - 20, x, y);
            paint.setColor(Color.rgb(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
            canvas.restore();
        }
        paint.setStrokeWidth(2 * density);
        for (int i = 0; i < 4; i++) {
            paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(0, random.nextInt(height), width, random.nextInt(height), paint);
        }
        return bitmap;
    }
}
