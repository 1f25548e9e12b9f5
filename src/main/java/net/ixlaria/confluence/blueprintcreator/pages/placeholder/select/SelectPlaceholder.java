/*
 * Active Objects entity for a select placeholder tied to one Blueprint. Its choices are
 * SelectPlaceholderOption rows that point back at it, and its three flags default to false.
 */
package net.ixlaria.confluence.blueprintcreator.pages.placeholder.select;

import net.ixlaria.confluence.blueprintcreator.pages.blueprint.Blueprint;
import net.java.ao.Entity;
import net.java.ao.schema.Default;

public interface SelectPlaceholder extends Entity {
    Blueprint getBlueprint();

    String getName();

    @Default("false")
    boolean isRequired();

    @Default("false")
    boolean isMultiSelect();

    @Default("false")
    boolean isValueUsedAsLabel();
}
