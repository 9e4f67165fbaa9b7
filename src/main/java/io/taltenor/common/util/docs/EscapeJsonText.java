/*
 * Mustache lambda that renders the enclosed template section, then writes that text JSON-escaped
 * so it can sit inside a JSON string literal.
 */
package io.taltenor.common.util.docs;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.restdocs.mustache.Mustache;
import org.springframework.restdocs.mustache.Template;

public class EscapeJsonText implements Mustache.Lambda {

	@Override
	public void execute(Template.Fragment fragment, Writer out) throws IOException {
		out.write(StringEscapeUtils.escapeJson(fragment.execute()));	
	}
	
}
