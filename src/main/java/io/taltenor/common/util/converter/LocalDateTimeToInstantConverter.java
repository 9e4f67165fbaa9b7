/*
 * Converts a LocalDateTime to an Instant by reading it as UTC wall-clock time, so 10:00 becomes
 * 10:00Z whatever the JVM zone; null stays null.
 */
package io.taltenor.common.util.converter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.springframework.core.convert.converter.Converter;

public class LocalDateTimeToInstantConverter implements Converter<LocalDateTime, Instant> {
	
	@Override
	public Instant convert(LocalDateTime source) {
		return null == source ? null : source.toInstant(ZoneOffset.UTC);
	}
	
}
