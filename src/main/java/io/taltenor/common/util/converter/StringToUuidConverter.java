/*
 * Parses a UUID from either the hyphenated form or the 32-hex-digit form that
 * UuidToStringConverter produces.
 */
package io.taltenor.common.util.converter;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.convert.converter.Converter;

@Slf4j
public class StringToUuidConverter implements Converter<String, UUID> {
	@Override
	public UUID convert(String uuidString) {
		if(uuidString.contains("-")) {
			return UUID.fromString(uuidString);
		}
		
		// Unsigned parsing is needed because a half such as ffffffffffffffff exceeds
		// Long.MAX_VALUE; characters after the 32nd are ignored.
		UUID id = new UUID(Long.parseUnsignedLong(uuidString.substring(0,16), 16), Long.parseUnsignedLong(uuidString.substring(16, 32), 16));
		if(log.isTraceEnabled()) {
			log.trace("converted string {} to uuid {}", uuidString, id);
		}
		
		return id;
	}
}
