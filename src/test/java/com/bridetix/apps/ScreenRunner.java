/*
 * Starts one screen activity under Robolectric, with native graphics on a 360×640 dp xhdpi device,
 * and draws its decor view into a PNG. It then prints a text summary read straight from the view
 * tree. The ScreenHost is started before the activity and pumped once after setup. It is closed
 * only after the activity has been paused, stopped and destroyed.
 */
package com.bridetix.apps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the screen named by -Dscreen (default Audio592611) as the host does, writes its window to
 * target/&lt;screen&gt;.png and prints its title, rows and controls.
 * Run: mvn -B test -Dtest=ScreenRunner -Dscreen=Audio592611
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRunner {

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen", "Audio592611");
        ScreenHost host = new ScreenHost().serve();
        // A misspelled -Dscreen makes Class.forName throw ClassNotFoundException, and a class that
        // is not an Activity makes asSubclass throw ClassCastException; setup() runs create, start
        // and resume before anything is read.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName("com.bridetix.apps." + screen).asSubclass(Activity.class)).setup();
        Activity activity = controller.get();
        host.pump();

        View root = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view, so for the 360×640 dp qualifier at xhdpi (2
        // px per dp) it is about 720×1280 px; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has attached are listed, not every adapter item; a row that
        // is not bound to the adapter prints position -1.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + list.getChildAdapterPosition(row) + (row.isActivated() ? " (current)" : "")
                    + ": " + texts(row));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
        StringBuilder buttons = new StringBuilder();
        // findViewById must find every one of these ids in the layout, or getVisibility throws
        // NullPointerException; the entry names, such as play, are joined with spaces and the
        // trailing one is trimmed.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                buttons.append(activity.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        System.out.println("Buttons shown: " + buttons.toString().trim());
        controller.pause().stop().destroy();
        host.close();
    }

    /**
     * Recursion stops at the first TextView, so a Button gives its own label; a group joins its
     * visible children in order, so two labels A and B give "[A][B]", and any other view gives an
     * empty string; the visibility of the view passed in is never checked.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    sb.append(texts(group.getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }
}
