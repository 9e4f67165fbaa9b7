package io.taltenor.common.util.converter;

import com.google.common.collect.Range;

import io.taltenor.common.util.RangeUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import lombok.NonNull;

import org.springframework.core.ResolvableType;
import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.core.convert.converter.ConverterRegistry;

/**
 * Converts a String expression into a Guava {@link Range} of the declared element type.
 * Supported forms are formal ranges such as {@code [a--b)} or {@code (a..b]}, comparisons
 * {@code <a}, {@code <=a}, {@code >a}, {@code >=a}, and fixed values {@code a}, {@code =a} or {@code !a}.
 */
public class RangeConverter implements ConditionalGenericConverter {

	/**
	 * Both delimiters are two characters long, and the right endpoint's offset relies on that
	 * (+2).
	 */
	private static final Set<String> FORMAL_RANGE_DELIMITERS = Set.of("--", "..");
	private final TypeDescriptor stringTypeDescriptor = TypeDescriptor.valueOf(String.class);

	private final ConversionService conversionService;

	public RangeConverter(ConverterRegistry converterRegistry) {
		// The registry must also implement ConversionService, otherwise this cast throws
		// ClassCastException.
		this((ConversionService) converterRegistry);
	}

	public RangeConverter(ConversionService conversionService) {
		this.conversionService = conversionService;
	}

	/**
	 * Return the source and target types that this converter can convert between.
	 * Each entry is a convertible source-to-target type pair.
	 */
	@Override
	public Set<ConvertiblePair> getConvertibleTypes() {
		return Set.of(new ConvertiblePair(String.class, Range.class));
	}

	/**
	 * Should the conversion service attempt to convert the {@code stringType} to
	 * the {@code rangeType}?
	 * 
	 * @param rangeType the type descriptor of the field being converted to
	 * @return {@code true} if conversion should be attempted, {@code false}
	 *         otherwise
	 */
	@Override
	public boolean matches(@NonNull TypeDescriptor stringType, @NonNull TypeDescriptor rangeType) {
		//get element from rangeType... the range specified for the value
		 ResolvableType rangeElementType = rangeType.getResolvableType().as(Range.class).getGeneric(new int[] {0});

		// Conversion is offered only if the Range's element type can be converted from String. The
		// field annotations are passed along so annotation-driven formatting still applies to each
		// endpoint.
		return conversionService.canConvert(
								stringTypeDescriptor, 
								//i.e Integer
								new TypeDescriptor(rangeElementType, null, rangeType.getAnnotations()));
	}

	/**
	 * Convert the specified {@code source} to a Range of the element type of {@code rangeType}.
	 * 
	 * @param source the source object to convert (may be {@code null})
	 * @return the converted object, which must be an instance of {@code rangeType}
	 *         (potentially {@code null})
	 * @throws IllegalArgumentException when the value can not be parsed or converted
	 */
	@Override
	public Object convert(Object source, @NonNull TypeDescriptor stringType, @NonNull TypeDescriptor rangeType) {
		if (source == null) {
			return null;
		}

		// The element type is the Range's first generic, for example Integer for Range<Integer>.
		String rawValue = source.toString();
		 //get element from rangeType... the range specified for the value
		 ResolvableType rangeElementType = rangeType.getResolvableType().as(Range.class).getGeneric(new int[] {0});

		return parseExpressionType(rawValue, new TypeDescriptor(rangeElementType, null, rangeType.getAnnotations()));
	}

	private <C extends Comparable<C>> Range<C> parseExpressionType(String rawValue,
			TypeDescriptor elementTypeDescriptor) {
		// Blank input is rejected. The literal "null", in any case, yields a null Range and not an
		// unbounded one.
		String raw = rawValue.trim();
		if (raw.length() == 0) {
			throw new IllegalArgumentException("Invalid, empty value.");
		}
		
		if("null".equalsIgnoreCase(raw)) {
			return null;
		}

		// URL-decode values containing an encoded '<=' or '>='
		if(raw.toUpperCase().contains("%3C=") || raw.toUpperCase().contains("%3E=")) {
			// The whole string is decoded, so other percent escapes and '+' are decoded too.
			raw = URLDecoder.decode(raw, StandardCharsets.UTF_8);
		}

		// a formal range is defined as:
		// a starting '[' or '(' followed by a '--' or '..' delimiter followed by a ']' or ')'
		// complexity around using '-' because of negative range value being used
		char first = raw.charAt(0);
		char last = raw.charAt(raw.length() - 1);
		boolean isFormalRange = (first == '[' || first == '(') 
				&& (last == ']' || last == ')')
				&& FORMAL_RANGE_DELIMITERS.stream().anyMatch(rawValue::contains);
		// if formal range syntax
		if (isFormalRange) {
			String delimiter = FORMAL_RANGE_DELIMITERS.stream().filter(rawValue::contains).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Failed to parse formal range."));

			// The first occurrence is used, so negative endpoints still split correctly:
			// "[-5---1]" gives left "[-5" and right "-1]".
			int rangeDelimiterIndex = raw.indexOf(delimiter);

			String left = raw.substring(0, rangeDelimiterIndex);
			String right = raw.substring(rangeDelimiterIndex + 2);
			// A second delimiter is rejected, for example "[1--2--3]".
			if (right.contains(delimiter)) {
				throw new IllegalArgumentException(
						"Invalid value.  Too many '" + delimiter + "' range delimiters found.");
			}

			// Bracket inclusivity is read before the brackets are stripped. Endpoints are trimmed,
			// so "[ 1 -- 5 ]" works. An empty endpoint converts to null and means unbounded.
			boolean leftInclusive = left.charAt(0) == '[';
			boolean rightInclusive = right.charAt(right.length() - 1) == ']';
			left = left.substring(1).trim();
			right = right.substring(0, right.length() - 1).trim();

			C leftElement = convert(left, elementTypeDescriptor);
			C rightElement = convert(right, elementTypeDescriptor);

			// "[--]" gives every value.
			if (leftElement == null && rightElement == null) {
				return Range.all();
			}

			// if only one endpoint is given, the range is unbounded on the other side
			if (leftElement == null ^ rightElement == null) {
				if (leftElement != null) {
					return leftInclusive ? Range.atLeast(leftElement) : Range.greaterThan(leftElement);
				}
				return rightInclusive ? Range.atMost(rightElement) : Range.lessThan(rightElement);
			}

			// if right is smaller than left, swap them, each with its own bracket
			if (leftElement.compareTo(rightElement) > 0) {
				C tmp = leftElement;
				leftElement = rightElement;
				rightElement = tmp;
				boolean tmpInclusive = leftInclusive;
				leftInclusive = rightInclusive;
				rightInclusive = tmpInclusive;
			}

			// if elements are equal
			if (leftElement.compareTo(rightElement) == 0) {
				// if both bounds are inclusive, return a singular valued range
				if (leftInclusive && rightInclusive) {
					return Range.singleton(leftElement);
				}
				// if not both are inclusive, just create an impossible to meet range
				else if (leftInclusive ^ rightInclusive) {
					return RangeUtil.createEmptyRange(leftElement);
				} 
				// disallow both bounds being exclusive
				else {
					throw new IllegalArgumentException(
							"Invalid Range.  A singular value range can not be exclusive on both the lower and upper bound.");
				}
			}
			// left is less than right
			else if (leftInclusive) {
				return rightInclusive ? Range.closed(leftElement, rightElement) // both inclusive
						: Range.closedOpen(leftElement, rightElement); // left inclusive, right exclusive, i.e. [left,
																		// right)
			} else {
				return rightInclusive ? Range.openClosed(leftElement, rightElement) // left exclusive, right inclusive,
																					// i.e. (left, right]
						: Range.open(leftElement, rightElement); // both exclusive
			}
		}
		
		// a field annotated Formal only accepts the formal range syntax
		if(Arrays.stream(elementTypeDescriptor.getAnnotations()).anyMatch(annotation -> annotation.annotationType().equals(Formal.class))) {
			throw new IllegalArgumentException(
					"Field declared Formal but did not conform to formal Range pattern. Formal Ranges are of the format [<lowerEndpoint>--<upperEndpoint>] for an inclusive Range or (<lowerEndpoint>--<upperEndpoint>) for an exclusive Range. For example [0--10) is the range of numbers from 0 to 9.");
		}

		// without a leading '<' or '>', treat the value as an equality (or '!' inequality)
		boolean isFixedValue = first != '<' && first != '>';
		if (isFixedValue) {
			boolean isNot = raw.startsWith("!");
			if (isNot) {
				raw = raw.substring(1).trim();
			}

			// handle = prefix
			if (raw.startsWith("=")) {
				raw = raw.substring(1).trim();
			}

			// still value?
			if (raw.isEmpty()) {
				throw new IllegalArgumentException(
						"Invalid value.  Missing value after " + (isNot ? "!=" : "=") + " indicator.");
			}

			// A null here can only come from blank input, and the isEmpty check above has already
			// ruled that out.
			C elementValue = convert(raw, elementTypeDescriptor);
			if (elementValue == null) {
				throw new IllegalArgumentException("Unknown exception occurred. Value is null after conversion.");
			}

			return isNot ? RangeUtil.createRangeNotEqualTo(elementValue) : Range.singleton(elementValue);
		}

		// "<=10" gives atMost(10), "<10" gives lessThan(10), ">=5" gives atLeast(5), and ">5"
		// gives greaterThan(5).
		boolean isUpperBound = first == '<';
		raw = raw.substring(1);
		if (raw.isEmpty()) {
			throw new IllegalArgumentException("Invalid value.  Missing value after " + first);
		}

		// <=, >=, >, or <
		boolean isInclusive = raw.charAt(0) == '=';
		if (isInclusive) {
			raw = raw.substring(1).trim();
		}

		if (raw.isEmpty()) {
			throw new IllegalArgumentException("Invalid value.  Missing value after " + first + "=");
		}

		C elementValue = convert(raw, elementTypeDescriptor);
		if (elementValue == null) {
			throw new IllegalArgumentException("Unknown exception occurred. Value is null after conversion.");
		}

		if (isUpperBound) { // <=(isInclusive) or <isNotInclusive)
			return isInclusive ? Range.atMost(elementValue) : Range.lessThan(elementValue);
		} else { // >=(isInclusive) or >isNotInclusive
			return isInclusive ? Range.atLeast(elementValue) : Range.greaterThan(elementValue);
		}
	}

	/**
	 * A blank or null endpoint returns null to mean a missing bound. Conversion failures are
	 * rethrown as IllegalArgumentException.
	 */
	private <C extends Comparable<C>> C convert(String value, TypeDescriptor elementTypeDescriptor) {
		try {
			return value == null || value.isBlank() ? null
					: (C) conversionService.convert(value, stringTypeDescriptor, elementTypeDescriptor);
		} catch (ConversionException ce) {
			throw new IllegalArgumentException(
					"Failed to convert to " + elementTypeDescriptor.getObjectType().getSimpleName() + ".  Check syntax.", ce);
		}
	}

	/**
	 * This allows declaring formal conventional Range syntax for a Comparable Range.
	 *
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Formal {
	}
}
