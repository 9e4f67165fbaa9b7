package io.taltenor.common.util.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.sql.Clob;

import org.springframework.core.convert.converter.Converter;

public class ClobToJsonNodeConverter implements Converter<Clob, JsonNode> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * A null CLOB gives null. Any failure while reading or parsing becomes an
	 * IllegalStateException that wraps the cause.
	 */
	@Override
	public JsonNode convert(Clob clob) {
	    if (clob == null) {
	        return null;
	    }
		// Reads the ASCII stream and lets the shared plain ObjectMapper detect the encoding.
		try (InputStream inputStream = clob.getAsciiStream()) {
			return MAPPER.readTree(inputStream);
		} catch (Exception e) {
			throw new IllegalStateException("Exception while transforming CLOB text to JsonNode.", e);
		}
	}
}
