/*
 * Jackson serializer that writes a Semver as a JSON string of its version text; SemverDeserializer
 * reads it back.
 */
package io.taltenor.common.util.jackson;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.vdurmont.semver4j.Semver;

/**
 * Writes a {@link Semver} as its version text.
 */
public class SemverSerializer extends StdSerializer<Semver> {

	public SemverSerializer() {
		// Tells Jackson that the handled type is Semver.
		super(Semver.class);
	}

	@Override
	public void serialize(Semver value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeString(value.getValue());
	}
}
