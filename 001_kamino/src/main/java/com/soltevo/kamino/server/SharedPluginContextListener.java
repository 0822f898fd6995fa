/*
 * On web application startup, makes sure a shared subplugin context is in the servlet context
 * under "nvpf.subplugin.context" and installs it into the ControllerManagerInstance singleton.
 * When none was supplied, it builds a hosted-mode context with KaminoControllerPostProcessor and
 * starts controller discovery at once. Otherwise discovery waits for a later notification.
 */
package com.soltevo.kamino.server;

import com.soltevo.nvpf.subplugin.tools.HostedModeSharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class SharedPluginContextListener implements ServletContextListener {

    private static Logger logger = Logger.getLogger(SharedPluginContextListener.class);

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        logger.debug("contextDestroyed()");
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        logger.debug("contextInitialized()");
        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();

        ServletContext context = servletContextEvent.getServletContext();
        SharedSubPluginContext spContext = (SharedSubPluginContext) context.getAttribute("nvpf.subplugin.context");

        if (spContext == null) {

            logger.warn("Assuming Hosted Mode.  Controller information will be loaded and discovered now");

            spContext = HostedModeSharedSubPluginContext.create(new KaminoControllerPostProcessor());
            // Stored back so that later lookups of the attribute get this same context.
            context.setAttribute("nvpf.subplugin.context", spContext);

            cmi.installContext(spContext);

            // Runs after installContext, so discovery uses the context just created; the returned
            // map is not used here.
            cmi.getDiscoveredControllers();
        } else {
            logger.info("Kamino deploying.  Waiting for notification before launching discovery.");
            cmi.installContext(spContext);
        }
    }
}
