package com.evvirex.mdg.jda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.common.messages.data.TupleMessageTuple;
import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.statistics.SlidingWindowStatsAccumulator;
import com.evvirex.epm.comm.messages.IncomingMessage;
import com.evvirex.epm.comm.messages.IncomingTupleMessage;
import com.evvirex.epm.core.ServerDAConfiguration;
import com.evvirex.mdg.jda.configuration.DaConfiguration;
import com.evvirex.mdg.jda.configuration.DaConfigurationTransformer;
import com.evvirex.mdg.jda.factories.ApplicationEventFactory;
import com.evvirex.mdg.jda.probe.ReportingComponentContextLookupStubForMobileDaProbe;
import com.evvirex.system.common.stat.StatsManager;
import com.evvirex.system.gr.slave.FileGRSlave;
import com.evvirex.system.kpi.KpiCollector;
import com.evvirex.system.kpi.KpiMeasurementsCollector;
import com.evvirex.wellknownplaces.DeviceType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Timers, expiry and the GR limits of the DA, driven by real activities and events.
 */
public class DaTimersTest {
    /** Login start arms timer t (1 s); when it runs out the activity ends unavailable. */
    private static final String TIMED = "packageName 'com.example.app'\ntimeout 30\n"
            + "startState 'initial'\nstate('waiting', true).defineTimer('t', 1)\nmatchState 'done'\nmatchState('late').setAvailable(false)\n"
            + event("t-start", "initial", "waiting", "LoginStart") + event("t-end", "waiting", "done", "LoginEnd")
            + "timer('t-late', 'waiting', 'late', 't')\noutActivityResponse()\noutAvailability()\n";
    /** Waits for a search end that never comes, 1 s at most. */
    private static final String IDLE = "packageName 'com.example.app'\ntimeout 1\n"
            + "startState 'initial'\nstate 'middle', true\nmatchState 'done'\n"
            + event("s-start", "initial", "middle", "SearchStart") + event("s-end", "middle", "done", "SearchEnd")
            + "outActivityResponse()\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<IncomingMessage> received = new CopyOnWriteArrayList<>();
    private final KpiCollector kpis = new KpiMeasurementsCollector();
    private final DAStats stats = new DAStats(new StatsManager(), new SlidingWindowStatsAccumulator(new int[]{5}), new String[]{"value"}, "DA");

    @Test
    public void timerFiresAndExpiredStateMachineIsDropped() throws Exception {
        DaTupleGenerator tuples = new DaTupleGenerator("TIMERS", stats, kpis);
        tuples.setIncomingMessageConsumer(received::add);
        tuples.setContextLookup(new ReportingComponentContextLookupStubForMobileDaProbe());
        DaConfiguration cfg = new DaConfigurationTransformer(stats).transform(configuration(TIMED, IDLE));
        assertEquals(2, cfg.getNumOfActivities());
        AtomicInteger stateMachines = new AtomicInteger();
        // No overtime, so the idle state machine expires 1 s after it started.
        DaProcessor processor = new DaProcessor(cfg, "timers", stateMachines, stats, new ApplicationEventFactory(), tuples,
                new DaEndpointAttributesGenerator("TIMERS", stats, kpis), 100, new DaProcessorKpis(kpis, "TIMERS", 1), Integer.MAX_VALUE, 0);
        try {
            processor.submitProcessEndpointEvents(new DaEndpoint(endpoint(1), null), new DaRawEvents(events("LoginStart", "SearchStart"), null, null, null));

            await(() -> received.size() == 1 && stateMachines.get() == 0);
            TupleMessageTuple tuple = ((IncomingTupleMessage) received.get(0)).getIncomingTuples().get(0);
            assertEquals(1, tuple.getActivityId());
            assertEquals("1;1", tuple.getMeasurementSets().get(0).getMeasurements().get(0).getValue());
        } finally {
            processor.shutdown();
        }
    }

    @Test
    public void grLimitsTakeEffect() throws Exception {
        File grFile = tmp.newFile("gr.txt");
        writeGr(grFile, 1, 90);
        FileGRSlave gr = new FileGRSlave(grFile);
        DA da = new DA("GR-LIMITS", new StatsManager(), stats, kpis);
        da.setThreadCount(1);
        da.setIncomingMessageConsumer(received::add);
        da.setContextLookup(new ReportingComponentContextLookupStubForMobileDaProbe());
        da.setGrSlave(gr);
        da.init();
        try {
            da.configure(configuration(TIMED));
            assertEquals(90000, da.stateMachineOvertime);

            // Only one of the two state machines is kept, so only one times out into a tuple.
            da.processEndpointEvents(endpoint(1), new DaRawEvents(events("LoginStart", "LoginStart"), null, null, null));
            await(() -> !received.isEmpty() && da.report().getReport().contains(" 0/1 state machines"));
            // past timer t (1 s) of a second state machine, had one been kept
            Thread.sleep(2000);
            assertEquals(1, received.size());

            writeGr(grFile, 2, 90);
            await(() -> da.report().getReport().contains(" 0/2 state machines"));
            da.processEndpointEvents(endpoint(1), new DaRawEvents(events("LoginStart", "LoginStart"), null, null, null));
            await(() -> received.size() == 3 && da.report().getReport().contains(" 0/2 state machines"));
        } finally {
            da.shutdown();
            gr.close();
        }
    }

    private static String event(String name, String from, String to, String eventName) {
        return "event('" + name + "', '" + from + "', '" + to + "', cartridges.mobile.literal(cartridges.mobile.sdk("
                + "cartridges.mobile.exact('APP_EVENT_NAME', '" + eventName + "'))))\n";
    }

    private static ServerDAConfiguration configuration(String... groovyActivities) {
        ServerDAConfiguration.Monitor monitor = new ServerDAConfiguration.Monitor(1, MonitorType.MobileUserActivity, "test");
        for (int i = 0; i < groovyActivities.length; i++) {
            ServerDAConfiguration.Activity activity = new ServerDAConfiguration.Activity(i + 1, "activity" + (i + 1));
            activity.setAdl(groovyActivities[i]);
            activity.addMonitoredAttrbitue(new ServerDAConfiguration.MonitoredAttribute(1, AttributeTypes.Monitored.ActivityResponse));
            activity.addMonitoredAttrbitue(new ServerDAConfiguration.MonitoredAttribute(2, AttributeTypes.Monitored.Availability));
            monitor.addActivity(activity);
        }
        ServerDAConfiguration cfg = new ServerDAConfiguration(1);
        cfg.addMonitor(monitor);
        return cfg;
    }

    private static String events(String... names) {
        StringBuilder json = new StringBuilder("[");
        for (String name : names) {
            json.append(json.length() > 1 ? "," : "").append("{\"APPLICATION_NAME\":\"com.example.app\",\"APP_EVENT_TIMESTAMP\":")
                    .append(System.currentTimeMillis()).append(",\"APP_EVENT_NAME\":\"").append(name).append("\",\"APP_CONTEXT_MAP\":{}}");
        }
        return json.append(']').toString();
    }

    private static ReportingEndpointContext endpoint(final int id) {
        return new ReportingEndpointContext() {
            @Override
            public int getEpID() {
                return id;
            }

            @Override
            public int getAccountId() {
                return 0;
            }

            @Override
            public DeviceType getDeviceType() {
                return DeviceType.Smartphone;
            }
        };
    }

    private static void writeGr(File file, int maxStateMachines, int overtimeSeconds) throws Exception {
        FileUtils.writeStringToFile(file, "[evvirex.mdg.da]\nmaxStateMachines = int:" + maxStateMachines
                + "\nmaxStateMachineOvertimeSeconds = int:" + overtimeSeconds + "\n", StandardCharsets.UTF_8);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
