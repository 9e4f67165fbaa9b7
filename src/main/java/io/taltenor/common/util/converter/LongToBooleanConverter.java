/*
 * Maps a Long to a Boolean: null stays null, 0 is false, and any other value, including negatives,
 * is true.
 */
package io.taltenor.common.util.converter;

import org.springframework.core.convert.converter.Converter;

public class LongToBooleanConverter implements Converter<Long, Boolean> {

	@Override
	public Boolean convert(Long num) {
		if(num == null) {
			return null;
		}
		
		return num != 0;
	}

}
