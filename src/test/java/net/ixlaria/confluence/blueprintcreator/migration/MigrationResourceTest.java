/*
 * Drives the migration REST resource against TestHost's blueprints and templates, with a real
 * permission check and a real settings store. startMigration exports the chosen blueprints, saves
 * the selection and the last status in MigrationSelectionSettings, and records a run whose
 * transfer id later finds its status, log and export. exportBlueprintsDirect exports without
 * recording anything. The tests also cover a failed load, unknown ids and posting an export to a
 * URL. They also cover the 401 and 403 refusals, which arrive as thrown WebApplicationExceptions
 * rather than as returned responses.
 */
package net.ixlaria.confluence.blueprintcreator.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import net.ixlaria.confluence.blueprintcreator.TestHost;
import net.ixlaria.confluence.blueprintcreator.license.LicensePrecondition;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.BlueprintExport;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.DiscoveryResponse;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.ExportUrlRequest;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.ExportUrlResponse;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.FieldExport;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.MigrationExport;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.MigrationLogResponse;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.MigrationRequest;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.MigrationStatus;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationResource.MigrationStatusResponse;
import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintService;
import net.ixlaria.confluence.blueprintcreator.pages.permission.PermissionPrecondition;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Begins behind the licence check: LicensePrecondition is mocked, the rest is the app's own.
 */
class MigrationResourceTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh TestHost,
     * settings store and resource.
     */
    private final TestHost host = new TestHost();
    /**
     * Built on the host's plugin settings factory, this is the object the resource is handed, so
     * what a run saves can be read back through it.
     */
    private final MigrationSelectionSettings settings = new MigrationSelectionSettings(host.pluginSettingsFactory);
    private final MigrationResource resource = resource(mock(LicensePrecondition.class));

    /**
     * Only the licence precondition varies between the resources built here; the blueprints,
     * permissions, entities, templates and settings all come from this test's host.
     */
    private MigrationResource resource(LicensePrecondition licensePrecondition) {
        return new MigrationResource(host.blueprintService, licensePrecondition,
                new PermissionPrecondition(host.permissionManager), host.ao, host.pageTemplateManager, settings);
    }

    /**
     * Two of the host's blueprints, by database id as strings, and one space key; each call builds
     * a new request, so comparisons against it are by value.
     */
    private MigrationRequest request() {
        MigrationRequest request = new MigrationRequest();
        request.blueprintIds = List.of(String.valueOf(host.meetingNotes.getID()), String.valueOf(host.teamPage.getID()));
        request.spaceKeys = List.of("TEAM");
        return request;
    }

    @BeforeEach
    void logIn() {
        // ConfluenceUser has a single method, so a lambda returning the name serves as the
        // logged-in user for this thread.
        AuthenticatedUserThreadLocal.set(() -> "admin");
    }

    @AfterEach
    void logOut() {
        // Clears the thread's user so that a later test on this thread does not start logged in.
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void migrationExportsTheChosenBlueprintsAndSavesSelectionAndStatus() {
        Response response = resource.startMigration(request());

        assertEquals(200, response.getStatus());
        MigrationExport export = (MigrationExport) response.getEntity();
        // Recorded migrations get ids starting with bpc-, while direct exports start with
        // direct-export-.
        assertTrue(export.migrationId.startsWith("bpc-"));
        assertEquals(2, export.blueprints.size());
        BlueprintExport meeting = export.blueprints.get(0);
        assertEquals("Meeting notes", meeting.name);
        assertEquals("About Meeting notes", meeting.description);
        // Meeting notes carries no space scope, while Team page is scoped to TEAM; its template
        // comes from the page template with id 101.
        assertEquals("", meeting.spaceScope);
        assertEquals("page", meeting.template.source);
        assertEquals("101", meeting.template.confluenceTemplateId);
        // Each field is reduced to key and type; the expected order is text, then select, then
        // user mention.
        assertEquals(List.of("Agenda:text", "Status:select", "Owner:user"),
                meeting.fields.stream().map(f -> f.key + ":" + f.type).collect(Collectors.toList()));
        FieldExport agenda = meeting.fields.get(0);
        assertTrue(agenda.required && agenda.multiline);
        assertEquals(List.of("Done", "Open"), meeting.fields.get(1).options);
        assertTrue(meeting.fields.get(2).multiUserMention);
        assertEquals("TEAM", export.blueprints.get(1).spaceScope);

        assertEquals(request().blueprintIds, settings.getSelectedBlueprintIds());
        assertEquals(List.of("TEAM"), settings.getSelectedSpaceKeys());
        // With a null id, getMigrationStatus answers from the saved last status, a
        // MigrationStatusResponse reading SUCCESS. With a run's id, it returns the run itself, a
        // MigrationStatus reading COMPLETED, as the next test shows.
        MigrationStatusResponse status = (MigrationStatusResponse) resource.getMigrationStatus(null).getEntity();
        assertEquals(export.migrationId, status.transferId);
        assertEquals("SUCCESS", status.status);
        assertEquals(2, status.blueprintsExported);
    }

    @Test
    void aMigrationsTransferIdFindsItsRunStatusLogAndExport() {
        MigrationExport export = (MigrationExport) resource.startMigration(request()).getEntity();

        MigrationStatus run = (MigrationStatus) resource.getMigrationStatus(export.migrationId).getEntity();
        assertEquals("COMPLETED", run.status);
        // assertSame shows that the run keeps the very export object returned by startMigration.
        assertSame(export, run.exportData);
        List<String> log = ((MigrationLogResponse) resource.getMigrationLog(export.migrationId).getEntity()).items
                .stream().map(entry -> entry.message).collect(Collectors.toList());
        // The second log entry reports the number of blueprints found, here 2; in this run the
        // last entry marks completion.
        assertEquals("Gefunden: 2 Blueprints", log.get(1));
        assertEquals("RUN_COMPLETED", log.get(log.size() - 1));
        // exportBlueprints returns the stored export and names the run in the X-Migration-Id
        // header.
        Response exported = resource.exportBlueprints(export.migrationId);
        assertSame(export, exported.getEntity());
        assertEquals(export.migrationId, exported.getHeaderString("X-Migration-Id"));
    }

    @Test
    void exportToUrlPostsTheRunsExportAndReportsARefusal() throws Exception {
        String runId = ((MigrationExport) resource.startMigration(request()).getEntity()).migrationId;
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\n  \"ok\": true\n}".getBytes(StandardCharsets.UTF_8);
            // Only the /import path answers 200; any other path gets 500 with the same body, so
            // one receiver plays both an accepting and a refusing target.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/import") ? 200 : 500, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        receiver.start();
        try {
            ExportUrlRequest request = new ExportUrlRequest();
            request.exportUrl = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/import";
            ExportUrlResponse sent = (ExportUrlResponse) resource.exportToUrl(runId, request).getEntity();
            assertTrue(sent.success);
            // The reply is sent over three indented lines and comes back as one line, with the
            // breaks and leading spaces gone but the space after the colon kept.
            assertEquals("{\"ok\": true}", sent.result);
            // The posted body is the run's export as pretty-printed JSON, with a space on each
            // side of the colon.
            assertTrue(received.get(0).contains("\"migrationId\" : \"" + runId + "\""));

            // Same receiver, but the path is /closed, so the handler answers 500.
            request.exportUrl = request.exportUrl.replace("/import", "/closed");
            Response refused = resource.exportToUrl(runId, request);
            assertEquals(500, refused.getStatus());
            // The receiver's status code ends the resource's message, and the resource's own
            // answer is also 500.
            assertEquals("Export fehlgeschlagen: HTTP Error: 500", ((ExportUrlResponse) refused.getEntity()).message);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            receiver.stop(0);
        }
    }

    @Test
    void exportedBlueprintsCarryTheStatusOfTheirVendorCheck() {
        MigrationRequest request = new MigrationRequest();
        // Every global blueprint the host has, so each one gets a vendor-check status in the
        // export.
        request.blueprintIds = host.blueprintService.getAllGlobalBlueprints().stream()
                .map(blueprint -> String.valueOf(blueprint.getId())).collect(Collectors.toList());

        MigrationExport export = (MigrationExport) resource.exportBlueprintsDirect(request).getEntity();

        // One status per requested blueprint: the first can be migrated, the second warns and the
        // third cannot be migrated.
        assertEquals(List.of("MIGRATABLE", "WARNING", "NOT_MIGRATABLE"),
                export.blueprints.stream().map(b -> b.status).collect(Collectors.toList()));
    }

    @Test
    void aMigrationWhoseBlueprintsCannotBeLoadedFails() {
        BlueprintService failingService = mock(BlueprintService.class);
        // Loading fails inside startMigration, and the test expects a returned 500 response rather
        // than an escaping exception.
        when(failingService.getAllGlobalBlueprints()).thenThrow(new IllegalStateException("database down"));
        MigrationResource failing = new MigrationResource(failingService, mock(LicensePrecondition.class),
                new PermissionPrecondition(host.permissionManager), host.ao, host.pageTemplateManager, settings);

        Response response = failing.startMigration(request());

        assertEquals(500, response.getStatus());
        // The failure is saved as the last status, with the exception's message after a fixed
        // prefix, and is also kept as a run under its transfer id.
        MigrationStatusResponse status = (MigrationStatusResponse) failing.getMigrationStatus(null).getEntity();
        assertEquals("FAILED", status.status);
        assertEquals("Blueprints could not be loaded: database down", status.errorMessage);
        assertEquals("FAILED", ((MigrationStatus) failing.getMigrationStatus(status.transferId).getEntity()).status);
    }

    @Test
    void statusIsNotStartedBeforeAnyMigration() {
        // An id that matches no run gets a MigrationStatusResponse rather than a MigrationStatus;
        // before any migration it reads NOT_STARTED with no transfer id.
        MigrationStatusResponse status = (MigrationStatusResponse) resource.getMigrationStatus("unknown").getEntity();

        assertEquals("NOT_STARTED", status.status);
        assertNull(status.transferId);
    }

    @Test
    void unknownRunsHaveNoLogAndNoExport() {
        // An unknown run's log is an empty list rather than a 404, while both kinds of export of
        // that run answer 404.
        assertEquals(List.of(), ((MigrationLogResponse) resource.getMigrationLog("unknown").getEntity()).items);
        assertEquals(404, resource.exportBlueprints("unknown").getStatus());
        // The request carries no URL, yet the answer is 404, so the unknown run decides the
        // outcome before the URL matters.
        assertEquals(404, resource.exportToUrl("unknown", new ExportUrlRequest()).getStatus());
    }

    @Test
    void discoveryPassesWarnsOrFailsEachGlobalBlueprint() {
        // Discovery gives one item per global blueprint. PASS comes with no documentation link,
        // WARN with a message naming Blog-Template, and FAIL with one about inactive blueprints.
        DiscoveryResponse discovery = (DiscoveryResponse) resource.discoverBlueprints().getEntity();

        assertEquals(List.of("PASS", "WARN", "FAIL"),
                discovery.items.stream().map(r -> r.status).collect(Collectors.toList()));
        assertNull(discovery.items.get(0).documentationUrl);
        assertTrue(discovery.items.get(1).message.contains("Blog-Template"));
        assertTrue(discovery.items.get(2).message.contains("Inaktive Blueprints"));
    }

    @Test
    void directExportRecordsNothing() {
        // Takes the same request as a migration, but the result is neither saved as a status nor
        // kept as a run.
        Response response = resource.exportBlueprintsDirect(request());

        MigrationExport export = (MigrationExport) response.getEntity();
        assertTrue(export.migrationId.startsWith("direct-export-"));
        assertEquals(List.of("Meeting notes", "Team page"),
                export.blueprints.stream().map(b -> b.name).collect(Collectors.toList()));
        assertNull(settings.getLastMigrationStatus());
        // Its id is not a run, so exportBlueprints cannot find it.
        assertEquals(404, resource.exportBlueprints(export.migrationId).getStatus());
    }

    @Test
    void exportToCloudStorageIsNotImplementedHere() {
        // The cloud-storage export answers 501 for these ids.
        assertEquals(501, resource.exportToCloudStorage("run", "transfer").getStatus());
    }

    @Test
    void callersWithoutLicenseOrAdministratorRightsAreRefused() {
        // A real LicensePrecondition over the licence manager, which never has a licence; the
        // refusal is thrown as a 403 WebApplicationException.
        MigrationResource unlicensed = resource(new LicensePrecondition(new PluginLicenseManager()));
        assertEquals(403, assertThrows(WebApplicationException.class, () -> unlicensed.startMigration(request()))
                .getResponse().getStatus());
        // The refusal comes before anything is saved.
        assertNull(settings.getLastMigrationStatus());

        // Logged out, the permission check gives 401, and a non-administrator such as editor gets
        // 403. Because admin passes in the other tests, TestHost's permission manager must name
        // admin but not editor.
        AuthenticatedUserThreadLocal.set(null);
        assertEquals(401, assertThrows(WebApplicationException.class, resource::discoverBlueprints)
                .getResponse().getStatus());
        AuthenticatedUserThreadLocal.set(() -> "editor");
        assertEquals(403, assertThrows(WebApplicationException.class, resource::discoverBlueprints)
                .getResponse().getStatus());
    }
}
