/*
 * Spring component that parses version strings into semver4j Semver objects; null, empty or
 * whitespace-only input gives null, and all other text is handed to the Semver constructor.
 */
package io.taltenor.common.util.converter;

import com.vdurmont.semver4j.Semver;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class SemverConverter implements Converter<String, Semver> {
	@Override
	public Semver convert(@Nullable String version) {
		if(StringUtils.isBlank(version)) {
			return null;
		}
		
		return new Semver(version);
	}
}
