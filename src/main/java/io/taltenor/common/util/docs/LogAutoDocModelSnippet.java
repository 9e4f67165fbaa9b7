/*
 * Logs one JSON line at info level holding the operation's attributes under a fixed set of keys,
 * with the bulky "sections" entry left out of "auto-section". Everything goes into a fresh map, so
 * the operation's attributes are never changed. A serialization failure is logged as an error and
 * the snippet returns without throwing.
 */
package io.taltenor.common.util.docs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.restdocs.operation.Operation;
import org.springframework.restdocs.snippet.Snippet;

@Slf4j
public class LogAutoDocModelSnippet implements Snippet {
	/**
	 * Only attributes under these keys are copied; a listed key missing from the attributes simply
	 * doesn't appear in the output.
	 */
	private static final Set<String>rootKeysToLog = new HashSet<>();
	static {
		rootKeysToLog.add("curl-request");
		rootKeysToLog.add("auto-path-parameters");
		rootKeysToLog.add("auto-section");
		rootKeysToLog.add("auto-response-fields");
		rootKeysToLog.add("auto-authorization");
		rootKeysToLog.add("auto-description");
		rootKeysToLog.add("http-response");
		rootKeysToLog.add("auto-method-path");
		rootKeysToLog.add("auto-request-parameters");
		rootKeysToLog.add("http-request");
		rootKeysToLog.add("auto-request-fields");
	}
	@Override
	public void document(Operation operation) {
		Map<String,Object>rootModel = new HashMap<>();
		for( Map.Entry<String,Object> e : operation.getAttributes().entrySet() )  {
			if ( rootKeysToLog.contains(e.getKey()) ) {
				rootModel.put(e.getKey(), e.getValue());
			}
		}
		@SuppressWarnings("unchecked")
		Map<String,Object> autoSection = (Map<String,Object>)rootModel.get("auto-section");
		if ( autoSection != null ) {
			// Copying before the removal keeps the operation's own auto-section map intact; only
			// the logged version drops "sections".
			autoSection = new HashMap<>(autoSection);
			autoSection.remove("sections");
			rootModel.put("auto-section", autoSection);
		}
		String modelAsJson = null;
		try {
			// HttpMethod values are serialized through their toString, so a method is logged as
			// plain text such as GET.
			modelAsJson = new ObjectMapper().registerModule(new SimpleModule().addSerializer(HttpMethod.class, ToStringSerializer.instance)).writeValueAsString(rootModel);
		} catch (JsonProcessingException e) {
			log.error("Failed to convert model to JSON.  See attached exception.",e);
			return;
		}
		log.info("{} model: {}", operation.getName(), modelAsJson);
	}

}
