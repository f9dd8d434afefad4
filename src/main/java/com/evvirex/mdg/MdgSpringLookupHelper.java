/*
 * Static accessors that fetch one bean by name and type from the Spring bean factory registered as
 * "mdgApplicationContext". Each method repeats the same three steps: get the default locator, get
 * a reference to that named factory, and ask it for the bean. Nothing is cached here, so every
 * call goes through the locator again.
 */
package com.evvirex.mdg;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.mdg.dc.messages.ConfigurationInstructionBuilder;
import com.evvirex.mdg.webapp.DataCollectorResponseMessageSerializer;
import com.evvirex.mdg.webapp.DcGatewayRequestAsyncHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

/**
 * Looks up beans from the shared "mdgApplicationContext" Spring context.
 */
public class MdgSpringLookupHelper {
    private static Logger LOG = LoggerFactory.getLogger(MdgSpringLookupHelper.class);

    public static DcGatewayRequestAsyncHandler getDcGatewayRequestAsyncHandler() {
        // getInstance returns the shared locator for the default classpath*:beanRefContext.xml
        // resource. The named context is therefore loaded once and reused across calls, not built
        // again on each one.
        BeanFactoryLocator beanFactoryLocator = ContextSingletonBeanFactoryLocator.getInstance();
        // The id "mdgApplicationContext" must be defined in the locator's definition file; if it
        // is not, this call throws.
        BeanFactoryReference bfr = beanFactoryLocator.useBeanFactory("mdgApplicationContext");
        BeanFactory bf = bfr.getFactory();
        // Lookup by name and type throws if no bean has that name or if the bean is not of the
        // requested class.
        return bf.getBean("dcGatewayRequestAsyncHandler",DcGatewayRequestAsyncHandler.class);
    }

    public static DataCollectorResponseMessageSerializer getDataCollectorResponseMessageSerializer() {
        BeanFactoryLocator beanFactoryLocator = ContextSingletonBeanFactoryLocator.getInstance();
        BeanFactoryReference bfr = beanFactoryLocator.useBeanFactory("mdgApplicationContext");
        BeanFactory bf = bfr.getFactory();
        return bf.getBean("dataCollectorResponseMessageSerializer",DataCollectorResponseMessageSerializer.class);
    }

    public static MobileStats getMobileStats() {
        BeanFactoryLocator beanFactoryLocator = ContextSingletonBeanFactoryLocator.getInstance();
        BeanFactoryReference bfr = beanFactoryLocator.useBeanFactory("mdgApplicationContext");
        BeanFactory bf = bfr.getFactory();
        return bf.getBean("mobileStats", MobileStats.class);
    }

    public static MobileAppIdentificationService getMobileAppIdentificationService() {
		BeanFactoryLocator beanFactoryLocator = ContextSingletonBeanFactoryLocator.getInstance();
		BeanFactoryReference bfr = beanFactoryLocator.useBeanFactory("mdgApplicationContext");
		BeanFactory bf = bfr.getFactory();
		return bf.getBean("mobileAppIdentificationService", MobileAppIdentificationService.class);
	}

	public static AccountIdentificationService getAccountIdentificationService() {
		BeanFactoryLocator beanFactoryLocator = ContextSingletonBeanFactoryLocator.getInstance();
		BeanFactoryReference bfr = beanFactoryLocator.useBeanFactory("mdgApplicationContext");
		BeanFactory bf = bfr.getFactory();
		return bf.getBean("accountIdentificationService", AccountIdentificationService.class);
	}

	public static ConfigurationInstructionBuilder getConfigurationInstructionBuilder() {
		BeanFactoryLocator beanFactoryLocator = ContextSingletonBeanFactoryLocator.getInstance();
		BeanFactoryReference bfr = beanFactoryLocator.useBeanFactory("mdgApplicationContext");
		BeanFactory bf = bfr.getFactory();
		return bf.getBean("configurationInstructionBuilder", ConfigurationInstructionBuilder.class);
	}
}
