/*
 * Command-line entry point that configures log4j from an XML file and registers two subcommand
 * objects with JCommander, then runs whichever one the arguments name. main builds the probe,
 * calls run and passes run's result to System.exit. run returns 0 after a command executes, 1 when
 * there are no arguments or the command name is unknown (it prints usage in both cases), and 2
 * when parsing or execution throws. parseCommand maps the parsed command name back to its
 * registered object and casts it to the nested Command interface, so every registered command must
 * implement Command.
 */
package com.evvirex.mdg.jda.probe;

import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.probe.commands.ConvertLegacyActivitiesXmlCommand;
import com.evvirex.mdg.jda.probe.commands.ProcessDaEventsCommand;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.MissingCommandException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;

public class DaProbe {
    private final static Logger logger = DA.logger;
    private final JCommander jCommander;

    public DaProbe() {
        jCommander = new JCommander();
        // Logging is configured in the constructor, before any command is parsed or run, so
        // commands can log from their first call.
        DOMConfigurator.configure(getLog4jConfigurationPath());
        jCommander.setProgramName("DaProbe");
        jCommander.addCommand(new ProcessDaEventsCommand());
        jCommander.addCommand(new ConvertLegacyActivitiesXmlCommand());
    }


    /**
     * With evvirex.home set to "/opt/a" this gives "/opt/a/conf/logging.xml". When the property
     * is unset it gives "conf/logging.xml", resolved against the working directory.
     */
    private static String getLog4jConfigurationPath() {
        String evvirexHome = System.getProperty("evvirex.home");


        if (evvirexHome == null) {
            evvirexHome = "";
        } else {
            evvirexHome += "/";
        }

        return evvirexHome + "conf/logging.xml";
    }

    public void printUsage() {
        jCommander.usage();
    }

    /**
     * run catches its own exceptions, so this catch mainly sees failures while constructing the
     * probe; in that case the error is only logged and System.exit is not called.
     */
    public static void main(String[] args) {
        try {
            DaProbe daProbe = new DaProbe();
            int status = daProbe.run(args);
            System.exit(status);
        } catch (Exception e) {
            logger.error("Failed to run", e);
        }
    }

    private int run(String[] args) {
        Command cmd = null;
        try {
            if (args.length == 0) {
                printUsage();
                return 1;
            }

            cmd = parseCommand(args);
            if (cmd != null) {
                cmd.execute();
                return 0;
            } else {
                printUsage();
                return 1;
            }
        } catch (Exception e) {
            // cmd is still null when parsing itself throws, so the message then carries an empty
            // command name.
            logger.error("Cannot start command " + (cmd != null ? cmd.getClass().getSimpleName() : ""), e);
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        return 2;
    }

    private Command parseCommand(String[] args) {
        try {
            jCommander.parse(args);

            final String parsedCommand = jCommander.getParsedCommand();
            Map<String, JCommander> commands = jCommander.getCommands();
            List<Object> objects = commands.get(parsedCommand).getObjects();
            // The first object for a command is the instance passed to addCommand in the
            // constructor, so the cast gives back that same command object.
            final Object o = objects.get(0);
            return (Command) o;
        } catch (MissingCommandException e) {
            return null;
        }
    }

    public static interface Command {
        void execute() throws Exception;
    }
}
