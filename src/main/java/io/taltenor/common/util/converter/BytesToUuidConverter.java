/*
 * Builds a UUID from a byte array read big-endian: bytes 0 to 7 form the most significant half and
 * bytes 8 to 15 the least, so at least 16 bytes are needed and any extras are ignored.
 */
package io.taltenor.common.util.converter;

import java.util.UUID;

import org.springframework.core.convert.converter.Converter;

public class BytesToUuidConverter implements Converter<byte[], UUID> {
	public static final BytesToUuidConverter INSTANCE = new BytesToUuidConverter();

	public static final UUID toUUID(byte[] bytes) {
		return INSTANCE.convert(bytes);
	}	
	
	@Override
	public UUID convert(byte[] bytes) {
		long mostSigBits = 0;
		for (int i = 0; i < 8; i++) {
			// Masking with 0xff stops a negative byte such as -1 from sign-extending, so it
			// contributes 255.
			mostSigBits = (mostSigBits << 8) | (bytes[i] & 0xff);
		}
		long leastSigBits = 0;
		for (int i = 8; i < 16; i++) {
			leastSigBits = (leastSigBits << 8) | (bytes[i] & 0xff);
		}
		return new UUID(mostSigBits, leastSigBits);
	}
	
}
