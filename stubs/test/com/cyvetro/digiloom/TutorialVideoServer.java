// Stand-in for the tutorial video list's server (VideoUtil's https://media.example/tutorial_video.json),
// which cannot be reached here. It serves stubs/test/tutorial_video.json, a list made for this
// project with placeholder video ids, on this machine through okhttp3's MockWebServer. The list's
// thumbnails point at this server, which answers each with one placeholder image
// (stubs/test/thumbnail.png). Point the app at it with the system property digiloom.video.url
// (VideoUtil reads it where it downloads).
package com.cyvetro.digiloom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class TutorialVideoServer {
    public static final String URL_PROPERTY = "digiloom.video.url";

    private final MockWebServer server = new MockWebServer();

    /** Starts serving /tutorial_video.json and its thumbnails on a free local port and returns the list's address. */
    public String start() throws IOException {
        server.start();
        String base = System.getProperty("basedir", ".");
        final String json = new String(Files.readAllBytes(Paths.get(base, "stubs/test/tutorial_video.json")), StandardCharsets.UTF_8)
                .replace("https://media.example/", server.url("/").toString());
        final Buffer thumbnail = new Buffer().write(Files.readAllBytes(Paths.get(base, "stubs/test/thumbnail.png")));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("/tutorial_video.json".equals(request.getPath())) {
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(json);
                }
                if (request.getPath().startsWith("/thumbnails/")) {
                    return new MockResponse().setHeader("Content-Type", "image/png").setBody(thumbnail.clone());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        return server.url("/tutorial_video.json").toString();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
