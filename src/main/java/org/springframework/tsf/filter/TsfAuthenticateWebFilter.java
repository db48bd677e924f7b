package org.springframework.tsf.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.tsf.auth.TsfAuthorizationClient;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Reactive counterpart of the servlet filter, with its order supplied through getOrder.
 */
public class TsfAuthenticateWebFilter implements WebFilter, Ordered {
    private static final Logger log = LoggerFactory.getLogger(TsfAuthenticateWebFilter.class);
    public static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 12;

    @Override
    public int getOrder() {
        return ORDER;
    }

    /**
     * Authentication runs when filter is called, not when the returned Mono is subscribed.
     */
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // A failure while filling the context is only logged, and authentication below still runs.
        try {
            if (StringUtils.isEmpty(TsfContextCore.getRequestHttpMethod())) {
                log.debug("[TSF Auth] "
                        + "http method null from TsfContextCore, will set from HttpServletRequest");
                TsfContextCore.putRequestHttpMethod(exchange.getRequest().getMethod().name());
                log.debug("[TSF Auth] " + "set http method from HttpServletRequest"
                        + ", http method: " + TsfContextCore.getRequestHttpMethod());
            }
            if (StringUtils.isEmpty(TsfContextCore.getDownstreamApi())) {
                log.debug("[TSF Auth] "
                        + "target api path null from TsfContextCore, will set from HttpServletRequest");
                // Only the path is used, without the query string.
                TsfContextCore.putDownstreamApi(exchange.getRequest().getURI().getPath());
                log.debug("[TSF Auth] " + "target api path from HttpServletRequest"
                        + ", target api path: " + TsfContextCore.getDownstreamApi());
            }
        } catch (Exception ex) {
            log.error("[TSF Auth] " + "set system tag error, ex: {}", ex);
        }

        boolean authenticated = TsfAuthorizationClient.authenticate();
        // The context is removed on both outcomes, before the chain continues or the response is
        // written.
        TsfContextCore.remove();
        if (!authenticated) {
            exchange.getResponse().setStatusCode(HttpStatus.FORBIDDEN);
            // Writing an empty body completes the 403 response without calling the chain.
            return exchange.getResponse().writeWith(Mono.empty());
        } else {
            return chain.filter(exchange);
        }
    }
}
