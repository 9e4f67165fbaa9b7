/*
 * Parses a JSON string into a Jackson tree with a plain ObjectMapper created per instance, so
 * Spring builder settings are not applied.
 */
package io.taltenor.common.util.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.core.convert.converter.Converter;

public class StringToJsonNodeConverter implements Converter<String, JsonNode> {
	private final ObjectMapper mapper;

	public StringToJsonNodeConverter() {
		this.mapper = new ObjectMapper();
	}

	@Override
	public JsonNode convert(String json) {
		try {
			return mapper.readTree(json);
		} catch (IOException e) {
			// Jackson parse errors are IOExceptions and surface as IllegalArgumentException with
			// the cause kept.
			throw new IllegalArgumentException("Failed to convert String to JsonNode.", e);
		}
	}
}
