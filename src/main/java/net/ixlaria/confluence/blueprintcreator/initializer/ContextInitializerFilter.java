package net.ixlaria.confluence.blueprintcreator.initializer;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet filter that requires the plugin's web resource context on every request
 */
public class ContextInitializerFilter implements Filter
{
    /**
     * Static logger field
     */
    private static final Logger logger = LoggerFactory.getLogger(ContextInitializerFilter.class);

    /**
     * Injected PageBuilder service class
     */
    @ComponentImport
    private final PageBuilderService pageBuilderService;

    /**
     * Constructor which injects all component imported plugin beans
     *
     * @param pageBuilderService injected PageBuilderService bean
     */
    @Inject
    public ContextInitializerFilter(PageBuilderService pageBuilderService)
    {
        // The service itself is kept, not an assembler, because doFilter calls assembler() again
        // on every request.
        this.pageBuilderService = pageBuilderService;
    }

    /**
     * Standard javax Filter method
     *
     * @param filterConfig javax FilterConfig object
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {

    }

    /**
     * Standard javax doFilter method used to initialize resources plugin context
     *
     * @param request  javax ServletRequest object
     * @param response javax ServletResponse object
     * @param chain    javax FilterChain object
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        // include JS and CSS resources in the current page
        pageBuilderService.assembler().resources().requireContext("ixlaria-blueprint-creator-module-integration");
        // The context is required before the request is passed on, so the page rendered further
        // down the chain can include these resources. The chain is always continued afterwards, so
        // this filter never blocks or ends a request.
        chain.doFilter(request, response);
    }

    /**
     * Standard javax destroy method
     */
    @Override
    public void destroy()
    {

    }
}
