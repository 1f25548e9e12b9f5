// Stand-in for Confluence's PageTemplateManager: the global page templates, kept in memory.
package com.atlassian.confluence.pages.templates;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageTemplateManager {
    private final Map<Long, PageTemplate> templates = new ConcurrentHashMap<>();

    public void savePageTemplate(PageTemplate template) {
        templates.put(template.getId(), template);
    }

    public PageTemplate getPageTemplate(long id) {
        return templates.get(id);
    }

    /** The global template with the given name (its title), or null. */
    public PageTemplate getGlobalPageTemplate(String name) {
        return templates.values().stream().filter(t -> name.equals(t.getTitle())).findFirst().orElse(null);
    }
}
