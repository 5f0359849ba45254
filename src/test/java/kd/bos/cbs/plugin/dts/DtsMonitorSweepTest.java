/*
 * Test of the data-sync monitor's background sweeps: when the plug-in's class is loaded on the
 * master node, its timers hand the check and repair records still in progress to the pool again.
 */
package kd.bos.cbs.plugin.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.instance.Instance;

class DtsMonitorSweepTest {

    private static final String PLUGIN = DtsMonitorPlugin.class.getName();

    @AfterEach
    void tearDown() throws IOException {
        DtsMonitorPluginTest.clearSettings();
    }

    /** Loads the plug-in's class anew, as a node that starts does, which starts its timers. */
    private static void loadPluginClass() throws ClassNotFoundException {
        ClassLoader parent = DtsMonitorSweepTest.class.getClassLoader();
        ClassLoader node = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!PLUGIN.equals(name)) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        Class.forName(PLUGIN, true, node);
    }

    private static boolean threadRuns(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
    }

    @Test
    void sweepsRedispatchTheRecordsInProgressOnTheMasterNode() throws Exception {
        // The class this JVM already loaded has had the first runs of its own timers.
        Class.forName(PLUGIN);
        for (int i = 0; i < 120 && !threadRuns("DTSMonitor-RepairTask"); i++) {
            Thread.sleep(100);
        }
        DtsMonitorPluginTest.reset();
        System.setProperty("dts.accounts", "0");
        System.setProperty("dts.master", Instance.getInstanceId());
        DtsMonitorPluginTest.destinationUp();
        DtsMonitorPluginTest.config(1, true);
        DtsMonitorPluginTest.config(2, true);
        DtsMonitorPluginTest.documents(2);
        DtsMonitorPluginTest.record(10, 1, 1);
        DtsMonitorPluginTest.record(20, 2, 4);

        loadPluginClass();
        for (int i = 0; i < 300 && (int) DtsMonitorPluginTest.checkRecord(2)[0] != 6; i++) {
            Thread.sleep(100);
        }
        DtsMonitorPluginTest.awaitWork();
        assertEquals(List.of(2, DtsMonitorPluginTest.ENTITY + ": 2 in the source, 2 missing and 0 extra in the destination."),
            List.of(DtsMonitorPluginTest.checkRecord(1)));
        assertEquals(List.of(6, "修复成功"), List.of(DtsMonitorPluginTest.checkRecord(2)));
        assertEquals(2, DtsMonitorPluginTest.count("select count(*) from t_dts_destination_doc"));
    }
}
