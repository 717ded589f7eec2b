/*
 * Test helpers that clear the library's singletons between Robolectric tests, wait for a
 * condition, and run an HTTP server on the loopback address that keeps request bodies. reset sets
 * the static instance field of each listed class to null by reflection, then resets AccessManager.
 * await checks a condition every 10 ms for up to 10 seconds. Server binds a free port and gives
 * its URL for the library to post to.
 */
package com.dorbefen.locationmanager;

import com.dorbefen.locationmanager.access.AccessManager;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** Test helpers: a fresh library for each Robolectric application, waiting, and an HTTP server on 127.0.0.1. */
public class Support {

    /** The singletons hold the previous test's application: drop them. */
    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{TSConfig.class, BackgroundGeolocation.class, GeofenceDAO.class, LocationDAO.class, TSLocationManager.class}) {
            // Each listed class must declare a field named instance, or this throws
            // NoSuchFieldException and the test fails in setUp.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            // The receiver is null because the field is static.
            field.set(null, null);
        }
        AccessManager.reset(null);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // If the condition already holds on the first check, the method returns at once without
        // sleeping.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition fails, so a condition that becomes
            // true late still passes.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Answers every POST with {@code status} and keeps the bodies. */
    public static class Server implements AutoCloseable {
        /**
         * The server's handler thread adds to this unbounded queue, and the test thread can take
         * bodies from it in arrival order.
         */
        public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        public final String url;
        private final HttpServer server;

        public Server(int status) throws IOException {
            // Port 0 makes the system pick a free port, and a backlog of 0 uses the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
            // The port is read back from the bound address because the one chosen by the system is
            // not known in advance.
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
