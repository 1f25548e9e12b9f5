/*
 * Supplies getItemValue for a web panel. It asks BlueprintService for the template ids of active
 * blueprints, filtered to those whose placeholder list is empty, and recomputes them on each call.
 */
package net.ixlaria.confluence.blueprintcreator.pages.webpanel;

import javax.inject.Inject;
import javax.inject.Named;

import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintService;

/**
 * The template ids, comma-separated, of the active blueprints that have no placeholder.
 */
@Named
public class BlueprintsWithNoPlaceholders {
    private final BlueprintService blueprintService;

    @Inject
    public BlueprintsWithNoPlaceholders(BlueprintService blueprintService) {
        this.blueprintService = blueprintService;
    }

    public String getItemValue() {
        return blueprintService.getTemplateIdsOfActiveBlueprints(blueprint -> blueprint.getPlaceholders().isEmpty());
    }
}
