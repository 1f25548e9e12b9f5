/*
 * Builds and caches a CSS stylesheet that decorates blueprint and space blueprint entries in the
 * template picker with per-item icons. On a cache miss, generateStylesheet reads both icon maps
 * from the DAOs, renders CSS rules through buildStylesheet, and stores the UTF-8 bytes as Base64
 * together with a SHA-256 etag and a creation timestamp. getStylesheet turns that cached string
 * map back into a Stylesheet value, and invalidateCache drops it so the next read rebuilds it from
 * current data. The rule set is chosen by comparing the platform build number with two threshold
 * constants.
 */
package net.ixlaria.confluence.blueprintcreator.icon;

import com.atlassian.cache.CachedReference;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.ixlaria.confluence.blueprintcreator.cache.CacheDefinitions;
import net.ixlaria.confluence.blueprintcreator.cache.CacheService;
import net.ixlaria.confluence.blueprintcreator.pages.blueprint.BlueprintDao;
import net.ixlaria.confluence.blueprintcreator.spaces.blueprint.SpaceBlueprintDao;

/**
 * Injectable component; it has one cached map and no other mutable state, so all callers share the
 * same generated CSS until the cache is reset.
 */
@Named
public class TemplateIconsCssProvider {
    /**
     * Holds the cached result as a string-to-string map with the keys CSS_BYTES_KEY, CSS_ETAG_KEY
     * and CSS_GENERATED_AT_KEY; the CSS bytes are Base64 text because every value in the map is a
     * String.
     */
    private final CachedReference<Map<String, String>> stylesheetCache;
    private final BlueprintDao blueprintDao;
    private final SpaceBlueprintDao spaceBlueprintDao;
    /**
     * Used so that each DAO read in generateStylesheet runs inside its own transaction callback.
     */
    private final TransactionTemplate transactionTemplate;

    /**
     * Lower build threshold: builds at or above this value, but below
     * CONFLUENCE_6_15_BUILD_NUMBER, take the middle branch in buildStylesheet.
     */
    private static final long CONFLUENCE_6_7_BUILD_NUMBER = 7601;
    /**
     * Upper build threshold: builds at or above this value take the first branch in
     * buildStylesheet.
     */
    private static final long CONFLUENCE_6_15_BUILD_NUMBER = 8100;
    /**
     * Selector prefix left open on purpose: each rule appends a template id and then closes the
     * quote and bracket, for example "label.template[data-template-id='17'] ...".
     */
    private static final String ROOT_CSS_SELECTOR = "label.template[data-template-id='";
    /**
     * Same open-ended pattern as ROOT_CSS_SELECTOR, but scoped under #create-dialog and matched on
     * data-content-blueprint-id rather than data-template-id.
     */
    private static final String SPACE_BLUEPRINT_ROOT_CSS_SELECTOR = "#create-dialog label.template[data-content-blueprint-id='";

    /**
     * Map keys shared by generateStylesheet, which writes them, and getStylesheet, which reads
     * them; renaming one on only one side makes getStylesheet fall back to its defaults.
     */
    private static final String CSS_BYTES_KEY = "bytes";
    private static final String CSS_ETAG_KEY = "etag";
    private static final String CSS_GENERATED_AT_KEY = "generatedAt";

    /**
     * Assigns the DAOs and the transaction template before building the cache reference, so they
     * are set by the time the cache invokes generateStylesheet as its supplier.
     */
    @Inject
    public TemplateIconsCssProvider(
            final CacheService cacheService,
            final BlueprintDao blueprintDao,
            final SpaceBlueprintDao spaceBlueprintDao,
            @ComponentImport final TransactionTemplate transactionTemplate
    ) {
        this.blueprintDao = blueprintDao;
        this.spaceBlueprintDao = spaceBlueprintDao;
        this.transactionTemplate = transactionTemplate;
        // Registers generateStylesheet as the supplier for the TEMPLATE_ICONS_CSS cache
        // definition; the constructor itself does not call generateStylesheet.
        this.stylesheetCache = cacheService.getCachedReference(
                CacheDefinitions.TEMPLATE_ICONS_CSS
                        .supplier(this::generateStylesheet)
                        .build()
        );
    }

    /**
     * Reads the cached map, which fills it through generateStylesheet when it is absent, and
     * decodes it into a Stylesheet. A null or empty map yields Stylesheet.empty(), which has zero
     * bytes, an empty etag and a timestamp of 0.
     */
    public Stylesheet getStylesheet() {
        Map<String, String> cachedStylesheet = stylesheetCache.get();
        if (cachedStylesheet == null || cachedStylesheet.isEmpty()) {
            return Stylesheet.empty();
        }

        // Each key is read on its own with a fallback. A missing or empty bytes entry decodes to
        // an empty array, a missing etag becomes "", and a missing or non-numeric timestamp
        // becomes 0 through parseLong.
        byte[] bytes = decodeBytes(cachedStylesheet.get(CSS_BYTES_KEY));
        String etag = cachedStylesheet.getOrDefault(CSS_ETAG_KEY, "");
        long generatedAt = parseLong(cachedStylesheet.get(CSS_GENERATED_AT_KEY));

        return new Stylesheet(bytes, etag, generatedAt);
    }

    /**
     * After a reset, the next getStylesheet call regenerates the CSS from the DAOs; until then,
     * readers keep getting the previously generated map.
     */
    public void invalidateCache() {
        stylesheetCache.reset();
    }

    /**
     * Supplier for the cache. It collects both icon maps, renders them into one CSS string,
     * encodes it as UTF-8, hashes those exact bytes for the etag and stamps the current time. The
     * result is packed into the three-key map that getStylesheet expects.
     */
    private Map<String, String> generateStylesheet() {
        // Keys are template ids, and values are the icon text placed into each rule's content
        // property.
        final Map<Long, String> blueprintIcons =
                transactionTemplate.execute(blueprintDao::getIconsOfAllBlueprintsGroupedByTemplateId);
        // Runs in a second transaction, separate from the blueprint read above.
        final Map<Long, String> spaceBlueprintIcons =
                transactionTemplate.execute(spaceBlueprintDao::getIconsOfAllSpaceBlueprintsGroupedById);
        String cssContent = buildStylesheet(blueprintIcons, spaceBlueprintIcons);
        byte[] bytes = cssContent.getBytes(StandardCharsets.UTF_8);
        // The etag depends only on the bytes, so regenerating unchanged CSS gives the same etag
        // even though generatedAt changes.
        String etag = computeSha256(bytes);
        long generatedAt = System.currentTimeMillis();

        Map<String, String> stylesheet = new HashMap<>();
        // Bytes become Base64 text here because the cached map holds only Strings; decodeBytes
        // reverses this in getStylesheet.
        stylesheet.put(CSS_BYTES_KEY, encodeBytes(bytes));
        stylesheet.put(CSS_ETAG_KEY, etag);
        stylesheet.put(CSS_GENERATED_AT_KEY, Long.toString(generatedAt));

        // Wrapped as unmodifiable because the same map instance is handed to every reader of the
        // cache.
        return Collections.unmodifiableMap(stylesheet);
    }

    /**
     * Chooses one pair of rule generators by build number and always appends blueprint rules
     * before space blueprint rules. For example, a build of 8000 fails the first test (8000 <
     * 8100) and passes the second (8000 >= 7601), so it gets the 6.7 blueprint rules plus the 6.7
     * space rules. A build of 8100 gets the 6.7 blueprint rules plus the 6.15 space rules.
     */
    private String buildStylesheet(Map<Long, String> blueprintIcons, Map<Long, String> spaceBlueprintIcons) {
        StringBuilder stylesheetBuilder = new StringBuilder();

        // getConfluenceBuildNumber is called again in the else-if, so the build string can be
        // parsed up to twice per generation.
        if (getConfluenceBuildNumber() >= CONFLUENCE_6_15_BUILD_NUMBER) {
            stylesheetBuilder.append(enrichStylesheetWithBlueprintIconsForConfluence6Dot7OrHigher(blueprintIcons));
            stylesheetBuilder.append(enrichSpaceBlueprintIconsForConfluence6Dot15OrHigher(spaceBlueprintIcons));
        } else if (getConfluenceBuildNumber() >= CONFLUENCE_6_7_BUILD_NUMBER) {
            stylesheetBuilder.append(enrichStylesheetWithBlueprintIconsForConfluence6Dot7OrHigher(blueprintIcons));
            stylesheetBuilder.append(enrichSpaceBlueprintIconsForConfluence6Dot7OrHigher(spaceBlueprintIcons));
        } else {
            // Builds below CONFLUENCE_6_7_BUILD_NUMBER, for example 7000, land here.
            stylesheetBuilder.append(enrichStylesheetWithBlueprintIcons(blueprintIcons));
            stylesheetBuilder.append(enrichSpaceBlueprintIcons(spaceBlueprintIcons));
        }

        // When both maps are empty, this returns "", which encodeBytes stores as "" and
        // getStylesheet returns as an empty byte array.
        return stylesheetBuilder.toString();
    }

    /**
     * Parses the platform's build number string as an int; a non-numeric string would raise
     * NumberFormatException out of stylesheet generation.
     */
    private int getConfluenceBuildNumber() {
        return Integer.parseInt(GeneralUtil.getBuildNumber());
    }

    /**
     * Hashes the bytes with SHA-256 and renders the 32-byte digest as 64 lowercase hex characters.
     * "%02x" pads each byte to two digits and formats a Byte as unsigned, so a byte of -1 becomes
     * "ff" and a byte of 10 becomes "0a".
     */
    private String computeSha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder hexString = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this path is not expected; the checked
            // exception is wrapped so generateStylesheet can stay a plain supplier.
            throw new IllegalStateException("Unable to compute SHA-256 hash for template icons CSS", e);
        }
    }

    /**
     * Null and empty input both map to "", which keeps the stored value a non-null String even
     * when no icons exist.
     */
    private String encodeBytes(byte[] value) {
        if (value == null || value.length == 0) {
            return "";
        }
        return Base64.getEncoder().encodeToString(value);
    }

    /**
     * Inverse of encodeBytes: null or "" gives a zero-length array, and otherwise standard Base64
     * decoding applies, so the output of encodeBytes round-trips exactly.
     */
    private byte[] decodeBytes(String value) {
        if (value == null || value.isEmpty()) {
            return new byte[0];
        }
        return Base64.getDecoder().decode(value);
    }

    /**
     * Value returned to callers: the CSS bytes, their SHA-256 hex etag and the millisecond
     * creation time. The private constructor means only the enclosing class creates instances.
     */
    public static final class Stylesheet {
        private final byte[] bytes;
        private final String etag;
        private final long generatedAt;

        private Stylesheet(byte[] bytes, String etag, long generatedAt) {
            this.bytes = bytes;
            this.etag = etag;
            this.generatedAt = generatedAt;
        }

        /**
         * Used by getStylesheet when the cache yields nothing; its 0 timestamp and "" etag match
         * the fallbacks getStylesheet uses for missing keys.
         */
        private static Stylesheet empty() {
            return new Stylesheet(new byte[0], "", 0L);
        }

        /**
         * Returns the array held by this instance.
         */
        public byte[] getBytes() {
            return bytes;
        }

        public String getEtag() {
            return etag;
        }

        public long getGeneratedAt() {
            return generatedAt;
        }
    }

    /**
     * Turns the stored timestamp string back into a long; null or unparseable text gives 0 rather
     * than an exception, so a damaged cache entry still yields a Stylesheet.
     */
    private long parseLong(String value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * Space blueprint rules used for builds at or above CONFLUENCE_6_15_BUILD_NUMBER. For each map
     * entry it emits two rules on the same selector: the first sets the embedded PNG as the
     * background, and the second uses ::after to draw the icon text at 20px in white, offset 6px
     * left and -2px bottom. Rule order follows the map's own iteration order.
     */
    private String enrichSpaceBlueprintIconsForConfluence6Dot15OrHigher(Map<Long, String> spaceBlueprintIcons) {
        StringBuilder stylesheetBuilder = new StringBuilder();
        // The key is written into data-content-blueprint-id. For key 42 and icon "star", the
        // selector is "#create-dialog label.template[data-content-blueprint-id='42']
        // span.template-preview.icon-blank-space-large" and the ::after content is 'star'.
        spaceBlueprintIcons.forEach((templateId, icon) -> {
            stylesheetBuilder
                    .append(SPACE_BLUEPRINT_ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-blank-space-large {")
                    .append("background-image: ")
                    .append("url('data:image/png;base64,")
                    .append("iVBORw0KGgoAAAANSUhEUgAAAMAAAADACAYAAABS3GwHAAACkElEQVR42u3ZPW7CQBCA0fExuBZ2ScmKK9JYdsl9OECys8qfUqWJlHiepa+jGubhXRHx+Uy3eW9t3h7XZXu2ZX+RjtLY6b7bueO56/H1uZzvp/6B1aBUBMOaO//xy2/5VRHBeBOMY4+BqGDjOJTnIsNQyfruhwuvKl+MwyBUOQAEgASABIAEgASABIAEgATAT/9Zk341AAQAAAIAAAEAgAAAQAAAIAAAEAAACAAABAAAAgAAAQCAAABAAAAgAAAQAAAIAAAEAAACAAABAIAAAEAAACAAABAAAAgAAAQAAAIAAAEAgAAAQAAAIAAAEAAACAAJAAkACQAJAAkACQAJAAkACQAJAAkACQAJAAkACQAJAAkCAABAIAAAEAAACAAABAAAAgAAAQAAAIAAAEAgAAAQAAAIAAAEAAACAAABAAAAgAAAQCAAABAAAAgAAAQAAAIAAAEAAACAAABAIAAAEAAACAAABAAAAgAAAQAAAIAAAEAgAAAQAAAIAAAEAAACABfkACQAJAAkACQAJAAkACQAJAAkACQAJAAkACQAJAAkAAQAAAIAAAEAgAAAQAAAIAAAEAAACAAABAAAAgAAAQCAAABAAAAgAAAQAAAIAAAEAAACAAABAIAAAEAAACAAABAAAAgAAAQAAAIAAAEAgAAAQAAAIAAAEAAACABfkACQAJAAkACQAJAAkACQAJAAkACQAJAAkACQAJAAkAAQAAAIAAAEAAAC4E8BkP5bAAgACQAJAAkACQAJAAkACQAJAAkA6UgArsv2NAhVLHc/2rw9DEMl67sft3lvhqGK5e5Hf6b+KlgNRMWOP2vufgKIy/l+gkCVlj93Pr490zgO9XORi7GOeOHN3X479kzvS/8KVNmYVZYzWwEAAAAASUVORK5CYII=')")
                    .append("}");
            // The icon text goes inside single quotes as the content value; font-feature-settings
            // 'liga' lets the icon font turn that text into a glyph.
            stylesheetBuilder
                    .append(SPACE_BLUEPRINT_ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-blank-space-large:after {")
                    .append("font-size: 20px;")
                    .append("font-family: 'Material Icons';")
                    .append("content: '").append(icon).append("';")
                    .append("position: relative;")
                    .append("left: 6px;")
                    .append("bottom: -2px;")
                    .append("color: #ffffff;")
                    .append("font-feature-settings: 'liga';")
                    .append("}");
        });
        return stylesheetBuilder.toString();
    }

    /**
     * Same two-rule structure as the 6.15 space variant, but with its own embedded image and an
     * ::after at 30px, #707070, offset 9px left and -4px bottom. buildStylesheet uses it for
     * builds from CONFLUENCE_6_7_BUILD_NUMBER up to, but not including,
     * CONFLUENCE_6_15_BUILD_NUMBER.
     */
    private String enrichSpaceBlueprintIconsForConfluence6Dot7OrHigher(Map<Long, String> spaceBlueprintIcons) {
        StringBuilder stylesheetBuilder = new StringBuilder();
        spaceBlueprintIcons.forEach((templateId, icon) -> {
            stylesheetBuilder
                    .append(SPACE_BLUEPRINT_ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-blank-space-large {")
                    .append("background-image: ")
                    .append("url('data:image/png;base64,")
                    .append("iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAACVWlUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2tldCBlbmQ9InIiPz40juBGAAABg2lDQ1BzUkdCIElFQzYxOTY2LTIuMQAAKJF1kc0rRFEYh5+5Q74jLCwsJg0rNCixUWbSUJOmMcrXZuaaDzV33O69kyZbZTtFiY2vBX8BW2WtFJGSjY01sUHXe83USJzTed+n3znv2zm/A0o0o2pmhQ+0rGVEgn7PzOycp+oRhWZq6KU3ppr6aDgc4t/xdoPLyVc9Tq//z/056hYTpgquauERVTcs4XHh0IqlO7wp3KqmY4vCx8LdhlxQ+NrR40V+cjhV5A+HjWgkAEqTsCf1g+M/WE0bmrC8HK+Wyaml+zgvqU9kp6ckd8hqxyRCED8eJhgjwCB9DEscpId+cahPvPu73vddP8my1KoSdfIYLJEijUW3qDnpnpCcFD0hM0Pe8f+3r2ZyoL/Yvd4PlQ+2/dIJVRvwWbDt933b/jwA9z2cZcv1y3sw9Cp6oax5d6FxDU7Oy1p8C07Xoe1Ojxmxb8ktS0km4fkIGmah5RJq54uelfY5vIXoqnzVBWzvQJecb1z4AnsaZ++d99dJAAAACXBIWXMAAAsTAAALEwEAmpwYAAAGM0lEQVRogdWaX2vTbhiG799DCCW2tSEusu6PTFZqiz1wE5EJMmedglYNYzvzwBP9Cn4Ev4KeeLCzjhKxCjrrFMEh4uZBpbV0ONyfDDNDZ1tLCOHld7ClbLp1HW7LvKCMLel23U3a5cn9/oddQFXVeLVaHa7VavFyuSxWKhXRNE3Ytg0A4DgOHo8HPp+v5Pf7S4IgZLxe75iiKJm//dv//YV078rKyn1N0+KGYQAAiGjDw4ExVv/qPABAkiQEg8FMIBC4pyjK1L4EUFU1ruv6g2KxeJwxBiKCx+PB0aNHEQwGcezYMciyjEOHDoHneTDGYFkWqtUqdF3HwsICFhYWsLy8DNM04fyOUCj0VZbluzs9Kk0HSKfToq7ryXw+H2eMged5tLW14cyZM+ju7obH49nRC1Gr1TAzM4PJyUksLS3Vg0QikYwsyyOJRKK0awFSqdRwLpdLlkolcByHcDiMgYEByLK8I+mt0DQN4+PjmJ2dBWMMoigiGo2ODA0NjW333G0DjI6OPshms3ds24YoilAUBV1dXbsivh7GGAqFAl68eAHDMMBxHGKx2MNbt27dbfS8hgEePXr0MpvNxokIp06dwpUrV3Z8quwUy7Lw+PFjZLNZAEAsFsvcvn370lb7bxnAkec4DlevXsXp06f3QHdr3rx5g9evX4Mx1jAEbfbDtdMmznEcEonEvssDQH9/P27cuAEiQjabjY+Ojj7YbL8/AqRSqeFsNnuHiHDp0iX09PTsve0W9PT04OLFi06IO6lUavj3fTYESKfTYi6XS9q2jd7eXpw9e3b/bLfg/PnziEQisG0buVwumU6nxfXbNwTQdT1ZKpUgSRKuXbu24b+pm1y/fh2HDx9GqVSCruvJ9dvqhqqqxvP5fJzjOIyMjBwYeQAQBAGDg4MgIuTz+biqqnFnW91S1/UHjDGEw2EEg0F3TBtw8uRJdHR0gDEGXdfrb2gCVi/MisXicY7jMDAw4J5lA4iofhSKxeJxVVV7gbUAKysr9xljaGtrw5EjR9w1bUBnZydaWlrAGMPKysp9YC2ApmlxADh37tyBOvc3o6+vD0RUdyZVVeOGYYDneYTDYbf9tuXEiRPgeR6GYUBV1ThVq9VhAGhtbT3wrz6w+okkSRIAoFqtDlO5XI4TETo7O11Wa55gMAgiQq1Wi1OtVhMBoKOjw22vpnEClMtlkSqVikhEuzac7AeyLIOIUKlURDJNE0QEn8/ntlfT+P1+AIBpmiDLsuDMuP8KgiCAiGDbNoiIwHEcLMty26tpeJ6HbdurNwI4jgNjDLVazW2vprEsC0QEnudBzoxbLpdd1mqeSqUCxhg8Hg/I5/OV1q7w3PZqGl3XwRiDz+crkd/vLzHGoGma215NMz8/DwAQBKFEgiBk/rUAc3NzYIzB7/dnyOv1jgGAYRj/xBuZMYalpSUAgNfrHSNFUTKSJMGyLHz58sVlve0pFAqwLAuSJEFRlAwBQDAYzDDGMDk56bZfQxhjePfuHYBVZ2BtoAkEAveICMvLy5ibm3NRsTE/fvzA4uIiiAiBQOAesBZAUZSpUCj0lTGG8fHxegFx0JiYmIBt2wiFQl+dQqQ+wciyfJeIMD8/j8+fP7tnuQWapqFQKGDtyrl+x7oeQFGUTCQSyThH4SB9IjHGkEwmYds2IpFIZn2Ls2GGlGV5RBRF/Pz5E0+ePNl/001gjOHp06cwDAOiKEKW5ZH12zcESCQSpWg0OsJxHPL5PN6+fbu/tpvw/v17TE1NgeM4RKPRP6qnP6b4oaGhsVgs9pAxhlevXmF6enr/bH9jenoaL1++dDqCh5tVTtsWHESECxcuoL+/f09lf+fjx4949uwZbNtuWHA0VTEBQCwWw82bN/d8cjNNE8+fP8enT5+2bWeAHZZ8kiTh8uXLCIfDe3IPaXZ2FqqqwmlD/7rkc1hfsxIRurq6MDg4uGt3sXVdx8TEBAqFApw2dNdqVoffi24iQmtrK/r6+tDd3Q1BEHYkbZomZmZm8OHDBywuLtbHxD0putez1VKDlpYWtLe3o729HbIsw+v1rs6sRLAsC79+/YKu6/j27Rs0TcP379/3d6nBJkEaLvZwvndYv9DD1cUem+Hmcpv/AX2WID4+EBDfAAAAAElFTkSuQmCC')")
                    .append("}");
            // The second rule targets the same element as the first; only its ::after
            // pseudo-element carries the icon text.
            stylesheetBuilder
                    .append(SPACE_BLUEPRINT_ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-blank-space-large:after {")
                    .append("font-size: 30px;")
                    .append("font-family: 'Material Icons';")
                    .append("content: '").append(icon).append("';")
                    .append("position: relative;")
                    .append("left: 9px;")
                    .append("bottom: -4px;")
                    .append("color: #707070;")
                    .append("font-feature-settings: 'liga';")
                    .append("}");
        });
        return stylesheetBuilder.toString();
    }

    /**
     * Blueprint rules for builds at or above CONFLUENCE_6_7_BUILD_NUMBER, used in both upper
     * branches of buildStylesheet. Each entry targets data-template-id on
     * icon-content-template-large. One rule sets the embedded PNG background; the ::after rule
     * draws the icon at 30px in #7b7b7b, with a 9px left margin and a 4px top shift.
     */
    private String enrichStylesheetWithBlueprintIconsForConfluence6Dot7OrHigher(Map<Long, String> blueprintIcons) {
        StringBuilder stylesheetBuilder = new StringBuilder();
        blueprintIcons.forEach((templateId, icon) -> {
            stylesheetBuilder
                    .append(ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-content-template-large {")
                    .append("background-image: ")
                    .append("url('data:image/png;base64,")
                    .append("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAABG2lUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2tldCBlbmQ9InIiPz40juBGAAABg2lDQ1BzUkdCIElFQzYxOTY2LTIuMQAAKJF1kc0rRFEYh5+5Q74jLCwsJg0rNCixUWbSUJOmMcrXZuaaDzV33O69kyZbZTtFiY2vBX8BW2WtFJGSjY01sUHXe83USJzTed+n3znv2zm/A0o0o2pmhQ+0rGVEgn7PzOycp+oRhWZq6KU3ppr6aDgc4t/xdoPLyVc9Tq//z/056hYTpgquauERVTcs4XHh0IqlO7wp3KqmY4vCx8LdhlxQ+NrR40V+cjhV5A+HjWgkAEqTsCf1g+M/WE0bmrC8HK+Wyaml+zgvqU9kp6ckd8hqxyRCED8eJhgjwCB9DEscpId+cahPvPu73vddP8my1KoSdfIYLJEijUW3qDnpnpCcFD0hM0Pe8f+3r2ZyoL/Yvd4PlQ+2/dIJVRvwWbDt933b/jwA9z2cZcv1y3sw9Cp6oax5d6FxDU7Oy1p8C07Xoe1Ojxmxb8ktS0km4fkIGmah5RJq54uelfY5vIXoqnzVBWzvQJecb1z4AnsaZ++d99dJAAAACXBIWXMAAAsTAAALEwEAmpwYAAAGM0lEQVRogdWaX2vTbhiG77+DCCW2tSEusu6PTFZqiz1wE5EJMmedglYNYzvzwBP9Cn4Ev4KeeLCzjhKxCjrrFMEh4uZBpbV0ONyfDDNDZ1tLCOHld7ClbLp1HW7LvKCMLel23U3a5cn9/oddQFXVeLVaHa7VavFyuSxWKhXRNE3Ytg0A4DgOHo8HPp+v5Pf7S4IgZLxe75iiKJm//dv//YV078rKyn1N0+KGYQAAiGjDw4ExVv/qPABAkiQEg8FMIBC4pyjK1L4EUFU1ruv6g2KxeJwxBiKCx+PB0aNHEQwGcezYMciyjEOHDoHneTDGYFkWqtUqdF3HwsICFhYWsLy8DNM04fyOUCj0VZbluzs9Kk0HSKfToq7ryXw+H2eMged5tLW14cyZM+ju7obH49nRC1Gr1TAzM4PJyUksLS3Vg0QikYwsyyOJRKK0awFSqdRwLpdLlkolcByHcDiMgYEByLK8I+mt0DQN4+PjmJ2dBWMMoigiGo2ODA0NjW333G0DjI6OPshms3ds24YoilAUBV1dXbsivh7GGAqFAl68eAHDMMBxHGKx2MNbt27dbfS8hgEePXr0MpvNxokIp06dwpUrV3Z8quwUy7Lw+PFjZLNZAEAsFsvcvn370lb7bxnAkec4DlevXsXp06f3QHdr3rx5g9evX4Mx1jAEbfbDtdMmznEcEonEvssDQH9/P27cuAEiQjabjY+Ojj7YbL8/AqRSqeFsNnuHiHDp0iX09PTsve0W9PT04OLFi06IO6lUavj3fTYESKfTYi6XS9q2jd7eXpw9e3b/bLfg/PnziEQisG0buVwumU6nxfXbNwTQdT1ZKpUgSRKuXbu24b+pm1y/fh2HDx9GqVSCruvJ9dvqhqqqxvP5fJzjOIyMjBwYeQAQBAGDg4MgIuTz+biqqnFnW91S1/UHjDGEw2EEg0F3TBtw8uRJdHR0gDEGXdfrb2gCVi/MisXicY7jMDAw4J5lA4iofhSKxeJxVVV7gbUAKysr9xljaGtrw5EjR9w1bUBnZydaWlrAGMPKysp9YC2ApmlxADh37tyBOvc3o6+vD0RUdyZVVeOGYYDneYTDYbf9tuXEiRPgeR6GYUBV1ThVq9VhAGhtbT3wrz6w+okkSRIAoFqtDlO5XI4TETo7O11Wa55gMAgiQq1Wi1OtVhMBoKOjw22vpnEClMtlkSqVikhEuzac7AeyLIOIUKlURDJNE0QEn8/ntlfT+P1+AIBpmiDLsuDMuP8KgiCAiGDbNoiIwHEcLMty26tpeJ6HbdurNwI4jgNjDLVazW2vprEsC0QEnudBzoxbLpdd1mqeSqUCxhg8Hg/I5/OV1q7w3PZqGl3XwRiDz+crkd/vLzHGoGma215NMz8/DwAQBKFEgiBk/rUAc3NzYIzB7/dnyOv1jgGAYRj/xBuZMYalpSUAgNfrHSNFUTKSJMGyLHz58sVlve0pFAqwLAuSJEFRlAwBQDAYzDDGMDk56bZfQxhjePfuHYBVZ2BtoAkEAveICMvLy5ibm3NRsTE/fvzA4uIiiAiBQOAesBZAUZSpUCj0lTGG8fHxegFx0JiYmIBt2wiFQl+dQqQ+wciyfJeIMD8/j8+fP7tnuQWapqFQKGDtyrl+x7oeQFGUTCQSyThH4SB9IjHGkEwmYds2IpFIZn2Ls2GGlGV5RBRF/Pz5E0+ePNl/001gjOHp06cwDAOiKEKW5ZH12zcESCQSpWg0OsJxHPL5PN6+fbu/tpvw/v17TE1NgeM4RKPRP6qnP6b4oaGhsVgs9pAxhlevXmF6enr/bH9jenoaL1++dDqCh5tVTtsWHESECxcuoL+/f09lf+fjx4949uwZbNtuWHA0VTEBQCwWw82bN/d8cjNNE8+fP8enT5+2bWeAHZZ8kiTh8uXLCIfDe3IPaXZ2FqqqwmlD/7rkc1hfsxIRurq6MDg4uGt3sXVdx8TEBAqFApw2dNdqVoffi24iQmtrK/r6+tDd3Q1BEHYkbZomZmZm8OHDBywuLtbHxD0putez1VKDlpYWtLe3o729HbIsw+v1rs6sRLAsC79+/YKu6/j27Rs0TcP379/3d6nBJkEaLvZwvndYv9DD1cUem+Hmcpv/AX2WID4+EBDfAAAAAElFTkSuQmCC')")
                    .append("}");
            // An empty icon map adds no rules, so only the other generator's output reaches the
            // stylesheet.
            stylesheetBuilder
                    .append(ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-content-template-large:after {")
                    .append("font-size: 30px;")
                    .append("font-family: 'Material Icons';")
                    .append("content: '").append(icon).append("';")
                    .append("margin-left: 9px;")
                    .append("position: relative;")
                    .append("top: 4px;")
                    .append("color: #7b7b7b;")
                    .append("font-feature-settings: 'liga';")
                    .append("}");
        });
        return stylesheetBuilder.toString();
    }

    /**
     * Blueprint rules for builds below CONFLUENCE_6_7_BUILD_NUMBER. The selectors and ::after
     * properties match the 6.7 variant; the two differ in the embedded image data.
     */
    private String enrichStylesheetWithBlueprintIcons(Map<Long, String> blueprintIcons) {
        StringBuilder stylesheetBuilder = new StringBuilder();
        blueprintIcons.forEach((templateId, icon) -> {
            stylesheetBuilder
                    .append(ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-content-template-large {")
                    .append("background-image: ")
                    .append("url('data:image/png;base64,")
                    .append("iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAQAAAD9CzEMAAAB/2lUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2tldCBlbmQ9InIiPz40juBGAAABg2lDQ1BzUkdCIElFQzYxOTY2LTIuMQAAKJF1kc0rRFEYh5+5Q74jLCwsJg0rNCixUWbSUJOmMcrXZuaaDzV33O69kyZbZTtFiY2vBX8BW2WtFJGSjY01sUHXe83USJzTed+n3znv2zm/A0o0o2pmhQ+0rGVEgn7PzOycp+oRhWZq6KU3ppr6aDgc4t/xdoPLyVc9Tq//z/056hYTpgquauERVTcs4XHh0IqlO7wp3KqmY4vCx8LdhlxQ+NrR40V+cjhV5A+HjWgkAEqTsCf1g+M/WE0bmrC8HK+Wyaml+zgvqU9kp6ckd8hqxyRCED8eJhgjwCB9DEscpId+cahPvPu73vddP8my1KoSdfIYLJEijUW3qDnpnpCcFD0hM0Pe8f+3r2ZyoL/Yvd4PlQ+2/dIJVRvwWbDt933b/jwA9z2cZcv1y3sw9Cp6oax5d6FxDU7Oy1p8C07Xoe1Ojxmxb8ktS0km4fkIGmah5RJq54uelfY5vIXoqnzVBWzvQJecb1z4AnsaZ++d99dJAAAACXBIWXMAAAsTAAALEwEAmpwYAAAGM0lEQVRogdWaX2vTbhiG799DCCW2tSEusu6PTFZqiz1wE5EJMmedglYNYzvzwBP9Cn4Ev4KeeLCzjhKxCjrrFMEh4uZBpbV0ONyfDDNDZ1tLCOHld7ClbLp1HW7LvKCMLel23U3a5cn9/oddQFXVeLVaHa7VavFyuSxWKhXRNE3Ytg0A4DgOHo8HPp+v5Pf7S4IgZLxe75iiKJm//dv//YV078rKyn1N0+KGYQAAiGjDw4ExVv/qPABAkiQEg8FMIBC4pyjK1L4EUFU1ruv6g2KxeJwxBiKCx+PB0aNHEQwGcezYMciyjEOHDoHneTDGYFkWqtUqdF3HwsICFhYWsLy8DNM04fyOUCj0VZbluzs9Kk0HSKfToq7ryXw+H2eMged5tLW14cyZM+ju7obH49nRC1Gr1TAzM4PJyUksLS3Vg0QikYwsyyOJRKK0awFSqdRwLpdLlkolcByHcDiMgYEByLK8I+mt0DQN4+PjmJ2dBWMMoigiGo2ODA0NjW333G0DjI6OPshms3ds24YoilAUBV1dXbsivh7GGAqFAl68eAHDMMBxHGKx2MNbt27dbfS8hgEePXr0MpvNxokIp06dwpUrV3Z8quwUy7Lw+PFjZLNZAEAsFsvcvn370lb7bxnAkec4DlevXsXp06f3QHdr3rx5g9evX4Mx1jAEbfbDtdMmznEcEonEvssDQH9/P27cuAEiQjabjY+Ojj7YbL8/AqRSqeFsNnuHiHDp0iX09PTsve0W9PT04OLFi06IO6lUavj3fTYESKfTYi6XS9q2jd7eXpw9e3b/bLfg/PnziEQisG0buVwumU6nxfXbNwTQdT1ZKpUgSRKuXbu24b+pm1y/fh2HDx9GqVSCruvJ9dvqhqqqxvP5fJzjOIyMjBwYeQAQBAGDg4MgIuTz+biqqnFnW91S1/UHjDGEw2EEg0F3TBtw8uRJdHR0gDEGXdfrb2gCVi/MisXicY7jMDAw4J5lA4iofhSKxeJxVVV7gbUAKysr9xljaGtrw5EjR9w1bUBnZydaWlrAGMPKysp9YC2ApmlxADh37tyBOvc3o6+vD0RUdyZVVeOGYYDneYTDYbf9tuXEiRPgeR6GYUBV1ThVq9VhAGhtbT3wrz6w+okkSRIAoFqtDlO5XI4TETo7O11Wa55gMAgiQq1Wi1OtVhMBoKOjw22vpnEClMtlkSqVikhEuzac7AeyLIOIUKlURDJNE0QEn8/ntlfT+P1+AIBpmiDLsuDMuP8KgiCAiGDbNoiIwHEcLMty26tpeJ6HbdurNwI4jgNjDLVazW2vprEsC0QEnudBzoxbLpdd1mqeSqUCxhg8Hg/I5/OV1q7w3PZqGl3XwRiDz+crkd/vLzHGoGma215NMz8/DwAQBKFEgiBk/rUAc3NzYIzB7/dnyOv1jgGAYRj/xBuZMYalpSUAgNfrHSNFUTKSJMGyLHz58sVlve0pFAqwLAuSJEFRlAwBQDAYzDDGMDk56bZfQxhjePfuHYBVZ2BtoAkEAveICMvLy5ibm3NRsTE/fvzA4uIiiAiBQOAesBZAUZSpUCj0lTGG8fHxegFx0JiYmIBt2wiFQl+dQqQ+wciyfJeIMD8/j8+fP7tnuQWapqFQKGDtyrl+x7oeQFGUTCQSyThH4SB9IjHGkEwmYds2IpFIZn2Ls2GGlGV5RBRF/Pz5E0+ePNl/001gjOHp06cwDAOiKEKW5ZH12zcESCQSpWg0OsJxHPL5PN6+fbu/tpvw/v17TE1NgeM4RKPRP6qnP6b4oaGhsVgs9pAxhlevXmF6enr/bH9jenoaL1++dDqCh5tVTtsWHESECxcuoL+/f09lf+fjx4949uwZbNtuWHA0VTEBQCwWw82bN/d8cjNNE8+fP8enT5+2bWeAHZZ8kiTh8uXLCIfDe3IPaXZ2FqqqwmlD/7rkc1hfsxIRurq6MDg4uGt3sXVdx8TEBAqFApw2dNdqVoffi24iQmtrK/r6+tDd3Q1BEHYkbZomZmZm8OHDBywuLtbHxD0putez1VKDlpYWtLe3o729HbIsw+v1rs6sRLAsC79+/YKu6/j27Rs0TcP379/3d6nBJkEaLvZwvndYv9DD1cUem+Hmcpv/AX2WID4+EBDfAAAAAElFTkSuQmCC')")
                    .append("}");
            // Changes to these ::after properties affect only older builds; the 6.7 variant
            // carries its own copy.
            stylesheetBuilder
                    .append(ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-content-template-large:after {")
                    .append("font-size: 30px;")
                    .append("font-family: 'Material Icons';")
                    .append("content: '").append(icon).append("';")
                    .append("margin-left: 9px;")
                    .append("position: relative;")
                    .append("top: 4px;")
                    .append("color: #7b7b7b;")
                    .append("font-feature-settings: 'liga';")
                    .append("}");
        });
        return stylesheetBuilder.toString();
    }

    /**
     * Space blueprint rules for builds below CONFLUENCE_6_7_BUILD_NUMBER. The selectors and
     * ::after values (30px, #707070, 9px left, -4px bottom) match the 6.7 space variant, and each
     * entry again produces a background rule and an ::after rule.
     */
    private String enrichSpaceBlueprintIcons(Map<Long, String> spaceBlueprintIcons) {
        StringBuilder stylesheetBuilder = new StringBuilder();
        spaceBlueprintIcons.forEach((templateId, icon) -> {
            stylesheetBuilder
                    .append(SPACE_BLUEPRINT_ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-blank-space-large {")
                    .append("background-image: ")
                    .append("url('data:image/png;base64,")
                    .append("iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAACVWlUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2tldCBlbmQ9InIiPz40juBGAAABg2lDQ1BzUkdCIElFQzYxOTY2LTIuMQAAKJF1kc0rRFEYh5+5Q74jLCwsJg0rNCixUWbSUJOmMcrXZuaaDzV33O69kyZbZTtFiY2vBX8BW2WtFJGSjY01sUHXe83USJzTed+n3znv2zm/A0o0o2pmhQ+0rGVEgn7PzOycp+oRhWZq6KU3ppr6aDgc4t/xdoPLyVc9Tq//z/056hYTpgquauERVTcs4XHh0IqlO7wp3KqmY4vCx8LdhlxQ+NrR40V+cjhV5A+HjWgkAEqTsCf1g+M/WE0bmrC8HK+Wyaml+zgvqU9kp6ckd8hqxyRCED8eJhgjwCB9DEscpId+cahPvPu73vddP8my1KoSdfIYLJEijUW3qDnpnpCcFD0hM0Pe8f+3r2ZyoL/Yvd4PlQ+2/dIJVRvwWbDt933b/jwA9z2cZcv1y3sw9Cp6oax5d6FxDU7Oy1p8C07Xoe1Ojxmxb8ktS0km4fkIGmah5RJq54uelfY5vIXoqnzVBWzvQJecb1z4AnsaZ++d99dJAAAACXBIWXMAAAsTAAALEwEAmpwYAAAGM0lEQVRogdWaX2vTbhiG799DCCW2tSEusu6PTFZqiz1wE5EJMmedglYNYzvzwBP9Cn4Ev4KeeLCzjhKxCjrrFMEh4uZBpbV0ONyfDDNDZ1tLCOHld7ClbLp1HW7LvKCMLel23U3a5cn9/oddQFXVeLVaHa7VavFyuSxWKhXRNE3Ytg0A4DgOHo8HPp+v5Pf7S4IgZLxe75iiKJm//dv//YV078rKyn1N0+KGYQAAiGjDw4ExVv/qPABAkiQEg8FMIBC4pyjK1L4EUFU1ruv6g2KxeJwxBiKCx+PB0aNHEQwGcezYMciyjEOHDoHneTDGYFkWqtUqdF3HwsICFhYWsLy8DNM04fyOUCj0VZbluzs9Kk0HSKfToq7ryXw+H2eMged5tLW14cyZM+ju7obH49nRC1Gr1TAzM4PJyUksLS3Vg0QikYwsyyOJRKK0awFSqdRwLpdLlkolcByHcDiMgYEByLK8I+mt0DQN4+PjmJ2dBWMMoigiGo2ODA0NjW333G0DjI6OPshms3ds24YoilAUBV1dXbsivh7GGAqFAl68eAHDMMBxHGKx2MNbt27dbfS8hgEePXr0MpvNxokIp06dwpUrV3Z8quwUy7Lw+PFjZLNZAEAsFsvcvn370lb7bxnAkec4DlevXsXp06f3QHdr3rx5g9evX4Mx1jAEbfbDtdMmznEcEonEvssDQH9/P27cuAEiQjabjY+Ojj7YbL8/AqRSqeFsNnuHiHDp0iX09PTsve0W9PT04OLFi06IO6lUavj3fTYESKfTYi6XS9q2jd7eXpw9e3b/bLfg/PnziEQisG0buVwumU6nxfXbNwTQdT1ZKpUgSRKuXbu24b+pm1y/fh2HDx9GqVSCruvJ9dvqhqqqxvP5fJzjOIyMjBwYeQAQBAGDg4MgIuTz+biqqnFnW91S1/UHjDGEw2EEg0F3TBtw8uRJdHR0gDEGXdfrb2gCVi/MisXicY7jMDAw4J5lA4iofhSKxeJxVVV7gbUAKysr9xljaGtrw5EjR9w1bUBnZydaWlrAGMPKysp9YC2ApmlxADh37tyBOvc3o6+vD0RUdyZVVeOGYYDneYTDYbf9tuXEiRPgeR6GYUBV1ThVq9VhAGhtbT3wrz6w+okkSRIAoFqtDlO5XI4TETo7O11Wa55gMAgiQq1Wi1OtVhMBoKOjw22vpnEClMtlkSqVikhEuzac7AeyLIOIUKlURDJNE0QEn8/ntlfT+P1+AIBpmiDLsuDMuP8KgiCAiGDbNoiIwHEcLMty26tpeJ6HbdurNwI4jgNjDLVazW2vprEsC0QEnudBzoxbLpdd1mqeSqUCxhg8Hg/I5/OV1q7w3PZqGl3XwRiDz+crkd/vLzHGoGma215NMz8/DwAQBKFEgiBk/rUAc3NzYIzB7/dnyOv1jgGAYRj/xBuZMYalpSUAgNfrHSNFUTKSJMGyLHz58sVlve0pFAqwLAuSJEFRlAwBQDAYzDDGMDk56bZfQxhjePfuHYBVZ2BtoAkEAveICMvLy5ibm3NRsTE/fvzA4uIiiAiBQOAesBZAUZSpUCj0lTGG8fHxegFx0JiYmIBt2wiFQl+dQqQ+wciyfJeIMD8/j8+fP7tnuQWapqFQKGDtyrl+x7oeQFGUTCQSyThH4SB9IjHGkEwmYds2IpFIZn2Ls2GGlGV5RBRF/Pz5E0+ePNl/001gjOHp06cwDAOiKEKW5ZH12zcESCQSpWg0OsJxHPL5PN6+fbu/tpvw/v17TE1NgeM4RKPRP6qnP6b4oaGhsVgs9pAxhlevXmF6enr/bH9jenoaL1++dDqCh5tVTtsWHESECxcuoL+/f09lf+fjx4949uwZbNtuWHA0VTEBQCwWw82bN/d8cjNNE8+fP8enT5+2bWeAHZZ8kiTh8uXLCIfDe3IPaXZ2FqqqwmlD/7rkc1hfsxIRurq6MDg4uGt3sXVdx8TEBAqFApw2dNdqVoffi24iQmtrK/r6+tDd3Q1BEHYkbZomZmZm8OHDBywuLtbHxD0putez1VKDlpYWtLe3o729HbIsw+v1rs6sRLAsC79+/YKu6/j27Rs0TcP379/3d6nBJkEaLvZwvndYv9DD1cUem+Hmcpv/AX2WID4+EBDfAAAAAElFTkSuQmCC')")
                    .append("}");
            // As in the other generators, the map key is used as given inside the quoted attribute
            // value, and the icon text is used as given inside the quoted content value.
            stylesheetBuilder
                    .append(SPACE_BLUEPRINT_ROOT_CSS_SELECTOR).append(templateId)
                    .append("'] span.template-preview.icon-blank-space-large:after {")
                    .append("font-size: 30px;")
                    .append("font-family: 'Material Icons';")
                    .append("content: '").append(icon).append("';")
                    .append("position: relative;")
                    .append("left: 9px;")
                    .append("bottom: -4px;")
                    .append("color: #707070;")
                    .append("font-feature-settings: 'liga';")
                    .append("}");
        });
        // The returned fragment is appended after the blueprint rules in buildStylesheet, so these
        // rules come last in the generated CSS.
        return stylesheetBuilder.toString();
    }

}
