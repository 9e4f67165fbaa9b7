package io.taltenor.common.util.docs;

import java.io.IOException;
import java.io.Writer;

import org.springframework.restdocs.mustache.Mustache;
import org.springframework.restdocs.mustache.Template;

/**
 * Mustache lambda reducing a parameter type to String, Number or Boolean.
 */
public class OpenIdParameterType implements Mustache.Lambda {
	@Override
	public void execute(Template.Fragment fragment, Writer out) throws IOException {
		String parameterType = fragment.execute();
		
		// Keep string, number and boolean parameter types as they are.
		// Anything else, such as integer, is written as String.
		if ( parameterType.equalsIgnoreCase("String") || parameterType.equalsIgnoreCase("Number") || parameterType.equalsIgnoreCase("Boolean")) {
			// Written in the case it came in, so "number" stays "number".
			out.write(parameterType);
		} else {
			out.write("String");
		}
	}

}
