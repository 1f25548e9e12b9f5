/*
 * Response form of a user mention placeholder. It passes id, name and the required flag up with
 * type USER and copies the multi-user flag, so the entity is not read afterwards.
 */
package net.ixlaria.confluence.blueprintcreator.pages.placeholder.usermention;

import net.ixlaria.confluence.blueprintcreator.pages.placeholder.AbstractPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.placeholder.PlaceholderType;

public class UserMentionPlaceholderResponseDto extends AbstractPlaceholderResponseDto {
    private final boolean multiUser;

    public UserMentionPlaceholderResponseDto(UserMentionPlaceholder placeholder) {
        super(placeholder.getID(), placeholder.getName(), PlaceholderType.USER, placeholder.isRequired());
        this.multiUser = placeholder.isMultiUser();
    }

    public boolean isMultiUser() {
        return multiUser;
    }
}
