package LorvaNia;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The Box stand-in (stubs/box_server.py) for the tests: the one that .ci/run starts on
 * 127.0.0.1:8765, or one of a test class's own on a free port.
 */
public class BoxStandIn {

    /** Points box.host at the stand-in of .ci/run unless the property is given. */
    public static void useShared() {
        if (System.getProperty(HttpRequest.HOST_PROPERTY) == null) {
            System.setProperty(HttpRequest.HOST_PROPERTY, "http://127.0.0.1:8765");
        }
    }

    private final String previousHost = System.getProperty(HttpRequest.HOST_PROPERTY);
    private final Process process;
    /** Its URL, at which box.host points until stop. */
    final String host;

    /** Starts one with the arguments after its port (data file, certificate, key). */
    BoxStandIn(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        System.arraycopy(new String[] {"python3", "stubs/box_server.py", "0"}, 0, command, 0, 3);
        System.arraycopy(args, 0, command, 3, args.length);
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        host = line.substring(line.indexOf("listening on ") + 13);
        System.setProperty(HttpRequest.HOST_PROPERTY, host);
    }

    void stop() {
        if (previousHost == null) {
            System.clearProperty(HttpRequest.HOST_PROPERTY);
        } else {
            System.setProperty(HttpRequest.HOST_PROPERTY, previousHost);
        }
        process.destroy();
    }
}
