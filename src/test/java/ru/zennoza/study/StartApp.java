package ru.zennoza.study;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app on its host here, Robolectric: StudioActivity with the route given by -Droute,
 * then prints the texts on the screen and saves a screenshot to target/screenshot.png.
 * Run with: mvn -q test -Dtest=StartApp [-Droute=quick|sync]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp")
public class StartApp {
    @Test public void start() throws Exception {
        String route = System.getProperty("route", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudioActivity.class);
        if (!route.isEmpty() && !route.startsWith("${")) intent.putExtra("route", route);
        StudioActivity activity = Robolectric.buildActivity(StudioActivity.class, intent).setup().get();
        Screen.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("---- screen ----\n" + Screen.all(root) + "\n----------------");
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screenshot.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
