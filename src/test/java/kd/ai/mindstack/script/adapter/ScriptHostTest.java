/*
 * Checks the two plug-in points from the script side. The executor provider found through
 * ServiceLoader must carry the submitting thread's RequestContext into each task. A script run by
 * ScriptHost must reach both the ORM and CachedORM namespaces.
 */
package kd.ai.mindstack.script.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.mindstack.script.host.ScriptHost;
import kd.ai.mindstack.script.spi.ScriptExecutorProvider;
import kd.bos.context.RequestContext;

class ScriptHostTest {

    @Test
    void wrappedExecutorRunsEachTaskAsItsSubmitter() throws Exception {
        ScriptExecutorProvider provider = ServiceLoader.load(ScriptExecutorProvider.class).findFirst().orElseThrow();
        assertEquals("ScriptExecutorAdapter", provider.getName());
        ExecutorService executor = provider.wrapExecutor(Executors.newSingleThreadExecutor());
        try {
            RequestContext.set(new RequestContext(7L));
            assertEquals(7L, executor.submit(() -> RequestContext.get().getCurrUserId()).get());
            RequestContext.set(new RequestContext(8L));
            // The single-thread pool reuses one worker, so reading 8 here shows the context is
            // taken at each submit, not once when the worker started.
            assertEquals(8L, executor.submit(() -> RequestContext.get().getCurrUserId()).get());
        } finally {
            executor.shutdown();
        }
    }

    @Test
    void scriptReachesBothNamespacesThroughTheHost(@TempDir Path dir) throws Exception {
        TestPlatform.load();
        Path script = Files.writeString(dir.resolve("namespaces.js"),
                "ORM.create().query('select id from host_item', []).count('id', false) + ','"
                        + " + CachedORM.create('t').query('select id from host_item where id > ?', [1]).count('id', false)");
        // 3 counts every host_item row and 2 counts those with id above 1; the script's last
        // expression becomes the value run returns.
        assertEquals("3,2", String.valueOf(ScriptHost.run(3001, List.of(), script)));
    }
}
