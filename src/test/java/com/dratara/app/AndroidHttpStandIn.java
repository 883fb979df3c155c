package com.dratara.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The phone's HTTP stack under Robolectric. On a phone, {@code URL.openConnection} goes through
 * Android's OkHttp-based handlers, which read the body of any error reply; the JVM's own
 * HttpURLConnection drops the body of a 401 sent to a fixed-length streaming POST (it only offers
 * an authentication retry), so an app that reads the server's error code there (a wrong password)
 * would see none. While switched on, http and https URLs open through Android's handlers from
 * android-all; switched off, through the JVM's, as before. The URL handler factory is JVM-wide
 * and can be set once, so it is installed once and the switch is a system property.
 */
final class AndroidHttpStandIn {
    private static final String SWITCH = "dratara.androidHttp";

    private AndroidHttpStandIn() { }

    static synchronized void on() {
        install();
        System.setProperty(SWITCH, "on");
    }

    static void off() {
        System.clearProperty(SWITCH);
    }

    private static void install() {
        synchronized (URL.class) {
            if (System.getProperty(SWITCH + ".installed") != null) return;
            try {
                // URLs made against these keep the JVM's handlers once the factory is set.
                URL jvmHttp = new URL("http://127.0.0.1/");
                URL jvmHttps = new URL("https://127.0.0.1/");
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol)
                        ? new Switched(jvmHttps, new com.android.okhttp.HttpsHandler())
                        : "http".equals(protocol) ? new Switched(jvmHttp, new com.android.okhttp.HttpHandler())
                        : null);
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            System.setProperty(SWITCH + ".installed", "yes");
        }
    }

    private static final class Switched extends URLStreamHandler {
        private final URL jvm;
        private final URLStreamHandler android;

        Switched(URL jvm, URLStreamHandler android) {
            this.jvm = jvm;
            this.android = android;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return System.getProperty(SWITCH) != null
                    ? new URL(null, url.toExternalForm(), android).openConnection()
                    : new URL(jvm, url.toExternalForm()).openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return jvm.getDefaultPort();
        }
    }
}
