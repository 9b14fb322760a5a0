package com.bratevio.portilloavanza;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderLayout;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as the tests run it (robolectric.properties). After each test it stops the cycling of
 * the notice sliders still on screen: their timers outlive the test and would lay out its windows
 * while the next test is being set up.
 */
public class TestPortilloAvanzaApplication extends PortilloAvanzaApplication implements TestLifecycleApplication {

    private final List<Activity> actividades = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle estado) {
                actividades.add(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle estado) {
            }

            public void onActivityDestroyed(Activity activity) {
                actividades.remove(activity);
            }
        });
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        for (Activity activity : actividades) pararSliders(activity.getWindow().getDecorView());
    }

    private static void pararSliders(View vista) {
        if (vista instanceof SliderLayout) ((SliderLayout) vista).stopAutoCycle();
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) pararSliders(((ViewGroup) vista).getChildAt(i));
        }
    }
}
