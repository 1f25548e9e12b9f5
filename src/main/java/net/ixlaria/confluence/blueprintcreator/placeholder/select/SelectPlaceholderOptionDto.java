/*
 * Copies an option's value and position out of its SelectPlaceholderOption entity, so the response
 * holds plain data instead of the entity.
 */
package net.ixlaria.confluence.blueprintcreator.placeholder.select;

import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholderOption;

public class SelectPlaceholderOptionDto {
    private final String value;
    private final int position;

    public SelectPlaceholderOptionDto(SelectPlaceholderOption option) {
        this.value = option.getValue();
        this.position = option.getPosition();
    }

    public String getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }
}
