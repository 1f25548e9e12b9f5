/*
 * Builds a fresh fixture for each test. The constructor creates the five entity tables in an
 * HSQLDB in-memory database, saves four page templates and adds the blueprint and placeholder
 * rows. Tests reach the services, and the two blueprints they inspect, through public fields.
 */
package net.ixlaria.confluence.blueprintcreator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixlaria.confluence.blueprintcreator.pages.blueprint.Blueprint;
import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintService;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholderOption;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.text.TextPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.usermention.UserMentionPlaceholder;
import net.java.ao.RawEntity;

/**
 * The host's part in tests: the stand-in services over a new in-memory database holding four
 * blueprints. "Meeting notes" (template 101) is global with a placeholder of each kind, "Weekly
 * blog" (102) a global blog post blueprint with none, "Old report" (103) global and inactive, and
 * "Team page" (104) active in space TEAM. "admin" is the only administrator.
 */
public class TestHost {
    /**
     * The random UUID in the database name gives each TestHost its own empty database, so rows
     * from one test cannot leak into another.
     */
    public final ActiveObjects ao = new ActiveObjects("jdbc:hsqldb:mem:test-" + UUID.randomUUID());
    public final PageTemplateManager pageTemplateManager = new PageTemplateManager();
    public final PermissionManager permissionManager = new PermissionManager(Set.of("admin"));
    public final PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();
    public final BlueprintService blueprintService = new BlueprintService(ao, pageTemplateManager);
    public final Blueprint meetingNotes;
    public final Blueprint teamPage;

    public TestHost() {
        // The tables must exist before any row is created, so migrate runs first and covers every
        // entity the rows below use.
        ao.migrate(Blueprint.class, TextPlaceholder.class, SelectPlaceholder.class, SelectPlaceholderOption.class,
                UserMentionPlaceholder.class);
        meetingNotes = blueprint(101, "Meeting notes", Map.of());
        row(TextPlaceholder.class, Map.of("BLUEPRINT_ID", meetingNotes.getID(), "NAME", "Agenda", "REQUIRED", true, "MULTI_LINE", true));
        SelectPlaceholder status = row(SelectPlaceholder.class, Map.of("BLUEPRINT_ID", meetingNotes.getID(), "NAME", "Status"));
        // The positions are stored out of order, Open at 2 before Done at 1, so a read ordered by
        // POSITION returns Done first, unlike insertion order.
        row(SelectPlaceholderOption.class, Map.of("SELECT_PLACEHOLDER_ID", status.getID(), "VALUE", "Open", "POSITION", 2));
        row(SelectPlaceholderOption.class, Map.of("SELECT_PLACEHOLDER_ID", status.getID(), "VALUE", "Done", "POSITION", 1));
        row(UserMentionPlaceholder.class, Map.of("BLUEPRINT_ID", meetingNotes.getID(), "NAME", "Owner", "MULTI_USER", true));
        blueprint(102, "Weekly blog", Map.of("TEMPLATE_FOR_BLOG", true));
        blueprint(103, "Old report", Map.of("INACTIVE", true));
        // This is the only space blueprint. Its text placeholder keeps 104 out of the ids of
        // blueprints without placeholders.
        teamPage = blueprint(104, "Team page", Map.of("SPACE_KEY", "TEAM"));
        row(TextPlaceholder.class, Map.of("BLUEPRINT_ID", teamPage.getID(), "NAME", "Purpose"));
    }

    /**
     * Saves a page template whose id equals the blueprint's template id, with "About " plus the
     * title as description and the title in a paragraph as body. It then creates the blueprint row
     * with TEMPLATE_ID added to the given columns; columns left out take the entity defaults.
     */
    private Blueprint blueprint(long templateId, String title, Map<String, Object> columns) {
        pageTemplateManager.savePageTemplate(new PageTemplate(templateId, title, "About " + title, "<p>" + title + "</p>"));
        // Copied into a HashMap because a Map.of map cannot take the added TEMPLATE_ID entry.
        Map<String, Object> values = new HashMap<>(columns);
        values.put("TEMPLATE_ID", templateId);
        return row(Blueprint.class, values);
    }

    private <T extends RawEntity<Integer>> T row(Class<T> type, Map<String, Object> values) {
        return ao.create(type, new HashMap<>(values));
    }
}
