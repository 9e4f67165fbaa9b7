package io.taltenor.common.util.converter;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;

import org.springframework.core.convert.converter.Converter;

public class ClobToStringConverter implements Converter<Clob, String> {

	/**
	 * The text is read in chunks, so line breaks are kept as they are: "a\nb" stays "a\nb".
	 */
	@Override
	public String convert(Clob clob) {
		StringBuilder text = new StringBuilder();
		try (BufferedReader in = new BufferedReader(clob.getCharacterStream())) {
			char[] chunk = new char[4096];
			int read;
			while ((read = in.read(chunk)) != -1) {
				text.append(chunk, 0, read);
			}
		} catch (IOException | SQLException e) {
			throw new IllegalStateException("Failed to convert from CLOB to String.  See caused by.", e);
		}
		
		return text.toString();
	}

}
