/*
 * Runs ContextInitializerFilter once on mocked servlet objects and checks both of its effects:
 * exactly one web resource context is required for the request, and the request and response go on
 * down the chain.
 */
package net.ixlaria.confluence.blueprintcreator.initializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class ContextInitializerFilterTest {
    @Test
    void requiresTheAppContextAndPassesTheRequestOn() throws Exception {
        // A real PageBuilderService rather than a mock, so the required contexts can be read back
        // afterwards; they are held per thread, and the filter runs on this one.
        PageBuilderService pageBuilderService = new PageBuilderService();
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);

        new ContextInitializerFilter(pageBuilderService).doFilter(request, response, chain);

        assertEquals(Set.of("ixlaria-blueprint-creator-module-integration"), pageBuilderService.getRequiredContexts());
        verify(chain).doFilter(request, response);
    }
}
