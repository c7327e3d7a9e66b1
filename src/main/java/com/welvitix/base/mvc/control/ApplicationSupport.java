package com.welvitix.base.mvc.control;

import javax.servlet.ServletContextEvent;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the Spring context of the web application and keeps it for classes that have no
 * servlet context at hand (ConnectionPool, MyCollectionSqlUtil).
 */
public class ApplicationSupport extends ContextLoaderListener {

    private static ApplicationContext context;

    public void contextInitialized(ServletContextEvent event) {
        super.contextInitialized(event);
        context = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
    }

    public static ApplicationContext getContext() {
        return context;
    }
}
