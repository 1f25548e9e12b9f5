/*
 * Active Objects entity for a free-text placeholder of one Blueprint, with required and multi-line
 * both defaulting to false.
 */
package net.ixlaria.confluence.blueprintcreator.pages.placeholder.text;

import net.ixlaria.confluence.blueprintcreator.pages.blueprint.Blueprint;
import net.java.ao.Entity;
import net.java.ao.schema.Default;

public interface TextPlaceholder extends Entity {
    Blueprint getBlueprint();

    String getName();

    @Default("false")
    boolean isRequired();

    @Default("false")
    boolean isMultiLine();
}
