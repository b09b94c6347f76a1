package com.calbelia.android.example;

import com.calbelia.android.stubs.BrecknellScale;
import com.calbelia.android.stubs.S10Scanner;
import com.calbelia.android.stubs.TSeriesMcu;
import com.calbelia.android.stubs.pinpad.PinPad;
import com.calbelia.android.stubs.yomani.YomaniTerminal;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.calbelia.android.powapin.PowaPinService;

import java.nio.charset.StandardCharsets;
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

import static org.robolectric.Shadows.shadowOf;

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
    public void start() throws Exception {
        TSeriesMcu mcu = TSeriesMcu.plugIn(RuntimeEnvironment.getApplication());
        S10Scanner scanner = S10Scanner.pair(RuntimeEnvironment.getApplication());

        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        List<String> results = app.get().results;
        boolean done = TSeriesMcu.await(() -> results.stream().anyMatch(line -> line.startsWith("Scanner initialized")));
        scanner.scan("4006381333931");
        done &= TSeriesMcu.await(() -> results.stream().anyMatch(line -> line.startsWith("MCU initialized")));
        BrecknellScale scale = BrecknellScale.plugInto(mcu, 7);
        scale.load(1.25);
        done &= TSeriesMcu.await(() -> results.size() >= 6);
        try (YomaniTerminal terminal = new YomaniTerminal()) {
            app.get().onPayOnTerminal(12.50, "127.0.0.1", terminal.getPort());
            done &= TSeriesMcu.await(() -> results.size() >= 7);
        }

        results.forEach(System.out::println);
        // the printer's text, without its FS and ESC commands and the 0x00 after each character
        String printed = new String(mcu.printerData(), StandardCharsets.ISO_8859_1)
                .replaceAll("\u001c(r1|.)|\u001b(@|..)|[\u0000-\u0009\u000b-\u001f]", "");
        System.out.println("T-Series printer received:\n" + printed);
        System.out.println("T-Series cash drawer openings: " + mcu.drawerOpenings());
        app.destroy();
        if (!done) throw new AssertionError("jobs left unfinished");
    }

    /** Robolectric has one Bluetooth socket per run, so the PIN pad gets a run of its own. */
    @Test
    public void payOnThePinPad() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PinPad pinPad = new PinPad(application);
        // the host binds the SDK's service, as Android would
        PowaPinService service = Robolectric.buildService(PowaPinService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PowaPinService.class), service.onBind(new Intent()));

        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        List<String> results = app.get().results;
        app.get().onPayOnPinPad(1234);
        boolean done = pinPad.runUntil(() -> !results.isEmpty(), 5000);

        results.forEach(System.out::println);
        app.destroy();
        if (!done) throw new AssertionError("PIN pad sale left unfinished");
    }
}
