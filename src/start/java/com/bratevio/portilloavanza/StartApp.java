package com.bratevio.portilloavanza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratevio.portilloavanza.Widgets.CustomViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * The start: Robolectric is this app's host here. Starts the stub servers, points the app at them,
 * launches the launcher activity OnBoarding as a phone would, closes its pop-up message if one
 * shows, follows the intent it starts to MainActivity's home screen, prints that screen's visible
 * texts and saves a screenshot to target/start-home.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServers.start();
        OnBoarding onBoarding = Robolectric.buildActivity(OnBoarding.class).setup().get();
        CustomViewFlipper flipper = onBoarding.findViewById(R.id.viewFlipper);
        waitUntil(() -> flipper.getChildCount() >= Math.max(1, OnBoarding.rutas_imagenes.size()) || shadowOf(onBoarding).peekNextStartedActivity() != null, 15000);
        if (shadowOf(onBoarding).peekNextStartedActivity() == null) {
            System.out.println("Pop-up message: " + flipper.getChildCount() + " image(s); closing it");
            onBoarding.findViewById(R.id.iconoCerrar).performClick();
        }
        Intent next = shadowOf(onBoarding).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        View root = main.get().getWindow().getDecorView();
        waitUntil(() -> texts(root).size() > 8, 10000);
        idleFor(1000);
        System.out.println("Home screen (" + next.getComponent().getShortClassName() + ") texts:");
        for (String text : new java.util.LinkedHashSet<>(texts(root))) System.out.println("  " + text);
        File png = new File("target/start-home.png");
        screenshot(root, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Runs the main looper, its clock moving on, until the condition holds or the time runs out (network work runs on real threads). */
    public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    public static void idleFor(long millis) throws InterruptedException {
        waitUntil(() -> false, millis);
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.add(((TextView) view).getText().toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    public static void screenshot(View root, File png) throws Exception {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A first frame starts the pending scrolls and animations (the slider's pager); the second shows them ended.
        root.draw(new android.graphics.Canvas(bitmap));
        idleFor(1000);
        root.draw(new android.graphics.Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
