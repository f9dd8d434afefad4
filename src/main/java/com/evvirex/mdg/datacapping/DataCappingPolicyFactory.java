/*
 * Chooses the data collector capping policy from the operational mode. In B2C mode it fetches the
 * mobileSaasCappingPolicy bean from the Spring bean factory on each call; otherwise it returns one
 * shared accept-all policy created in the constructor.
 */
package com.evvirex.mdg.datacapping;

import com.evvirex.mdg.OperationalConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class DataCappingPolicyFactory implements BeanFactoryAware {

    private static Logger LOG = LoggerFactory.getLogger(DataCappingPolicyFactory.class);

    private BeanFactory beanFactory;
    private OperationalConfiguration operationalConfiguration;
    private AcceptNewConnectionPolicy enterpriseCappingPolicy;

    public DataCappingPolicyFactory(OperationalConfiguration operationalConfiguration) {
        this.operationalConfiguration = operationalConfiguration;
        this.enterpriseCappingPolicy = new AcceptNewConnectionPolicy();
    }

    /**
     * In B2C mode, setBeanFactory must have run first, because the lookup goes through that
     * factory.
     */
    public DataCollectorCappingPolicy getDataCollectorCappingPolicy() {
        if (operationalConfiguration.isB2CMode()) {
            return beanFactory.getBean("mobileSaasCappingPolicy", MobileSaasCappingPolicy.class);
        }
        return enterpriseCappingPolicy;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

}
