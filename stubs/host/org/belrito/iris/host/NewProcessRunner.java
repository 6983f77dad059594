/*
 * The host's part: each test runs in a process of its own, as the app does on a device each time Android starts it.
 * Robolectric keeps one sandbox (class loader) per configuration, so the app's static state (its singletons, the
 * preferences it holds) would outlive a test; this runner drops the cached sandbox once a test has taken it, so the
 * next test loads the app's classes afresh. As Android's runtime does for each process, it sets the default handler of
 * uncaught exceptions (here: print them), the one the app's own handler hands on to. A test may end the app's process
 * (JobTest.restart): it then goes on from its start in a new process, as Android starts the app anew, on the same
 * device and servers (the stand-in servers are outside the app's process: their classes are shared by the processes,
 * not loaded into each).
 */
package org.belrito.iris.host;

import java.lang.reflect.Field;
import java.util.Map;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class NewProcessRunner extends RobolectricTestRunner {

    /** Set (to the ended process's data directory) while a test goes on in the process started after it. */
    public static final String RESTARTED_FROM = "iris.restartedFrom";

    public NewProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        AndroidSandbox sandbox = super.getSandbox(method);
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> exception.printStackTrace());
        try {
            Field manager = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
            manager.setAccessible(true);
            Field cache = SandboxManager.class.getDeclaredField("sandboxesByKey");
            cache.setAccessible(true);
            Map<?, ?> sandboxes = (Map<?, ?>) cache.get(manager.get(this));
            synchronized (manager.get(this)) {
                sandboxes.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return sandbox;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.belrito.iris.host.servers").build();
    }

    @Override
    protected Statement methodBlock(FrameworkMethod method) {
        Statement first = super.methodBlock(method);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    first.evaluate();
                } catch (Throwable ended) {
                    if (System.getProperty(RESTARTED_FROM) == null) {
                        throw ended;
                    }
                    NewProcessRunner.super.methodBlock(method).evaluate();
                } finally {
                    System.clearProperty(RESTARTED_FROM);
                }
            }
        };
    }
}
