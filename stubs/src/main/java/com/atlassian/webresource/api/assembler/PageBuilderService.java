// Stand-in for Confluence's PageBuilderService: records the web resource contexts required during
// the current request, so the page can list them.
package com.atlassian.webresource.api.assembler;

import java.util.LinkedHashSet;
import java.util.Set;

public class PageBuilderService {
    private final ThreadLocal<Set<String>> requiredContexts = ThreadLocal.withInitial(LinkedHashSet::new);

    public WebResourceAssembler assembler() {
        return new WebResourceAssembler();
    }

    /** The contexts required so far in the current request, in the order first required. */
    public Set<String> getRequiredContexts() {
        return requiredContexts.get();
    }

    /** Forgets the current request's contexts once it has ended. */
    public void clear() {
        requiredContexts.remove();
    }

    public class WebResourceAssembler {
        public RequiredResources resources() {
            return new RequiredResources();
        }
    }

    public class RequiredResources {
        public RequiredResources requireContext(String context) {
            requiredContexts.get().add(context);
            return this;
        }
    }
}
