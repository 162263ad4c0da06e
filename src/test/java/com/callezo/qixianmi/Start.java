/*
 * Launches MainActivity through AppHost, the same way the tests do, then waits until the home
 * product list has rows. It prints the texts of every view on the window and draws the whole
 * window into a bitmap. The native graphics mode is what lets that drawing produce real pixels.
 */
package com.callezo.qixianmi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callezo.qixianmi.module.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as Android would (mvn test -Dtest=Start): prints the main screen's texts and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity main = AppHost.launch();
        RecyclerView goods = main.findViewById(R.id.rvProduct);
        // Launch can return before the product list has an adapter or any rows, so the printed
        // texts and the picture would otherwise show an empty grid.
        AppHost.waitFor(() -> goods.getAdapter() != null && goods.getAdapter().getItemCount() > 0);
        View screen = main.getWindow().getDecorView();
        System.out.println("Screen: " + String.join(" | ", AppHost.texts(screen)));
        // The size comes from the laid-out decor view, so the picture covers exactly what the
        // window shows.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
