// Stand-in for Confluence's PageTemplate: id, title, description and content.
package com.atlassian.confluence.pages.templates;

/**
 * Holds a template's id, title, description and content, fixed at construction.
 */
public class PageTemplate {
    private final long id;
    private final String title;
    private final String description;
    private final String content;

    public PageTemplate(long id, String title, String description, String content) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }
}
