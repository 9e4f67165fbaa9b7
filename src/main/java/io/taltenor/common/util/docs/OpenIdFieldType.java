package io.taltenor.common.util.docs;

import java.io.IOException;
import java.io.Writer;

import org.springframework.restdocs.mustache.Mustache;
import org.springframework.restdocs.mustache.Template;

/**
 * Mustache lambda mapping a Spring REST Docs field type to the type name written in the output.
 */
public class OpenIdFieldType implements Mustache.Lambda {
	@Override
	public void execute(Template.Fragment fragment, Writer out) throws IOException {
		// Upper-cased first, so the comparisons below ignore case.
		String fieldType = fragment.execute().toUpperCase();
		
		// Spring REST docs calls out ARRAY CONTAINS_STRING etc... depending on field type.
		// Return fieldType if it is STRING, NUMBER or OBJECT.  If it starts with ARRAY return OBJECT.  If it is something else,
		// return NULL
		if ( 	fieldType.equals("STRING") || fieldType.equals("NUMBER") || fieldType.equals("OBJECT") ) {
			out.write(fieldType);
		} else {
			if ( fieldType.startsWith("ARRAY")) {
				out.write("OBJECT");
			} else {
				out.write("NULL");
			}
		}
	}

}
