/*
 * Adds meta tags to HTML responses so page scripts can read blueprint template ids, license and
 * permission state, and whether a workflow app is active. Attachment downloads bypass it. For
 * every other request it first requires a web-resource context, then lets the rest of the chain
 * render into a capturing wrapper. Afterwards it rewrites the captured body: HTML gets the tags
 * spliced in before the closing head tag, and any other content is copied through unchanged as raw
 * bytes. The injected providers are queried again for each HTML response, so the tags reflect the
 * state at render time.
 */
package net.ixlaria.confluence.blueprintcreator.filter;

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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.ixlaria.confluence.blueprintcreator.pages.webpanel.BlueprintsWithNoPlaceholders;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.ExistingBlogpostTemplatesAsBlueprints;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.ExistingTemplatesAsBlueprints;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.UserIsAllowedToCreateSpaceBlueprints;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.WelcomeMessageTemplateIdProvider;
import net.ixlaria.confluence.blueprintcreator.request.GenericResponseWrapper;
import net.ixlaria.confluence.blueprintcreator.webpanel.ComalaWorkflowsPluginActiveProvider;
import net.ixlaria.confluence.blueprintcreator.webpanel.ValidLicenseProvider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its fields are assigned only in the constructor and never changed, so one instance can serve
 * concurrent requests without shared mutable state of its own.
 */
public class MetaTagEnrichmentFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(MetaTagEnrichmentFilter.class);

    private final ExistingTemplatesAsBlueprints existingTemplatesAsBlueprints;
    private final BlueprintsWithNoPlaceholders blueprintsWithNoPlaceholders;
    private final ExistingBlogpostTemplatesAsBlueprints existingBlogpostTemplatesAsBlueprints;
    private final WelcomeMessageTemplateIdProvider welcomeMessageTemplateIdProvider;
    private final ValidLicenseProvider validLicenseProvider;
    private final UserIsAllowedToCreateSpaceBlueprints userIsAllowedToCreateSpaceBlueprints;
    private final ComalaWorkflowsPluginActiveProvider comalaWorkflowsPluginActiveProvider;

    /**
     * The page builder comes from the host application and is used once per non-attachment
     * request, before the chain runs.
     */
    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Inject
    public MetaTagEnrichmentFilter(ExistingTemplatesAsBlueprints existingTemplatesAsBlueprints,
                                   BlueprintsWithNoPlaceholders blueprintsWithNoPlaceholders,
                                   ExistingBlogpostTemplatesAsBlueprints existingBlogpostTemplatesAsBlueprints,
                                   WelcomeMessageTemplateIdProvider welcomeMessageTemplateIdProvider,
                                   ValidLicenseProvider validLicenseProvider,
                                   UserIsAllowedToCreateSpaceBlueprints userIsAllowedToCreateSpaceBlueprints,
                                   ComalaWorkflowsPluginActiveProvider comalaWorkflowsPluginActiveProvider,
                                   PageBuilderService pageBuilderService) {
        this.existingTemplatesAsBlueprints = existingTemplatesAsBlueprints;
        this.blueprintsWithNoPlaceholders = blueprintsWithNoPlaceholders;
        this.existingBlogpostTemplatesAsBlueprints = existingBlogpostTemplatesAsBlueprints;
        this.welcomeMessageTemplateIdProvider = welcomeMessageTemplateIdProvider;
        this.validLicenseProvider = validLicenseProvider;
        this.userIsAllowedToCreateSpaceBlueprints = userIsAllowedToCreateSpaceBlueprints;
        this.comalaWorkflowsPluginActiveProvider = comalaWorkflowsPluginActiveProvider;
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Downloads skip the wrapper, so file bodies are streamed directly instead of being
        // buffered in memory and inspected.
        if (isAttachmentRequest(httpRequest)) {
            chain.doFilter(request, response);
            return;
        }
        // The context is required before the page is rendered further down the chain, so the page
        // includes its resources; the flag tag added afterwards tells that they are there.
        pageBuilderService.assembler().resources().requireContext("ixlaria-blueprint-creator-module-integration");
        // Everything written downstream lands in the wrapper, and the real response receives
        // nothing until the chain has returned and the body is written out below.
        GenericResponseWrapper responseWrapper = new GenericResponseWrapper(httpResponse);
        chain.doFilter(request, responseWrapper);
        // A response whose content type was never set counts as non-HTML and passes through as
        // bytes; contains also matches values such as "text/html;charset=UTF-8".
        if (responseWrapper.getContentType() != null &&
                responseWrapper.getContentType().contains("text/html")) {
            String enrichedHtml = injectMetaTags(responseWrapper.getCaptureAsString(), request);
            // The enriched text goes through the real response's writer, so its encoding follows
            // the character set already set on that response.
            httpResponse.getWriter().write(enrichedHtml);
        } else {
            httpResponse.getOutputStream().write(responseWrapper.getCaptureAsBytes());
        }
    }

    /**
     * Two checks are made: a URI under the attachment download path, or a Content-Disposition
     * header on the request that mentions "attachment".
     */
    private boolean isAttachmentRequest(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        String contentDisposition = request.getHeader("Content-Disposition");
        return requestUri.contains("/download/attachments/") ||
                (contentDisposition != null && contentDisposition.contains("attachment"));
    }

    private String injectMetaTags(String html, ServletRequest request) {
        String metaTags = generateMetaTags(request);
        // Every occurrence of "</head>" gets the tags in front of it, and a page without one is
        // returned unchanged; for example "<head><title>x</title></head>" becomes
        // "<head><title>x</title>" followed by the tags and then "</head>".
        return html.replace("</head>", metaTags + "</head>");
    }

    private String generateMetaTags(ServletRequest request) {
        StringBuilder metaTags = new StringBuilder();

        // Each provider value is passed as an Object and turned into text by string concatenation
        // in the helper below.
        metaTags.append(buildMetadataWithKeyValue("blueprint-template-ids", existingTemplatesAsBlueprints.getItemValue()));
        metaTags.append(buildMetadataWithKeyValue("empty-blueprint-template-ids", blueprintsWithNoPlaceholders.getItemValue()));
        metaTags.append(buildMetadataWithKeyValue("blueprint-blogpost-template-ids", existingBlogpostTemplatesAsBlueprints.getItemValue()));

        String welcomeMessageTemplateId = welcomeMessageTemplateIdProvider.getItemValue();
        // The welcome tag is omitted entirely when the id is null or empty, because isNotEmpty is
        // false for both.
        if (StringUtils.isNotEmpty(welcomeMessageTemplateId)) {
            metaTags.append(buildMetadataWithKeyValue("welcome-message-template-id", welcomeMessageTemplateId));
        }

        metaTags.append(buildMetadataWithKeyValue("blueprint-creator-has-valid-license", validLicenseProvider.getItemValue()));
        metaTags.append(buildMetadataWithKeyValue("blueprint-creator-user-can-create-space-blueprints", userIsAllowedToCreateSpaceBlueprints.getItemValue()));
        metaTags.append(buildMetadataWithKeyValue("comala-workflows-app-enabled", comalaWorkflowsPluginActiveProvider.getItemValue()));

        // This tag is added unconditionally with a fixed value, so it is present on every enriched
        // page.
        metaTags.append("<meta name='ajs-blueprint-creator-third-party-api-active' content='true' />");

        return metaTags.toString();
    }

    private String buildMetadataWithKeyValue(String metaDataKey, Object value) {
        // The key gets the "ajs-" prefix and the value is inserted as-is between single quotes,
        // with null becoming "null"; for example key "comala-workflows-app-enabled" with value
        // true yields <meta name='ajs-comala-workflows-app-enabled' content='true' />.
        return "<meta name='ajs-" + metaDataKey + "' content='" + value + "' />";
    }

    /**
     * Nothing is held that needs releasing, so shutdown does no work, just as init does nothing at
     * startup.
     */
    @Override
    public void destroy() {
    }
}
