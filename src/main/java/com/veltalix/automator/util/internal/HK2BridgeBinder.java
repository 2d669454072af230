/*
 * Makes objects built by the Guice injector available to HK2, the injection system that serves
 * Jersey resources and filters. Each resource and filter class gets a factory. Whenever HK2 needs
 * one, Guice builds it, HK2 injects its own fields into it, and AfterInjection objects then run
 * postConstruct. Utility classes are fetched from Guice once during binding and registered as
 * fixed instances, so AutomatorServer.injector must already be set when configure runs.
 */
package com.veltalix.automator.util.internal;

import com.google.inject.Injector;
import com.veltalix.automator.rest.AutomatorEndpoint;
import com.veltalix.automator.rest.deviceapproval.ApproveDevice;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.rest.general.FullReset;
import com.veltalix.automator.rest.general.HealthCheck;
import com.veltalix.automator.rest.general.Initialize;
import com.veltalix.automator.rest.general.SetupCrypto;
import com.veltalix.automator.rest.general.Status;
import com.veltalix.automator.rest.teamapproval.ApproveTeamsForUser;
import com.veltalix.automator.util.ApiUtil;
import com.veltalix.automator.util.RestUtil;
import com.veltalix.automator.util.filter.EmailDomainFilter;
import com.veltalix.automator.util.filter.GenericRestFilter;
import com.veltalix.automator.util.filter.RateLimitRestFilter;
import com.veltalix.automator.util.filter.UnexpectedParameterFilter;
import com.veltalix.automator.util.saml.Saml2Util;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class HK2BridgeBinder extends AbstractBinder {
    /**
     * HK2 locator handed to every factory, so each factory can inject HK2-managed fields into the
     * objects Guice builds.
     */
    private final ServiceLocator serviceLocator;

    public HK2BridgeBinder(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    @Override
    protected void configure() {
        //configure all of your non-HK2 injected entities so that they can be injected where necessary
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, ApproveDevice.class))
                .to(ApproveDevice.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, ApproveTeamsForUser.class))
                .to(ApproveTeamsForUser.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, FullReset.class))
                .to(FullReset.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, HealthCheck.class))
                .to(HealthCheck.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, Initialize.class))
                .to(Initialize.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, SetupCrypto.class))
                .to(SetupCrypto.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, Status.class))
                .to(Status.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, AutomatorEndpoint.class))
                .to(AutomatorEndpoint.class);

        //Filters
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, GenericRestFilter.class))
                .to(GenericRestFilter.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, RateLimitRestFilter.class))
                .to(RateLimitRestFilter.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, UnexpectedParameterFilter.class))
                .to(UnexpectedParameterFilter.class);
        bindFactory(new ServiceFactory<>(serviceLocator, AutomatorServer.injector, EmailDomainFilter.class))
                .to(EmailDomainFilter.class);


        /*
         * Utils
         */
        bind(AutomatorServer.injector.getInstance(ApiUtil.class))
                .to(ApiUtil.class);
        bind(AutomatorServer.injector.getInstance(RestUtil.class))
                .to(RestUtil.class);
        bind(AutomatorServer.injector.getInstance(Saml2Util.class))
                .to(Saml2Util.class);
        bind(AutomatorServer.injector.getInstance(EmailDomainFilter.class))
                .to(EmailDomainFilter.class);

    }

    /**
     * Adapts Guice object creation to HK2's Factory interface for a single class.
     */
    private static class ServiceFactory<T> implements Factory<T> {
        private final Injector guiceInjector;
        private final Class<T> serviceClass;
        private final ServiceLocator serviceLocator;

        public ServiceFactory(ServiceLocator serviceLocator, Injector guiceInjector, Class<T> serviceClass) {
            this.guiceInjector = guiceInjector;
            this.serviceClass = serviceClass;
            this.serviceLocator = serviceLocator;
        }

        @Override
        public T provide() {
            // Guice builds the object and fills in its Guice dependencies first.
            T service = guiceInjector.getInstance(serviceClass);
            // HK2 then injects its own fields into the existing object; postConstruct runs after
            // this so it can use dependencies from both injectors.
            serviceLocator.inject(service);
            if (service instanceof AfterInjection) {
                ((AfterInjection) service).postConstruct();
            }
            return service;
        }

        /**
         * Nothing is released when HK2 disposes of an instance.
         */
        @Override
        public void dispose(T instance) {
        }
    }
}
