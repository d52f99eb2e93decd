package pe.com.talrolor.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import pe.com.talrolor.app.util.DialogInit;

/**
 * The start command (README): opens the launcher Intro as a new user on a phone would (location
 * granted, no client bound to this device), against the stand-in server, follows the start
 * button, and saves a picture of each screen and dialog reached under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    private final File dir = new File("target/screens");
    private int count = 0;

    @Test
    public void start() throws Exception {
        setDevice("new-phone-" + System.currentTimeMillis());
        Activity intro = open(Intro.class);
        waitUntil(() -> lastDialog() instanceof DialogInit && lastDialog().isShowing());
        save("intro", intro.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) save(dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
        }
        lastDialog().findViewById(R.id.btInit).performClick();
        Activity next = next();
        waitUntil(() -> true);
        save(next.getClass().getSimpleName(), next.getWindow().getDecorView());
        System.out.println("Screens saved in " + dir.getAbsolutePath());
    }

    private void save(String name, View view) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(dir, (++count) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
