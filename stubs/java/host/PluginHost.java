// Host example: stands in for the data-center management host that loads the plug-in. It runs a
// Felix framework, starts the plug-in's Activator, builds one node and runs the jobs named on the
// command line, printing what each callback gets.
package host;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import mirerel.Activator;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Usage: PluginHost NODE_PROPERTIES JOB... with the jobs plugin, sysinfo,
 * location=DC,ROOM,AISLE,RACK,CHASSIS,SLOT, drawrange[=DOMAIN], power[=DOMAIN],
 * sampling=SECONDS[:DOMAIN], periods[=DOMAIN], unsampling[=DOMAIN], limit=WATTS[:DOMAIN],
 * unlimit[=DOMAIN], caps, sensors, health, event=HEX, efficient, unefficient.
 */
public final class PluginHost {

    private PluginHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PluginHost NODE_PROPERTIES JOB...");
            System.exit(2);
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            props.load(reader);
        }
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        BundleContext context = felix.getBundleContext();
        Activator activator = new Activator();
        activator.start(context);
        try {
            ServiceReference<?> ref = context.getServiceReference(PluginMgmt.class.getName());
            PluginMgmt mgmt = (PluginMgmt) context.getService(ref);
            NodeMgmt node = mgmt.getNodeMgmtInstance(props);
            run("connect", () -> node.connect(printer("connect")));
            for (int i = 1; i < args.length; i++) {
                String job = args[i];
                run(job, () -> job(mgmt, node, job));
            }
        } finally {
            activator.stop(context);
            felix.stop();
            felix.waitForStop(5000);
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void run(String name, Job job) {
        try {
            job.run();
        } catch (Exception e) {
            System.out.println(name + ": error: " + e);
        }
    }

    private static void job(PluginMgmt mgmt, NodeMgmt node, String job) throws Exception {
        String[] kv = job.split("=", 2);
        String arg = kv.length > 1 ? kv[1] : "";
        String[] valueAndDomain = arg.split(":", 2);
        boolean valued = kv[0].equals("sampling") || kv[0].equals("limit");
        String domainName = valued ? (valueAndDomain.length > 1 ? valueAndDomain[1] : "") : arg;
        StatisticsDomainId domain = kv[0].equals("location") || kv[0].equals("event") || domainName.isEmpty()
                ? StatisticsDomainId.ENTIRE_PLATFORM : StatisticsDomainId.valueOf(domainName);
        NodeCommEventHandler h = printer(job);
        switch (kv[0]) {
            case "plugin":
                System.out.println("plugin: properties: " + format(mgmt.getPluginProperties()));
                System.out.println("plugin: capabilities: " + mgmt.getPluginCapabilities());
                System.out.println("plugin: server management: " + mgmt.getServerMgmtInstance(new Properties()));
                break;
            case "sysinfo":
                node.getNodeSysInfo(h);
                break;
            case "location":
                String[] f = arg.split(",", -1);
                LocationInfo info = new LocationInfo();
                info.dataCenterName = f[0];
                info.roomName = f[1];
                info.aisleName = f[2];
                info.rackName = f[3];
                info.chassisName = f[4];
                info.rackSlot = Integer.parseInt(f[5]);
                node.setNodeLocationInfo(h, info);
                break;
            case "drawrange":
                node.getNodePowerDrawRange(h, domain);
                break;
            case "power":
                node.getNodePowerMeasurementEx(h, domain);
                break;
            case "sampling":
                node.setPowerSamplingPeriodEx(h, Integer.parseInt(valueAndDomain[0]), domain);
                break;
            case "periods":
                node.getAvailablePowerSamplingPeriodsEx(h, domain);
                break;
            case "unsampling":
                node.removePowerSamplingPeriodEx(h, domain);
                break;
            case "limit":
                ControlPolicy cp = new ControlPolicy();
                cp.setLimit(Integer.parseInt(valueAndDomain[0]));
                node.setNodePowerControlPolicyEx(h, cp, domain);
                break;
            case "unlimit":
                node.removeNodePowerControlPolicyEx(h, domain);
                break;
            case "caps":
                node.getNodeCapabilities(h);
                break;
            case "sensors":
                node.getAllSensorData(h);
                break;
            case "health":
                node.getHealthData(h);
                break;
            case "event":
                System.out.println(job + ": " + format(node.parsePlatformEvent(HexFormat.of().parseHex(arg))));
                break;
            case "efficient":
                node.setNodePowerEfficientPolicy(h);
                break;
            case "unefficient":
                node.removeNodePowerEfficientPolicy(h);
                break;
            default:
                System.out.println(job + ": error: unknown job");
        }
    }

    /** A callback that prints what it gets, prefixed by the job. */
    private static NodeCommEventHandler printer(String job) {
        return (result, error) -> {
            System.out.println(job + ": " + (error != null ? "error: " + error : format(result)));
            return 0;
        };
    }

    /** Arrays element by element, objects with public fields field by field, the rest as text. */
    static String format(Object value) {
        if (value == null) {
            return "ok (no data)";
        }
        if (value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                sb.append(i > 0 ? ", " : "").append(format(Array.get(value, i)));
            }
            return sb.append("]").toString();
        }
        StringBuilder sb = new StringBuilder();
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    sb.append(sb.length() > 0 ? ", " : "").append(field.getName()).append("=")
                            .append(field.getType().isArray() ? format(field.get(value)) : field.get(value));
                } catch (IllegalAccessException e) {
                    sb.append(field.getName()).append("=?");
                }
            }
        }
        return sb.length() > 0 ? "{" + sb + "}" : String.valueOf(value);
    }
}
