package io.taltenor.common.util.view.meta;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A wrapper around the TalteNor item returned by the API endpoint so that we can attach custom response
 * meta data.  The actual meta data is built by meta directive handlers.  Since each of the handlers
 * implements its own types, we use raw Strings and Objects here and leave the casting to the implementing
 * meta handlers.
 */
public class MetaDirectiveResponseWrapper<T> {

	/**
	 * The resource's properties are written at the same level as "_meta".
	 */
	@JsonUnwrapped
	private final T resource;

	/**
	 * Keys may be any type because prerequisite results are stored here too; only visible keys are
	 * serialized.
	 */
	@JsonIgnore
	private final Map<Object, Object> meta = new HashMap<>();

	@JsonIgnore
	private final Set<String> visibleMetaKeys = new HashSet<>();

	@JsonIgnore
	private final MetaDirectiveProcessingMessages resourceMessages;

	public MetaDirectiveResponseWrapper(T resource) {
		this.resource = resource;
		this.resourceMessages = new MetaDirectiveProcessingMessages();
	}

	/**
	 * Shares the caller's instance, so messages added to it later still appear in the output.
	 */
	public MetaDirectiveResponseWrapper(T resource, MetaDirectiveProcessingMessages resourceMessages) {
		this.resource = resource;
		this.resourceMessages = resourceMessages;
	}

	public T getResource() {
		return resource;
	}

	/**
	 * See {@link MetaDirectiveProcessingMessages}.
	 * @return The meta request messages for this resource.
	 */
	public MetaDirectiveProcessingMessages getResourceMessages() {
		return resourceMessages;
	}

	/**
	 * Destructive: entries not marked visible are removed for good, so readPrerequisite cannot
	 * find them after this runs, and it must only run once all directives are done.
	 */
	@JsonGetter("_meta")
	public Map<String, Object> getMeta() {
		// Only the keys marked as visible are exposed; values stored only for prerequisites are dropped.
		this.meta.keySet().retainAll(this.visibleMetaKeys);

		if(!this.resourceMessages.isEmpty()) {
			this.resourceMessages.inject(this.meta);
		}

		// After retainAll only keys equal to a visible String remain, which is what this unchecked
		// cast relies on.
		return (Map<String, Object>)(Map<?, ?>)this.meta;
	}

	/**
	 * Retrieves the value stored for the meta result keyed by the given key.
	 * The keys could come from a prerequisite, a directive or an alias.  For
	 * this reason, the keys can be of any type.
	 * @param key The key used when storing the value.
	 * @return The value stored for that specific key or empty if nothing has
	 * been stored.
	 */
	Optional<Object> readPrerequisite(Object key) {
		// A stored null and a missing key both read as empty.
		return Optional.ofNullable(meta.get(key));
	}

	/**
	 * Allows us to write both the raw unlabeled key/name of the directive and a potentially custom assigned tag.
	 * @param metaResult A meta directive result to add to the resource
	 * @param labelsAndKeys All the labels that this result could be referenced by
	 */
	void addMeta(Object metaResult, Collection<?> labelsAndKeys) {
		// The same value is stored under every key; an existing entry under any of them is
		// overwritten.
		labelsAndKeys.forEach(labelOrKey -> this.meta.put(labelOrKey, metaResult));
	}

	/**
	 * Mark direct directives / aliases as visible in the response.
	 * @param labels The labels to mark as accessible.
	 */
	void markMetaAsVisible(Collection<String> labels) {
		// A label can be marked before anything is stored under it.
		this.visibleMetaKeys.addAll(labels);
	}
}
