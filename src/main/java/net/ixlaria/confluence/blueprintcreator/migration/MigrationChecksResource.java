/*
 * Serves migration readiness checks as JSON: a GET returns a fixed catalogue of ten check specs
 * with titles and resolution text, and a POST runs the checks named in the request body. Each
 * requested key goes through executeCheck, which creates a result holding the key and dispatches
 * on it to a per-check method that sets only the status. The statuses produced are SUCCESS,
 * WARNING, BLOCKING and, for unknown keys, CHECK_EXECUTION_ERROR. The class has no fields, so
 * calls share no state and can come in any order.
 */
package net.ixlaria.confluence.blueprintcreator.migration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/migration/checks")
@Produces(MediaType.APPLICATION_JSON)
public class MigrationChecksResource {

    /**
     * One entry in the spec catalogue. Its checkKey matches a case label in executeCheck, so spec
     * keys can be sent back to /execute unchanged. createCheckSpec leaves csvFile unset, so it
     * stays null.
     */
    public static class CheckSpec {
        public String checkKey;
        public String title;
        public String stepsToResolve;
        public String csvFile;
    }

    /**
     * Outcome of one executed check. stepsToResolveKey is set equal to checkKey, which is the key
     * of the matching CheckSpec and its stepsToResolve text.
     */
    public static class CheckResult {
        public String checkKey;
        public String status;
        public String stepsToResolveKey;
        public String csvFile;
    }

    public static class CheckSpecsResponse {
        public List<CheckSpec> checkSpecs;
    }

    public static class CheckExecutionRequest {
        public List<String> checkKeys;
    }

    public static class CheckExecutionResponse {
        public List<CheckResult> checkResults;
    }

    @GET
    @Path("/spec")
    public Response getCheckSpecs() {
        CheckSpecsResponse response = new CheckSpecsResponse();
        // Arrays.asList gives a fixed-size list in this order. These ten keys must stay in step
        // with the case labels in executeCheck, or a key offered here would come back as
        // CHECK_EXECUTION_ERROR.
        response.checkSpecs = Arrays.asList(
            createCheckSpec("compatibility", "Compatibility check", "Update Confluence to version ≥9.5 and BPC to version ≥3.27. Ensure valid license is active."),
            createCheckSpec("permissions", "Permissions check", "Grant app user view permission in all spaces containing blueprints."),
            createCheckSpec("data_volume", "Data volume check", "Large datasets may take longer to migrate. Consider migrating in smaller batches."),
            createCheckSpec("field_types", "Field types mapping", "All field types are supported for migration to Cloud Properties."),
            createCheckSpec("invalid_keys", "Key hygiene check", "Remove or rename invalid field keys. Use alphanumeric characters and underscores only."),
            createCheckSpec("template_wizard", "Template wizard usage", "Templates using BPC wizard need manual recreation in Cloud after migration."),
            createCheckSpec("page_tree_prefix", "Page tree prefix", "Page tree prefixes need manual setup in Cloud after migration."),
            createCheckSpec("retroactive_config", "Retroactive configuration", "Retroactive changes will not be auto-applied in Cloud."),
            createCheckSpec("content_props_health", "Data health check", "Clean up oversized or invalid content properties before migration."),
            createCheckSpec("cloud_target_ready", "Cloud target readiness", "Ensure Properties app is installed on target Cloud site.")
        );
        
        return Response.ok(response).build();
    }

    @POST
    @Path("/execute")
    public Response executeChecks(CheckExecutionRequest request) {
        CheckExecutionResponse response = new CheckExecutionResponse();
        response.checkResults = new ArrayList<>();
        
        // One result is appended per key, in request order, so a duplicated key yields two results
        // and an empty list yields an empty checkResults. A null request or a null checkKeys
        // throws NullPointerException here.
        for (String checkKey : request.checkKeys) {
            CheckResult result = executeCheck(checkKey);
            response.checkResults.add(result);
        }
        
        return Response.ok(response).build();
    }

    private CheckSpec createCheckSpec(String key, String title, String steps) {
        CheckSpec spec = new CheckSpec();
        spec.checkKey = key;
        spec.title = title;
        spec.stepsToResolve = steps;
        return spec;
    }

    private CheckResult executeCheck(String checkKey) {
        CheckResult result = new CheckResult();
        result.checkKey = checkKey;
        result.stepsToResolveKey = checkKey;
        
        // Switching on a String throws NullPointerException for a null key, so every entry must be
        // non-null. Matching is exact and case-sensitive.
        switch (checkKey) {
            case "compatibility":
                return checkCompatibility(result);
                
            case "permissions":
                return checkPermissions(result);
                
            case "data_volume":
                return checkDataVolume(result);
                
            case "field_types":
                return checkFieldTypes(result);
                
            case "invalid_keys":
                return checkInvalidKeys(result);
                
            case "template_wizard":
                return checkTemplateWizard(result);
                
            case "page_tree_prefix":
                return checkPageTreePrefix(result);
                
            case "retroactive_config":
                return checkRetroactiveConfig(result);
                
            case "content_props_health":
                return checkContentPropsHealth(result);
                
            case "cloud_target_ready":
                return checkCloudTargetReady(result);
                
            // Any key not listed above, including a misspelt or differently cased one, gets
            // CHECK_EXECUTION_ERROR and still keeps its key in the result.
            default:
                result.status = "CHECK_EXECUTION_ERROR";
                return result;
        }
    }
    
    /**
     * The result is SUCCESS only when all three flags are true, which they are as set here.
     */
    private CheckResult checkCompatibility(CheckResult result) {
        boolean confluenceOk = true;
        boolean bpcOk = true;
        boolean licenseOk = true;
        
        if (confluenceOk && bpcOk && licenseOk) {
            result.status = "SUCCESS";
        } else {
            result.status = "WARNING";
        }
        return result;
    }
    
    /**
     * A count above zero gives WARNING; with zero, as here, the result is SUCCESS.
     */
    private CheckResult checkPermissions(CheckResult result) {
        int spacesWithoutView = 0;
        if (spacesWithoutView > 0) {
            result.status = "WARNING";
        } else {
            result.status = "SUCCESS";
        }
        return result;
    }
    
    /**
     * WARNING when pages exceed 50000 or field sets exceed 2000. With these values, 53241 > 50000
     * gives WARNING, although 8 field sets is far below its limit. blueprints does not enter the
     * decision.
     */
    private CheckResult checkDataVolume(CheckResult result) {
        int blueprints = 12;
        int fieldSets = 8;
        int pagesWithData = 53241;
        
        if (pagesWithData > 50000 || fieldSets > 2000) {
            result.status = "WARNING";
        } else {
            result.status = "SUCCESS";
        }
        return result;
    }
    
    /**
     * Any unsupported type makes the result BLOCKING, a status that only this method and
     * checkInvalidKeys set. The list is empty, so the result is SUCCESS.
     */
    private CheckResult checkFieldTypes(CheckResult result) {
        List<String> unsupported = Arrays.asList();
        if (!unsupported.isEmpty()) {
            result.status = "BLOCKING";
        } else {
            result.status = "SUCCESS";
        }
        return result;
    }
    
    /**
     * Uses the same rule as checkFieldTypes: any invalid key gives BLOCKING, and the empty list
     * gives SUCCESS.
     */
    private CheckResult checkInvalidKeys(CheckResult result) {
        List<String> invalid = Arrays.asList();
        if (!invalid.isEmpty()) {
            result.status = "BLOCKING";
        } else {
            result.status = "SUCCESS";
        }
        return result;
    }
    
    /**
     * A count of 3 is above zero, so the result is WARNING.
     */
    private CheckResult checkTemplateWizard(CheckResult result) {
        int count = 3;
        if (count > 0) {
            result.status = "WARNING";
        } else {
            result.status = "SUCCESS";
        }
        return result;
    }
    
    /**
     * With 5 spaces (> 0) the result is WARNING.
     */
    private CheckResult checkPageTreePrefix(CheckResult result) {
        int spaces = 5;
        if (spaces > 0) {
            result.status = "WARNING";
        } else {
            result.status = "SUCCESS";
        }
        return result;
    }
    
    private CheckResult checkRetroactiveConfig(CheckResult result) {
        boolean retroActive = true;
        if (retroActive) {
            result.status = "WARNING";
        } else {
            result.status = "SUCCESS";
        }
        return result;
    }
    
    /**
     * Either counter above zero gives WARNING. Here 12 oversized and 4 invalid JSON entries give
     * WARNING.
     */
    private CheckResult checkContentPropsHealth(CheckResult result) {
        int oversized = 12;
        int invalidJson = 4;
        if (oversized > 0 || invalidJson > 0) {
            result.status = "WARNING";
        } else {
            result.status = "SUCCESS";
        }
        return result;
    }
    
    /**
     * Sets SUCCESS without evaluating any condition.
     */
    private CheckResult checkCloudTargetReady(CheckResult result) {
        result.status = "SUCCESS";
        return result;
    }
}
