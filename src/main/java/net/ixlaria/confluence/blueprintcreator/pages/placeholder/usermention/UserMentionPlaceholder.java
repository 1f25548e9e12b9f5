/*
 * Active Objects entity for a placeholder that takes user mentions for one Blueprint, with
 * required and multi-user both defaulting to false.
 */
package net.ixlaria.confluence.blueprintcreator.pages.placeholder.usermention;

import net.ixlaria.confluence.blueprintcreator.pages.blueprint.Blueprint;
import net.java.ao.Entity;
import net.java.ao.schema.Default;

public interface UserMentionPlaceholder extends Entity {
    Blueprint getBlueprint();

    String getName();

    @Default("false")
    boolean isRequired();

    @Default("false")
    boolean isMultiUser();
}
