package io.taltenor.common.util.view.meta;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ResolvableType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public class MetaDirectiveUtil
{
    /**
     * Holds static methods only, so it is never instantiated.
     */
    private MetaDirectiveUtil() {}


	public static Optional<String> extractRawMetaDirectivesString(ServerHttpRequest request)
	{
		final UriComponents uriComponents = UriComponentsBuilder.fromHttpRequest(request).build();
		final MultiValueMap<String,String> queryParameters = uriComponents.getQueryParams();
		if (queryParameters.containsKey("meta"))
		{
			// Query values are taken from the request URI without decoding, so each one is
			// percent-decoded here. Decoding also turns '+' into a space. Repeated meta parameters
			// are joined with ',' and blank ones, or ones without a value, are dropped. For example,
			// meta=a&meta=&meta=b(1) gives "a,b(1)".
			final String valueString = queryParameters.get("meta").stream()
					.filter(Objects::nonNull)
					.map(p -> URLDecoder.decode(p, StandardCharsets.UTF_8))
					.map(String::trim)
					.filter(p-> !p.isBlank())
					.collect(Collectors.joining(","));
			// Empty is returned when every meta value is blank, so callers never see an empty
			// string.
			return valueString.isBlank() ? Optional.empty() : Optional.of(valueString);
		}
		return Optional.empty();
	}


	/**
	 * Takes a, possibly empty, input string of the form:
	 *
	 * directive1(arg1,arg2,arg3)[:label1],directive2(arg1,arg2),directive3[:label3]
	 *
     * and yields:
	 * [
	 *   MetaDirective:{name directive1 args(arg1,arg2,arg3) label[label1]},
	 *   MetaDirective:{name directive2 args(arg1,arg2) label[null]},
	 *   MetaDirective:{name directive3 args(<<empty list>>) label[label3]}
	 * ]
	 *
	 * The name will always exist.  Arguments are optional. Labels are optional wrapped in the [ ] characters for readability.
	 *
	 * Note that following the "," comma the next directive must appear.  A trailing comma is reported as a warning.
	 *
	 * If the argument list cannot be terminated by ')' then the directive is skipped and an error is recorded.
	 *
	 * @param raw  A string that should be parseable in the syntax defined above
	 * @param requestMessaging  Collects the errors and warnings found while parsing
	 * @return The list of Directives parsed.
	 */
	public static List<MetaDirective.DeclaredMetaDirective> parseMetaQueryParameter(String raw, MetaDirectiveProcessingMessages requestMessaging)
    {
		final List<MetaDirective.DeclaredMetaDirective> results = new ArrayList<>();

		final int max = raw.length();
		int from=0, to=0;
		while (to < max)
		{
			// Names end only at '(', ':' or ','. Spaces inside a name are kept, so "a b" is one
			// name.
			for(; to < max && (raw.charAt(to) != '(' && raw.charAt(to) != ':' && raw.charAt(to) != ','); to++) {}

			String name = raw.substring(from, to).trim();
            if (name.isBlank())
            {
                name = "$" + from;
				requestMessaging.getErrors().add(name, "Missing or invalid (blank) name. Ignoring this directive.");
            }

			from = to; // move markers to where name stops.

			final List<String> arguments = new ArrayList<>();
			if (to < max && raw.charAt(to) == '(')
            {
				while (to < max && raw.charAt(to) != ')')
				{
					to++; // consume '(' or the preceding ','; enter 'arg-space'
					from = to; // mark where the space characters could occur and where the arg begins
					// skip escape sequences such as '\,' so the escaped character does not end the argument
					while (to < max && (raw.charAt(to) != ',' && raw.charAt(to) != ')'))
					{
						if (raw.charAt(to) == '\\')
						{
							// A backslash as the last character moves `to` past max. The
							// end-of-input check below catches this.
							to += 2; // skip the backslash and the escaped character
						}
						else
						{
                            to++; // consume the regular character
                        }
					}

					if (to >= max)
					{
						requestMessaging.getErrors().add(name, "Invalid arguments specification.  Unexpected end of directive.  Expected ',' and/or ')' to complete arguments.  Ignoring this directive.");
						// Marking the name with '$' makes the check before the result list drop
						// this directive. Parsing still continues, so the label and the following
						// ',' are consumed and the next directive starts at the right place.
						name = "$";
						continue; // will exit the arg parsing loop and make decision on the directive
					}

					if (to - from > 0)
					{
						// Arguments are not trimmed, and only "\," and "\)" are unescaped. For
						// example, "f( a\,b,\x)" yields " a,b" and "\x".
						String argument = raw.substring(from, to)
							.replace("\\,", ",")
							.replace("\\)", ")");
						arguments.add(argument);
					}
					else
					{
						// Empty argument: only an empty argument list '()' is accepted without a warning.
						if (!((raw.charAt(from - 1) == '(') && (raw.charAt(to) == ')')))
						{
							requestMessaging.getWarnings().add(name, "Argument " + (arguments.size()+1) + " is invalid.  Empty arguments are not permitted.  Ignoring argument.  Directive may fail or have unexpected results.");
						}
					}
				}

				// If the arguments ran to the end of input, `to` becomes max+1. Every later check
				// tests `to < max`, so nothing reads past the end.
				to++; // increase once more to skip over the terminating ')'.
				from = to; // mark for label capture (incase from is never set by label capture below)
			}

			for(; to < max && (raw.charAt(to) == ' '); to++) {} // skip over any spaces - finding out what's next
			// Characters after the name or the ')' other than ':' or ',' are skipped up to the
			// next ','. For example, "f(x)y,g" warns once and then parses g.
			if (to < max && raw.charAt(to) != ':' && raw.charAt(to) != ',')
			{
				requestMessaging.getWarnings().add(name, "Invalid label specification.  Expected ':' or ',' or the end of input.  Ignoring extraneous characters.");
				for(; to < max && (raw.charAt(to) != ','); to++) {}
			}

			String label=null;
			// Without ':' the label stays null. A blank label after ':' is passed on as an empty
			// string.
			if (to < max && raw.charAt(to) == ':')
			{
				to++; // consume ':'
				from = to;

				// labels do not support escapes; a ',' always ends the label
				for(; to < max && (raw.charAt(to) != ','); to++) {}

				// `to` is now at ',' or at the end of input
				label = to<=max ? raw.substring(from, to).trim() : null;
				if (label==null || label.isBlank())
				{
					requestMessaging.getWarnings().add(name, "Missing or invalid (blank) label following ':'.  Will use default label.");
				}
			}

			// A name is never empty here, because a blank name was replaced with "$" plus its
			// offset. A leading '$' therefore only marks a directive that failed to parse.
			if (name.charAt(0) != '$')
			{
				final MetaDirective.DeclaredMetaDirective directive = new MetaDirective.DeclaredMetaDirective(name, arguments, label);
				results.add(directive);
			}
			else
			{
				log.debug("API client specified meta directives contains an invalid directive string which failed to parse and is being ignored.\n" +
						"parser's name variable: '{}'\n" +
						"parser's arguments variable: {}\n" +
						"parser's label variable: '{}'\n" +
						"parser's current index (next char after bad directive): {}\n" +
						"full raw query string being parsed: '{}'",
						name, arguments, label, to, raw);
			}

			// Every pass ends at the end of input or just past a ','. This guarantees the outer
			// loop makes progress.
			if (to < max && raw.charAt(to) == ',') // skip over ',' and warn if it was the last character
			{
				to++;
				from = to;
				if (to >= max)
				{
					// The key uses the input length because no directive name exists for this
					// message.
					requestMessaging.getWarnings().add("$"+to, "Missing or invalid (blank) directive following trailing ','.  Ignored.");
				}
			}
		}

		return results;
    }

	@SuppressWarnings("unchecked") // the handler's type parameters are not known here; the handlers form a heterogeneous list.
	public static <T, A> Optional<MetaDirective.ValidatedMetaDirective<T,?>> validateDirective(
			final String key,
			final Class<T> resourceType,
			final int resourceCount,
			final List<String> rawArguments,
			final MetaDirectiveHandler<?,?> handler,
			final MetaDirectiveProcessingMessages requestMessaging)
	{
		// Ensure that the requested resource type is compatible with the meta handler
		final var handlerGenericType = ResolvableType.forInstance(handler).as(MetaDirectiveHandler.class).resolveGeneric(0);
		// Resolves the handler's first type parameter and rejects result types it cannot accept.
		// This check is what makes the unchecked cast below hold.
		if (! handlerGenericType.isAssignableFrom(resourceType))
		{
			requestMessaging.error(key, "Meta handler not applicable to the API result type.  Ignoring directive.");
			return Optional.empty();
		}
		final MetaDirectiveHandler<T,A> typedHandler = (MetaDirectiveHandler<T, A>) handler;

		if (! typedHandler.handles(resourceType))
		{
			requestMessaging.error(key, "Meta handler not applicable to the API result type.  Ignoring directive.");
			return Optional.empty();
		}
		// A negative limit means the handler has no limit.
		if (typedHandler.getMaxResourceProcessingLimit() >= 0 && resourceCount > typedHandler.getMaxResourceProcessingLimit())
		{
			requestMessaging.error(key,"API call resulted in " + resourceCount + " resources and the meta handler has a limit of " + typedHandler.getMaxResourceProcessingLimit() + ".  Ignoring directive.  Consider paginating API call to reduce result count.");
			return Optional.empty();
		}

		try
		{
			// The handler receives requestMessaging so it can report its own reasons. The first
			// catch block below only logs; the second also reports the failure.
			final A arguments = typedHandler.normalizeArguments(resourceType, rawArguments, requestMessaging);
			return Optional.of(new MetaDirective.ValidatedMetaDirective<>(typedHandler, arguments));
		}
		catch (IllegalArgumentException iae)
		{
			// The handler intentionally rejected the arguments, but it may not have any more information.
			log.debug("Meta directive handler '{}' rejected arguments '{}'.  The directive will not be executed.\n" +
					  "directive key: {}\n" +
					  "Handler's exception message: {}",
					handler.getMetaDirectiveName(), rawArguments, key,  iae.getMessage(), iae);
			return Optional.empty();
		}
		catch (Throwable t)
		{
			// The handler rejected the arguments with an unexpected exception.
			log.warn("Meta directive handler '{}' threw the attached exception while trying to normalize arguments '{}'.  The directive will not be executed.  Directive key: {}",
					handler.getMetaDirectiveName(), rawArguments, key,  t);
			requestMessaging.error(key, "Meta handler failed while normalizing the directive's arguments.  Ignoring directive.");
			return Optional.empty();
		}
    }


	public static <T> void expandPrerequisites(final MetaDirective.DirectiveExecutionTree<T> directiveExecutionTree, final MetaDirectiveProcessingMessages requestMessaging)
	{
		final Class<T> resourceType = directiveExecutionTree.getResourceType();

		// work queue of directives whose prerequisites still need to be expanded
		final LinkedList<MetaDirective.ValidatedMetaDirective<? super T, ?>> processingList = new LinkedList<>(directiveExecutionTree.getDirectives());

		// Only prerequisites the tree reports as new are queued. A prerequisite shared by several
		// directives is therefore expanded once, and a repeated prerequisite does not loop
		// forever.
		while (! processingList.isEmpty())
		{
			final MetaDirective.ValidatedMetaDirective<? super T, ?> directive = processingList.removeFirst();

			// A failure while building one directive's prerequisites is reported under the handler
			// name. It does not stop expansion of the other queued directives.
			try
			{
				final Map<String, MetaDirective.ValidatedMetaDirective<? super T, ?>> prerequisiteByKey = directive.getPrerequisites(resourceType, requestMessaging);
				for(var entry : prerequisiteByKey.entrySet())
				{
					final var prerequisiteDirective = entry.getValue();
					final boolean isNewDirective = directiveExecutionTree.mergePrerequisiteDirective(prerequisiteDirective, directive.getDirectiveKey(), entry.getKey());
					if (isNewDirective)
					{
						processingList.add(prerequisiteDirective);
					}
				}
			} catch (IllegalArgumentException iae)
			{
				// The handler intentionally rejected the request, but it may not have any more information.
				log.debug("Meta directive handler '{}' rejected the request while trying to build prerequisites.  The directive will not be executed.\n" +
								"Handler's exception message: {}",
						directive.getHandler().getMetaDirectiveName(), iae.getMessage(), iae);
				requestMessaging.error(directive.getHandler().getMetaDirectiveName(), "Meta handler rejected processing request.  Directive will be skipped.");
			}
			catch (Throwable t)
			{
				// The handler failed with an unexpected exception.
				log.warn("Meta directive handler '{}' threw the attached exception while trying to build prerequisites.  The directive will not be executed.",
						directive.getHandler().getMetaDirectiveName(), t);
				requestMessaging.error(directive.getHandler().getMetaDirectiveName(), "Meta handler rejected processing request.  Directive will be skipped.");
			}
		}
	}
}
