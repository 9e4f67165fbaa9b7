/*
 * Mustache lambda that renders its section and writes only the first Content-Type value found in
 * that text, or writes nothing when none matches.
 */
package io.taltenor.common.util.docs;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.restdocs.mustache.Mustache;
import org.springframework.restdocs.mustache.Template;

public class GetContentType implements Mustache.Lambda {

	/**
	 * The lazy group stops at the first closing brace, so {name=Content-Type,
	 * value=application/json} yields application/json.
	 */
	public static final Pattern cType = Pattern.compile("\\{name=Content-Type, value=(.*?)\\}");
	@Override
	public void execute(Template.Fragment fragment, Writer out) throws IOException {
		String text = fragment.execute();
		Matcher matcher = cType.matcher(text);

		if ( matcher.find() ) {
			out.write(matcher.group(1));
		}
		
	}

}
