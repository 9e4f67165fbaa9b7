/*
 * Renders one named template against every operation attribute plus four Mustache lambdas, and
 * writes the output to a file named outFileName with extension outFileExt. The template engine
 * comes from the attributes, so if CaptureAutoDocModelSnippet ran earlier for the operation, its
 * recording wrapper does the rendering. The output location is resolved from the operation name
 * and the documentation context.
 */
package io.taltenor.common.util.docs;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.springframework.restdocs.RestDocumentationContext;
import org.springframework.restdocs.operation.Operation;
import org.springframework.restdocs.snippet.RestDocumentationContextPlaceholderResolverFactory;
import org.springframework.restdocs.snippet.Snippet;
import org.springframework.restdocs.snippet.StandardWriterResolver;
import org.springframework.restdocs.templates.TemplateEngine;
import org.springframework.restdocs.templates.TemplateFormat;

public class ReDocSnippet implements Snippet {

	private final String templateName;
	private final String outFileName;
	private final String outFileExt;

	ReDocSnippet(String templateName, String outFileName, String outFileExt) {
		this.templateName = templateName;
		this.outFileName = outFileName;
		this.outFileExt = outFileExt;
	}

	@Override
	public void document(Operation operation) throws IOException {

		try {
			// The resolver needs this context to fill placeholders in the output path.
			RestDocumentationContext context = (RestDocumentationContext)operation.getAttributes().get(RestDocumentationContext.class.getName());
			// This TemplateFormat only supplies the file extension to the resolver; its id returns
			// the same string.
			StandardWriterResolver writerResolver = new StandardWriterResolver(
	                new RestDocumentationContextPlaceholderResolverFactory(),"UTF-8",
	                new TemplateFormat() {

	                    @Override
	                    public String getId() {
	                    	return outFileExt;
	                    	
	                    }

	                    @Override
	                    public String getFileExtension() {
	                    	return outFileExt;
	                    }});
			
			// Adding the lambdas to a copy leaves the operation's attributes unchanged; a template
			// calls each lambda as a section named by its key, such as escapeJsonText.
			Map<String,Object> data = new HashMap<>(operation.getAttributes());
			data.put("getContentType", new GetContentType());
			data.put("escapeJsonText", new EscapeJsonText());
			data.put("openIdFieldType", new OpenIdFieldType());
			data.put("openIdParameterType", new OpenIdParameterType());
			
			// This is the engine stored under the TemplateEngine class name, which the capture
			// snippet may have swapped for its wrapper.
			TemplateEngine te = (TemplateEngine)data.get(TemplateEngine.class.getName());
			// try-with-resources closes the writer even when compiling or rendering throws.
			try (Writer out = writerResolver.resolve(operation.getName(), outFileName, context)) {
				out.append(te.compileTemplate(templateName).render(data));
			}
		}catch(Throwable t) {
			// Rethrown, so the documentation step fails when no snippet file is produced.
			throw new IOException("Failed to write the " + outFileName + " snippet from template " + templateName, t);
		}
		    
	}
}
