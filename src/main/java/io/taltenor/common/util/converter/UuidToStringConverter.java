/*
 * Renders a UUID as its 32 lowercase hex digits with the hyphens removed, the compact form
 * StringToUuidConverter accepts.
 */
package io.taltenor.common.util.converter;

import java.util.UUID;

import org.springframework.core.convert.converter.Converter;

public class UuidToStringConverter implements Converter<UUID, String> {
	@Override
	public String convert(UUID id) {
		return id.toString().replace("-", "");
	}
}
