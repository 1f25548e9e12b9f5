/*
 * Tests the meta-tag filter against the TestHost data, built from the real web panel providers and
 * a PageBuilderService. It also gets a PluginLicenseManager for which the page test expects
 * has-valid-license false, and a PluginAccessor with the workflow plugin key enabled. The
 * response's writer and output stream lead into written and streamed, so each test reads what the
 * filter finally sent.
 */
package net.ixlaria.confluence.blueprintcreator.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.ixlaria.confluence.blueprintcreator.TestHost;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.BlueprintsWithNoPlaceholders;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.ExistingBlogpostTemplatesAsBlueprints;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.ExistingTemplatesAsBlueprints;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.UserIsAllowedToCreateSpaceBlueprints;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.WelcomeMessageTemplateIdProvider;
import net.ixlaria.confluence.blueprintcreator.webpanel.ComalaWorkflowsPluginActiveProvider;
import net.ixlaria.confluence.blueprintcreator.webpanel.ValidLicenseProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MetaTagEnrichmentFilterTest {
    private final TestHost host = new TestHost();
    private final PageBuilderService pageBuilderService = new PageBuilderService();
    private final MetaTagEnrichmentFilter filter = new MetaTagEnrichmentFilter(
            new ExistingTemplatesAsBlueprints(host.blueprintService),
            new BlueprintsWithNoPlaceholders(host.blueprintService),
            new ExistingBlogpostTemplatesAsBlueprints(host.blueprintService),
            new WelcomeMessageTemplateIdProvider(host.pageTemplateManager),
            new ValidLicenseProvider(new PluginLicenseManager()),
            new UserIsAllowedToCreateSpaceBlueprints(host.permissionManager),
            new ComalaWorkflowsPluginActiveProvider(new PluginAccessor(Set.of(ComalaWorkflowsPluginActiveProvider.COMALA_WORKFLOWS_PLUGIN_KEY))),
            pageBuilderService);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final StringWriter written = new StringWriter();
    private final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
    /**
     * Recorded inside the chain, so the test sees which web resource contexts were already
     * required while the page rendered.
     */
    private Set<String> requiredWhileRendering;

    MetaTagEnrichmentFilterTest() throws Exception {
        // A page URI outside the download path; attachmentDownloadsAreNotBuffered replaces it with
        // a download path.
        when(request.getRequestURI()).thenReturn("/display/TEAM/Home");
        // UTF-8 lets the é in the page test survive the wrapper's encode and decode unchanged.
        when(response.getCharacterEncoding()).thenReturn("UTF-8");
        when(response.getWriter()).thenReturn(new PrintWriter(written, true));
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(int b) {
                streamed.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        });
    }

    @AfterEach
    void logOut() {
        // AuthenticatedUserThreadLocal holds the user per thread, so clearing it keeps one test's
        // login out of the next.
        AuthenticatedUserThreadLocal.set(null);
    }

    private String filterPage(String html) throws Exception {
        // An HTML content type with a charset is what the tests expect to make the filter rewrite
        // the body.
        when(response.getContentType()).thenReturn("text/html;charset=UTF-8");
        filter.doFilter(request, response, (req, res) -> {
            requiredWhileRendering = Set.copyOf(pageBuilderService.getRequiredContexts());
            // This length belongs to the original body. The page test checks that it never reaches
            // the response, since the added tags make the body longer.
            res.setContentLength(html.length());
            res.getWriter().write(html);
        });
        return written.toString();
    }

    @Test
    void htmlPagesGetTheAppsMetaTagsBeforeTheHeadEnds() throws Exception {
        // Logs in a user named admin, the only administrator in TestHost, so the space-blueprint
        // tag is expected to be true.
        AuthenticatedUserThreadLocal.set(() -> "admin");
        // A global template under the welcome message name with id 900, which the welcome-message
        // tag is then expected to carry.
        host.pageTemplateManager.savePageTemplate(new PageTemplate(900,
                WelcomeMessageTemplateIdProvider.WELCOME_MESSAGE_TEMPLATE_NAME, "", "<p>Welcome</p>"));

        String page = filterPage("<html><head><title>Home \u00e9</title></head><body>Hi</body></html>");

        // The ids trace from TestHost. 101 and 104 are the active non-blog blueprints, and 103
        // drops out as inactive. 102 is both the only active blueprint without placeholders and
        // the only blog one. The tags go just before </head>, and the rest of the page is
        // unchanged.
        assertEquals("<html><head><title>Home \u00e9</title>"
                + "<meta name='ajs-blueprint-template-ids' content='101,104' />"
                + "<meta name='ajs-empty-blueprint-template-ids' content='102' />"
                + "<meta name='ajs-blueprint-blogpost-template-ids' content='102' />"
                + "<meta name='ajs-welcome-message-template-id' content='900' />"
                + "<meta name='ajs-blueprint-creator-has-valid-license' content='false' />"
                + "<meta name='ajs-blueprint-creator-user-can-create-space-blueprints' content='true' />"
                + "<meta name='ajs-comala-workflows-app-enabled' content='true' />"
                + "<meta name='ajs-blueprint-creator-third-party-api-active' content='true' />"
                + "</head><body>Hi</body></html>", page);
        // Exactly the integration context is required during rendering, so the filter must require
        // it before calling the chain.
        assertEquals(Set.of("ixlaria-blueprint-creator-module-integration"), requiredWhileRendering);
        verify(response, never()).setContentLength(anyInt());
    }

    @Test
    void withoutWelcomeMessageOrUserThoseTagsTellSo() throws Exception {
        // No welcome template is saved and nobody is logged in, so the welcome tag is left out
        // entirely while the administrator tag still appears with false.
        String page = filterPage("<head></head>");

        assertFalse(page.contains("welcome-message-template-id"));
        assertTrue(page.contains("<meta name='ajs-blueprint-creator-user-can-create-space-blueprints' content='false' />"));
    }

    @Test
    void otherContentIsPassedOnUnchanged() throws Exception {
        // A JSON content type, so the body must pass through even though it contains the text
        // </head>.
        when(response.getContentType()).thenReturn("application/json");
        byte[] body = "{\"head\":\"</head>\"}".getBytes(StandardCharsets.UTF_8);

        filter.doFilter(request, response, (req, res) -> {
            res.setContentLength(body.length);
            res.getOutputStream().write(body);
        });

        // The body reaches the response's output stream byte for byte, and nothing goes through
        // the writer.
        assertEquals("{\"head\":\"</head>\"}", streamed.toString(StandardCharsets.UTF_8));
        assertEquals("", written.toString());
    }

    @Test
    void attachmentDownloadsAreNotBuffered() throws Exception {
        // For a download URI the filter is expected to hand the original request and response to
        // the chain and never touch the response itself, so the body is not captured.
        when(request.getRequestURI()).thenReturn("/download/attachments/1/report.html");
        FilterChain chain = mock(FilterChain.class);

        filter.doFilter(request, response, chain);

        verify(chain).doFilter(request, response);
        verifyNoInteractions(response);
    }
}
