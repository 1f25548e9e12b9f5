/*
 * Flattens a Blueprint entity, its PageTemplate and its placeholder DTOs into one read model,
 * which BlueprintService builds once per row. The constructor copies every entity value into final
 * fields, so the object never reads the entity again. The template and the placeholder list are
 * held as given, and title and description are read from the template on each call.
 */
package net.ixlaria.confluence.blueprintcreator.pages.blueprint;

import com.atlassian.confluence.pages.templates.PageTemplate;

import java.util.List;

import net.ixlaria.confluence.blueprintcreator.pages.placeholder.AbstractPlaceholderResponseDto;

/**
 * A blueprint with its page template and its placeholders of all kinds. Title and description
 * come from the template, which is null when the template is gone.
 */
public class BlueprintResponseDto {
    private final int id;
    private final long templateId;
    private final String spaceKey;
    private final boolean active;
    private final boolean templateForBlog;
    private final boolean ghostwritingEnabled;
    private final String spaceLabelsRestrictions;
    private final boolean hasDescendants;
    private final PageTemplate template;
    private final List<AbstractPlaceholderResponseDto> placeholders;

    /**
     * The template may be null, and the placeholders list is stored as passed, not copied.
     */
    public BlueprintResponseDto(Blueprint blueprint, PageTemplate template, List<AbstractPlaceholderResponseDto> placeholders) {
        this.id = blueprint.getID();
        this.templateId = blueprint.getTemplateId();
        this.spaceKey = blueprint.getSpaceKey();
        // The entity stores the inverse flag, so it is negated here: a row with INACTIVE false
        // gives active true.
        this.active = !blueprint.isInactive();
        this.templateForBlog = blueprint.isTemplateForBlog();
        this.ghostwritingEnabled = blueprint.isGhostwritingEnabled();
        this.spaceLabelsRestrictions = blueprint.getSpaceLabelsRestrictions();
        this.hasDescendants = blueprint.isHasDescendants();
        this.template = template;
        this.placeholders = placeholders;
    }

    public int getId() {
        return id;
    }

    public long getTemplateId() {
        return templateId;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getTitle() {
        return template != null ? template.getTitle() : null;
    }

    public String getDescription() {
        return template != null ? template.getDescription() : null;
    }

    /** The page template, whose content is what the blueprint creates. */
    public PageTemplate getInstruction() {
        return template;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isTemplateForBlog() {
        return templateForBlog;
    }

    public boolean isGhostwritingEnabled() {
        return ghostwritingEnabled;
    }

    public String getSpaceLabelsRestrictions() {
        return spaceLabelsRestrictions;
    }

    public boolean isHasDescendants() {
        return hasDescendants;
    }

    /**
     * Holds text placeholders first, then select, then user mention, in the order BlueprintService
     * adds them.
     */
    public List<AbstractPlaceholderResponseDto> getPlaceholders() {
        return placeholders;
    }
}
