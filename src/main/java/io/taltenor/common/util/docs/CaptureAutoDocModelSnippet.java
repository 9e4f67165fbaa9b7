package io.taltenor.common.util.docs;

import java.io.IOException;
import java.util.Map;

import org.springframework.restdocs.operation.Operation;
import org.springframework.restdocs.snippet.Snippet;
import org.springframework.restdocs.templates.Template;
import org.springframework.restdocs.templates.TemplateEngine;

/**
 * Replaces the template engine attribute with a wrapper, so every template rendered after this
 * snippet records its model in the attributes under the template name.
 */
public class CaptureAutoDocModelSnippet implements Snippet {
	public void document(Operation operation) throws IOException {

		operation.getAttributes()
			.compute(
					TemplateEngine.class.getName()
					,(k, v) -> {
						return new TemplateEngine() {
							
							@Override
							public Template compileTemplate(String name) throws IOException {
								// v is the engine registered before this snippet ran, and all
								// compiling is delegated to it.
								TemplateEngine te = (TemplateEngine)v;
								final Template template = te.compileTemplate(name);
								return new Template() {
									
									@Override
									public String render(Map<String, Object> model) {
										// This is a Map shared by all templates.  It will contain the applicable template associated model at the time of the
										// render call.
										operation.getAttributes().put(name, model);
										return template.render(model);
									}
								};
							}
						};
					}
			);
	}

}
