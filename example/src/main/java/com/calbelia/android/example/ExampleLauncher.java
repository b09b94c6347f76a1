package com.calbelia.android.example;

import com.calbelia.android.stubs.TSeriesMcu;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: runs ExampleActivity under Robolectric with the stand-ins plugged in, and prints what
 * each job returned and what the stand-ins received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = TSeriesMcu.ReadRequest.class)
public class ExampleLauncher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        TSeriesMcu mcu = TSeriesMcu.plugIn(RuntimeEnvironment.getApplication());

        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        List<String> results = app.get().results;
        boolean done = TSeriesMcu.await(() -> results.size() >= 3);

        results.forEach(System.out::println);
        System.out.println("T-Series printer received:\n" + mcu.printed());
        System.out.println("T-Series cash drawer openings: " + mcu.drawerOpenings());
        app.destroy();
        if (!done) throw new AssertionError("jobs left unfinished");
    }
}
