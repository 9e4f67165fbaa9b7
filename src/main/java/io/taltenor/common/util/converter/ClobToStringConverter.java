package io.taltenor.common.util.converter;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;

import org.springframework.core.convert.converter.Converter;

public class ClobToStringConverter implements Converter<Clob, String> {

	/**
	 * readLine drops line terminators, so the lines are joined with no separator: "a\nb" becomes
	 * "ab".
	 */
	@Override
	public String convert(Clob clob) {
		StringBuilder text = new StringBuilder();
		try (BufferedReader in = new BufferedReader(clob.getCharacterStream())) {
			String line = null;
			while ((line = in.readLine()) != null) {
				text.append(line);
			}
		} catch (IOException | SQLException e) {
			throw new IllegalStateException("Failed to convert from CLOB to String.  See caused by.", e);
		}
		
		return text.toString();
	}

}
