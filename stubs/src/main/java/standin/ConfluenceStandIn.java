// Plays Confluence's part, the host that loads this app: creates the host's services (the
// stand-ins of stubs/) and the app's classes as Confluence's Spring would, loads host data from a
// seed file, and serves the app's filters and REST resources on localhost, before a plain page.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.ixlaria.confluence.blueprintcreator.filter.MetaTagEnrichmentFilter;
import net.ixlaria.confluence.blueprintcreator.initializer.ContextInitializerFilter;
import net.ixlaria.confluence.blueprintcreator.license.LicensePrecondition;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationChecksResource;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationSelectionSettings;
import net.ixlaria.confluence.blueprintcreator.pages.blueprint.Blueprint;
import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintService;
import net.ixlaria.confluence.blueprintcreator.pages.permission.PermissionPrecondition;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholderOption;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.text.TextPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.usermention.UserMentionPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.BlueprintsWithNoPlaceholders;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.ExistingBlogpostTemplatesAsBlueprints;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.ExistingTemplatesAsBlueprints;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.UserIsAllowedToCreateSpaceBlueprints;
import net.ixlaria.confluence.blueprintcreator.pages.webpanel.WelcomeMessageTemplateIdProvider;
import net.ixlaria.confluence.blueprintcreator.webpanel.ComalaWorkflowsPluginActiveProvider;
import net.ixlaria.confluence.blueprintcreator.webpanel.ValidLicenseProvider;
import net.java.ao.RawEntity;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ConfluenceStandIn {
    /** Settings: -Dstandin.port, -Dstandin.seed (a JSON file) and -Dstandin.db (a JDBC URL). */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("standin.port", 8090);
        Map<String, Object> seed = new ObjectMapper().readValue(new File(System.getProperty("standin.seed", "stubs/seed.json")), Map.class);
        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ConfluenceStandIn.class.getResourceAsStream("/atlassian-plugin.xml"));

        ActiveObjects ao = new ActiveObjects(System.getProperty("standin.db", "jdbc:hsqldb:mem:blueprintcreator"));
        PageTemplateManager pageTemplateManager = new PageTemplateManager();
        PermissionManager permissionManager = new PermissionManager(new HashSet<>(list(seed, "administrators")));
        PluginAccessor pluginAccessor = new PluginAccessor(new HashSet<>(list(seed, "enabledPlugins")));
        PluginLicenseManager pluginLicenseManager = new PluginLicenseManager();
        PageBuilderService pageBuilderService = new PageBuilderService();

        NodeList entities = descriptor.getElementsByTagName("entity");
        List<Class<? extends RawEntity<?>>> entityClasses = new ArrayList<>();
        for (int i = 0; i < entities.getLength(); i++) {
            entityClasses.add((Class<? extends RawEntity<?>>) Class.forName(entities.item(i).getTextContent().trim()));
        }
        ao.migrate(entityClasses.toArray(new Class[0]));
        loadSeed(seed, ao, pageTemplateManager);

        BlueprintService blueprintService = new BlueprintService(ao, pageTemplateManager);
        MigrationResource migrationResource = new MigrationResource(blueprintService,
                new LicensePrecondition(pluginLicenseManager), new PermissionPrecondition(permissionManager), ao,
                pageTemplateManager, new MigrationSelectionSettings(new PluginSettingsFactory()));
        Map<String, Filter> filters = Map.of(
                ContextInitializerFilter.class.getName(), new ContextInitializerFilter(pageBuilderService),
                MetaTagEnrichmentFilter.class.getName(), new MetaTagEnrichmentFilter(
                        new ExistingTemplatesAsBlueprints(blueprintService),
                        new BlueprintsWithNoPlaceholders(blueprintService),
                        new ExistingBlogpostTemplatesAsBlueprints(blueprintService),
                        new WelcomeMessageTemplateIdProvider(pageTemplateManager),
                        new ValidLicenseProvider(pluginLicenseManager),
                        new UserIsAllowedToCreateSpaceBlueprints(permissionManager),
                        new ComalaWorkflowsPluginActiveProvider(pluginAccessor),
                        pageBuilderService));

        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(new SignInFilter(pageBuilderService)), "/*", EnumSet.of(DispatcherType.REQUEST));
        NodeList filterModules = descriptor.getElementsByTagName("servlet-filter");
        for (int i = 0; i < filterModules.getLength(); i++) {
            Element module = (Element) filterModules.item(i);
            // Only the first url-pattern of each servlet-filter module is used, for plain requests
            // and in descriptor order. Confluence also honours further url-patterns and each
            // module's location, weight and dispatcher settings.
            context.addFilter(new FilterHolder(filters.get(module.getAttribute("class"))),
                    module.getElementsByTagName("url-pattern").item(0).getTextContent(), EnumSet.of(DispatcherType.REQUEST));
        }
        Element rest = (Element) descriptor.getElementsByTagName("rest").item(0);
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig()
                        .register(migrationResource).register(new MigrationChecksResource()))),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        context.addServlet(new ServletHolder(new PageServlet(pageBuilderService)), "/");

        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        System.out.println("Confluence stand-in serving the app on http://localhost:" + port + "/");
        server.join();
    }

    /** Page templates, then blueprints with their placeholders; other keys of a row are its columns. */
    private static void loadSeed(Map<String, Object> seed, ActiveObjects ao, PageTemplateManager pageTemplateManager) {
        for (Map<String, Object> template : ConfluenceStandIn.<Map<String, Object>>list(seed, "pageTemplates")) {
            pageTemplateManager.savePageTemplate(new PageTemplate(((Number) template.get("id")).longValue(),
                    (String) template.get("title"), (String) template.get("description"), (String) template.get("content")));
        }
        for (Map<String, Object> row : ConfluenceStandIn.<Map<String, Object>>list(seed, "blueprints")) {
            int blueprintId = ao.create(Blueprint.class, columns(row, null, null)).getID();
            for (Map<String, Object> text : ConfluenceStandIn.<Map<String, Object>>list(row, "textPlaceholders")) {
                ao.create(TextPlaceholder.class, columns(text, "BLUEPRINT_ID", blueprintId));
            }
            for (Map<String, Object> select : ConfluenceStandIn.<Map<String, Object>>list(row, "selectPlaceholders")) {
                int selectId = ao.create(SelectPlaceholder.class, columns(select, "BLUEPRINT_ID", blueprintId)).getID();
                for (Map<String, Object> option : ConfluenceStandIn.<Map<String, Object>>list(select, "options")) {
                    ao.create(SelectPlaceholderOption.class, columns(option, "SELECT_PLACEHOLDER_ID", selectId));
                }
            }
            for (Map<String, Object> user : ConfluenceStandIn.<Map<String, Object>>list(row, "userMentionPlaceholders")) {
                ao.create(UserMentionPlaceholder.class, columns(user, "BLUEPRINT_ID", blueprintId));
            }
        }
    }

    private static <T> List<T> list(Map<String, Object> map, String key) {
        return (List<T>) map.getOrDefault(key, List.of());
    }

    private static Map<String, Object> columns(Map<String, Object> row, String parentColumn, Object parentId) {
        Map<String, Object> columns = new HashMap<>(row);
        columns.values().removeIf(value -> value instanceof List);
        if (parentColumn != null) {
            columns.put(parentColumn, parentId);
        }
        return columns;
    }

    /** Confluence's sign-in: the user name of HTTP Basic authentication, with no password check. */
    private static final class SignInFilter implements Filter {
        private final PageBuilderService pageBuilderService;

        SignInFilter(PageBuilderService pageBuilderService) {
            this.pageBuilderService = pageBuilderService;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            String authorization = ((HttpServletRequest) request).getHeader("Authorization");
            if (authorization != null && authorization.startsWith("Basic ")) {
                String name = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
                AuthenticatedUserThreadLocal.set(() -> name);
            }
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
                pageBuilderService.clear();
            }
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }
    }

    /** A Confluence page: its head lists the web resource contexts required during the request. */
    private static final class PageServlet extends HttpServlet {
        private final PageBuilderService pageBuilderService;

        PageServlet(PageBuilderService pageBuilderService) {
            this.pageBuilderService = pageBuilderService;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Attachment downloads get a line of text naming the path, not the stored file that
            // Confluence would send.
            if (request.getRequestURI().startsWith("/download/attachments/")) {
                response.setContentType("text/plain;charset=UTF-8");
                response.getWriter().write("Attachment " + request.getRequestURI() + "\n");
                return;
            }
            response.setContentType("text/html;charset=UTF-8");
            StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Confluence</title>\n");
            for (String webResourceContext : pageBuilderService.getRequiredContexts()) {
                page.append("<script src='/download/contextbatch/js/").append(webResourceContext).append("/batch.js'></script>\n");
            }
            page.append("</head>\n<body><h1>Dashboard</h1><p>Logged in as ")
                    .append(AuthenticatedUserThreadLocal.get() != null ? AuthenticatedUserThreadLocal.get().getName() : "nobody")
                    .append("</p></body></html>\n");
            response.getWriter().write(page.toString());
        }
    }
}
