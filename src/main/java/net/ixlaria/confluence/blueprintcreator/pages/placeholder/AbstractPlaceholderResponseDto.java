/*
 * Holds the id, name, kind and required flag shared by the three placeholder response types. Each
 * subclass fixes type to its own PlaceholderType in its super call and adds its own flags, so a
 * list of this type can mix all kinds.
 */
package net.ixlaria.confluence.blueprintcreator.pages.placeholder;

import net.ixlaria.confluence.blueprintcreator.placeholder.PlaceholderType;

/**
 * What every kind of placeholder of a blueprint has in common.
 */
public abstract class AbstractPlaceholderResponseDto {
    private final int id;
    private final String name;
    private final PlaceholderType type;
    private final boolean required;

    protected AbstractPlaceholderResponseDto(int id, String name, PlaceholderType type, boolean required) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.required = required;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PlaceholderType getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }
}
