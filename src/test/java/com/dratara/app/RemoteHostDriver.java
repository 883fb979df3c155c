package com.dratara.app;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The remote host stand-in's run (README "Stand-ins"): the host program a controller connects to,
 * {@link ControllerTestHost}, waiting on the backend stand-in at the backend origin setting, one
 * controller after another until stopped. Not part of the test run: surefire picks it only when
 * named, {@code -Dtest=RemoteHostDriver}.
 *
 * <p>{@code -Demail=… -Dpassword=…} enrol the device for that account (its saved device, named
 * {@code -Dalias=…}); without them it is a device of no account that takes attended connects by its
 * ID and password, asking each time: {@code -Dapprove=yes} or {@code no} answers, otherwise a line
 * typed at the terminal does. {@code -Drelay} offers no direct candidate, so sessions meet on the
 * relay. {@code -Dlan} (with an account) also serves the LAN route ({@code Connect on this
 * Wi-Fi}) on the host phone's ports 8989 and 8990, so one such run goes at a time on a machine. It
 * prints its ID and password, then each step of each session.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteHostDriver {
    @Test
    public void run() throws Exception {
        String email = System.getProperty("email");
        ControllerTestHost.Device device = email == null ? ControllerTestHost.enrollUnassigned()
                : ControllerTestHost.enroll(new BackendFixture.Account(BackendFixture.request("POST",
                        "/api/v1/accounts/login", null, new JSONObject().put("email", email)
                                .put("password", System.getProperty("password")))
                        .getString("token"), email), System.getProperty("alias", "Remote desk"));
        System.out.println("ID " + device.id() + "  password " + ControllerTestHost.PASSWORD);
        String answer = System.getProperty("approve");
        DirectP2pAuthorization.Approval approval = () -> {
            System.out.println("A controller asks to connect: approve? (yes/no)");
            String line = answer;
            if (line == null) {
                try (BufferedReader terminal = new BufferedReader(new FileReader("/dev/tty"))) {
                    line = terminal.readLine();
                } catch (IOException unavailable) {
                    line = "no";
                }
            }
            System.out.println(line.startsWith("y") ? "approved" : "rejected");
            return line.startsWith("y");
        };
        if (System.getProperty("lan") != null) {
            ControllerTestHost.serveLan(device, System.out::println);
        }
        System.out.println("waiting for controllers");
        while (true) {
            new ControllerTestHost(device, email == null, System.getProperty("relay") != null,
                    approval, System.out::println).closed.await();
        }
    }
}
