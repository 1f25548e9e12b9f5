/*
 * Loads blueprint rows through ActiveObjects and turns each into a BlueprintResponseDto. Each row
 * is paired with its page template from PageTemplateManager and with its placeholders, which come
 * from three tables queried by the blueprint id. The public finders differ only in their WHERE
 * clause and all pass their rows through toDtos. That costs one template lookup and three
 * placeholder queries per blueprint, plus one option query per select placeholder. The template-id
 * method serves the web panel providers, which pass a predicate over the finished DTOs.
 */
package net.ixlaria.confluence.blueprintcreator.pages.blueprint;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.ixlaria.confluence.blueprintcreator.pages.placeholder.AbstractPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholderOption;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.text.TextPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.text.TextPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.usermention.UserMentionPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.usermention.UserMentionPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.placeholder.select.SelectPlaceholderOptionDto;
import net.java.ao.Query;

/**
 * Reads blueprints with their page templates and placeholders.
 */
@Named
public class BlueprintService {
    @ComponentImport
    private final ActiveObjects ao;
    @ComponentImport
    private final PageTemplateManager pageTemplateManager;

    @Inject
    public BlueprintService(ActiveObjects ao, PageTemplateManager pageTemplateManager) {
        this.ao = ao;
        this.pageTemplateManager = pageTemplateManager;
    }

    /**
     * Every blueprint with no space key, inactive ones included.
     */
    public List<BlueprintResponseDto> getAllGlobalBlueprints() {
        return toDtos(ao.find(Blueprint.class, Query.select().where("SPACE_KEY IS NULL")));
    }

    /**
     * With includeInactive false, only rows whose INACTIVE column is false come back. A null
     * spaceKey matches no row, since SQL equality with NULL is never true, so global blueprints
     * are reached only through getAllGlobalBlueprints.
     */
    public List<BlueprintResponseDto> getAllBlueprintsFromSpace(String spaceKey, boolean includeInactive) {
        Query query = includeInactive
                ? Query.select().where("SPACE_KEY = ?", spaceKey)
                : Query.select().where("SPACE_KEY = ? AND INACTIVE = ?", spaceKey, false);
        return toDtos(ao.find(Blueprint.class, query));
    }

    /**
     * The template ids, comma-separated, of the active blueprints, global and of every space,
     * that match the filter; "" when none does.
     */
    public String getTemplateIdsOfActiveBlueprints(Predicate<BlueprintResponseDto> filter) {
        // The filter runs on finished DTOs, so every active blueprint costs its template and
        // placeholder queries even when the predicate drops it. Example: passing blueprints with
        // template ids 101 and 104 give "101,104".
        return toDtos(ao.find(Blueprint.class, Query.select().where("INACTIVE = ?", false))).stream()
                .filter(filter)
                .map(blueprint -> String.valueOf(blueprint.getTemplateId()))
                .collect(Collectors.joining(","));
    }

    private List<BlueprintResponseDto> toDtos(Blueprint[] blueprints) {
        List<BlueprintResponseDto> dtos = new ArrayList<>();
        for (Blueprint blueprint : blueprints) {
            // A template id with no stored template can yield null here, and the DTO then reports
            // a null title and description.
            dtos.add(new BlueprintResponseDto(blueprint, pageTemplateManager.getPageTemplate(blueprint.getTemplateId()),
                    getPlaceholders(blueprint)));
        }
        return dtos;
    }

    private List<AbstractPlaceholderResponseDto> getPlaceholders(Blueprint blueprint) {
        List<AbstractPlaceholderResponseDto> placeholders = new ArrayList<>();
        // Placeholders are grouped by kind: text, then select, then user mention. Within a kind
        // the order is whatever the query returns, because no ORDER BY is given.
        for (TextPlaceholder placeholder : ao.find(TextPlaceholder.class, Query.select().where("BLUEPRINT_ID = ?", blueprint.getID()))) {
            placeholders.add(new TextPlaceholderResponseDto(placeholder));
        }
        for (SelectPlaceholder placeholder : ao.find(SelectPlaceholder.class, Query.select().where("BLUEPRINT_ID = ?", blueprint.getID()))) {
            SelectPlaceholderOption[] options = ao.find(SelectPlaceholderOption.class,
                    Query.select().where("SELECT_PLACEHOLDER_ID = ?", placeholder.getID()).order("POSITION"));
            placeholders.add(new SelectPlaceholderResponseDto(placeholder,
                    Arrays.stream(options).map(SelectPlaceholderOptionDto::new).collect(Collectors.toList())));
        }
        for (UserMentionPlaceholder placeholder : ao.find(UserMentionPlaceholder.class, Query.select().where("BLUEPRINT_ID = ?", blueprint.getID()))) {
            placeholders.add(new UserMentionPlaceholderResponseDto(placeholder));
        }
        return placeholders;
    }
}
