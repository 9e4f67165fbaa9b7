package io.taltenor.common.util.jackson;

import java.io.IOException;
import java.util.function.Supplier;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;

/**
 * Reads a {@code Supplier<T>} property: the JSON value is read as {@code T} and handed back by the
 * supplier. An explicit JSON null gives a supplier of null, so a caller can tell it from an absent
 * property, which leaves the field null.
 */
public class SupplierDeserializer extends JsonDeserializer<Supplier<?>> implements ContextualDeserializer {
	private final JavaType valueType;

	public SupplierDeserializer() {
		this(null);
	}

	private SupplierDeserializer(JavaType valueType) {
		this.valueType = valueType;
	}

	@Override
	public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
		JavaType type = property != null ? property.getType() : ctxt.getContextualType();
		JavaType contained = type == null ? null : type.containedType(0);
		return new SupplierDeserializer(contained != null ? contained : ctxt.constructType(Object.class));
	}

	@Override
	public Supplier<?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		Object value = ctxt.readValue(p, valueType != null ? valueType : ctxt.constructType(Object.class));
		return () -> value;
	}

	@Override
	public Supplier<?> getNullValue(DeserializationContext ctxt) {
		return () -> null;
	}
}
