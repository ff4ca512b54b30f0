package mirerel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import device.IdracDevice;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Gets the plug-in the way the host does: a Felix framework, the Activator started with its
 * BundleContext, and the PluginMgmt service looked up by its interface name. Registered as an
 * extension it does so once for a test class. Each node gets a device of its own at a fresh
 * loopback address.
 */
final class PluginTestSupport implements BeforeAllCallback, AfterAllCallback, AutoCloseable {

    private static int nextAddress = 10;

    Felix felix;
    BundleContext context;
    final Activator activator = new Activator();
    PluginMgmt mgmt;

    PluginTestSupport start() throws Exception {
        // The bundle cache goes in a new temporary folder under target, cleaned on first init, so
        // frameworks never share stored state.
        felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE,
                Files.createTempDirectory(Paths.get("target"), "felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        context = felix.getBundleContext();
        // The activator is started directly with the system bundle's context rather than installed
        // as a bundle.
        activator.start(context);
        mgmt = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));
        return this;
    }

    @Override
    public void beforeAll(ExtensionContext extensionContext) throws Exception {
        start();
    }

    @Override
    public void afterAll(ExtensionContext extensionContext) throws Exception {
        close();
    }

    @Override
    public void close() throws Exception {
        // Stop the activator first, while its context is still valid. Once felix.stop has run, the
        // system bundle's context can no longer be used.
        activator.stop(context);
        felix.stop();
        felix.waitForStop(5000);
    }

    /** Properties of a node whose device no other node uses. */
    static synchronized Properties nodeProperties() {
        Properties p = new Properties();
        p.setProperty("BMC_ADDRESS", "127.0.0." + nextAddress++);
        p.setProperty("BMC_USER", "root");
        p.setProperty("BMC_PASSWORD", "secret");
        return p;
    }

    static IdracDevice device(MireRelImpl node) {
        // The device is found by the node's BMC address, which is why every node needs an address
        // of its own.
        return IdracDevice.at(node.bmcIp);
    }

    MireRelImpl node(Properties p) throws Exception {
        return (MireRelImpl) mgmt.getNodeMgmtInstance(p);
    }

    /** A node connected to its device after the given state changes (key, value, key, value ...). */
    MireRelImpl connectedNode(String... state) throws Exception {
        MireRelImpl node = node(nodeProperties());
        // State comes in key-value pairs and is applied before connect, so connect sees it. An odd
        // number of arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < state.length; i += 2) {
            device(node).set(state[i], state[i + 1]);
        }
        Answer connected = new Answer();
        node.connect(connected);
        assertEquals(true, connected.result, "connect: " + connected.error);
        return node;
    }

    /** A callback that keeps what it got and counts its calls. */
    static final class Answer implements NodeCommEventHandler {
        /**
         * Only the last result and error are kept. calls lets tests check that a request answered
         * exactly once.
         */
        Object result;
        Throwable error;
        int calls;

        @Override
        public int handleEvent(Object result, Throwable error) {
            this.result = result;
            this.error = error;
            calls++;
            return 0;
        }
    }
}
