package io.taltenor.common.util.view.meta;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import io.taltenor.common.util.view.TypeMeta;
import io.taltenor.common.util.view.ViewSupport;
import io.taltenor.common.util.view.meta.MetaDirective.DeclaredMetaDirective;
import io.taltenor.common.util.view.meta.MetaDirective.DirectiveExecutionTree;
import io.taltenor.common.util.view.meta.MetaDirective.DirectiveKey;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.Order;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.LinkRelation;
import org.springframework.hateoas.PagedModel;
import org.springframework.hateoas.RepresentationModel;
import org.springframework.hateoas.mediatype.hal.HalModelBuilder;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * A {@link ResponseBodyAdvice} implementation that applies any meta directive handlers that exist
 * in the Spring application context.  This advice looks for meta directive query parameters and attempts to
 * interpret the values as meta directives.<br>
 * <br>
 * @see MetaDirectiveHandler
 */
@Slf4j
@ControllerAdvice
@ConditionalOnProperty(value="taltenor.view.meta-directive.enabled", havingValue="true")
@Order(18)
public class MetaDirectiveResponseBodyAdvice implements ResponseBodyAdvice<Object>, ViewSupport {

	/**
	 * Keys are lower-cased handler names, so the lookup in compileApiDirectives matches directive
	 * names regardless of case.
	 */
	private final Map<String, MetaDirectiveHandler<?, ?>> metaHandlersByName;

	public MetaDirectiveResponseBodyAdvice(final Set<MetaDirectiveHandler<?, ?>> metaHandlers) {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so two handlers whose
		// names differ only by case make construction fail.
		this.metaHandlersByName = metaHandlers.stream()
				.collect(Collectors.toMap(mdh -> mdh.getMetaDirectiveName().toLowerCase(), Function.identity()));
	}

	@Override
	public boolean supports(final MethodParameter returnType, final Class<? extends HttpMessageConverter<?>> converterType) {
		// Every response is accepted here; all filtering happens in beforeBodyWrite, which returns
		// the body unchanged when nothing applies.
		return true;
	}

	@Override
	public Object beforeBodyWrite(
			final Object body,
			final MethodParameter returnType,
			final MediaType selectedContentType,
			final Class<? extends HttpMessageConverter<?>> selectedConverterType,
			final ServerHttpRequest request,
			final ServerHttpResponse response) {

		/*
		 * "Request Short-Circuit Logic"
		 */
		if(body == null) {
			log.trace("Null result.  No meta processing possible.");
			return null;
		} else if(request.getAttributes().get("meta_run") != null) {
			// We only want to process the meta once per request.
			return body;
		} else {
			// The marker is set before any other check, so later passes in the same request return
			// the body untouched even when this pass did nothing.
			request.getAttributes().put("meta_run", Boolean.TRUE);
		}

		/*
		 * "API Meta Directive Short-Circuit Logic" - Detect when there aren't any meta directives.
		 * Also perform a type check to ensure meta processing is supported for this result type.
		 */
		Optional<String> rawParameter = MetaDirectiveUtil.extractRawMetaDirectivesString(request);

		if (rawParameter.isEmpty()) {
			log.trace("No meta directive query parameters.  No meta processing requested.");
			return body;
		} else if (!(body instanceof RepresentationModel)) {
			// Only RepresentationModel bodies can be rewrapped; anything else passes through even
			// when directives were sent.
			log.debug("Non-HATEOAS result type not supported.  No meta processing possible.");
			return body;
		}

		// Resolved once per controller method and cached, including empty results.
		Optional<Class<?>> optResourceType = getTalteNorResultType(returnType);

		if (optResourceType.isEmpty()) {
			log.debug("No NF resource found in API response.  No meta processing possible.");
			return body;
		} else {
			/*
			 * The lightweight checks above run first so the rest of the meta processing is skipped when the
			 * API client doesn't have any meta directives.
			 */
			return handleMetaDirectives(rawParameter.get(), (RepresentationModel<?>) body, optResourceType.get());
		}
	}

	/**
	 * This method handles the meta directives of the API client.  It validates, handles prerequisites, detects
	 * cyclical dependencies, organizes into an execution tree/sorted list, handles label conflicts, and other
	 * such details for making meta directives functional.
	 * @param rawMetaDirective The raw text from the HTTP request as submitted from the API client.  This will
	 * be parsed into a proper object tree and analyzed for correctness.
	 * @param originalResult The result returned by your API
	 * @param resourceType Your API's Domain type (determined by introspection).
	 * @return The object to use for your API results.  If no meta messages or results were produced, then your raw
	 * originalResult will be returned with no modification.  Otherwise the result will be a new Spring HATEOAS object.
	 */
	private <T> Object handleMetaDirectives(String rawMetaDirective, final RepresentationModel<?> originalResult, Class<T> resourceType) {
		// Every stage reports into this one object; wrap returns the model unchanged only when
		// nothing was recorded.
		MetaDirectiveProcessingMessages requestMessaging = new MetaDirectiveProcessingMessages();

		// Convert the text into a proper object tree for us to analyze/process/execute
		List<DeclaredMetaDirective> declaredDirectives = MetaDirectiveUtil.parseMetaQueryParameter(rawMetaDirective, requestMessaging);

		if(declaredDirectives.isEmpty()) {
			// Handle the case where the API client only attempted meta processing but the parameter values were nonsensical.
			log.debug("API client meta query parameter(s) were not syntactically valid.  Cancelling meta processing.");
			// Parse errors still reach the client, attached to the original result.
			return wrap(originalResult, requestMessaging, resourceType);
		}

		// For each declared meta directive, attempt to find its handler.
		DirectiveExecutionTree<T> directiveExecutionTree = this.compileApiDirectives(
				declaredDirectives, resourceType, count(originalResult), requestMessaging);

		// Handle the case where the API client only included directives to a non-existent or mistyped
		// meta directive handler.  We didn't have anything valid to process...  The request is bad.
		if(directiveExecutionTree.isEmpty()) {
			log.debug("All API client meta directive were not semantically valid.  Cancelling meta processing.");
			return wrap(originalResult, requestMessaging, resourceType);
		}

		// Validate that it is possible for the directives to be executed.
		// Multiple directives writing to the same label are a conflict.
		Map<String, Set<DirectiveKey>> labelConflicts = directiveExecutionTree.getLabelConflicts();

		// Any label conflict cancels all directives, and every conflicting label is reported, not
		// just the first.
		if(!labelConflicts.isEmpty()) {
			// Report each conflicting label with the directives involved so the API client can use aliases.
			for(Map.Entry<String, Set<DirectiveKey>>entry : labelConflicts.entrySet()) {
				String label = entry.getKey();
				String directiveNameList = entry.getValue().stream()
						.map(DirectiveKey::getHandlerName)
						.collect(Collectors.joining(", "));

				requestMessaging.error(label, "Meta processing canceled.  Label conflict; Multiple directives configured to write to the same label.  "
						+ "Use directive aliases.  "
						+ "Conflicting directives: " + directiveNameList);
			}

			log.debug("API client meta directives have conflicting, overlapping target labels.  Canceling meta processing.");
			return wrap(originalResult, requestMessaging, resourceType);
		}

		/*
		 * At this point, the directives have been parsed successfully on their own.  We verified all the directives
		 * have handlers and the handlers' configs are valid.  Next we'll run through the prerequisites.
		 */
		MetaDirectiveUtil.expandPrerequisites(directiveExecutionTree, requestMessaging);

		// Prerequisite errors may have left nothing valid to process.
		if(directiveExecutionTree.isEmpty()) {
			log.debug("Prerequisite errors resulted in no valid meta directives.  Cancelling meta processing.");
			return wrap(originalResult, requestMessaging, resourceType);
		}

		// At this point, we have all the directives this request needs.  All the prerequisites have been encountered.
		log.debug("Compiling {} meta directives to execute on API results.", directiveExecutionTree.size());
		// Must run after expandPrerequisites so that prerequisite directives take part in ordering
		// and cycle detection.
		directiveExecutionTree.computeExecutionOrder();

		// compute execution order will mark cyclical directives.  If we have any, we won't be able to execute
		// any meta directives since we don't know which to run first.
		if(!directiveExecutionTree.getCyclicalDirectives().isEmpty()) {
			// Are any of the cyclical processing directives an API client directive?
			// If not, then this looks like a bad implementation.
			// If yes, then the bad directive can be removed to fix the circular dependency.
			Set<DirectiveKey> apiDirectiveKeys = directiveExecutionTree.getCyclicalDirectives().stream()
					.filter(directiveExecutionTree::isApiDirective)
					.collect(Collectors.toSet());

			// No client directive is in the cycle, so it comes only from handler prerequisites;
			// the client gets a generic error under "$".
			if(apiDirectiveKeys.isEmpty()) {
				requestMessaging.error("$", "The requested meta directives are incompatible.  Cancelling meta processing.");
				log.warn("The prerequisites declared by the meta data handlers created a circular dependency which has prevented meta processing.  "
						+ "Since the prerequisites are internal, the API client does not know how to fix this or what's wrong.  "
						+ "The meta implementation should be modified to detect and reject this condition in a manner friendly to the API client.  "
						+ "Cancelling meta processing and allowing the primary API request to complete.\n"
						+ "Circular directives: {}\n"
						+ "All directives: {}",
						directiveExecutionTree.getCyclicalDirectives(), directiveExecutionTree.getDirectives());
			} else {
				apiDirectiveKeys.forEach(apiDirective -> requestMessaging.error(apiDirective.getHandlerName(), "This directive resulted in a circular dependency.  Cancelling meta processing."));
				log.info("The API Client's declared meta directives resulted in a circular dependency.  "
						+ "Cancelling meta processing and allowing the primary API request to complete.\n"
						+ "Circular directives: {}\n"
						+ "All directives: {}", directiveExecutionTree.getCyclicalDirectives(), directiveExecutionTree.getDirectives());
			}

			// Returns the original result; no response wrappers have been built yet on this path.
			return wrap(originalResult, requestMessaging, resourceType);
		}

		// Wrap each API result so the directives have a place to store their output.
		AtomicReference<RepresentationModel<?>> resultRoot = new AtomicReference<>();
		// The wrappers are shared with the model passed to resultRoot, so directive output written
		// through them shows up in the returned result.
		List<MetaDirectiveResponseWrapper<T>> responseWrappers =
				this.buildResponseWrappers(originalResult, resourceType, resultRoot::set);
		log.debug("Executing {} meta directives on {} API results.", directiveExecutionTree.size(), responseWrappers.size());

		// Walk through the tree and execute each directive
		try {
			// Throwable, including Errors, is caught so a directive failure never fails the
			// primary response.
			directiveExecutionTree.execute(responseWrappers, requestMessaging);
		} catch (Throwable t) {
			// It is critical that we don't fail the request here.
			// Log it, place an error onto the messaging and proceed.
			log.warn("Uncaught exception while executing meta directives.  "
					+ "API client will receive partial meta results, but the API's primary "
					+ "resource results will still be present.  The API client will receive "
					+ "an error message in the meta errors section of the response.", t);
			requestMessaging.error("$", "An unexpected error occured while processing a directive.  Meta results are likely incomplete.");
		}

		// resultRoot is set on every non-throwing path of buildResponseWrappers, so it is non-null
		// here.
		return wrap(resultRoot.get(), requestMessaging, resourceType);
	}

	/**
	 * Also called before any directive runs, so an unsupported HATEOAS type throws out of
	 * beforeBodyWrite rather than being passed through.
	 */
	private int count(final RepresentationModel<?> hateoasModel) {
		if(hateoasModel instanceof EntityModel) {
			// An EntityModel with null content counts as 0 resources.
			return ((EntityModel<?>)hateoasModel).getContent() == null ? 0 : 1;
		} else if(hateoasModel instanceof CollectionModel) {
			// PagedModel is a CollectionModel, so this is the size of the current page, not the
			// total element count.
			return ((CollectionModel<?>)hateoasModel).getContent().size();
		} else {
			throw new IllegalStateException("Unexpected (new?) Spring HATEOAS type: " + hateoasModel.getClass());
		}
	}

	/**
	 * Wrap the HATEOAS model in a new HATEOAS model that exposes the {@link MetaDirectiveProcessingMessages}.
	 * If there are no messages, the model is returned unchanged.  Existing wrappers get the messages added to
	 * them; otherwise a new wrapper is created to carry the messages.
	 * @param hateoasModel The HATEOAS result object.  Typically you could only get a CollectionModel or EntityModel.
	 * @param requestMessaging The messaging object which stores the messages on this state of directive processing.
	 * @param resultType The API's resource type, used to embed collection content.
	 * @return The collection/array or singular object HATEOAS model which has the messaging object attached.
	 */
	private <T> RepresentationModel<?> wrap(final RepresentationModel<?> hateoasModel, MetaDirectiveProcessingMessages requestMessaging, Class<T> resultType) {
		// With no messages the same instance is returned, wrapped or not.
		if(requestMessaging.isEmpty()) {
			return hateoasModel;
		}

		// A collection result rebuilt by buildResponseWrappers arrives here as an EntityModel
		// whose content is a CollectionRootWrapper.
		if(hateoasModel instanceof EntityModel) {
			Object content = ((EntityModel<?>)hateoasModel).getContent();
			// Null content falls through to the last branch and gets a wrapper around null.
			if(content != null && content instanceof MetaDirectiveResponseWrapper<?>) {
				MetaDirectiveResponseWrapper<?> wrappedContent = (MetaDirectiveResponseWrapper<?>)content;
				// Mutated in place; the same model is returned at the end of the method.
				wrappedContent.getResourceMessages().addAll(requestMessaging);
			} else if(content != null && content instanceof CollectionRootWrapper) {
				// Collections don't wrap the collection itself in a MetaDirectiveResponseWrapper;
				// instead they get the wrapper root.  Put the messages there.
				CollectionRootWrapper wrappedRoot = (CollectionRootWrapper)content;
				
				// buildResponseWrappers never sets meta, so it is null on the first message
				// delivery.
				if(wrappedRoot.getMeta() == null) {
					wrappedRoot.setMeta(requestMessaging);
				} else {
					wrappedRoot.getMeta().addAll(requestMessaging);
				}
			} else {
				// The content has no wrapper yet, so create one to carry the meta messages.
				MetaDirectiveResponseWrapper<?> wrappedResult = new MetaDirectiveResponseWrapper<>(content, requestMessaging);
				// Links are carried over to the new model.
				return HalModelBuilder.halModel().entity(wrappedResult).links(hateoasModel.getLinks()).build();
			}
		} else if(hateoasModel instanceof CollectionModel) {
			// Otherwise, it is a collection of results.  PagedModel uses CollectionModel
			// Create a root wrapper object that serves as a place for the meta content.
			CollectionRootWrapper rootWrapper = new CollectionRootWrapper();
			
			// We can have some paging metadata.  Bring that over.
			if(hateoasModel instanceof PagedModel<?>) {
				rootWrapper.setPage(((PagedModel<?>)hateoasModel).getMetadata());
			}
			
			rootWrapper.setMeta(requestMessaging);
			
			// Reached only for an unwrapped collection: processing was cancelled early, or
			// buildResponseWrappers kept the original (empty collection or non-EntityModel items).
			return HalModelBuilder.emptyHalModel()
					.embed(
						((CollectionModel<?>)hateoasModel).getContent(),
						LinkRelation.of(StringUtils.uncapitalize(resultType.getSimpleName()) + "List")
					)
					.links(hateoasModel.getLinks())
					.entity(rootWrapper)
					.build();
		} else {
			throw new IllegalStateException("Unexpected (new?) Spring HATEOAS type: " + hateoasModel.getClass());
		}

		// Only the in-place mutation branches reach this line.
		return hateoasModel;
	}

	/**
	 * Given all the directives for this request, look up each handler, validate the directive and merge it into
	 * an execution tree.
	 * @param declaredDirectives The directives specified in the API request
	 * @param resourceType The resource type the API returns
	 * @param resourceCount The number of resources in the API result
	 * @param requestMessaging The messaging object that receives validation errors
	 * @return The code's tree view of the directives we need to execute in order to provide the response data
	 * for the API client
	 */
	private <T> DirectiveExecutionTree<T> compileApiDirectives(
			List<DeclaredMetaDirective> declaredDirectives, Class<T> resourceType, int resourceCount,
			MetaDirectiveProcessingMessages requestMessaging) {
		DirectiveExecutionTree<T> directiveExecutionTree = new DirectiveExecutionTree<>(resourceType);

		for(DeclaredMetaDirective declaredDirective : declaredDirectives) {
			// Used to key messages, for example name "count" with label "total" gives
			// "count:total", and no label gives "count".
			String key = declaredDirective.getName() + (declaredDirective.getLabel() != null ? ":" + declaredDirective.getLabel() : "");
			MetaDirectiveHandler<?, ?> handler = metaHandlersByName.get(declaredDirective.getName().toLowerCase());

			if(handler == null) {
				requestMessaging.error(key, "No meta handler found matching that name.  Ignoring directive.");
				continue;
			}

			// Expected to set errors into the messaging object and collect or dispose the other outputs.
			Optional<MetaDirective.ValidatedMetaDirective<T, ?>> validatedDirective = 
					MetaDirectiveUtil.validateDirective(key, resourceType, resourceCount, declaredDirective.getRawArguments(), handler, requestMessaging);

			// Without a client label, or with a blank one, the handler's own name is the label, not
			// the client's spelling of it.
			validatedDirective.ifPresent(directive ->
			directiveExecutionTree.mergeApiDirective(directive, !StringUtils.hasText(declaredDirective.getLabel()) ? handler.getMetaDirectiveName() : declaredDirective.getLabel()));
		}

		return directiveExecutionTree;
	}

	/**
	 * Attempts to interrogate the MethodParameter to understand its configuration.  Resolves the component type and
	 * determines whether a TalteNor result type could be returned.
	 * @param returnMethodParameter The API endpoint method's declared return type
	 * @return The Class of the component returned in the result or an empty Optional.
	 */
	private Optional<Class<?>> getTalteNorResultType(MethodParameter returnMethodParameter) {

		// Keyed by Method and controller class, so every call through the same endpoint reuses the
		// first resolution; the mapping never returns null.
		return resultTypeCache.computeIfAbsent(Map.entry(returnMethodParameter.getMethod(), returnMethodParameter.getContainingClass()), ignored -> {

			TypeMeta returnTypeMeta = new TypeMeta(ResolvableType.forMethodParameter(returnMethodParameter));
	
			if(returnTypeMeta.isVoid()) {
				return Optional.empty();
			}
	
			Class<?> resolvedType = returnTypeMeta.getComponentType().resolve();
	
			if(resolvedType == null) {
				return Optional.empty();
			} else if(resolvedType.isPrimitive()) {
				return Optional.empty();
			} else if(!resolvedType.getPackage().getName().startsWith("io.taltenor")) {
				// Only TalteNor types are supported.
				return Optional.empty();
			}
	
			return Optional.of(resolvedType);
		});
	}

	/**
	 * A cache of the resolved result types per API method and controller class to save from recalculating them.
	 */
	private final ConcurrentHashMap<Map.Entry<Method, Class<?>>, Optional<Class<?>>> resultTypeCache = new ConcurrentHashMap<>();

	/**
	 * Builds the list of wrappers and sets the result root for the given HATEOAS result.
	 * @param resultObject The Spring HATEOAS result which might have data that needs processed
	 * @param resourceType The API's resource type.
	 * @param resultRootOut A consumer that will get the result root object
	 * @return The list of accessible places that directives can store data while processing
	 */
	@SuppressWarnings("unchecked")
	private <T> List<MetaDirectiveResponseWrapper<T>> buildResponseWrappers(
			Object resultObject, Class<T> resourceType, Consumer<RepresentationModel<?>> resultRootOut) {
		// EntityModel is tested first; PagedModel falls under CollectionModel.
		if(resultObject instanceof EntityModel) {
			return buildResponseWrappers((EntityModel<T>)resultObject, resultRootOut);
		} else if(resultObject instanceof CollectionModel) {
			// Unchecked cast; the item type is verified only later, by the first item's class.
			return buildResponseWrappers((CollectionModel<EntityModel<T>>)resultObject, resultRootOut, resourceType);
		} else {
			throw new IllegalStateException("Only Spring HATEOAS return types are supported.");
		}
	}

	/**
	 * Build a single wrapper around your result type and put it at the root of the HATEOAS result
	 * @param entityModel A HATEOAS wrapper around the result, typically from a single successful API result
	 * @param newResultOut A consumer of the new HATEOAS wrapper
	 * @return A single-item list for the new wrapper, or an empty list if there is no content
	 */
	private <T> List<MetaDirectiveResponseWrapper<T>> buildResponseWrappers(
			EntityModel<T> entityModel, Consumer<RepresentationModel<?>> newResultOut) {
		// An empty result won't have content.
		if(entityModel != null && entityModel.getContent() != null) {
			// Each wrapper gets its own empty message set, separate from the request-level
			// messages.
			MetaDirectiveResponseWrapper<T> wrappedResult = new MetaDirectiveResponseWrapper<>(entityModel.getContent());
			newResultOut.accept(embedded(HalModelBuilder.halModel().entity(wrappedResult), entityModel).links(entityModel.getLinks()).build());
			return List.of(wrappedResult);
		} else {
			// Null content keeps the original model and yields no wrappers, so directives run over
			// an empty list.
			newResultOut.accept(entityModel);
			return List.of();
		}
	}

	/**
	 * Carries over to the rebuilt model what the embed advice put into the original's _embedded.
	 * Those embeddeds are read through the HAL model's non-public "getEmbeddeds".
	 */
	private static HalModelBuilder embedded(HalModelBuilder builder, EntityModel<?> original) {
		Method method = ReflectionUtils.findMethod(original.getClass(), "getEmbeddeds");
		if(method != null) {
			ReflectionUtils.makeAccessible(method);
			((CollectionModel<?>)ReflectionUtils.invokeMethod(method, original)).getContent().forEach(builder::embed);
		}
		return builder;
	}

	/**
	 * Creates wrappers around items (much like the previous single object) and puts them under a CollectionRoot
	 * in the HATEOAS result.  This allows the API results to be maintained while making it possible to store the
	 * directive results without breaking the API root collection.  The root wrapper also carries the paging
	 * metadata.
	 * @param collectionModel A HATEOAS result object with many items which may each have meta data to fetch and add
	 * @param newResultOut A consumer for the new HATEOAS wrapper root
	 * @param type The API's resource type, used to name the embedded collection
	 * @return The list of item-level wrappers for meta data directive storing.
	 */
	private <T> List<MetaDirectiveResponseWrapper<T>> buildResponseWrappers(
			CollectionModel<EntityModel<T>> collectionModel, Consumer<RepresentationModel<?>> newResultOut, Class<T> type) {
		// An empty collection is kept as is, with no root wrapper.
		if(collectionModel.getContent().isEmpty()) {
			// Empty return value.
			newResultOut.accept(collectionModel);
			return List.of();
		}

		// Only the first item's class is checked; the loop below assumes every item is an
		// EntityModel.
		Class<?> componentType = collectionModel.iterator().next().getClass();

		if(!EntityModel.class.isAssignableFrom(componentType)) {
			// Supporting this would require digging the items out of their wrappers.
			log.info("The API endpoint is non-standard.  It returns a CollectionModel that does not contain EntityModel components.  Can't apply meta to this non-standard return type.  Ignoring API clients requested meta processing!");
			newResultOut.accept(collectionModel);
			return List.of();
		}

		// Handle the collection.  Each item is an EntityModel<T> type
		List<Object> newContent = new ArrayList<>(collectionModel.getContent().size());
		// Holds wrappers only for items with content, so its indexes need not line up with
		// collection positions.
		List<MetaDirectiveResponseWrapper<T>> wrappers = new ArrayList<>(collectionModel.getContent().size());

		for(EntityModel<T> entityModel : collectionModel.getContent()) {
			if(entityModel != null && entityModel.getContent() != null) {
				MetaDirectiveResponseWrapper<T> wrappedResult = new MetaDirectiveResponseWrapper<>(entityModel.getContent());
				wrappers.add(wrappedResult);
				newContent.add(embedded(HalModelBuilder.halModel().entity(wrappedResult), entityModel).links(entityModel.getLinks()).build());
			} else {
				// Null items and items without content are kept unwrapped and receive no meta.
				newContent.add(entityModel);
			}
		}

		// meta stays null here; wrap fills it in if there are messages.
		CollectionRootWrapper rootWrapper = new CollectionRootWrapper();
		
		// We can have some paging metadata.  Bring that over.
		if(collectionModel instanceof PagedModel<?>) {
			rootWrapper.setPage(((PagedModel<?>)collectionModel).getMetadata());
		}

		// For example, a type named NetworkGroup gives the relation "networkGroupList".
		LinkRelation collectionName = LinkRelation.of(StringUtils.uncapitalize(type.getSimpleName()) + "List");

		newResultOut.accept(HalModelBuilder
				.halModelOf(rootWrapper)
				.embed(newContent, collectionName)
				.links(collectionModel.getLinks())
				.build());

		return wrappers;
	}

	/**
	 * The data object at the root of a collection.  Contains the paging metadata and the meta processing
	 * messages, which are not connected to a particular item.
	 */
	@Data
	@NoArgsConstructor
	@JsonInclude(Include.NON_NULL)
	public static class CollectionRootWrapper {
		/**
		 * Together with NON_NULL, a non-paged collection omits "page".
		 */
		PagedModel.PageMetadata page;
		/**
		 * Omitted from JSON while null.
		 */
		MetaDirectiveProcessingMessages meta;
	}
}
