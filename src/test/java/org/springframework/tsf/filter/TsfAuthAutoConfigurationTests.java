/*
 * Checks that the auto-configuration puts a working filter in both a servlet and a reactive
 * context, driving each filter with mock requests under a rule set through system properties. Each
 * helper sends one request through a filter and returns the resulting status, and it also asserts
 * that the chain went on exactly when the request was not refused.
 */
package org.springframework.tsf.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.server.MockServerWebExchange;

class TsfAuthAutoConfigurationTests {

    /**
     * System properties are shared across the whole JVM, so clearing them after each test keeps
     * one test's rule out of the next.
     */
    @AfterEach
    void clearRule() {
        System.clearProperty("tsf.auth.type");
        System.clearProperty("tsf.auth.apis");
    }

    @Test
    void servletAppRefusesWhatTheWhiteListLacks() {
        System.setProperty("tsf.auth.type", "W");
        // Tokenizing trims each entry, so the space after the comma is dropped and "GET /hello"
        // can match.
        System.setProperty("tsf.auth.apis", "POST /orders, GET /hello");
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(TsfAuthAutoConfiguration.class))
                .run(context -> {
                    TsfAuthenticateFilter filter = context.getBean(TsfAuthenticateFilter.class);
                    assertEquals(200, servletStatus(filter, "GET", "/hello"));
                    // The path is listed, but only under POST, so the test expects a refusal:
                    // method and path count only as a pair.
                    assertEquals(403, servletStatus(filter, "GET", "/orders"));
                    assertEquals(403, servletStatus(filter, "DELETE", "/hello"));
                });
    }

    private static int servletStatus(TsfAuthenticateFilter filter, String method, String path) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(new MockHttpServletRequest(method, path), response, chain);
        // The mock chain records a request only when it is invoked, so this ties a 200 to the
        // request passing on and any other status to it being stopped.
        assertEquals(response.getStatus() == 200, chain.getRequest() != null);
        return response.getStatus();
    }

    @Test
    void reactiveAppRefusesWhatTheBlackListHolds() {
        System.setProperty("tsf.auth.type", "B");
        System.setProperty("tsf.auth.apis", "DELETE /orders");
        new ReactiveWebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(TsfAuthAutoConfiguration.class))
                .run(context -> {
                    TsfAuthenticateWebFilter filter = context.getBean(TsfAuthenticateWebFilter.class);
                    // GET /orders is not on the black list, so it passes, and the status stays
                    // null because the terminal chain sets none.
                    assertNull(reactiveStatus(filter, MockServerHttpRequest.get("/orders")));
                    assertEquals(HttpStatus.FORBIDDEN, reactiveStatus(filter, MockServerHttpRequest.delete("/orders")));
                    // With the type cleared but the list unchanged, the same DELETE now passes, so
                    // the rule is expected to be read again on each request.
                    System.clearProperty("tsf.auth.type");
                    assertNull(reactiveStatus(filter, MockServerHttpRequest.delete("/orders")));
                });
    }

    private static HttpStatus reactiveStatus(TsfAuthenticateWebFilter filter,
                                             MockServerHttpRequest.BaseBuilder<?> request) {
        MockServerWebExchange exchange = MockServerWebExchange.from(request);
        AtomicBoolean passed = new AtomicBoolean();
        // Terminal chain that records it ran and completes the response without setting a status,
        // so a non-null status can only come from the filter.
        filter.filter(exchange, e -> {
            passed.set(true);
            return e.getResponse().setComplete();
        }).block();
        HttpStatus status = exchange.getResponse().getStatusCode();
        // A null status must go together with the chain having run, and a set status with it not
        // having run.
        assertEquals(status == null, passed.get());
        return status;
    }
}
