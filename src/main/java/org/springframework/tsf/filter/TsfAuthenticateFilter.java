/*
 * Runs once per request: it fills in the HTTP method and the request URI in TsfContextCore when
 * they are empty there, asks TsfAuthorizationClient to authenticate, clears the context, and then
 * either answers 403 or passes the request on down the filter chain.
 */
package org.springframework.tsf.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.tsf.auth.TsfAuthorizationClient;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

@Order(TsfAuthenticateFilter.ORDER)
public class TsfAuthenticateFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(TsfAuthenticateFilter.class);
    public static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 12;


    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain filterChain) throws ServletException, IOException {

        // Failures while filling the context are only logged, so authentication still runs with
        // whatever values were set.
        try {
            // Values already in the context are kept; only empty or null ones are taken from the
            // servlet request.
            if (StringUtils.isEmpty(TsfContextCore.getRequestHttpMethod())) {
                log.debug("[TSF Auth] "
                        + "http method null from TsfContextCore, will set from HttpServletRequest");
                TsfContextCore.putRequestHttpMethod(request.getMethod());
                log.debug("[TSF Auth] " + "set http method from HttpServletRequest"
                        + ", http method: " + TsfContextCore.getRequestHttpMethod());
            }
            if (StringUtils.isEmpty(TsfContextCore.getDownstreamApi())) {
                log.debug("[TSF Auth] "
                        + "target api path null from TsfContextCore, will set from HttpServletRequest");
                TsfContextCore.putDownstreamApi(request.getRequestURI());
                log.debug("[TSF Auth] " + "target api path from HttpServletRequest"
                        + ", target api path: " + TsfContextCore.getDownstreamApi());
            }
        } catch (Exception ex) {
            log.error("[TSF Auth] " + "set system tag error, ex: {}", ex);
        }

        boolean authenticated = TsfAuthorizationClient.authenticate();
        // The context is cleared after authentication on both outcomes, before the chain is
        // invoked.
        TsfContextCore.remove();
        if (!authenticated) {
            // A rejected request gets only the status code set here, and the chain is never
            // invoked.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else {
            filterChain.doFilter(request, response);
        }
    }

}
