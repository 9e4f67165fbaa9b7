/*
 * Fills in OpenAPI examples from the JSON snippets that JsonRequestResponseSnippet writes during
 * REST Docs tests. customise walks each path. For every operation it splits the request body and
 * each response by media type and resolves each named example there. An example that already has a
 * value is kept. One whose snippet exists on the classpath gets the file content as its value, and
 * any other is dropped. The snippet is read from generated-snippets/<kebab media
 * type>/<name>/request.json or response.json, where name is the example's externalValue or else
 * the operation id.
 */
package io.taltenor.common.util.openapi;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.hateoas.MediaTypes;

@Slf4j
public class TalteNorOpenApiCustomizer implements OpenApiCustomizer {

    @Override
    public void customise(OpenAPI openApi) {
        // Only GET, POST, PUT, PATCH, DELETE, HEAD and OPTIONS are visited; a TRACE operation on a
        // path is left untouched.
        openApi.getPaths().forEach((path, pathItem) -> {
            Optional.ofNullable(pathItem.getGet())
                .ifPresent(TalteNorOpenApiCustomizer::processOperation);
            Optional.ofNullable(pathItem.getPost())
                .ifPresent(TalteNorOpenApiCustomizer::processOperation);
            Optional.ofNullable(pathItem.getPut())
                .ifPresent(TalteNorOpenApiCustomizer::processOperation);
            Optional.ofNullable(pathItem.getPatch())
                .ifPresent(TalteNorOpenApiCustomizer::processOperation);
            Optional.ofNullable(pathItem.getDelete())
                .ifPresent(TalteNorOpenApiCustomizer::processOperation);
            Optional.ofNullable(pathItem.getHead())
                .ifPresent(TalteNorOpenApiCustomizer::processOperation);
            Optional.ofNullable(pathItem.getOptions())
                .ifPresent(TalteNorOpenApiCustomizer::processOperation);
        });
    }

    private static void processOperation(Operation operation) {
        processRequest(operation);

        // Every response is resolved against the same operation id, so examples without
        // externalValue under different status codes all read the one response.json of that
        // operation.
        operation.getResponses().keySet()
            .forEach(status -> Optional.ofNullable(operation.getResponses().get(String.valueOf(status)))
                .ifPresent(apiResponse -> processResponse(operation.getOperationId(), apiResponse)));
    }

    private static void processRequest(Operation operation) {
        Optional.ofNullable(operation.getRequestBody())
            .flatMap(requestBody -> Optional.ofNullable(requestBody.getContent()))
            .ifPresent(content -> content.keySet()
                .forEach(
                    mediaType -> processMediaType(
                        operation.getOperationId(),
                        content.get(mediaType),
                        getMediaTypeWithDefault(mediaType, org.springframework.http.MediaType.APPLICATION_JSON),
                        "request")
                ));
    }

    private static void processResponse(String operationId, ApiResponse response) {
        Optional.ofNullable(response)
            .flatMap(apiResponse -> Optional.ofNullable(apiResponse.getContent()))
            .ifPresent(content -> content.keySet()
                .forEach(
                    mediaType -> processMediaType(
                        operationId,
                        content.get(mediaType),
                        getMediaTypeWithDefault(mediaType, MediaTypes.HAL_JSON),
                        "response")
                ));
    }

    private static void processMediaType(String operationId,
        MediaType mediaTypeObject,
        org.springframework.http.MediaType mediaType,
        String type) {

        String mediaTypeFolder = JsonRequestResponseSnippet.toKebabCase(mediaType);

        // The map is rebuilt in the original insertion order, so unresolved examples are removed,
        // and a media type with no examples ends up with an empty map instead of null.
        Map<String, Example> examples = new LinkedHashMap<>();

        Optional.ofNullable(mediaTypeObject.getExamples()).orElse(new LinkedHashMap<>()).keySet().forEach(name -> {
            Example exampleObject = mediaTypeObject.getExamples().get(name);
            processExample(operationId, mediaTypeFolder, exampleObject, type)
                .ifPresent(example -> examples.put(name, example));
        });

        mediaTypeObject.setExamples(examples);
    }

    private static Optional<Example> processExample(String operationId,
        String mediaTypeFolder,
        Example example,
        String type) {

        // Inline values take precedence over snippet files, so a hand-written example is never
        // replaced.
        if (example.getValue() != null) {
            // Do nothing, we already have a value
            log.trace("Skipping example {}, already has a `value`", example.getDescription());
            return Optional.of(example);
        }

        // externalValue serves as a snippet folder name here, not a URL: an example with
        // externalValue createOrderInvalid in a JSON request reads
        // generated-snippets/application-json/createOrderInvalid/request.json.
        String snippetName = Optional.ofNullable(example.getExternalValue())
            .orElse(operationId);

        Resource resource = new ClassPathResource(
            "generated-snippets/" + mediaTypeFolder + "/" + snippetName + "/" + type + ".json");

        if (!resource.exists()) {
            log.debug("Skipping example {}/{} in {}, resource {} not found",
                mediaTypeFolder,
                example.getDescription(),
                operationId,
                resource.getDescription());
            return Optional.empty();
        }

        try {
            // Read through the resource's stream, so a snippet packed inside a jar is read too.
            String content = resource.getContentAsString(StandardCharsets.UTF_8);

            // A blank file counts as missing, so the example is dropped rather than shown with an
            // empty value.
            if (StringUtils.isBlank(content)) {
                log.debug("Skipping example {}/{} in {}, empty snippet",
                    mediaTypeFolder,
                    example.getDescription(),
                    operationId);
                return Optional.empty();
            }

            // externalValue is cleared because the OpenAPI specification does not allow value and
            // externalValue together; the fluent setters change and return the same Example.
            return Optional.of(example.externalValue(null).value(content));
        } catch (IOException e) {
            // A read failure is logged with its stack trace and drops only this example; the other
            // examples are still processed.
            log.warn("Failed to read example {}/{} in {}", mediaTypeFolder, example.getDescription(), operationId, e);
            return Optional.empty();
        }
    }

    private static org.springframework.http.MediaType getMediaTypeWithDefault(String mediaType,
        org.springframework.http.MediaType defaultValue) {
        if (mediaType.equals("*/*")) {
            return defaultValue;
        }
        // Any other key is parsed, so a malformed media type string in the spec throws
        // InvalidMediaTypeException out of customise.
        return org.springframework.http.MediaType.parseMediaType(mediaType);
    }
}
