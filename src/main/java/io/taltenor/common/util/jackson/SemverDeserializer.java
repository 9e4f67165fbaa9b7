package io.taltenor.common.util.jackson;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.vdurmont.semver4j.Semver;

import io.taltenor.common.util.converter.SemverConverter;

/**
 * Reads a version text into a {@link Semver} the way {@link SemverConverter} does: blank gives null.
 */
public class SemverDeserializer extends StdDeserializer<Semver> {
	private static final SemverConverter CONVERTER = new SemverConverter();

	public SemverDeserializer() {
		super(Semver.class);
	}

	@Override
	public Semver deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		return CONVERTER.convert(p.getValueAsString());
	}
}
