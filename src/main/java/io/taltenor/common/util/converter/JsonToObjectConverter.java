/*
 * Deserializes JSON, given as a String or a byte array, into an arbitrary target type with Jackson
 * inside Spring's conversion service. getConvertibleTypes advertises both sources against Object,
 * matches narrows which targets are accepted, and convert builds a Jackson type from the target's
 * full generic type. The static factory wraps a fresh instance as a plain Converter fixed to one
 * target type.
 */
package io.taltenor.common.util.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.lang.Nullable;

@Slf4j
public class JsonToObjectConverter implements ConditionalGenericConverter {
	/**
	 * The returned lambda works out the source descriptor from each value, but matches looks only
	 * at the target, so a target it refuses fails on every call with IllegalStateException.
	 */
	public static <S, T>Converter<S, T> to(TypeDescriptor targetTypeDescriptor) {
		JsonToObjectConverter converter = new JsonToObjectConverter();
		return source -> {
			TypeDescriptor sourceTypeDescriptor = TypeDescriptor.forObject(source);
			if(converter.matches(sourceTypeDescriptor, targetTypeDescriptor)) {
				return (T) converter.convert(source, sourceTypeDescriptor, targetTypeDescriptor);
			}
			
			throw new IllegalStateException("Source value type not supported by converter: " + sourceTypeDescriptor);
		};
	}

	private final ObjectMapper mapper;

	public JsonToObjectConverter() {
		this(Jackson2ObjectMapperBuilder.json().build());
	}

	public JsonToObjectConverter(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public Set<ConvertiblePair> getConvertibleTypes() {
		// byte[] is obtained as a TypeDescriptor array of byte; both pairs target Object, leaving
		// matches to decide which targets are really accepted.
		return Set.of(new ConvertiblePair(TypeDescriptor.array(TypeDescriptor.valueOf(byte.class)).getType(), Object.class),
				new ConvertiblePair(TypeDescriptor.valueOf(String.class).getType(), Object.class));
	}

	/**
	 * Primitives are refused. Arrays, collections and maps are always accepted. Any other target
	 * is accepted only if its package starts with io.taltenor, which leaves types such as String
	 * or Integer to other converters.
	 */
	@Override
	public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
		if(targetType.isPrimitive()) {
			return false;
		}
		
		if(targetType.isArray() || targetType.isCollection()) {
			return true;
		}
		
		if(targetType.isMap()) {
			return true;
		}
		
		return targetType.getType().getPackageName().startsWith("io.taltenor");
	}

	@Override
	@Nullable
	public Object convert(@Nullable Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
		log.trace("Attempting to convert from source type {} to declared type {}\nvalue actual type: {}\nvalue to convert: {}",
				sourceType, targetType, source == null ? null : source.getClass(), source);
		
		if(source == null) {
			return null;
		}
		
		// Using the resolvable type rather than the raw class keeps generics: a target of
		// List<UUID> yields a Jackson collection type of UUID, so elements are not left as untyped
		// values.
		JavaType jacksonTargetType = TypeFactory.defaultInstance().constructType(targetType.getResolvableType().getType());
		
		try {
			if(source instanceof String) {
				return mapper.readValue((String)source, jacksonTargetType);
			}
			// Any source that is not a String is cast to byte[], matching the two advertised
			// source types.
			String asString = new String((byte[])source);
			// A payload sent as a JSON string literal is unwrapped: the text "[1,2]" in quotes
			// loses the outer quotes, and each \" becomes ", giving [1,2].
			if(asString.charAt(0) == '"' && asString.charAt(asString.length() - 1) == '"') {
				asString = asString.substring(1, asString.length() - 1);
				asString = asString.replaceAll("\\\\\"", "\"");
			}
			return mapper.readValue(asString, jacksonTargetType);
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to convert " + source.getClass() + " to " + targetType, e);
		}
	}

	@NotNull
	private static final List<UUID> target = null;
}
