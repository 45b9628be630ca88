/*
 * Stand-in for the script runtime's host: it does the runtime's part and no more. It loads SQL
 * files into the platform database in order, binds each export provider's classes under their
 * @ScriptExport namespaces in Nashorn, hands EngineContext a CallableFactory over Nashorn
 * functions, wraps a single-thread executor through every executor provider, and runs the script
 * on it as the given user.
 *
 * Usage: ScriptHost <userId> [file.sql ...] <script.js>
 */
package kd.ai.mindstack.script.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.script.ScriptEngine;

import jdk.dynalink.beans.StaticClass;
import kd.ai.mindstack.script.EngineContext;
import kd.ai.mindstack.script.callable.CallableFactory;
import kd.ai.mindstack.script.callable.JsCallable;
import kd.ai.mindstack.script.export.ScriptExport;
import kd.ai.mindstack.script.export.ScriptExportProvider;
import kd.ai.mindstack.script.spi.ScriptExecutorProvider;
import kd.bos.context.RequestContext;
import kd.bos.db.PlatformDatabase;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public final class ScriptHost {

    private ScriptHost() {
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: ScriptHost <userId> [file.sql ...] <script.js>");
            System.exit(2);
        }
        List<Path> sqlFiles = new ArrayList<>();
        for (int i = 1; i < args.length - 1; i++) {
            sqlFiles.add(Path.of(args[i]));
        }
        try {
            run(Long.parseLong(args[0]), sqlFiles, Path.of(args[args.length - 1]));
        } catch (Exception e) {
            Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
            System.err.println("Script failed: " + cause);
            System.exit(1);
        }
    }

    /**
     * Runs the script as the user and gives the value of its last statement.
     */
    public static Object run(long userId, List<Path> sqlFiles, Path script) throws Exception {
        for (Path sqlFile : sqlFiles) {
            PlatformDatabase.runScript(Files.readString(sqlFile));
        }
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        for (ScriptExportProvider provider : ServiceLoader.load(ScriptExportProvider.class)) {
            for (Class<?> exported : provider.getExportClasses()) {
                ScriptExport export = exported.getAnnotation(ScriptExport.class);
                if (export != null) {
                    engine.put(export.namespace(), StaticClass.forClass(exported));
                }
            }
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        for (ScriptExecutorProvider provider : ServiceLoader.load(ScriptExecutorProvider.class)) {
            executor = provider.wrapExecutor(executor);
        }
        engine.put(ScriptEngine.FILENAME, script.toString());
        String source = Files.readString(script);
        RequestContext.set(new RequestContext(userId));
        try {
            return executor.submit(() -> {
                EngineContext.setCallableFactory(new NashornCallableFactory());
                return engine.eval(source);
            }).get();
        } finally {
            executor.shutdown();
        }
    }

    private static final class NashornCallableFactory implements CallableFactory {

        @Override
        public boolean isCallable(Object candidate) {
            return candidate instanceof ScriptObjectMirror && ((ScriptObjectMirror) candidate).isFunction();
        }

        @Override
        public JsCallable wrapDirect(Object function) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) function;
            return args -> mirror.call(null, args);
        }
    }
}
