/*
 * Launches MainActivity from the launcher intent and waits until the home page's navigation list
 * has rows from the backend. It then lets about two more seconds pass and draws the window into a
 * bitmap. A dialog still showing is drawn centred over a half-transparent black layer, and its
 * texts are gathered after the screen's. The picture goes to target/start.png, and the visible
 * texts, one per line, go to target/start.txt and standard output. Native graphics mode gives
 * draw() real pixels to save.
 */
package com.example.a13724.ztrj;

import static com.example.a13724.ztrj.TestSupport.count;
import static com.example.a13724.ztrj.TestSupport.fragment;
import static com.example.a13724.ztrj.TestSupport.layout;
import static com.example.a13724.ztrj.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.a13724.ztrj.fragment.F1Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start (README): launches MainActivity the way the launcher does, under Robolectric, against the backend
 * stand-in that Maven starts; lets the home page load, then leaves target/start.png and target/start.txt, the
 * screen and the texts shown on it. Run by `mvn -B test -Dtest=StartApp`, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        layout(main);
        RecyclerView navigate = fragment(main, F1Fragment.class).getView().findViewById(R.id.recyclerView1);
        waitFor("the home page", () -> count(navigate) > 0);
        // Forty rounds of 50 ms looper time plus 50 ms of real sleep give about 2 s of each, so
        // posted work and background loads can both finish.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Lays out again so views changed by late replies have their final sizes before drawing.
        layout(main);

        View screen = main.getWindow().getDecorView();
        // Takes the decor view's laid-out size, 1080x1920 after layout.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        StringBuilder texts = new StringBuilder();
        collect(screen, screen, texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // Dialog windows are not laid out with the activity, so each is measured here: at
                // most nine tenths of the screen width, 972 px on a 1080 px screen, and at most
                // the screen height.
                window.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                // Alpha 0x80 is about half opacity; it darkens everything drawn so far, including
                // any dialog drawn before this one.
                canvas.drawColor(Color.argb(0x80, 0, 0, 0));
                canvas.save();
                // Centres the dialog: a 972 px wide dialog on a 1080 px screen is shifted 54 px to
                // the right.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                // Undoes the translation so the next dialog is placed from the origin again.
                canvas.restore();
                collect(window, window, texts);
            }
        }
        // The path is relative to the working directory, and target must already exist or
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter out = new PrintWriter("target/start.txt", "UTF-8")) {
            out.print(texts);
        }
        System.out.println("Shown on the screen (target/start.png):\n" + texts);
    }

    /** The texts of the views under root that are visible and lie on the screen. */
    private static void collect(View root, View view, StringBuilder texts) {
        // Bounds start in the view's own coordinates and are moved into root's, so the on-screen
        // check compares like with like.
        Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        if (view != root) {
            ((ViewGroup) root).offsetDescendantRectToMyCoords(view, bounds);
        }
        // An invisible or fully off-screen view is skipped together with its subtree. For example,
        // a pager page laid out from x 1080 to 2160 does not intersect 0 to 1080 and drops out.
        if (view.getVisibility() != View.VISIBLE || !Rect.intersects(bounds, new Rect(0, 0, root.getWidth(), root.getHeight()))) {
            return;
        }
        // Empty texts are left out; every other text is followed by a newline, even one that spans
        // several lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(root, ((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
