/*
 * Active Objects entity for one choice of a select placeholder, where position gives its sort
 * order.
 */
package net.ixlaria.confluence.blueprintcreator.pages.placeholder.select;

import net.java.ao.Entity;

public interface SelectPlaceholderOption extends Entity {
    SelectPlaceholder getSelectPlaceholder();

    String getValue();

    int getPosition();
}
