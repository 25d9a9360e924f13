package nu.welriza.moonstrike;

import twitterstub.TwitterServer;

/** The Twitter stand-in (stubs/server) for the tests: started once, with one registered app, and twitter4j pointed at it. */
public final class StandIn {
    public static final String KEY = "moonstrike-test-key";
    public static final String SECRET = "moonstrike-test-secret";
    private static TwitterServer server;

    private StandIn() {
    }

    public static synchronized TwitterServer get() {
        if (server == null) {
            try {
                server = TwitterServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            server.addApp(KEY, SECRET);
            server.pointTwitter4j();
        }
        return server;
    }
}
