/*
 * Response form of a select placeholder. The constructor passes the shared fields up with type
 * SELECT, copies the entity's two flags and holds the option list as passed. BlueprintService has
 * already sorted that list by position.
 */
package net.ixlaria.confluence.blueprintcreator.pages.placeholder.select;

import java.util.List;

import net.ixlaria.confluence.blueprintcreator.pages.placeholder.AbstractPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.placeholder.PlaceholderType;
import net.ixlaria.confluence.blueprintcreator.placeholder.select.SelectPlaceholderOptionDto;

public class SelectPlaceholderResponseDto extends AbstractPlaceholderResponseDto {
    private final boolean multiSelect;
    private final boolean valueUsedAsLabel;
    private final List<SelectPlaceholderOptionDto> options;

    /**
     * @param options the placeholder's options, ordered by position
     */
    public SelectPlaceholderResponseDto(SelectPlaceholder placeholder, List<SelectPlaceholderOptionDto> options) {
        // The type is fixed here rather than read from the entity, so every instance reports
        // SELECT.
        super(placeholder.getID(), placeholder.getName(), PlaceholderType.SELECT, placeholder.isRequired());
        this.multiSelect = placeholder.isMultiSelect();
        this.valueUsedAsLabel = placeholder.isValueUsedAsLabel();
        this.options = options;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isValueUsedAsLabel() {
        return valueUsedAsLabel;
    }

    public List<SelectPlaceholderOptionDto> getOptions() {
        return options;
    }
}
