/*
 * Runs one DA instance offline against a log file, as endpoint 1 with a single monitor. execute
 * first calls getActivitiesFromFolder to turn the matching activity files into activities on that
 * monitor. It then builds the DA with stub stats, GR slave and context lookup, calls init and then
 * configure, and calls parseEvents. parseEvents returns the events as one bracketed text and also
 * fills deviceType and appVersion, which the endpoint context and DaRawEvents read afterwards.
 * Messages the DA hands back go to DaProbeEventManager, which prints and logs them.
 */
package com.evvirex.mdg.jda.probe.commands;

import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.statistics.StatsAccumulator;
import com.evvirex.common.statistics.StatsAccumulatorResult;
import com.evvirex.epm.comm.messages.IncomingMessage;
import com.evvirex.epm.core.ServerDAConfiguration;
import com.evvirex.epm.events.IncomingMessageConsumer;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.DAStats;
import com.evvirex.mdg.jda.DaRawEvents;
import com.evvirex.mdg.jda.ReportingEndpointContext;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;
import com.evvirex.mdg.jda.activities.builder.ModelContextualAttribute;
import com.evvirex.mdg.jda.activities.builder.ModelDictionaryKey;
import com.evvirex.mdg.jda.activities.builder.ModelMonitoredAttribute;
import com.evvirex.mdg.jda.factories.AdlToGroovyTransformer;
import com.evvirex.mdg.jda.probe.DaProbe;
import com.evvirex.mdg.jda.probe.GRSlaveStubForMobileDaProbe;
import com.evvirex.mdg.jda.probe.ReportingComponentContextLookupStubForMobileDaProbe;
import com.evvirex.mdg.jda.probe.StatsManagerStubForMobileDaProbe;
import com.evvirex.system.kpi.KpiMeasurementsCollector;
import com.evvirex.wellknownplaces.DeviceType;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.converters.FileConverter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

@Parameters(commandNames = "process", commandDescription = "Process DA events")
public class ProcessDaEventsCommand implements DaProbe.Command {
    private static final Logger logger = DA.logger;
    /**
     * A whole log line ending in "SDK settings: " opens a block whose following lines, indented by
     * four spaces, carry settings such as the device type and application version.
     */
    private static final Pattern settingsPattern = Pattern.compile(".* pid=\\d+ SDK settings: ");
    private static final String DEVICE_TYPE_PREFIX = "    Device type: ";
    private static final String APP_VERSION_PREFIX = "    application version=";
    /**
     * One consumer instance serves the whole run; it is handed to the DA in execute.
     */
    private final IncomingMessageConsumer incomingMessageConsumer = new DaProbeEventManager();
    @Parameter(names = "-a", description = "activity files folder", required = true, converter = FileConverter.class)
    private File activitiesFolder;
    @Parameter(names = "-f", description = "activity file name regular expression filter", required = false)
    private String activitiesRegex = ".*\\.xml";
    @Parameter(names = "-e", description = "event file name", required = true, converter = FileConverter.class)
    private File eventsFile;
    /**
     * The default matches a whole line that begins with a timestamp in dd-dd-dddd dd:dd:dd.ddd
     * form and ends with "new event:{". The dot before the milliseconds is unescaped, so any
     * character is accepted there.
     */
    @Parameter(names = "-eb", description = "event begin pattern", required = false, hidden = true)
    private String eventBeginPattern = "^\\d\\d-\\d\\d-\\d\\d\\d\\d \\d\\d\\:\\d\\d\\:\\d\\d.\\d\\d\\d .*new event\\:\\{$";
    /**
     * By default an event ends at a line that holds only a closing brace.
     */
    @Parameter(names = "-ee", description = "event end pattern", required = false, hidden = true)
    private String eventEndPattern = "^}$";
    /**
     * Both fields stay null unless the log contains a settings block with the matching lines.
     */
    private DeviceType deviceType;
    private String appVersion;
    /**
     * Kept as a field so that the catch block in parseEvents can report how many lines had been
     * read when an error happened.
     */
    private LinesIterator linesIterator;

    @Override
    public void execute() throws Exception {
        logger.info("Activity folder: {}", activitiesFolder);
        logger.info("Events file name: {}", eventsFile);
        logger.info("Event patterns:\n\tBegin: [" + eventBeginPattern + "]\n\tEnd:   [" + eventEndPattern + "]");
        ServerDAConfiguration.Monitor monitor =
                new ServerDAConfiguration.Monitor(1, MonitorType.MobileUserActivity, "DA probe monitor");
        String activities = getActivitiesFromFolder(monitor);
        logger.info("Loaded activities:{}", activities);
        ServerDAConfiguration cfg = new ServerDAConfiguration(1);
        cfg.addMonitor(monitor);
        // Configure DA
        DA
                da =
                new DA("MOBILE", new StatsManagerStubForMobileDaProbe(),
                       new DAStats(null, new StatsAccumulator() {
                           @Override
                           public void addToStats(String statsId, long value) {
                           }

                           @Override
                           public Map<String, StatsAccumulatorResult> computeStats(final StatsMethod statsMethod) {
                               return null;
                           }

                           @Override
                           public StatsAccumulatorResult computeStats(String statsId, StatsMethod statsMethod) {
                               return null;
                           }

                           public List<String> getIntervalDescriptions() {
                               return null;
                           }
                       },
                                   new String[]{"name"},
                                   "Headline"),
                       new KpiMeasurementsCollector());
        da.setThreadCount(0);
        da.setIncomingMessageConsumer(incomingMessageConsumer);
        da.setGrSlave(new GRSlaveStubForMobileDaProbe());
        da.setContextLookup(new ReportingComponentContextLookupStubForMobileDaProbe());
        da.init();
        logger.info("Configuration: {}", cfg);
        // Configuration follows init and loads the monitor that was filled from the activity
        // files.
        da.configure(cfg);
        logger.info("Configured");
        String events = parseEvents();
        logger.info("Parsed events: {}", events);
        // The context is fixed at endpoint 1 and account 0. Its device type is read from the field
        // when the DA calls it, which is after parseEvents has set it.
        da.processEndpointEvents(new ReportingEndpointContext() {
            @Override
            public int getEpID() {
                return 1;
            }

            @Override
            public int getAccountId() {
                return 0;
            }

            @Override
            public DeviceType getDeviceType() {
                return deviceType;
            }
        }, new DaRawEvents(events, null, appVersion, null));
        // A fixed three-second pause comes before shutdown; nothing here waits on the DA itself.
        Thread.sleep(3000);
        logger.info("Shutting down DA");
        da.shutdown();
        logger.info("DA shut down");
    }

    /**
     * Builds one activity for each file name in the folder that matches the -f expression,
     * numbering activities 1, 2 and so on in the order list() returns the files. For each file,
     * the raw ADL is stored on the activity and also converted to Groovy. The Groovy text is run
     * through a MobileActivityBuilder, and the resulting model's package names, contextual types
     * and monitored attributes are copied onto the activity. The return value is a readable
     * summary for logging, for example "\n\tActivity #1 from a.xml".
     */
    public String getActivitiesFromFolder(ServerDAConfiguration.Monitor monitor) throws Exception {
        StringBuilder activities = new StringBuilder();
        // LazyMap creates and stores a ModelDictionaryKey the first time a name is looked up, so
        // every builder shares one key object per name.
        @SuppressWarnings("unchecked") Map<String, ModelDictionaryKey> endpointKeys = LazyMap.decorate(new HashMap(), new Transformer() {
            @Override
            public Object transform(Object input) {
                return new ModelDictionaryKey((String) input);
            }
        });
        // matches() requires the whole name to fit, and CASE_INSENSITIVE makes the default
        // expression accept "A.XML" as well as "a.xml".
        final Pattern activitiesPattern = Pattern.compile(activitiesRegex, Pattern.CASE_INSENSITIVE);
        // The -a folder must be a readable directory, because list returns null otherwise.
        String[] fileNames = activitiesFolder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return activitiesPattern.matcher(name).matches();
            }
        });
        int activityId = 0;
        for (String fileName : fileNames) {
            String adl = FileUtils.readFileToString(new File(activitiesFolder, fileName));
            ServerDAConfiguration.Activity activity = new ServerDAConfiguration.Activity(++activityId, fileName);
            // The activity keeps the original ADL, because the variable is reassigned to the
            // Groovy text on the next line.
            activity.setAdl(adl);
            adl = new AdlToGroovyTransformer(adl).getGroovy();
            MobileActivityBuilder builder = new MobileActivityBuilder(fileName, 1, activityId,
                                                                      MonitorType.MobileUserActivity, endpointKeys);
            builder.applyGroovy(adl);
            MobileActivityBuilder.ActivityModel model = builder.getModel();
            activity.setPackageNames(model.packageNames);
            for (ModelContextualAttribute ctx : model.contextuals) {
                activity.addContextualMonitor(new ServerDAConfiguration.ContextualAttribute(ctx.type));
            }
            // Attribute ids restart at 1 for every activity.
            int attrId = 0;
            for (ModelMonitoredAttribute mon : model.monitored) {
                attrId++;
                activity.addMonitoredAttrbitue(new ServerDAConfiguration.MonitoredAttribute(attrId, mon.type));
            }
            monitor.addActivity(activity);
            activities.append("\n\tActivity #").append(activity.getId()).append(" from ").append(fileName);
        }
        return activities.toString();
    }

    /**
     * Reads the whole log and returns "[" + events joined by ",\n" + "]". Each event is "{\n",
     * then every line between the begin and end lines followed by "\n", then "}". For example, a
     * begin line, "  a:1" and "}" give "{\n  a:1\n}". Lines outside an event are ignored and do
     * not count as used.
     */
    private String parseEvents() {
        int usedLines = 0;
        String line = null;
        StringBuilder events = new StringBuilder("[");
        linesIterator = new LinesIterator();
        try {
            Pattern beginPattern = Pattern.compile(eventBeginPattern);
            StringBuilder event = null;
            while (linesIterator.hasNext()) {
                line = linesIterator.next();
                // The settings block is consumed here, and the first line without four leading
                // spaces falls through to the event checks below rather than being lost. A log
                // that ends inside the block makes next() throw, which is reported through the
                // catch.
                if (settingsPattern.matcher(line).matches()) {
                    line = linesIterator.next();
                    do {
                        if (line.startsWith(DEVICE_TYPE_PREFIX)) {
                            // The text after the prefix must be an exact DeviceType constant name,
                            // or valueOf throws.
                            deviceType = DeviceType.valueOf(line.substring(DEVICE_TYPE_PREFIX.length()));
                        } else if (line.startsWith(APP_VERSION_PREFIX)) {
                            appVersion = line.substring(APP_VERSION_PREFIX.length());
                        }
                        line = linesIterator.next();
                    } while (line.startsWith("    "));
                }
                // A begin line that appears while an event is still open discards the unfinished
                // event.
                if (beginPattern.matcher(line).matches()) {
                    usedLines++;
                    event = new StringBuilder("{\n");
                } else if (event != null && line.matches(eventEndPattern)) {
                    usedLines++;
                    event.append('}');
                    logger.info("Event {}", event);
                    // A length above 1 means something beyond the opening bracket is already
                    // present, so a separator is needed.
                    if (events.length() > 1) {
                        events.append(",\n");
                    }
                    events.append(event);
                    event = null;
                } else if (event != null) {
                    usedLines++;
                    event.append(line).append('\n');
                }
            }
            String extractedEvents = events.append(']').toString();
            System.out.println("Extracted events:");
            System.out.println(extractedEvents);
            System.out.println(String.format("Used %d lines out of %d lines in the log file %s",
                                             usedLines, linesIterator.size, eventsFile.getAbsolutePath()));
            logger.info("Extracted events from {} lines:\n{}", usedLines, extractedEvents);
            return extractedEvents;
        } catch (Exception e) {
            // Every failure is reported with the number of lines read so far and the last line
            // taken.
            throw new RuntimeException("Problem in line #" + linesIterator.lineNumber + ": [" + line + "]");
        }
    }

    private class DaProbeEventManager implements IncomingMessageConsumer {
        @Override
        public void handleMessage(IncomingMessage event) {
            System.out.println("Handling:\n" + event);
            logger.info("Received: {}", event);
        }
    }

    /**
     * Loads the whole events file into memory when it is created. It counts each line returned so
     * that errors can give a 1-based line number, and size gives the total number of lines for the
     * usage summary.
     */
    private class LinesIterator implements Iterator<String> {
        private final Iterator<String> iterator;
        private final int size;
        private int lineNumber = 0;

        private LinesIterator()  {
            try {
                // readLines decodes the file with the platform default charset.
                List<String> strings = FileUtils.readLines(eventsFile);
                size = strings.size();
                iterator = strings.iterator();
            } catch (IOException ioEx) {
                throw new RuntimeException("Cannot read from file " + eventsFile);
            }
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public String next() {
            lineNumber++;
            return iterator.next();
        }

        @Override
        public void remove() {
            throw new IllegalArgumentException("Cannot remove");
        }
    }
}
