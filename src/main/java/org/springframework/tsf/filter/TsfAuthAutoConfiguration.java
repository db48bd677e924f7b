/*
 * Chooses which request filter bean to register from the kind of web application. Each nested
 * configuration applies only when the context matches its type, so a servlet context gets
 * TsfAuthenticateFilter and a reactive one gets TsfAuthenticateWebFilter.
 */
package org.springframework.tsf.filter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication.Type;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the filter that fits the web application: TsfAuthenticateFilter in a servlet one,
 * TsfAuthenticateWebFilter in a reactive one.
 */
@Configuration(proxyBeanMethods = false)
public class TsfAuthAutoConfiguration {

    /**
     * Without bean method proxying, calling a bean method directly would build a new instance; no
     * bean method here calls another, so nothing depends on that.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = Type.SERVLET)
    static class ServletConfiguration {
        @Bean
        public TsfAuthenticateFilter tsfAuthenticateFilter() {
            return new TsfAuthenticateFilter();
        }
    }

    /**
     * In a context that is neither servlet nor reactive, neither nested configuration applies and
     * no filter bean is registered.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = Type.REACTIVE)
    static class ReactiveConfiguration {
        @Bean
        public TsfAuthenticateWebFilter tsfAuthenticateWebFilter() {
            return new TsfAuthenticateWebFilter();
        }
    }
}
