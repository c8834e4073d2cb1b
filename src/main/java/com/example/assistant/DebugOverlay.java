/*
 * Shows one draggable text panel as an accessibility overlay window. Static fields keep the panel,
 * so repeated show calls reuse it and only replace its text. show builds the view, the layout
 * params and the touch listener on first use or after the view lost its window, and restores the
 * last saved position from the overlay preferences. hide removes the view and resets all four
 * fields. Dragging moves the window by the finger's offset on the raw screen and saves the final
 * position on release.
 */
package com.example.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class DebugOverlay {

    private static final String PREF = "overlay";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";

    private static WindowManager windowManager;
    private static TextView textView;
    private static WindowManager.LayoutParams params;
    /**
     * True only between a successful addView and the next hide or failure. show reads it to decide
     * whether to rebuild.
     */
    private static boolean isAttached = false;

    public static void show(Context context, String text) {
        try {
            // A view with no window token was destroyed externally or is not laid out yet. hide
            // removes it if the window manager still holds it and clears the state, so the block
            // below rebuilds it.
            if (isAttached && (textView == null || textView.getWindowToken() == null)) {
                hide(context);
            }

            if (!isAttached) {
                windowManager = null;
                textView = null;
                params = null;

                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                textView = new TextView(context);
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundColor(0xAA000000);
                textView.setPadding(20, 20, 20, 20);
                textView.setTextSize(12);

                // 🔥 allow multi-line and wrapping
                textView.setMaxWidth(600);

                // Windows of TYPE_ACCESSIBILITY_OVERLAY can only be added with a context from a
                // running accessibility service. Otherwise addView throws, and the catch leaves
                // isAttached false.
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // important
                        PixelFormat.TRANSLUCENT
                );

                // anchor at top-left
                params.gravity = Gravity.TOP | Gravity.LEFT;

                SharedPreferences sp =
                        context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

                // The defaults 20 and 200 apply until the first drag ends. Saved values are pixel
                // offsets from the top-left corner because of the gravity set above.
                params.x = sp.getInt(KEY_X, 20);
                params.y = sp.getInt(KEY_Y, 200);

                // 🔥 Enable dragging; position is saved on release
                textView.setOnTouchListener(new View.OnTouchListener() {

                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                // Records the window and finger positions at touch start.
                                // ACTION_MOVE adds the finger's travel to them. For example, a
                                // window at x=20 whose finger moves from 300 to 350 ends at x=70.
                                initialX = params.x;
                                initialY = params.y;

                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                return true;

                            case MotionEvent.ACTION_MOVE:
                                params.x = initialX +
                                        (int) (event.getRawX() - initialTouchX);

                                params.y = initialY +
                                        (int) (event.getRawY() - initialTouchY);

                                windowManager.updateViewLayout(textView, params);
                                return true;

                            // Saved only when the finger lifts, so each drag writes preferences
                            // once. apply writes in the background.
                            case MotionEvent.ACTION_UP:
                                // save position
                                context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                                        .edit()
                                        .putInt(KEY_X, params.x)
                                        .putInt(KEY_Y, params.y)
                                        .apply();
                                return true;
                        }
                        // Other actions, such as cancel, are not consumed, and nothing is saved
                        // for them.
                        return false;
                    }
                });

                // isAttached is set only after addView returns, so an addView that throws leaves
                // the state marked detached.
                windowManager.addView(textView, params);
                isAttached = true;
            }

            textView.setText(text);

        } catch (Exception e) {
            // Any failure marks the panel detached, so the next show clears the fields and
            // rebuilds everything.
            isAttached = false;
        }
    }

    /**
     * Can be called when nothing is shown. Removal is skipped when the fields are null, a removal
     * error is ignored, and the finally block resets all four fields either way.
     */
    public static void hide(Context context) {
        try {
            if (windowManager != null && textView != null) {
                windowManager.removeView(textView);
            }
        } catch (Exception e) {
            // Safe to ignore
        } finally {
            windowManager = null;
            textView = null;
            params = null;
            isAttached = false;
        }
    }
}
