package kd.ai.mindstack.script.adapter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.db.PlatformDatabase;

/**
 * Loads, once for all tests, the main code's schema and the tests' data into the platform
 * database.
 */
public final class TestPlatform {

    private static boolean loaded;

    private TestPlatform() {
    }

    public static synchronized void load() throws Exception {
        if (!loaded) {
            for (String resource : new String[]{"/gai_n2a_param_config.sql", "/test-data.sql"}) {
                try (InputStream in = TestPlatform.class.getResourceAsStream(resource)) {
                    PlatformDatabase.runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            loaded = true;
        }
    }
}
