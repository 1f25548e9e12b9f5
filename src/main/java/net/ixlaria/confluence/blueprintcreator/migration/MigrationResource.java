/*
 * Offers administrator-only REST endpoints that check Confluence blueprints for migration and
 * export them as a JSON structure of blueprints, fields, metadata and template references. The
 * main path is startMigration, which goes through performMigrationInTransaction to
 * loadBlueprintData. loadBlueprintData gathers global and space blueprints from BlueprintService,
 * keeps the requested ids, runs performVendorChecks on each, and turns their placeholders into
 * FieldExport entries. Each run is recorded in two static in-memory maps keyed by its transfer id,
 * and the status, log, export and export-to-url endpoints read those maps. The outcome of the last
 * run is also written through MigrationSelectionSettings, and the status endpoint falls back to
 * it. Every endpoint checks the license and administrator permission before doing anything else.
 */
package net.ixlaria.confluence.blueprintcreator.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import net.java.ao.Query;
import net.ixlaria.confluence.blueprintcreator.license.LicensePrecondition;
import net.ixlaria.confluence.blueprintcreator.pages.blueprint.Blueprint;
import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintResponseDto;
import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintService;
import net.ixlaria.confluence.blueprintcreator.pages.permission.PermissionPrecondition;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.AbstractPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholderOption;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.select.SelectPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.text.TextPlaceholder;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.text.TextPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.pages.placeholder.usermention.UserMentionPlaceholderResponseDto;
import net.ixlaria.confluence.blueprintcreator.placeholder.PlaceholderType;
import net.ixlaria.confluence.blueprintcreator.placeholder.select.SelectPlaceholderOptionDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves endpoints under the path "migration". JSON is the default media type, although some error
 * branches return plain string entities.
 */
@Path("migration")
@Produces("application/json")
public class MigrationResource {

    private static final Logger log = LoggerFactory.getLogger(MigrationResource.class);

    /**
     * Collaborators are injected once and are not reassigned. The per-run state lives in the
     * static maps below, not in these fields.
     */
    private final BlueprintService blueprintService;
    private final LicensePrecondition licensePrecondition;
    private final PermissionPrecondition permissionPrecondition;
    private final ActiveObjects ao;
    private final PageTemplateManager pageTemplateManager;
    /**
     * Stores the last selection of blueprint ids and space keys, plus the outcome of the last run.
     * getMigrationStatus reads that outcome when a run id is missing or unknown to the in-memory
     * map.
     */
    private final MigrationSelectionSettings migrationSelectionSettings;

    /**
     * Constructor injection via javax.inject. Each argument is only stored, and no work happens
     * here.
     */
    @Inject
    public MigrationResource(
            BlueprintService blueprintService,
            LicensePrecondition licensePrecondition,
            PermissionPrecondition permissionPrecondition,
            ActiveObjects ao,
            PageTemplateManager pageTemplateManager,
            MigrationSelectionSettings migrationSelectionSettings) {
        this.blueprintService = blueprintService;
        this.licensePrecondition = licensePrecondition;
        this.permissionPrecondition = permissionPrecondition;
        this.ao = ao;
        this.pageTemplateManager = pageTemplateManager;
        this.migrationSelectionSettings = migrationSelectionSettings;
    }

    /**
     * Keyed by the run or transfer id. The map is static, so every instance of the resource sees
     * the same runs. startMigration adds entries, status, export and export-to-url look them up,
     * and this class removes none.
     */
    private static final Map<String, MigrationStatus> migrationStatuses = new ConcurrentHashMap<>();
    /**
     * Holds one ordered list of entries per run id. addLogEntry creates each list on first use,
     * and getMigrationLog returns that same list object.
     */
    private static final Map<String, List<MigrationLogEntry>> migrationLogs = new ConcurrentHashMap<>();

    /**
     * Runs the whole export synchronously inside this request and returns the MigrationExport as
     * the 200 body. For example, ids ["5"] with no space keys give a transfer id "bpc-<uuid>", a
     * status that goes from IN_PROGRESS to COMPLETED, and a stored last status of SUCCESS with
     * count 1. A failure during export yields a 500 with a MigrationStartResponse instead.
     */
    @POST
    @Path("to-properties")
    public Response startMigration(MigrationRequest request) {
        // Both preconditions run before any id is generated or any state is written, so a rejected
        // caller leaves no trace in the maps or the settings.
        licensePrecondition.checkValidLicense();
        permissionPrecondition.requireAdministerConfluencePermission(AuthenticatedUserThreadLocal.get());
        
        // Generate transfer ID for status tracking
        String transferId = "bpc-" + UUID.randomUUID().toString();
        
        // Execute migration directly in transaction
        int exportedCount = 0;
        // Holds the export exception, if any, so the status-saving step further down can choose
        // between SUCCESS and FAILED without rethrowing.
        Exception migrationError = null;
        
        try {
            // Absent lists are logged as 0. Reading request fields here also means a null request
            // body fails inside this try and reaches the outer catch.
            log.info("\ud83d\udd0d DEBUG: Starting migration directly: {} blueprints, {} space keys", 
                request.blueprintIds != null ? request.blueprintIds.size() : 0,
                request.spaceKeys != null ? request.spaceKeys.size() : 0);
            
            // Save selection to plugin settings (non-blocking)
            try {
                // The blueprint ids are passed on even when null. Space keys are written only when
                // present and non-empty, so an empty or absent list makes no space-key call at
                // all.
                migrationSelectionSettings.setSelectedBlueprintIds(request.blueprintIds);
                if (request.spaceKeys != null && !request.spaceKeys.isEmpty()) {
                    migrationSelectionSettings.setSelectedSpaceKeys(request.spaceKeys);
                }
            } catch (Exception e) {
                // A failure to save the selection is only logged at warn level, and the migration
                // goes on regardless.
                log.warn("\ud83d\udd0d DEBUG: Failed to save selection (non-critical): {}", e.getMessage());
            }
            
            // Record the run under its transfer id, so status, log and export can find it
            MigrationStatus runStatus = new MigrationStatus();
            // The status is registered before the export starts, so a parallel status request
            // during the load sees IN_PROGRESS with progress 0.
            runStatus.runId = transferId;
            runStatus.status = "IN_PROGRESS";
            // Stores the request's own list reference, not a copy made here.
            runStatus.blueprintIds = request.blueprintIds;
            runStatus.startedAt = Instant.now().toString();
            migrationStatuses.put(transferId, runStatus);
            addLogEntry(transferId, "INFO", "Lade Blueprint-Daten aus der Datenbank...");
            
            // Perform migration directly in transaction
            MigrationExport exportData = null;
            try {
                // Any exception from loading, including the IllegalStateException that
                // loadBlueprintData throws, lands in the catch below and marks the run FAILED.
                exportData = performMigrationInTransaction(transferId, request.blueprintIds, request.spaceKeys);
                // The count includes fallback entries, so a requested id that is not found still
                // counts as one exported entry.
                exportedCount = exportData.blueprints != null ? exportData.blueprints.size() : 0;
                // The status object already sits in the map, so changing its fields in place is
                // enough and no second put is needed.
                runStatus.status = "COMPLETED";
                runStatus.progress = 100;
                runStatus.completedAt = Instant.now().toString();
                // Keeping the export here is what lets GET export and POST export-to-url serve it
                // later by run id.
                runStatus.exportData = exportData;
                addLogEntry(transferId, "INFO", "Gefunden: " + exportedCount + " Blueprints");
                addLogEntry(transferId, "INFO", "Migration erfolgreich abgeschlossen");
                // The literal RUN_COMPLETED is added as the last entry of a successful run only.
                // The failure branch writes an ERROR entry and never this marker.
                addLogEntry(transferId, "INFO", "RUN_COMPLETED");
            } catch (Exception e) {
                log.error("\ud83d\udd0d DEBUG: Migration failed during export", e);
                // The exception is kept and not rethrown, so the settings update and the error
                // response below still run.
                migrationError = e;
                exportedCount = 0;
                runStatus.status = "FAILED";
                runStatus.error = e.getMessage();
                addLogEntry(transferId, "ERROR", "Migration fehlgeschlagen: " + e.getMessage());
            }
            
            // Save migration status; failures here are only logged
            try {
                // The persisted values are SUCCESS or FAILED, while the in-memory status uses
                // COMPLETED or FAILED. createStatusMessage is written for the persisted ones.
                if (migrationError == null) {
                    migrationSelectionSettings.setLastMigrationStatus(transferId, "SUCCESS", exportedCount, null);
                    log.info("\ud83d\udd0d DEBUG: Migration completed successfully. Transfer ID: {}, Blueprints exported: {}", transferId, exportedCount);
                } else {
                    // A failed run is saved with count 0 and the exception message, which
                    // createStatusMessage later shows.
                    migrationSelectionSettings.setLastMigrationStatus(transferId, "FAILED", 0, migrationError.getMessage());
                    log.error("\ud83d\udd0d DEBUG: Migration failed. Transfer ID: {}, Error: {}", transferId, migrationError.getMessage());
                }
            } catch (Exception e) {
                // A failure to persist the outcome is only logged. The export result is still
                // returned to the caller.
                log.error("\ud83d\udd0d DEBUG: Failed to save migration status to plugin settings", e);
            }
            
            // Return the export data as JSON (or error response)
            if (migrationError == null && exportData != null) {
                // Reached only when no error was recorded. performMigrationInTransaction always
                // returns a non-null export when it completes normally.
                return Response.ok(exportData)
                    .header("Content-Type", "application/json")
                    .build();
            } else {
                // Return error response
                MigrationStartResponse response = new MigrationStartResponse();
                // Builds a message in the form "Migration fehlgeschlagen: <message> (Transfer ID:
                // bpc-...)", with a default text when no exception is at hand.
                response.message = String.format("Migration fehlgeschlagen: %s (Transfer ID: %s)", 
                    migrationError != null ? migrationError.getMessage() : "Unbekannter Fehler",
                    transferId);
                // These counts are the sizes of the requested lists, with null counted as 0, not
                // numbers confirmed as stored.
                response.blueprintIdsSaved = request.blueprintIds != null ? request.blueprintIds.size() : 0;
                response.spaceKeysSaved = request.spaceKeys != null ? request.spaceKeys.size() : 0;
                // The error body is a MigrationStartResponse object here, while the outer catch
                // below returns a plain string.
                return Response.status(500).entity(response)
                    .header("Content-Type", "application/json")
                    .build();
            }
            
        } catch (Exception e) {
            // Catches anything thrown outside the inner handlers, such as a null request body or a
            // failing log call.
            log.error("\ud83d\udd0d DEBUG: Unexpected error in startMigration", e);
            // Try to save error status; failures here are only logged
            try {
                // transferId was generated before the try, so this fallback can still tag the
                // saved failure with it.
                migrationSelectionSettings.setLastMigrationStatus(transferId, "FAILED", 0, "Unerwarteter Fehler: " + e.getMessage());
            } catch (Exception statusError) {
                log.error("\ud83d\udd0d DEBUG: Failed to save status for unexpected error", statusError);
            }
            
            // This branch returns a plain text entity, unlike the structured bodies used elsewhere
            // in this method.
            return Response.status(500).entity("Fehler w\u00e4hrend der Migration: " + e.getMessage()).build();
        }
    }
    
    /**
     * Null lists become empty lists before loading. The export's migrationId is set to the
     * transfer id, so it matches the key under which the run is stored.
     */
    @Transactional
    private MigrationExport performMigrationInTransaction(String transferId, List<String> blueprintIds, List<String> spaceKeys) {
        // Load blueprint data
        List<BlueprintExport> exportedBlueprints = loadBlueprintData(blueprintIds != null ? blueprintIds : Collections.emptyList(), spaceKeys != null ? spaceKeys : Collections.emptyList());
        
        // Create export data
        MigrationExport export = new MigrationExport();
        export.migrationId = transferId;
        export.exportedAt = Instant.now().toString();
        export.blueprints = exportedBlueprints;
        
        return export;
    }

    /**
     * Returns the log entries of one run, in the order they were added. A run id that was never
     * logged gives an empty items list with status 200.
     */
    @GET
    @Path("log")
    public Response getMigrationLog(@QueryParam("runId") String runId) {
        licensePrecondition.checkValidLicense();
        permissionPrecondition.requireAdministerConfluencePermission(AuthenticatedUserThreadLocal.get());
        
        List<MigrationLogEntry> logs = migrationLogs.getOrDefault(runId, new ArrayList<>());
        
        MigrationLogResponse response = new MigrationLogResponse();
        // This is the same list that addLogEntry appends to, and it is serialized when the
        // response is written.
        response.items = logs;
        
        return Response.ok(response).build();
    }

    /**
     * Resolves the status in three steps: the in-memory run for a non-blank runId, then the last
     * persisted outcome, then NOT_STARTED. A runId that is given but unknown falls through to the
     * last persisted outcome, which may belong to a different run.
     */
    @GET
    @Path("status")
    public Response getMigrationStatus(@QueryParam("runId") String runId) {
        licensePrecondition.checkValidLicense();
        permissionPrecondition.requireAdministerConfluencePermission(AuthenticatedUserThreadLocal.get());
        
        // If specific runId is provided, check that first
        if (runId != null && !runId.trim().isEmpty()) {
            // A hit returns the full MigrationStatus, including exportData, which has a different
            // shape from the MigrationStatusResponse below.
            MigrationStatus status = migrationStatuses.get(runId);
            if (status != null) {
                return Response.ok(status).build();
            }
        }
        
        // Otherwise, get last migration status from plugin settings
        Map<String, Object> lastStatus = migrationSelectionSettings.getLastMigrationStatus();
        // The values are read from a map by fixed keys. A missing key leaves the matching field
        // null, except blueprintsExported, which becomes 0.
        if (lastStatus != null) {
            MigrationStatusResponse response = new MigrationStatusResponse();
            response.transferId = (String) lastStatus.get("transferId");
            response.status = (String) lastStatus.get("status");
            // The value goes through Number so any stored numeric type works. For example, a
            // stored Long of 3 becomes the int 3.
            response.blueprintsExported = lastStatus.get("blueprintsExported") != null ? ((Number) lastStatus.get("blueprintsExported")).intValue() : 0;
            response.timestamp = (String) lastStatus.get("timestamp");
            response.errorMessage = (String) lastStatus.get("errorMessage");
            response.message = createStatusMessage(response.status, response.blueprintsExported, response.errorMessage);
            
            return Response.ok(response).build();
        }
        
        // No migration found
        MigrationStatusResponse response = new MigrationStatusResponse();
        // transferId, timestamp and errorMessage stay null in this response.
        response.status = "NOT_STARTED";
        response.message = "Keine Migration gestartet. W\u00e4hlen Sie Blueprints aus und starten Sie die Migration \u00fcber CMA.";
        
        return Response.ok(response).build();
    }
    
    /**
     * Builds a human-readable message from a persisted status value. SUCCESS with 3 gives a
     * message containing "3 Blueprints", FAILED uses the error text or a default, null gives
     * "Status unbekannt", and any other value is echoed as "Status: <value>".
     */
    private String createStatusMessage(String status, int blueprintsExported, String errorMessage) {
        if (status == null) {
            return "Status unbekannt";
        }
        
        switch (status) {
            case "SUCCESS":
                // The text names an endpoint path for the reader, with the %d filled by the
                // exported count.
                return String.format("Migration erfolgreich abgeschlossen! %d Blueprints wurden zu Cloud Storage exportiert. Ihre Cloud App kann die Daten jetzt \u00fcber 'GET migration/data/{transferId}/all' abrufen.", blueprintsExported);
            case "FAILED":
                return String.format("Migration fehlgeschlagen: %s", errorMessage != null ? errorMessage : "Unbekannter Fehler");
            case "IN_PROGRESS":
                return "Migration l\u00e4uft gerade...";
            default:
                return "Status: " + status;
        }
    }

    /**
     * Runs the compatibility checks over the global blueprints only. Space blueprints are not
     * included here, unlike in loadBlueprintData with space keys.
     */
    @GET
    @Path("discover")
    public Response discoverBlueprints() {
        licensePrecondition.checkValidLicense();
        permissionPrecondition.requireAdministerConfluencePermission(AuthenticatedUserThreadLocal.get());
        
        try {
            // Load all global blueprint instructions
            List<BlueprintResponseDto> allGlobalBlueprints = blueprintService.getAllGlobalBlueprints();
            
            // Process blueprints with vendor checks
            List<DiscoveryResult> results = new ArrayList<>();
            // Produces one result per blueprint, in the order the service returns them, with no
            // filtering.
            for (BlueprintResponseDto blueprint : allGlobalBlueprints) {
                DiscoveryResult result = performVendorChecks(blueprint);
                results.add(result);
            }
            
            DiscoveryResponse response = new DiscoveryResponse();
            response.items = results;
            
            return Response.ok(response).build();
        } catch (Exception e) {
            log.error("\ud83d\udd0d DEBUG: Vendor checks failed", e);
            // Any failure, including the service load, fails the whole discovery with a plain text
            // 500.
            return Response.status(500).entity("Vendor checks failed: " + e.getMessage()).build();
        }
    }

    /**
     * Serves the export that a previous startMigration stored in memory. It returns 404 for an
     * unknown run, 400 for a run that is still IN_PROGRESS or FAILED, and 500 if no export object
     * is attached.
     */
    @GET
    @Path("export")
    public Response exportBlueprints(@QueryParam("runId") String runId) {
        licensePrecondition.checkValidLicense();
        permissionPrecondition.requireAdministerConfluencePermission(AuthenticatedUserThreadLocal.get());
        
        MigrationStatus status = migrationStatuses.get(runId);
        if (status == null) {
            return Response.status(404).entity("Migration not found").build();
        }
        
        // Calling equals on the constant keeps a null status value from throwing, and treats it as
        // not completed.
        if (!"COMPLETED".equals(status.status)) {
            return Response.status(400).entity("Migration not completed yet").build();
        }
        
        // Return the export data
        MigrationExport export = status.exportData;
        if (export == null) {
            return Response.status(500).entity("Export data not available").build();
        }
        
        // The X-Migration-Id header echoes the requested run id back to the client.
        return Response.ok(export)
            .header("Content-Type", "application/json")
            .header("X-Migration-Id", runId)
            .build();
    }

    /**
     * Loads and returns the same export structure as startMigration, but records nothing in the
     * status maps, the log or the settings. The generated "direct-export-" id therefore cannot be
     * looked up later.
     */
    @POST
    @Path("export-direct")
    public Response exportBlueprintsDirect(MigrationRequest request) {
        licensePrecondition.checkValidLicense();
        permissionPrecondition.requireAdministerConfluencePermission(AuthenticatedUserThreadLocal.get());
        
        try {
            // Load blueprint data directly
            List<BlueprintExport> exportedBlueprints = loadBlueprintData(
                request.blueprintIds != null ? request.blueprintIds : Collections.emptyList(),
                request.spaceKeys != null ? request.spaceKeys : Collections.emptyList()
            );
            
            // Create export data
            MigrationExport export = new MigrationExport();
            export.migrationId = "direct-export-" + UUID.randomUUID().toString();
            export.exportedAt = Instant.now().toString();
            export.blueprints = exportedBlueprints;
            
            // The logged count includes fallback entries for requested ids that were not found.
            log.info("\ud83d\udd0d DEBUG: Direct export completed. {} blueprints exported.", exportedBlueprints.size());
            
            return Response.ok(export)
                .header("Content-Type", "application/json")
                .header("X-Export-Type", "direct")
                .build();
                
        } catch (Exception e) {
            log.error("\ud83d\udd0d DEBUG: Direct export failed", e);
            return Response.status(500).entity("Export fehlgeschlagen: " + e.getMessage()).build();
        }
    }

    /**
     * Takes a completed run's stored export and POSTs it to the URL in the request body. The same
     * 404, 400 and 500 checks as GET export run first. A success returns the remote response text,
     * and any send failure returns success false with 500.
     */
    @POST
    @Path("export-to-url")
    public Response exportToUrl(@QueryParam("runId") String runId, ExportUrlRequest request) {
        licensePrecondition.checkValidLicense();
        permissionPrecondition.requireAdministerConfluencePermission(AuthenticatedUserThreadLocal.get());
        
        MigrationStatus status = migrationStatuses.get(runId);
        if (status == null) {
            return Response.status(404).entity("Migration not found").build();
        }
        
        if (!"COMPLETED".equals(status.status)) {
            return Response.status(400).entity("Migration not completed yet").build();
        }
        
        MigrationExport export = status.exportData;
        if (export == null) {
            return Response.status(500).entity("Export data not available").build();
        }
        
        try {
            // Send the export data to the provided URL
            String exportUrl = request.exportUrl;
            // Throws for a non-2xx reply or any I/O or URL error, and all of these are handled by
            // the catch below.
            String result = sendExportToUrl(exportUrl, export);
            
            ExportUrlResponse response = new ExportUrlResponse();
            response.success = true;
            // The message repeats the target URL exactly as the caller supplied it.
            response.message = "Export erfolgreich an " + exportUrl + " gesendet";
            response.exportUrl = exportUrl;
            response.result = result;
            
            return Response.ok(response).build();
            
        } catch (Exception e) {
            // The failure response keeps the URL but leaves result null.
            ExportUrlResponse response = new ExportUrlResponse();
            response.success = false;
            response.message = "Export fehlgeschlagen: " + e.getMessage();
            response.exportUrl = request.exportUrl;
            
            return Response.status(500).entity(response).build();
        }
    }

    /**
     * After the license and permission checks, this always answers 501 with success false and a
     * message pointing to the other migration path, and it neither reads nor writes any run state.
     */
    @POST
    @Path("export-to-cloud-storage")
    public Response exportToCloudStorage(@QueryParam("runId") String runId, @QueryParam("transferId") String transferId) {
        licensePrecondition.checkValidLicense();
        permissionPrecondition.requireAdministerConfluencePermission(AuthenticatedUserThreadLocal.get());
        
        // Export to Cloud Storage is no longer done here; this endpoint only reports that
        ExportUrlResponse response = new ExportUrlResponse();
        response.success = false;
        response.message = "Export zu Cloud Storage erfolgt jetzt automatisch \u00fcber CMA via BlueprintMigrationListener. Bitte starten Sie die Migration \u00fcber CMA.";
        response.exportUrl = null;
        
        return Response.status(501).entity(response).build();
    }

    /**
     * POSTs the export as indented UTF-8 JSON and returns the response body when the status is
     * 2xx. Each response line is trimmed and the lines are joined with no separator, so the lines
     * "  {", "  \"ok\": true", "}" become {"ok": true}.
     */
    private String sendExportToUrl(String exportUrl, MigrationExport export) throws Exception {
        // Create URL and HTTP connection
        URL url = new URL(exportUrl);
        // A string that is not a valid URL makes the URL constructor throw MalformedURLException,
        // which the caller reports as a 500.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        // Configure the connection
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Output must be enabled before getOutputStream can be used to send the request body.
        connection.setDoOutput(true);
        
        // Configure ObjectMapper for pretty printing
        ObjectMapper mapper = new ObjectMapper();
        // A new mapper is made on each call, with indentation switched on, and it is used only for
        // this outgoing payload.
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        
        // Serialize the exportData to JSON
        String jsonData = mapper.writeValueAsString(export);
        
        // Log the target URL, the truncated payload and the select field options
        log.info("\ud83d\udd0d DEBUG: Sending export to URL: {}", exportUrl);
        // Caps the logged payload. A 5000-character payload logs its first 2000 characters
        // followed by "...".
        log.info("\ud83d\udd0d DEBUG: Export payload (first 2000 chars): {}", jsonData.length() > 2000 ? jsonData.substring(0, 2000) + "..." : jsonData);
        // Logs the option lists only for fields whose type is exactly "select", which is what
        // convertPlaceholdersToFields and loadBlueprintFields produce for select placeholders.
        if (export.blueprints != null) {
            for (BlueprintExport bp : export.blueprints) {
                if (bp.fields != null) {
                    for (FieldExport field : bp.fields) {
                        if (field.type != null && field.type.equals("select")) {
                            log.info("\ud83d\udd0d DEBUG: Select field '{}' has {} options: {}", 
                                field.key, 
                                field.options != null ? field.options.size() : 0,
                                field.options);
                        }
                    }
                }
            }
        }
        
        // Write the JSON data to the connection
        try (OutputStream os = connection.getOutputStream()) {
            // Encodes explicitly as UTF-8, to match the Content-Type sent and the reader used for
            // the reply.
            byte[] input = jsonData.getBytes("utf-8");
            os.write(input, 0, input.length);
        }
        
        // Get response
        int responseCode = connection.getResponseCode();
        
        // Only 200 to 299 counts as success. For example, 404 or 500 becomes a RuntimeException
        // carrying "HTTP Error: " and the code.
        if (responseCode >= 200 && responseCode < 300) {
            // Read response
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    // Trimming drops leading and trailing whitespace on each line, so indented
                    // JSON replies collapse into a single line.
                    response.append(responseLine.trim());
                }
                return response.toString();
            }
        } else {
            throw new RuntimeException("HTTP Error: " + responseCode);
        }
    }

    /**
     * Runs a staged export that sets progress to 10, 50, 80 and then 100, with log entries between
     * stages. It expects a MigrationStatus to be registered under runId already, because it
     * changes that object in place.
     */
    @Transactional
    private void startMigrationAsync(String runId, List<String> blueprintIds) {
        try {
            // Step 1: Load blueprint data
            addLogEntry(runId, "INFO", "Lade Blueprint-Daten aus der Datenbank...");
            // updateProgress does nothing when runId has no status entry.
            updateProgress(runId, 10);
            
            // Passing null space keys means only global blueprints are searched. blueprintIds must
            // be non-null, because loadBlueprintData calls size on it straight away.
            List<BlueprintExport> exportedBlueprints = loadBlueprintData(blueprintIds, null);
            
            addLogEntry(runId, "INFO", "Gefunden: " + exportedBlueprints.size() + " Blueprints");
            updateProgress(runId, 50);
            
            // Step 2: Create export data
            MigrationExport export = new MigrationExport();
            // The id here is built as "bpc-" plus the run id, unlike
            // performMigrationInTransaction, which uses the transfer id unchanged.
            export.migrationId = "bpc-" + runId;
            export.exportedAt = Instant.now().toString();
            export.blueprints = exportedBlueprints;
            
            addLogEntry(runId, "INFO", "Erstelle JSON-Export...");
            updateProgress(runId, 80);
            
            // Step 3: Store export data
            MigrationStatus status = migrationStatuses.get(runId);
            status.status = "COMPLETED";
            status.progress = 100;
            status.completedAt = Instant.now().toString();
            status.exportData = export; // Store the export data
            
            addLogEntry(runId, "INFO", "Migration erfolgreich abgeschlossen");
            addLogEntry(runId, "INFO", "RUN_COMPLETED");
            
        } catch (Exception e) {
            log.error("\ud83d\udd0d DEBUG: Migration failed for runId: {}", runId, e);
            addLogEntry(runId, "ERROR", "Migration fehlgeschlagen: " + e.getMessage());
            MigrationStatus status = migrationStatuses.get(runId);
            status.status = "FAILED";
            status.error = e.getMessage();
        }
    }

    /**
     * Builds the list of exported blueprints for the requested ids. It loads every global
     * blueprint and the blueprints of each space key, keeps those whose id is in the request, and
     * adds a bare fallback for each requested id not found. For example, ids ["5","9"] where only
     * 5 exists give a full entry for 5 and an entry named "Blueprint 9" with empty fields.
     * blueprintIds must be non-null. A failing global load aborts with IllegalStateException,
     * while a failing space load is only logged.
     */
    @Transactional
    private List<BlueprintExport> loadBlueprintData(List<String> blueprintIds, List<String> spaceKeys) {
        log.info("\ud83d\udd0d DEBUG: Starting to load {} blueprints: {}, spaceKeys: {}", blueprintIds.size(), blueprintIds, spaceKeys != null ? spaceKeys : "none");
        List<BlueprintExport> exports = new ArrayList<>();
        
        try {
            // Load all available blueprints through the blueprint service
            List<BlueprintResponseDto> allAvailableBlueprints = new ArrayList<>();
            
            // Load global blueprints
            List<BlueprintResponseDto> allGlobalBlueprints = blueprintService.getAllGlobalBlueprints();
            allAvailableBlueprints.addAll(allGlobalBlueprints);
            log.info("\ud83d\udd0d DEBUG: Loaded {} global blueprints from service", allGlobalBlueprints.size());
            
            // Load space blueprints for selected space keys
            if (spaceKeys != null && !spaceKeys.isEmpty()) {
                for (String spaceKey : spaceKeys) {
                    try {
                        // Each space is loaded on its own, so one bad key does not stop the
                        // others. A space key listed twice is loaded twice, and its blueprints are
                        // then exported twice.
                        List<BlueprintResponseDto> spaceBlueprints = blueprintService.getAllBlueprintsFromSpace(spaceKey, true);
                        allAvailableBlueprints.addAll(spaceBlueprints);
                        log.info("\ud83d\udd0d DEBUG: Loaded {} blueprints from space: {}", spaceBlueprints.size(), spaceKey);
                    } catch (Exception e) {
                        log.error("\ud83d\udd0d DEBUG: Error loading blueprints for space: {}", spaceKey, e);
                    }
                }
            }
            
            log.info("\ud83d\udd0d DEBUG: Total available blueprints (global + spaces): {}", allAvailableBlueprints.size());
            
            // Filter to only the selected blueprint IDs
            Set<String> blueprintIdSet = new HashSet<>(blueprintIds);
            for (BlueprintResponseDto blueprint : allAvailableBlueprints) {
                // Matching is done on the decimal string of the id, so "42" matches id 42 but
                // "042" or " 42" does not.
                String blueprintId = String.valueOf(blueprint.getId());
                // Duplicate requested ids collapse in the set, so a blueprint requested twice is
                // exported once per time it appears in the loaded lists.
                if (!blueprintIdSet.contains(blueprintId)) {
                    continue; // Skip blueprints that weren't selected
                }
                
                log.info("\ud83d\udd0d DEBUG: Processing selected blueprint ID: {} -> Name: '{}', SpaceKey: '{}'", 
                    blueprintId, blueprint.getTitle(), blueprint.getSpaceKey());
                
                // Perform individual vendor checks for each blueprint
                DiscoveryResult vendorCheckResult = performVendorChecks(blueprint);
                // PASS, WARN and FAIL become MIGRATABLE, WARNING and NOT_MIGRATABLE.
                String exportStatus = mapVendorCheckStatusToExportStatus(vendorCheckResult.status);
                
                BlueprintExport export = new BlueprintExport();
                export.blueprintId = blueprintId;
                export.name = blueprint.getTitle();
                export.description = blueprint.getDescription();
                // Every entry built here has type "page", whatever the blueprint's blog flag says.
                export.type = "page";
                export.status = exportStatus;
                // A blueprint with no placeholders gets the two sample fields instead of an empty
                // list.
                export.fields = convertPlaceholdersToFields(blueprint.getPlaceholders());
                export.metadata = createBlueprintMetadataFromDto(blueprint);
                // Set spaceScope - if blueprint has a spaceKey, it's a space blueprint, otherwise global
                export.spaceScope = (blueprint.getSpaceKey() != null && !blueprint.getSpaceKey().isEmpty()) 
                    ? blueprint.getSpaceKey() 
                    : "";
                // The template reference here uses the DTO's template id, not the blueprint's own
                // id.
                export.template = createBlueprintTemplateFromDto(blueprint);
                
                log.info("\ud83d\udd0d DEBUG: Blueprint {} - Vendor Check: {}, Export Status: {}, SpaceKey: '{}'", 
                    blueprintId, vendorCheckResult.status, exportStatus, export.spaceScope);
                exports.add(export);
            }
            
            // Create exports for any remaining selected blueprint IDs that were not found in loaded blueprints
            Set<String> foundIds = exports.stream().map(e -> e.blueprintId).collect(Collectors.toSet());
            // This loop runs over the original list, not the set. A missing id that is requested
            // twice therefore gets two fallback entries, because foundIds is not updated inside
            // the loop.
            for (String blueprintId : blueprintIds) {
                if (!foundIds.contains(blueprintId)) {
                    log.warn("\ud83d\udd0d DEBUG: Blueprint ID {} not found in loaded blueprints", blueprintId);
                    // Create fallback export
                    BlueprintExport fallback = new BlueprintExport();
                    // The fallback sets only id, name, type and an empty field list. Status,
                    // description, metadata, spaceScope and template stay null.
                    fallback.blueprintId = blueprintId;
                    fallback.name = "Blueprint " + blueprintId;
                    fallback.type = "page";
                    fallback.fields = new ArrayList<>();
                    exports.add(fallback);
                }
            }
            
        } catch (Exception e) {
            // The exception is wrapped and rethrown, so the caller records the whole run as
            // failed.
            log.error("\ud83d\udd0d DEBUG: Exception loading blueprints from service", e);
            // The caller records the run as failed, rather than exporting placeholder entries
            throw new IllegalStateException("Blueprints could not be loaded: " + e.getMessage(), e);
        }
        
        log.info("\ud83d\udd0d DEBUG: Completed loading blueprints. Total exports: {}", exports.size());
        return exports;
    }

    /**
     * Builds one export from the ActiveObjects Blueprint entity with a numeric ID, and uses the
     * page template for title and description when one is found. A non-numeric id such as "abc", a
     * missing entity or any other error falls through to a sample-based export for that id.
     */
    @Transactional
    private BlueprintExport loadBlueprintById(String blueprintId) {
        log.info("\ud83d\udd0d DEBUG: Loading blueprint with ID: {}", blueprintId);
        try {
            // Try to find the blueprint entity using ActiveObjects (this returns BPC Blueprint entities)
            // Note: blueprintId is the actual ID from the Blueprint entity, not the template ID
            Blueprint[] blueprints = ao.find(Blueprint.class, 
                Query.select().where("ID = ?", Long.parseLong(blueprintId))
            );
            
            log.info("\ud83d\udd0d DEBUG: Found {} blueprint(s) for ID {}", blueprints.length, blueprintId);
            
            if (blueprints.length > 0) {
                // Only the first match is used if the query returns more than one.
                Blueprint blueprint = blueprints[0];
                log.info("\ud83d\udd0d DEBUG: Blueprint entity - ID: {}, Template ID: {}, Space Key: {}", 
                    blueprint.getID(), blueprint.getTemplateId(), blueprint.getSpaceKey());
                
                // Try to get the PageTemplate for additional metadata and name
                PageTemplate pageTemplate = pageTemplateManager.getPageTemplate(blueprint.getTemplateId());
                
                if (pageTemplate != null) {
                    log.info("\ud83d\udd0d DEBUG: PageTemplate found - Title: '{}', Description: '{}'", 
                        pageTemplate.getTitle(), pageTemplate.getDescription());
                } else {
                    log.warn("\ud83d\udd0d DEBUG: No PageTemplate found for Template ID: {}", blueprint.getTemplateId());
                }
                
                BlueprintExport export = new BlueprintExport();
                export.blueprintId = blueprintId;
                
                // Use PageTemplate title if available, otherwise fallback to blueprint ID
                String blueprintName = pageTemplate != null ? pageTemplate.getTitle() : "Blueprint " + blueprintId;
                // Without a page template, the name and description fall back to fixed texts built
                // from the id.
                String blueprintDescription = pageTemplate != null ? pageTemplate.getDescription() : "Exported blueprint from BPC";
                
                log.info("\ud83d\udd0d DEBUG: Final export name: '{}' (from PageTemplate: {})", 
                    blueprintName, pageTemplate != null ? pageTemplate.getTitle() : "N/A");
                
                export.name = blueprintName;
                export.description = blueprintDescription;
                export.type = "page";
                // loadBlueprintFields queries placeholders by the entity's ID, not by the string
                // that was passed in.
                export.fields = loadBlueprintFields(blueprint);
                export.metadata = createBlueprintMetadata(blueprint);
                // Set spaceScope - if blueprint has a spaceKey, it's a space blueprint, otherwise global
                export.spaceScope = (blueprint.getSpaceKey() != null && !blueprint.getSpaceKey().isEmpty()) 
                    ? blueprint.getSpaceKey() 
                    : "";
                // Passes the page template, possibly null, which createBlueprintTemplate uses only
                // for its notes text.
                export.template = createBlueprintTemplate(blueprint, pageTemplate);
                
                log.info("\ud83d\udd0d DEBUG: Successfully created export for blueprint ID: {} with name: '{}'", blueprintId, export.name);
                return export;
            } else {
                log.warn("\ud83d\udd0d DEBUG: No Blueprint entity found for ID: {}", blueprintId);
            }
        } catch (NumberFormatException e) {
            log.error("\ud83d\udd0d DEBUG: Invalid blueprint ID format: {}", blueprintId, e);
        } catch (Exception e) {
            log.error("\ud83d\udd0d DEBUG: Error loading blueprint with ID: {}", blueprintId, e);
        }
        
        // Reached when no entity was found, when the id could not be parsed, or when any lookup
        // failed.
        log.warn("\ud83d\udd0d DEBUG: Using fallback export for blueprint ID: {}", blueprintId);
        
        // Fallback: create a simple export if blueprint not found
        BlueprintExport export = new BlueprintExport();
        export.blueprintId = blueprintId;
        export.name = "Blueprint " + blueprintId;
        export.description = "Exported blueprint from BPC";
        export.type = "page";
        // Unlike the fallback in loadBlueprintData, this one gets the two sample fields, sample
        // metadata and a sample template.
        export.fields = createSampleFields(); // Fallback to sample fields
        export.metadata = createSampleMetadata();
        export.spaceScope = ""; // Default to empty (global scope)
        export.template = createSampleTemplate();
        
        return export;
    }

    /**
     * Lists all text placeholders first, then all select placeholders, and loads the options for
     * each select field with its own query. The two kinds are read in separate try blocks, so a
     * failure in one still keeps the fields of the other.
     */
    private List<FieldExport> loadBlueprintFields(Blueprint blueprint) {
        List<FieldExport> fields = new ArrayList<>();
        
        try {
            // Load TextPlaceholder entities
            TextPlaceholder[] textPlaceholders = ao.find(TextPlaceholder.class, 
                Query.select().where("BLUEPRINT_ID = ?", blueprint.getID())
            );
            
            // Key and label are both the placeholder name, and text placeholders get no options.
            for (TextPlaceholder placeholder : textPlaceholders) {
                FieldExport field = new FieldExport();
                field.key = placeholder.getName();
                field.label = placeholder.getName();
                field.type = "text";
                field.required = placeholder.isRequired();
                fields.add(field);
            }
        } catch (Exception e) {
            // Errors are ignored; text placeholders are skipped
        }
        
        try {
            // Load SelectPlaceholder entities
            SelectPlaceholder[] selectPlaceholders = ao.find(SelectPlaceholder.class, 
                Query.select().where("BLUEPRINT_ID = ?", blueprint.getID())
            );
            
            for (SelectPlaceholder placeholder : selectPlaceholders) {
                FieldExport field = new FieldExport();
                field.key = placeholder.getName();
                field.label = placeholder.getName();
                field.type = "select";
                field.required = placeholder.isRequired();
                
                // Load select options
                SelectPlaceholderOption[] options = ao.find(SelectPlaceholderOption.class, 
                    Query.select().where("SELECT_PLACEHOLDER_ID = ?", placeholder.getID())
                );
                
                List<String> optionValues = new ArrayList<>();
                for (SelectPlaceholderOption option : options) {
                    optionValues.add(option.getValue());
                }
                field.options = optionValues;
                
                fields.add(field);
            }
        } catch (Exception e) {
            // Errors are ignored; select placeholders are skipped
        }
        
        // If no fields found, create sample fields
        if (fields.isEmpty()) {
            // An empty result, whether from no placeholders or from both queries failing, is
            // replaced by the two sample fields.
            fields = createSampleFields();
        }
        
        return fields;
    }

    /**
     * Collects entity facts for the export's metadata map under fixed keys, including the entity
     * ID and its inactive flag.
     */
    private Map<String, Object> createBlueprintMetadata(Blueprint blueprint) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("exportedBy", "BPC Migration Tool");
        metadata.put("originalId", blueprint.getID());
        metadata.put("spaceKey", blueprint.getSpaceKey());
        metadata.put("inactive", blueprint.isInactive());
        return metadata;
    }

    private TemplateExport createBlueprintTemplate(Blueprint blueprint, PageTemplate pageTemplate) {
        TemplateExport template = new TemplateExport();
        // The source is "space" whenever the space key is non-null, even when it is empty.
        // spaceScope treats an empty key as global, so an empty key gives source "space" with
        // spaceScope "".
        template.source = (blueprint.getSpaceKey() != null) ? "space" : "page";
        // Uses the blueprint entity's own ID, while createBlueprintTemplateFromDto uses the
        // template id.
        template.confluenceTemplateId = String.valueOf(blueprint.getID());
        template.notes = "Migrated from BPC - " + (pageTemplate != null ? pageTemplate.getTitle() : "Blueprint " + blueprint.getID());
        return template;
    }
    
    // Vendor checks implementation
    private DiscoveryResult performVendorChecks(BlueprintResponseDto blueprint) {
        // Runs eight checks and reports PASS, WARN or FAIL with the matching messages joined by ";
        // ". Any error makes the result FAIL and leaves out all warnings. For example, an inactive
        // blog template gives FAIL with only the inactive message. With warnings only, the result
        // is WARN, and with nothing found it stays PASS.
        DiscoveryResult result = new DiscoveryResult();
        result.blueprintId = String.valueOf(blueprint.getId());
        result.status = "PASS";
        result.message = "Blueprint ist Cloud-kompatibel";
        result.documentationUrl = null;
        
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        
        // 1. Check template content size
        if (blueprint.getInstruction() != null && blueprint.getInstruction().getContent() != null) {
            String content = blueprint.getInstruction().getContent();
            // The limit is strict: 10000 characters pass, and 10001 give a warning.
            if (content.length() > 10000) {
                warnings.add("Template-Inhalt ist sehr gro\u00df (" + content.length() + " Zeichen). Cloud-Limits beachten.");
            }
        }
        
        // 2. Check number of placeholders
        if (blueprint.getPlaceholders() != null && blueprint.getPlaceholders().size() > 20) {
            // The warning starts at 21 placeholders, and exactly 20 do not trigger it.
            warnings.add("Blueprint hat viele Platzhalter (" + blueprint.getPlaceholders().size() + "). Performance beachten.");
        }
        
        // 3. Check for blog templates
        if (blueprint.isTemplateForBlog()) {
            warnings.add("Blog-Template erfordert spezielle Cloud-Konfiguration.");
        }
        
        // 4. Check for Ghostwriting (not supported in Cloud)
        if (blueprint.isGhostwritingEnabled()) {
            warnings.add("Ghostwriting-Feature ist in Cloud nicht verf\u00fcgbar.");
        }
        
        // 5. Check for space label restrictions
        if (blueprint.getSpaceLabelsRestrictions() != null && !blueprint.getSpaceLabelsRestrictions().isEmpty()) {
            warnings.add("Space-Label-Beschr\u00e4nkungen m\u00fcssen in Cloud neu konfiguriert werden.");
        }
        
        // 6. Check for descendants
        if (blueprint.isHasDescendants()) {
            warnings.add("Blueprint mit Descendants erfordert komplexe Migration.");
        }
        
        // 7. Check for inactive blueprints
        if (!blueprint.isActive()) {
            errors.add("Inaktive Blueprints k\u00f6nnen nicht migriert werden.");
        }
        
        // 8. Check for invalid template ID
        if (blueprint.getTemplateId() <= 0) {
            // A template id of zero or below counts as invalid and blocks migration.
            errors.add("Ung\u00fcltige Template-ID. Blueprint kann nicht migriert werden.");
        }
        
        // Determine overall status
        if (!errors.isEmpty()) {
            // Errors take priority, and their joined text replaces the default PASS message.
            result.status = "FAIL";
            result.message = String.join("; ", errors);
            result.documentationUrl = "https://confluence.atlassian.com/cloud/migration-troubleshooting";
        } else if (!warnings.isEmpty()) {
            result.status = "WARN";
            result.message = String.join("; ", warnings);
            result.documentationUrl = "https://confluence.atlassian.com/cloud/migration-best-practices";
        }
        
        log.info("\ud83d\udd0d DEBUG: Vendor check for blueprint {}: {} - {}", 
                   blueprint.getId(), result.status, result.message);
        
        return result;
    }
    
    // Mappe Vendor Check Status zu Export Status
    private String mapVendorCheckStatusToExportStatus(String vendorCheckStatus) {
        // Null or unrecognised values map to MIGRATABLE, and matching ignores case, so "warn" also
        // gives WARNING.
        if (vendorCheckStatus == null) {
            return "MIGRATABLE"; // Standard-Fallback
        }
        
        switch (vendorCheckStatus.toUpperCase()) {
            case "PASS":
                return "MIGRATABLE";
            case "WARN":
                return "WARNING";
            case "FAIL":
                return "NOT_MIGRATABLE";
            default:
                log.warn("\ud83d\udd0d DEBUG: Unbekannter Vendor Check Status: {}, verwende MIGRATABLE als Fallback", vendorCheckStatus);
                return "MIGRATABLE";
        }
    }

    // Convert AbstractPlaceholderResponseDto to FieldExport
    private List<FieldExport> convertPlaceholdersToFields(List<AbstractPlaceholderResponseDto> placeholders) {
        // Turns each placeholder DTO into a FieldExport whose type is the lowercased string form
        // of its type. It adds the multiline, multiselect and option details only when the DTO is
        // of the matching subclass. Flags that do not apply stay null and are not set to false.
        List<FieldExport> fields = new ArrayList<>();
        
        if (placeholders != null) {
            log.info("\ud83d\udd0d DEBUG: Converting {} placeholders to fields", placeholders.size());
            
            for (AbstractPlaceholderResponseDto placeholder : placeholders) {
                log.info("\ud83d\udd0d DEBUG: Processing placeholder - Type: {}, Name: {}, ID: {}, Class: {}", 
                    placeholder.getType(), placeholder.getName(), placeholder.getId(), placeholder.getClass().getName());
                
                FieldExport field = new FieldExport();
                field.key = placeholder.getName();
                field.label = placeholder.getName();
                // A type whose string form is SELECT becomes "select", which is the value the
                // select logging in sendExportToUrl looks for.
                field.type = placeholder.getType().toString().toLowerCase();
                field.required = placeholder.isRequired();
                
                // Handle specific placeholder types based on their DTO type
                if (placeholder.getType() == PlaceholderType.TEXT && 
                    placeholder instanceof TextPlaceholderResponseDto) {
                    TextPlaceholderResponseDto textPlaceholder = (TextPlaceholderResponseDto) placeholder;
                    field.multiline = textPlaceholder.isMultiLine();
                    log.info("\ud83d\udd0d DEBUG: TextPlaceholder - multiline: {}", field.multiline);
                }
                
                if (placeholder.getType() == PlaceholderType.SELECT) {
                    log.info("\ud83d\udd0d DEBUG: Placeholder is SELECT type");
                    if (placeholder instanceof SelectPlaceholderResponseDto) {
                        SelectPlaceholderResponseDto selectPlaceholder = (SelectPlaceholderResponseDto) placeholder;
                        log.info("\ud83d\udd0d DEBUG: SelectPlaceholderResponseDto details:");
                        log.info("\ud83d\udd0d DEBUG:   - ID: {}", selectPlaceholder.getId());
                        log.info("\ud83d\udd0d DEBUG:   - Name: {}", selectPlaceholder.getName());
                        log.info("\ud83d\udd0d DEBUG:   - MultiSelect: {}", selectPlaceholder.isMultiSelect());
                        log.info("\ud83d\udd0d DEBUG:   - ValueUsedAsLabel: {}", selectPlaceholder.isValueUsedAsLabel());
                        log.info("\ud83d\udd0d DEBUG:   - Options: {}", selectPlaceholder.getOptions());
                        log.info("\ud83d\udd0d DEBUG:   - Options size: {}", selectPlaceholder.getOptions() != null ? selectPlaceholder.getOptions().size() : "null");
                        
                        field.multiselect = selectPlaceholder.isMultiSelect();
                        
                        // Extract options - transform from SelectPlaceholderOptionDto to String list
                        if (selectPlaceholder.getOptions() != null && !selectPlaceholder.getOptions().isEmpty()) {
                            List<String> optionValues = new ArrayList<>();
                            for (SelectPlaceholderOptionDto option : selectPlaceholder.getOptions()) {
                                log.info("\ud83d\udd0d DEBUG:   - Option: value='{}', position={}", option.getValue(), option.getPosition());
                                // Only the option values are kept, in list order, and the
                                // positions are logged but dropped.
                                optionValues.add(option.getValue());
                            }
                            field.options = optionValues;
                            log.info("\ud83d\udd0d DEBUG:   - Extracted {} option values: {}", optionValues.size(), optionValues);
                        } else {
                            log.warn("\ud83d\udd0d DEBUG:   - No options found or options is empty!");
                        }
                    } else {
                        log.warn("\ud83d\udd0d DEBUG: NOT an instance of SelectPlaceholderResponseDto! Actual type: {}", placeholder.getClass().getName());
                    }
                }
                
                // USER placeholders of the matching DTO class carry over their multi-user flag.
                if (placeholder.getType() == PlaceholderType.USER && 
                    placeholder instanceof UserMentionPlaceholderResponseDto) {
                    UserMentionPlaceholderResponseDto userPlaceholder = (UserMentionPlaceholderResponseDto) placeholder;
                    field.multiUserMention = userPlaceholder.isMultiUser();
                    log.info("\ud83d\udd0d DEBUG: UserMentionPlaceholder - multiUserMention: {}", field.multiUserMention);
                }
                
                log.info("\ud83d\udd0d DEBUG: Created FieldExport - key: {}, type: {}, required: {}, options: {}", 
                    field.key, field.type, field.required, field.options);
                
                fields.add(field);
            }
        } else {
            log.warn("\ud83d\udd0d DEBUG: Placeholders list is null!");
        }
        
        // If no fields found, create sample fields
        if (fields.isEmpty()) {
            // A null or empty placeholder list yields the two sample fields, so no exported
            // blueprint from this path has an empty field list.
            fields = createSampleFields();
        }
        
        return fields;
    }
    
    // Create metadata from BlueprintResponseDto
    private Map<String, Object> createBlueprintMetadataFromDto(BlueprintResponseDto blueprint) {
        // Metadata taken from the DTO records both the blueprint id and the template id, along
        // with the activity, blog and ghostwriting flags.
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("exportedBy", "BPC Migration Tool");
        metadata.put("originalId", blueprint.getId());
        metadata.put("templateId", blueprint.getTemplateId());
        metadata.put("spaceKey", blueprint.getSpaceKey());
        metadata.put("active", blueprint.isActive());
        metadata.put("templateForBlog", blueprint.isTemplateForBlog());
        metadata.put("ghostwritingEnabled", blueprint.isGhostwritingEnabled());
        return metadata;
    }
    
    // Create template from BlueprintResponseDto
    private TemplateExport createBlueprintTemplateFromDto(BlueprintResponseDto blueprint) {
        // Uses the same rule as createBlueprintTemplate, so a non-null but empty space key still
        // gives source "space".
        TemplateExport template = new TemplateExport();
        template.source = (blueprint.getSpaceKey() != null) ? "space" : "page";
        template.confluenceTemplateId = String.valueOf(blueprint.getTemplateId());
        template.notes = "Migrated from BPC - " + blueprint.getTitle();
        return template;
    }

    /**
     * Returns a fixed pair of fields, a required text "title" and an optional "description". The
     * description carries "multiline" as its type value rather than through the multiline flag.
     */
    private List<FieldExport> createSampleFields() {
        List<FieldExport> fields = new ArrayList<>();
        
        FieldExport titleField = new FieldExport();
        titleField.key = "title";
        titleField.label = "Titel";
        titleField.type = "text";
        titleField.required = true;
        fields.add(titleField);
        
        FieldExport descriptionField = new FieldExport();
        descriptionField.key = "description";
        descriptionField.label = "Beschreibung";
        descriptionField.type = "multiline";
        descriptionField.required = false;
        fields.add(descriptionField);
        
        return fields;
    }

    /**
     * Returns fixed metadata values that are not taken from any blueprint.
     */
    private Map<String, Object> createSampleMetadata() {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("category", "Migration");
        metadata.put("version", "1.0");
        metadata.put("exportedBy", "BPC Migration Tool");
        return metadata;
    }

    /**
     * Returns a fixed template reference that is not tied to any blueprint.
     */
    private TemplateExport createSampleTemplate() {
        TemplateExport template = new TemplateExport();
        template.source = "page";
        template.confluenceTemplateId = "12345";
        template.notes = "Migrated from BPC";
        return template;
    }

    /**
     * Adds a timestamped entry to the run's list. computeIfAbsent creates the list atomically on
     * first use. The timestamp is the ISO-8601 UTC text from Instant.toString.
     */
    private void addLogEntry(String runId, String level, String message) {
        MigrationLogEntry entry = new MigrationLogEntry();
        entry.timestamp = Instant.now().toString();
        entry.level = level;
        entry.message = message;
        
        migrationLogs.computeIfAbsent(runId, k -> new ArrayList<>()).add(entry);
    }

    /**
     * Changes progress only for a run that is already registered, and an unknown id is ignored
     * without error.
     */
    private void updateProgress(String runId, int progress) {
        MigrationStatus status = migrationStatuses.get(runId);
        if (status != null) {
            status.progress = progress;
        }
    }

    // DTOs
    public static class MigrationRequest {
        /**
         * Either list may be null, and the endpoints treat null as an empty list.
         */
        public List<String> blueprintIds;
        public List<String> spaceKeys;
    }

    public static class MigrationStartResponse {
        public String message;
        /**
         * Filled only on error responses, with the sizes of the requested lists.
         */
        public int blueprintIdsSaved;
        public int spaceKeysSaved;
    }

    public static class MigrationLogResponse {
        /**
         * Shares the list object held in migrationLogs for that run.
         */
        public List<MigrationLogEntry> items;
    }

    public static class MigrationLogEntry {
        public String timestamp;
        public String level;
        public String message;
    }

    public static class MigrationStatus {
        public String runId;
        /**
         * Holds IN_PROGRESS, COMPLETED or FAILED. Only COMPLETED allows export and export-to-url.
         */
        public String status;
        /**
         * Stays 0 during a startMigration run until completion sets it to 100.
         */
        public int progress;
        public List<String> blueprintIds;
        public String startedAt;
        public String completedAt;
        public String error;
        public MigrationExport exportData; // Store the export data
    }

    public static class MigrationExport {
        public String migrationId;
        public String exportedAt;
        public List<BlueprintExport> blueprints;
    }

    public static class BlueprintExport {
        public String blueprintId;
        public String name;
        public String description;
        public String type;
        /**
         * Holds MIGRATABLE, WARNING or NOT_MIGRATABLE for blueprints that were found, and null for
         * fallback entries.
         */
        public String status;
        public List<String> reasons;
        public List<FieldExport> fields;
        /**
         * Holds the map built by one of the metadata helpers, or null for fallback entries.
         */
        public Object metadata;
        public String spaceScope; // Space scope (space key or empty for global)
        public TemplateExport template;
    }

    public static class FieldExport {
        public String key;
        public String label;
        /**
         * Holds text, select, another lowercased placeholder type name, or multiline for the
         * sample description field.
         */
        public String type;
        public boolean required;
        public Object defaultValue;
        /**
         * Filled only for select fields with at least one option, and null otherwise.
         */
        public List<String> options;
        public Object validation;
        public Boolean multiline; // For TEXT placeholders
        public Boolean multiselect; // For SELECT placeholders
        public Boolean multiUserMention; // For USER placeholders
    }

    public static class TemplateExport {
        /**
         * Holds "space" when a space key is present and non-null, and "page" otherwise.
         */
        public String source;
        public String confluenceTemplateId;
        public String notes;
    }

    public static class ExportUrlRequest {
        public String exportUrl;
    }

    public static class ExportUrlResponse {
        public boolean success;
        public String message;
        public String exportUrl;
        /**
         * Holds the trimmed, joined body of the remote reply, and is set only on success.
         */
        public String result;
    }

    public static class DiscoveryResponse {
        public List<DiscoveryResult> items;
    }

    public static class DiscoveryResult {
        public String blueprintId;
        /**
         * Holds PASS, WARN or FAIL, as decided in performVendorChecks.
         */
        public String status;
        public String message;
        /**
         * Stays null for PASS, and is set to a separate reference for FAIL and for WARN.
         */
        public String documentationUrl;
    }

    public static class MigrationStatusResponse {
        public String transferId;
        /**
         * Holds a persisted SUCCESS or FAILED value, or NOT_STARTED when no outcome has been
         * saved.
         */
        public String status;
        public int blueprintsExported;
        public String timestamp;
        public String errorMessage;
        public String message;
    }
}
