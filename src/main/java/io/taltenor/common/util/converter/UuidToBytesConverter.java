package io.taltenor.common.util.converter;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.springframework.core.convert.converter.Converter;

/**
 * Writes a UUID as 16 bytes in big-endian order, the high half first: the inverse of
 * {@link BytesToUuidConverter}.
 */
public class UuidToBytesConverter implements Converter<UUID, byte[]> {

	@Override
	public byte[] convert(UUID id) {
		if (id == null) {
			return null;
		}
		return ByteBuffer.allocate(16)
				.putLong(id.getMostSignificantBits())
				.putLong(id.getLeastSignificantBits())
				.array();
	}
}
