/*
 * The kinds of placeholder a blueprint can have, one for each placeholder entity.
 */
package net.ixlaria.confluence.blueprintcreator.placeholder;

public enum PlaceholderType {
    TEXT,
    SELECT,
    USER
}
