/*
 * Parses the text of a JDBC CLOB into a Jackson tree with one shared default ObjectMapper,
 * returning null for a null CLOB.
 */
package io.taltenor.common.util.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Reader;
import java.sql.Clob;

import org.springframework.core.convert.converter.Converter;

public class ClobToJsonNodeConverter implements Converter<Clob, JsonNode> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

	@Override
	public JsonNode convert(Clob clob) {
	    if (clob == null) {
	        return null;
	    }
		// Reads the character stream, so text outside ASCII arrives unchanged.
		try (Reader reader = clob.getCharacterStream()) {
			return MAPPER.readTree(reader);
		} catch (Exception e) {
			// The reader has already been closed by try-with-resources here; any failure,
			// including an SQLException from opening the stream, is rethrown as
			// IllegalStateException.
			throw new IllegalStateException("Exception while transforming CLOB text to JsonNode.", e);
		}
	}
}
