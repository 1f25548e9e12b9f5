/*
 * Supplies getItemValue by passing BlueprintService a filter on the template-for-blog flag. Only
 * active blog post blueprints, global or of any space, contribute their template ids, and the
 * result is the empty string when there are none.
 */
package net.ixlaria.confluence.blueprintcreator.pages.webpanel;

import javax.inject.Inject;
import javax.inject.Named;

import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintResponseDto;
import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintService;

/**
 * The template ids, comma-separated, of the active blueprints made for blog posts.
 */
@Named
public class ExistingBlogpostTemplatesAsBlueprints {
    private final BlueprintService blueprintService;

    @Inject
    public ExistingBlogpostTemplatesAsBlueprints(BlueprintService blueprintService) {
        this.blueprintService = blueprintService;
    }

    public String getItemValue() {
        return blueprintService.getTemplateIdsOfActiveBlueprints(BlueprintResponseDto::isTemplateForBlog);
    }
}
