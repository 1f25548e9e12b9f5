/*
 * Supplies getItemValue with the complement of the blog filter: every active blueprint not marked
 * for blog posts, global or of any space, whether or not it has placeholders.
 */
package net.ixlaria.confluence.blueprintcreator.pages.webpanel;

import javax.inject.Inject;
import javax.inject.Named;

import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintService;

/**
 * The template ids, comma-separated, of the active page blueprints.
 */
@Named
public class ExistingTemplatesAsBlueprints {
    private final BlueprintService blueprintService;

    @Inject
    public ExistingTemplatesAsBlueprints(BlueprintService blueprintService) {
        this.blueprintService = blueprintService;
    }

    public String getItemValue() {
        return blueprintService.getTemplateIdsOfActiveBlueprints(blueprint -> !blueprint.isTemplateForBlog());
    }
}
