package com.cyvetro.digiloom;

import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;

/**
 * Starts the app the way a user runs it here: Robolectric is the host, the stand-in robot is
 * switched on, the video list comes from its stand-in server, and the main looper runs in real time.
 * What the app starts or asks for is printed, and its YoutubePlayer is started. Commands, one per
 * line, come from the file named by -Dapp.script: wait MS, tap ID [N], hold ID [N], drop ID X,
 * type ID TEXT, done ID, allow, deny, back, home, open, robot EVENT (step, button, jam, off, on,
 * dfu, battery N, version TEXT), screen, png FILE. Run with:
 * mvn -q test -Dtest=AppLauncher -Dapp.script=FILE [-Dapp.permissions=ask]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.setProperty(TutorialVideoServer.URL_PROPERTY, new TutorialVideoServer().start());
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver driver = AppDriver.start(robot);
        driver.printAndStart = true;
        String script = System.getProperty("app.script");
        BufferedReader in = new BufferedReader(script == null ? new StringReader("") : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            int n = w.length > 2 && w[2].matches("\\d+") ? Integer.parseInt(w[2]) : 0;
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "wait": driver.run(Long.parseLong(w[1])); break;
                case "tap": driver.tap(w[1], n); break;
                case "hold": driver.hold(w[1], n); break;
                case "drop": driver.drop(w[1], Float.parseFloat(w[2])); break;
                case "type": driver.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "done": driver.done(w[1]); break;
                case "allow": driver.answerPermissions(true); break;
                case "deny": driver.answerPermissions(false); break;
                case "back": driver.back(); break;
                case "home": driver.home(); break;
                case "open": driver.open(); break;
                case "robot": robotEvent(robot, w[1], w.length > 2 ? w[2] : ""); driver.run(300); break;
                case "screen": screen(driver, robot); break;
                case "png": driver.png(w[1]); break;
                default: break;
            }
        }
        screen(driver, robot);
    }

    /** The shown views, then whether the stand-in robot has a link to the app. */
    private static void screen(AppDriver driver, DigiloomDevice robot) {
        System.out.print(driver.screen());
        System.out.println("== robot " + (robot.isConnected() ? "connected" : "not connected"));
    }

    private static void robotEvent(DigiloomDevice robot, String event, String value) {
        switch (event) {
            case "step": robot.weavingStep(); break;
            case "button": robot.pressButton(); break;
            case "jam": robot.jam(); break;
            case "off": robot.powerOff(); break;
            case "on": robot.powerOn(); break;
            case "dfu": robot.rebootIntoDfuMode(); break;
            case "battery": robot.setBatteryLevel(Integer.parseInt(value)); break;
            case "version": robot.setSoftwareVersion(value); break;
            default: throw new IllegalArgumentException("robot step|button|jam|off|on|dfu|battery N|version TEXT");
        }
    }
}
