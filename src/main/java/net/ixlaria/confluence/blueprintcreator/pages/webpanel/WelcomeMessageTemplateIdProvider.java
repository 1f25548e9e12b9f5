/*
 * Supplies a web panel value by looking up a global page template by its fixed name and rendering
 * the template's id as a string, recomputed on every call.
 */
package net.ixlaria.confluence.blueprintcreator.pages.webpanel;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The id of the global page template that holds the site welcome message; "" when there is none.
 */
@Named
public class WelcomeMessageTemplateIdProvider {
    public static final String WELCOME_MESSAGE_TEMPLATE_NAME = "Default welcome message";

    @ComponentImport
    private final PageTemplateManager pageTemplateManager;

    @Inject
    public WelcomeMessageTemplateIdProvider(PageTemplateManager pageTemplateManager) {
        this.pageTemplateManager = pageTemplateManager;
    }

    public String getItemValue() {
        PageTemplate template = pageTemplateManager.getGlobalPageTemplate(WELCOME_MESSAGE_TEMPLATE_NAME);
        // The empty string, rather than null, stands for no template, so a caller can always print
        // the value. A template with id 900 gives "900".
        return template != null ? String.valueOf(template.getId()) : "";
    }
}
