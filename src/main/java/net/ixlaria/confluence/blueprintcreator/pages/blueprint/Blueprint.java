/*
 * Active Objects entity for a blueprint row. The @Default annotations make the four flags false
 * for rows created without them, so a new blueprint starts active and as a page blueprint unless
 * set otherwise.
 */
package net.ixlaria.confluence.blueprintcreator.pages.blueprint;

import net.java.ao.Entity;
import net.java.ao.schema.Default;

/**
 * A blueprint built on a page template. A null space key marks a global blueprint.
 */
public interface Blueprint extends Entity {
    long getTemplateId();

    String getSpaceKey();

    @Default("false")
    boolean isInactive();

    @Default("false")
    boolean isTemplateForBlog();

    @Default("false")
    boolean isGhostwritingEnabled();

    String getSpaceLabelsRestrictions();

    @Default("false")
    boolean isHasDescendants();
}
