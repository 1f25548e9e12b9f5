/*
 * Persists migration choices in the application-wide plugin settings: selected blueprint IDs,
 * selected space keys and the last migration outcome, each as a JSON string under its own key.
 * Setters serialize with Jackson and put the string. Getters read it back and fall back to an
 * empty list, or null for the status, when the key is absent, blank or unparseable. Serialization
 * and parse failures are logged, not thrown. clearSelection removes all three keys together.
 */
package net.ixlaria.confluence.blueprintcreator.migration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class MigrationSelectionSettings {
    private static final Logger logger = LoggerFactory.getLogger(MigrationSelectionSettings.class);
    
    /**
     * Global settings are shared across the application, so the keys carry the plugin prefix. Each
     * value stored here is a JSON array of strings.
     */
    private static final String MIGRATION_SELECTION_KEY = "net.ixlaria.blueprint-creator.migration.selected-blueprint-ids";
    private static final String MIGRATION_SPACE_KEYS_KEY = "net.ixlaria.blueprint-creator.migration.selected-space-keys";

    /**
     * The factory comes from the host, and every method asks it for a fresh global settings view
     * rather than caching one.
     */
    @ComponentImport
    private final PluginSettingsFactory settingsFactory;
    
    @Inject
    public MigrationSelectionSettings(PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    /**
     * Stores the list as a JSON array, overwriting any earlier selection. Null is saved as [], so
     * later reads yield an empty list. If serialization fails, the earlier value stays in place.
     */
    public void setSelectedBlueprintIds(List<String> blueprintIds) {
        logger.info("Saving {} blueprint IDs for migration", blueprintIds != null ? blueprintIds.size() : 0);
        PluginSettings settings = settingsFactory.createGlobalSettings();
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonValue = mapper.writeValueAsString(blueprintIds != null ? blueprintIds : Collections.emptyList());
            settings.put(MIGRATION_SELECTION_KEY, jsonValue);
            logger.info("Successfully saved blueprint IDs: {}", blueprintIds);
        } catch (Exception e) {
            logger.error("Error saving blueprint IDs to plugin settings", e);
        }
    }
    
    public List<String> getSelectedBlueprintIds() {
        PluginSettings settings = settingsFactory.createGlobalSettings();
        String jsonValue = (String) settings.get(MIGRATION_SELECTION_KEY);
        
        // A missing or whitespace-only value means nothing is saved or it was cleared, and gives
        // an immutable empty list.
        if (jsonValue == null || jsonValue.trim().isEmpty()) {
            logger.debug("No blueprint IDs found in plugin settings");
            return Collections.emptyList();
        }
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Malformed JSON, or a stored JSON null that fails at the size call below, ends in the
            // catch and returns an empty list.
            List<String> blueprintIds = mapper.readValue(jsonValue, new TypeReference<List<String>>() {});
            logger.info("Loaded {} blueprint IDs from plugin settings: {}", blueprintIds.size(), blueprintIds);
            return blueprintIds != null ? blueprintIds : Collections.emptyList();
        } catch (Exception e) {
            logger.error("Error reading blueprint IDs from plugin settings", e);
            return Collections.emptyList();
        }
    }

    /**
     * Uses the same JSON-array storage and null-to-[] rule as setSelectedBlueprintIds, under the
     * space-key setting.
     */
    public void setSelectedSpaceKeys(List<String> spaceKeys) {
        logger.info("Saving {} space keys for migration", spaceKeys != null ? spaceKeys.size() : 0);
        PluginSettings settings = settingsFactory.createGlobalSettings();
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonValue = mapper.writeValueAsString(spaceKeys != null ? spaceKeys : Collections.emptyList());
            settings.put(MIGRATION_SPACE_KEYS_KEY, jsonValue);
            logger.info("Successfully saved space keys: {}", spaceKeys);
        } catch (Exception e) {
            logger.error("Error saving space keys to plugin settings", e);
        }
    }
    
    /**
     * Works like getSelectedBlueprintIds: an absent, blank or unreadable value gives an empty
     * list.
     */
    public List<String> getSelectedSpaceKeys() {
        PluginSettings settings = settingsFactory.createGlobalSettings();
        String jsonValue = (String) settings.get(MIGRATION_SPACE_KEYS_KEY);
        
        if (jsonValue == null || jsonValue.trim().isEmpty()) {
            logger.debug("No space keys found in plugin settings");
            return Collections.emptyList();
        }
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            List<String> spaceKeys = mapper.readValue(jsonValue, new TypeReference<List<String>>() {});
            logger.info("Loaded {} space keys from plugin settings: {}", spaceKeys.size(), spaceKeys);
            return spaceKeys != null ? spaceKeys : Collections.emptyList();
        } catch (Exception e) {
            logger.error("Error reading space keys from plugin settings", e);
            return Collections.emptyList();
        }
    }

    /**
     * Removes both selections and the last status. Afterwards the list getters return empty lists
     * and getLastMigrationStatus returns null.
     */
    public void clearSelection() {
        logger.info("Clearing migration selection");
        PluginSettings settings = settingsFactory.createGlobalSettings();
        settings.remove(MIGRATION_SELECTION_KEY);
        settings.remove(MIGRATION_SPACE_KEYS_KEY);
        settings.remove(MIGRATION_STATUS_KEY);
        logger.info("Migration selection cleared");
    }

    /**
     * Because this is static, clearSelection can refer to it above its declaration.
     */
    private static final String MIGRATION_STATUS_KEY = "net.ixlaria.blueprint-creator.migration.last-status";
    
    /**
     * Replaces any earlier status with one JSON object. It holds transferId, status,
     * blueprintsExported, an ISO-8601 UTC timestamp taken now, and errorMessage only when that is
     * non-null. For example, ("t1", "DONE", 4, null) saves four fields. A null transferId or
     * status is written as JSON null.
     */
    public void setLastMigrationStatus(String transferId, String status, int blueprintsExported, String errorMessage) {
        logger.info("Saving last migration status: transferId={}, status={}, blueprintsExported={}", 
                transferId, status, blueprintsExported);
        PluginSettings settings = settingsFactory.createGlobalSettings();
        
        try {
            Map<String, Object> statusMap = new HashMap<>();
            statusMap.put("transferId", transferId);
            statusMap.put("status", status);
            statusMap.put("blueprintsExported", blueprintsExported);
            statusMap.put("timestamp", Instant.now().toString());
            if (errorMessage != null) {
                statusMap.put("errorMessage", errorMessage);
            }
            
            ObjectMapper mapper = new ObjectMapper();
            String jsonValue = mapper.writeValueAsString(statusMap);
            settings.put(MIGRATION_STATUS_KEY, jsonValue);
            logger.info("Successfully saved migration status");
        } catch (Exception e) {
            logger.error("Error saving migration status to plugin settings", e);
        }
    }
    
    /**
     * Unlike the list getters, this returns null rather than an empty map when nothing is stored
     * or parsing fails, so callers must check for null.
     */
    public Map<String, Object> getLastMigrationStatus() {
        PluginSettings settings = settingsFactory.createGlobalSettings();
        String jsonValue = (String) settings.get(MIGRATION_STATUS_KEY);
        
        if (jsonValue == null || jsonValue.trim().isEmpty()) {
            logger.debug("No migration status found in plugin settings");
            return null;
        }
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The map is untyped, so blueprintsExported comes back as a Jackson-chosen number
            // (Integer within int range) and timestamp as a String, not an Instant.
            Map<String, Object> statusMap = mapper.readValue(jsonValue, 
                    new TypeReference<Map<String, Object>>() {});
            logger.info("Loaded migration status: {}", statusMap);
            return statusMap;
        } catch (Exception e) {
            logger.error("Error reading migration status from plugin settings", e);
            return null;
        }
    }
}
