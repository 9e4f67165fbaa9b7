/*
 * Parses a byte array as JSON into a Jackson tree, first unwrapping a payload that arrives as a
 * quoted JSON string literal; null bytes give null.
 */
package io.taltenor.common.util.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

public class BytesToJsonNodeConverter implements Converter<byte[], JsonNode> {
	private final ObjectMapper mapper;

	public BytesToJsonNodeConverter() {
		// The no-argument form uses a mapper built by Spring's Jackson builder with its default
		// settings.
		this(Jackson2ObjectMapperBuilder.json().build());
	}

	public BytesToJsonNodeConverter(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public JsonNode convert(byte[] bytes) {
		if(bytes == null) {
			return null;
		}
		
		try {
			String asString = new String(bytes);
			// Example: the text "{\"a\":1}" loses its outer quotes and escaped quotes, becoming
			// {"a":1}; other escape sequences are left untouched, and the length check keeps a
			// lone quote character from being stripped.
			if(asString.length() > 1 && asString.charAt(0) == '"' && asString.charAt(asString.length() - 1) == '"') {
				asString = asString.substring(1, asString.length() - 1);
				asString = asString.replaceAll("\\\\\"", "\"");
			}
			
			return mapper.readTree(asString);
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to convert bytes to JsonNode.", e);
		}
	}
}
