/*
 * Checks that MigrationSelectionSettings round-trips the selected blueprint ids, the selected
 * space keys and the last migration status through plugin settings. It also checks that
 * clearSelection empties all three, and that null, blank or malformed stored values read back as
 * an empty list or null rather than failing.
 */
package net.ixlaria.confluence.blueprintcreator.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MigrationSelectionSettingsTest {
    /**
     * Kept as a field so the second test can write raw values into the same store; every
     * createGlobalSettings call on it shares one map.
     */
    private final PluginSettingsFactory factory = new PluginSettingsFactory();
    private final MigrationSelectionSettings settings = new MigrationSelectionSettings(factory);

    @Test
    void selectionAndStatusRoundTripUntilCleared() {
        settings.setSelectedBlueprintIds(List.of("1", "2"));
        settings.setSelectedSpaceKeys(List.of("TEAM"));
        // The arguments are transfer id, status, exported count and error message, read back under
        // transferId, status, blueprintsExported and errorMessage.
        settings.setLastMigrationStatus("bpc-1", "FAILED", 0, "boom");

        assertEquals(List.of("1", "2"), settings.getSelectedBlueprintIds());
        assertEquals(List.of("TEAM"), settings.getSelectedSpaceKeys());
        Map<String, Object> status = settings.getLastMigrationStatus();
        assertEquals("bpc-1", status.get("transferId"));
        assertEquals("FAILED", status.get("status"));
        // The count must come back as an Integer to equal the boxed 0; a Long 0 would fail this
        // check.
        assertEquals(0, status.get("blueprintsExported"));
        assertEquals("boom", status.get("errorMessage"));

        // clearSelection removes the last status as well as both lists.
        settings.clearSelection();
        assertEquals(List.of(), settings.getSelectedBlueprintIds());
        assertEquals(List.of(), settings.getSelectedSpaceKeys());
        assertNull(settings.getLastMigrationStatus());
    }

    @Test
    void emptyOrUnreadableValuesReadAsNothing() {
        settings.setSelectedBlueprintIds(null);
        assertEquals(List.of(), settings.getSelectedBlueprintIds());

        PluginSettings stored = factory.createGlobalSettings();
        // Raw strings go under the keys the settings object reads: the text null, a single space
        // and broken JSON each read back as nothing.
        stored.put("net.ixlaria.blueprint-creator.migration.selected-blueprint-ids", "null");
        stored.put("net.ixlaria.blueprint-creator.migration.selected-space-keys", " ");
        stored.put("net.ixlaria.blueprint-creator.migration.last-status", "{not json");
        assertEquals(List.of(), settings.getSelectedBlueprintIds());
        assertEquals(List.of(), settings.getSelectedSpaceKeys());
        assertNull(settings.getLastMigrationStatus());
    }
}
