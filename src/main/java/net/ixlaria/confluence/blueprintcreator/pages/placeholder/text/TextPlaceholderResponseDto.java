/*
 * Response form of a text placeholder. It passes id, name and the required flag up with type TEXT
 * and copies the multi-line flag, so nothing reads the entity afterwards.
 */
package net.ixlaria.confluence.blueprintcreator.pages.placeholder.text;

import net.ixlaria.confluence.blueprintcreator.pages.placeholder.AbstractPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.placeholder.PlaceholderType;

public class TextPlaceholderResponseDto extends AbstractPlaceholderResponseDto {
    private final boolean multiLine;

    public TextPlaceholderResponseDto(TextPlaceholder placeholder) {
        super(placeholder.getID(), placeholder.getName(), PlaceholderType.TEXT, placeholder.isRequired());
        this.multiLine = placeholder.isMultiLine();
    }

    public boolean isMultiLine() {
        return multiLine;
    }
}
