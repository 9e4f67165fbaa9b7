/*
 * Checks that UUIDs convert to 16 bytes, most significant byte first, and back again, and that the
 * CLOB converter keeps line breaks.
 */
package io.taltenor.common.util.converter;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

class UuidConverterTest {

    @Test
    void uuidSurvivesBytesRoundTripInBigEndianOrder() {
        // Each byte of this UUID equals its position, 1 to 16, so byte order shows directly in the
        // first and last bytes.
        UUID id = UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10");
        byte[] bytes = new UuidToBytesConverter().convert(id);
        assertThat(bytes).startsWith((byte) 1, (byte) 2).endsWith((byte) 15, (byte) 16).hasSize(16);
        assertThat(BytesToUuidConverter.toUUID(bytes)).isEqualTo(id);
    }

    @Test
    void clobTextKeepsItsLineBreaks() throws Exception {
        assertThat(new ClobToStringConverter().convert(new SerialClob("first line\nsecond line".toCharArray())))
                .isEqualTo("first line\nsecond line");
    }
}
