/*
 * Exercises the migration check resource with no host services behind it. The spec list is fetched
 * first and its keys are fed back to executeChecks. Results must come out in request order, each
 * with a fixed status. A key that no spec names yields a CHECK_EXECUTION_ERROR result instead of
 * an exception.
 */
package net.ixlaria.confluence.blueprintcreator.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import net.ixlaria.confluence.blueprintcreator.migration.MigrationChecksResource.CheckExecutionRequest;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationChecksResource.CheckExecutionResponse;
import net.ixlaria.confluence.blueprintcreator.migration.MigrationChecksResource.CheckSpecsResponse;

import org.junit.jupiter.api.Test;

class MigrationChecksResourceTest {
    private final MigrationChecksResource resource = new MigrationChecksResource();

    @Test
    void specListsTenChecksThatAllRun() {
        CheckSpecsResponse specs = (CheckSpecsResponse) resource.getCheckSpecs().getEntity();
        assertEquals(10, specs.checkSpecs.size());

        CheckExecutionRequest request = new CheckExecutionRequest();
        // Feeding the spec keys back in order ties the expected statuses to the spec order: the
        // third, sixth, seventh, eighth and ninth checks warn.
        request.checkKeys = specs.checkSpecs.stream().map(spec -> spec.checkKey).collect(Collectors.toList());
        CheckExecutionResponse results = (CheckExecutionResponse) resource.executeChecks(request).getEntity();
        assertEquals(List.of("SUCCESS", "SUCCESS", "WARNING", "SUCCESS", "SUCCESS", "WARNING", "WARNING", "WARNING",
                "WARNING", "SUCCESS"), results.checkResults.stream().map(r -> r.status).collect(Collectors.toList()));
    }

    @Test
    void resultsFollowTheRequestAndUnknownKeysAreErrors() {
        CheckExecutionRequest request = new CheckExecutionRequest();
        // An unknown key between two real ones shows that results are neither sorted nor filtered.
        request.checkKeys = List.of("template_wizard", "nope", "compatibility");

        CheckExecutionResponse results = (CheckExecutionResponse) resource.executeChecks(request).getEntity();

        assertEquals(List.of("template_wizard", "nope", "compatibility"),
                results.checkResults.stream().map(r -> r.checkKey).collect(Collectors.toList()));
        assertEquals(List.of("WARNING", "CHECK_EXECUTION_ERROR", "SUCCESS"),
                results.checkResults.stream().map(r -> r.status).collect(Collectors.toList()));
        // The unknown key is echoed back as its steps-to-resolve key.
        assertEquals("nope", results.checkResults.get(1).stepsToResolveKey);
    }
}
