package com.solberel.monitorx_app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays a Flutter app that loads the plug-in, then runs the script named by the system
 * property monitorx.script, one step a line: "name {json arguments}" (a method call on "monitorx"),
 * "view <view type> {json creation arguments}", "wait <ms>"; "#" starts a comment. Replies and
 * events are printed. Runs under NATIVE graphics, so decoded frames, screenshots and thumbnails keep
 * their pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonitorxStart {
    /**
     * Steps run in file order, each to its end before the next, so a "view" step sees the state
     * left by the calls above it.
     */
    @Test
    public void run() throws Exception {
        MonitorxHost host = new MonitorxHost(true);
        // Without the monitorx.script property the sample script is read; a relative path resolves
        // against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("monitorx.script", "stubs/sample-script.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The split is at the first run of whitespace only, so JSON arguments keep their inner
            // spaces.
            String[] step = line.split("\\s+", 2);
            if (step[0].equals("wait")) {
                // "wait" needs a number after it; a bare "wait" or a non-number ends the run with
                // an exception.
                host.waitFor(null, Long.parseLong(step[1]));
            } else if (step[0].equals("view")) {
                String[] view = step[1].split("\\s+", 2);
                // A view step with no JSON after the type is created with "{}".
                host.view(view[0], view.length > 1 ? view[1] : "{}");
            } else {
                // A call with no arguments passes null, not "{}".
                host.call(step[0], step.length > 1 ? step[1] : null, 5000);
            }
        }
        // A final one-second pause, like a "wait" step, so events that come in after the last step
        // are still printed.
        host.waitFor(null, 1000);
    }
}
