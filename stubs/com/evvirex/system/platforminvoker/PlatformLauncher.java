/*
 * Stand-in for the platform that loads the EPM component: reads the configuration repository (GR) file,
 * installs it, creates EndpointManager, gives it its context, starts it, hosts the servlets in embedded
 * Jetty in the same JVM and class loader, and stops the component on shutdown.
 * The vCenter stand-in (com.evvirex.vdi.standin.VCenterStandIn) is started first when the GR file names one.
 *
 * Command line: java ... com.evvirex.system.platforminvoker.PlatformLauncher <GR file>
 * GR keys read here (path "platform"): machineId (int), http.port (int), http.host (string, default
 * 127.0.0.1), http.contextPath (string, default "/"), webapp (string, default src/main/webapp).
 */
package com.evvirex.system.platforminvoker;

import com.evvirex.epm.EndpointManager;
import com.evvirex.system.gr.slave.FileGRSlave;
import com.evvirex.vdi.standin.VCenterStandIn;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.MultiPartCleanerListener;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.EventListener;

public final class PlatformLauncher {
    private static final Logger LOG = LoggerFactory.getLogger(PlatformLauncher.class);
    public static final String PLATFORM_PATH = "platform";

    private static FileGRSlave grSlave;
    private static EndpointManager endpointManager;
    private static Server server;
    private static VCenterStandIn vCenterStandIn;

    private PlatformLauncher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: PlatformLauncher <GR file>");
            System.exit(1);
        }
        if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(PlatformLauncher::stop, "platform-shutdown"));
        try {
            start(new File(args[0]));
        } catch (Exception e) {
            LOG.error("the platform cannot start the component", e);
            System.exit(2);
        }
        Server running = server;
        if (running != null) {
            running.join();
        }
    }

    /**
     * Starts the component and the servlet host in this JVM; tests may call it directly.
     */
    public static synchronized EndpointManager start(File grFile) throws Exception {
        if (endpointManager != null) {
            throw new IllegalStateException("the platform is already started");
        }
        grSlave = new FileGRSlave(grFile);
        GrSlaveStaticHolder.setGrSlave(grSlave);
        Integer machineId = (Integer) grSlave.queryValue(PLATFORM_PATH, "machineId", false);
        if (machineId == null) {
            stop();
            throw new IllegalArgumentException(grFile + " has no " + PLATFORM_PATH + "/machineId");
        }
        PlatformEnvironmentProperties.getInstance().setMachineId(machineId);
        // the vCenter stand-in, when the GR file names one (evvirex.vdi.vCenterStandIn)
        vCenterStandIn = VCenterStandIn.startIfConfigured(grSlave);

        EndpointManager epm = new EndpointManager();
        endpointManager = epm;
        try {
            epm.setContext(new ComponentContext("epm" + machineId, machineId));
            epm.start();
            LOG.info("component {} started, status {}", epm.getContext(), epm.getStatus());
            server = startServletHost();
        } catch (Exception e) {
            stop();
            throw e;
        }
        return epm;
    }

    public static synchronized void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            LOG.error("cannot stop the servlet host", e);
        }
        server = null;
        try {
            if (endpointManager != null) {
                endpointManager.stop();
            }
        } catch (Exception e) {
            LOG.error("cannot stop the component", e);
        }
        endpointManager = null;
        if (vCenterStandIn != null) {
            vCenterStandIn.stop();
        }
        vCenterStandIn = null;
        if (grSlave != null) {
            grSlave.close();
        }
        grSlave = null;
    }

    private static Server startServletHost() throws Exception {
        String host = grSlave.queryValue(PLATFORM_PATH, "http.host", false, "127.0.0.1");
        Integer port = (Integer) grSlave.queryValue(PLATFORM_PATH, "http.port", false);
        if (port == null) {
            throw new IllegalArgumentException("no " + PLATFORM_PATH + "/http.port in the GR file");
        }
        String webapp = grSlave.queryValue(PLATFORM_PATH, "webapp", false, "src/main/webapp");

        WebAppContext context = new WebAppContext() {
            // DCGatewayServlet reads its multipart parts on worker threads after startAsync; Jetty's
            // cleaner would drop them as soon as the request thread leaves the servlet
            @Override
            public void addEventListener(EventListener listener) {
                if (listener != MultiPartCleanerListener.INSTANCE) {
                    super.addEventListener(listener);
                }
            }
        };
        context.setContextPath(grSlave.queryValue(PLATFORM_PATH, "http.contextPath", false, "/"));
        context.setResourceBase(webapp);
        // same class loader as the component, so the servlets share its Spring singletons
        context.setParentLoaderPriority(true);
        context.setConfigurations(new Configuration[]{new AnnotationConfiguration(), new WebInfConfiguration(),
                new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(), new JettyWebXmlConfiguration()});
        // the annotated servlets are in the component's classes, on the container class path
        context.getMetaData().addContainerResource(
                Resource.newResource(EndpointManager.class.getProtectionDomain().getCodeSource().getLocation()));

        Server jetty = new Server(new InetSocketAddress(host, port));
        jetty.setHandler(context);
        jetty.start();
        LOG.info("servlet host listening on http://{}:{}{} serving {}", host, port, context.getContextPath(), webapp);
        return jetty;
    }
}
