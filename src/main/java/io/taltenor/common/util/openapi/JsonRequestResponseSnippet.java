/*
 * Writes the request and response bodies of each Spring REST Docs test operation to JSON files
 * under the project's src/main/resources/generated-snippets tree, where TalteNorOpenApiCustomizer
 * later reads them from the classpath. document hands each body to writeJson. writeJson builds the
 * path from the kebab-cased media type and the operation name, with RestDocs placeholders
 * resolved, and writes the file. The toKebabCase overloads are public and static because the
 * customizer derives the same folder name when it looks the files up, so both sides must keep that
 * naming in step.
 */
package io.taltenor.common.util.openapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaType;
import org.springframework.restdocs.RestDocumentationContext;
import org.springframework.restdocs.operation.Operation;
import org.springframework.restdocs.snippet.PlaceholderResolverFactory;
import org.springframework.restdocs.snippet.RestDocumentationContextPlaceholderResolverFactory;
import org.springframework.restdocs.snippet.Snippet;
import org.springframework.util.ObjectUtils;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * This is a helper class that captures the request/response JSON exchange in a RestDocs-generated test
 * for use in OpenAPI documentation via the {@link TalteNorOpenApiCustomizer}
 *
 */
public class JsonRequestResponseSnippet implements Snippet {

    private final PlaceholderResolverFactory placeholderResolverFactory;
    /**
     * Placeholders use single braces, so a path part such as {method-name} is filled in by the
     * RestDocs context resolver.
     */
    private final PropertyPlaceholderHelper propertyPlaceholderHelper = new PropertyPlaceholderHelper("{", "}");

    public JsonRequestResponseSnippet() {
        this.placeholderResolverFactory = new RestDocumentationContextPlaceholderResolverFactory();
    }

    @Override
    public void document(Operation operation) throws IOException {
        // A request without a Content-Type header is filed under application/json; the response
        // gets no such default and its header is passed on as is.
        MediaType contentType = Optional.ofNullable(operation.getRequest().getHeaders().getContentType())
            .orElse(MediaType.APPLICATION_JSON);

        writeJson(operation, contentType, "request.json", operation.getRequest().getContentAsString());

        writeJson(operation,
            operation.getResponse().getHeaders().getContentType(),
            "response.json",
            operation.getResponse().getContentAsString());
    }

    private void writeJson(Operation operation, MediaType contentType, String fileName, String content)
        throws IOException {

        // An empty or null body writes no file, so a bodiless GET produces only response.json.
        if (ObjectUtils.isEmpty(content)) {
            return;
        }

        // RestDocs stores its context in the operation attributes under the class name; it
        // supplies both the placeholder values and the output directory.
        RestDocumentationContext context = (RestDocumentationContext) operation.getAttributes()
            .get(RestDocumentationContext.class.getName());

        PropertyPlaceholderHelper.PlaceholderResolver placeholderResolver = this.placeholderResolverFactory.create(
            context);

        // Two levels up from the configured output directory is taken as the project root, for
        // example /proj/build/generated-snippets gives /proj, so this relies on that depth.
        Path projectRootDirectory = new FileSystemResource(context.getOutputDirectory()).getFile()
            .toPath()
            .toAbsolutePath()
            .getParent()
            .getParent();

        String mediaTypeFolder = toKebabCase(contentType);

        // This layout must match what TalteNorOpenApiCustomizer reads from the classpath:
        // generated-snippets/<kebab media type>/<operation name>/request.json or response.json.
        // Placeholders in the operation name are resolved from the RestDocs context.
        Path outputDirectory = projectRootDirectory
            .resolve(replacePlaceholders(placeholderResolver,
                "src/main/resources/generated-snippets/" + mediaTypeFolder
                    + "/" + operation
                    .getName()));

        // createDirectories does not fail when the folders already exist, so repeated test runs
        // reuse them.
        Files.createDirectories(outputDirectory);

        Path outputFile = outputDirectory.resolve(
            Path.of(replacePlaceholders(placeholderResolver, fileName)));

        // CREATE with TRUNCATE_EXISTING overwrites a snippet from an earlier run instead of
        // appending to it.
        Files.write(outputFile, content.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private String replacePlaceholders(PropertyPlaceholderHelper.PlaceholderResolver resolver, String input) {
        return this.propertyPlaceholderHelper.replacePlaceholders(input, resolver);
    }

    /**
     * Parameters such as charset are dropped first, so application/json;charset=UTF-8 and
     * application/json both map to application-json; a null media type gives null.
     */
    public static String toKebabCase(MediaType mediaType) {
        return Optional.ofNullable(mediaType)
            .map(m -> new MediaType(m.getType(), m.getSubtype()))
            .map(MediaType::toString)
            .map(JsonRequestResponseSnippet::toKebabCase)
            .orElse(null);
    }

    /**
     * Each non-letter becomes a hyphen and each capital becomes a hyphen plus its lowercase form:
     * application/hal+json gives application-hal-json and fooBar gives foo-bar. Digits also turn
     * into hyphens, and null or empty input is returned unchanged.
     */
    public static String toKebabCase(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (!Character.isAlphabetic(c)) {
                // Replace non-alphabetic characters with a hyphen
                result.append("-");
            } else if (Character.isUpperCase(c)) {
                // Convert uppercase to lowercase and prepend a hyphen
                result.append("-").append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }
}
