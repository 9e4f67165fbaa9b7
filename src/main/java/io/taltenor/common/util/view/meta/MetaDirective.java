/*
 * Collects validated meta directives for one resource type into a deduplicated dependency graph
 * and runs them in dependency order. Directives are keyed by handler name plus arguments. Equal
 * requests therefore merge into one entry, whose targets gather every API label and every
 * dependent that asked for it as a prerequisite. Calls must go in order: merges through
 * mergeApiDirective and mergePrerequisiteDirective, then computeExecutionOrder, then execute.
 * During execution each result is written to the response wrappers under its labels and under
 * prerequisite keys, from which later dependents read it back.
 */
package io.taltenor.common.util.view.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

/**
 * Base type of meta directives, either as declared or as validated against a {@link MetaDirectiveHandler}.
 */
public abstract class MetaDirective {
    /**
     * A directive as declared, before it has been validated against a handler.
     */
    @Value
    public static class DeclaredMetaDirective
            extends MetaDirective {
        private String name;
        private List<String> rawArguments;
        private String label;
    }

    /**
     * Meta key holding a prerequisite result for one dependent: the dependent's DirectiveKey plus
     * the name that dependent uses for it. Two dependents sharing a prerequisite therefore get
     * separate keys, and value equality lets execute rebuild the same key when reading.
     */
    @Value
    private static class PrerequisiteTargetKey {
        private DirectiveKey directiveKey;
        private String prerequisiteKey;
    }

    @Value
    public static class DirectiveKey {
        private String handlerName;
        private Object arguments;
    }

    /**
     * Where one directive's result must go: the labels requested by the API, and, for each
     * dependent directive, the name that dependent reads the result under.
     */
    private static class DirectiveExecutionTargets {
        @Getter
        private final Set<String> labels = new HashSet<>();
        @Getter
        private final Map<DirectiveKey, String> prerequisiteKeyByPrerequisiteOf = new HashMap<>();
    }

    @EqualsAndHashCode
    public static class ValidatedMetaDirective<H, A>
            extends MetaDirective {
        @Getter
        private final MetaDirectiveHandler<H, A> handler;
        @Getter
        private final A arguments;
        @Getter
        private final DirectiveKey directiveKey;

        public ValidatedMetaDirective(MetaDirectiveHandler<H, A> handler, A arguments) {
            super();
            this.handler = handler;
            this.arguments = arguments;
            // Derived from the handler's name, e.g. a handler class FooMetaDirectiveHandler with
            // arguments x gives DirectiveKey("Foo", x).
            this.directiveKey = new DirectiveKey(handler.getMetaDirectiveName(), arguments);
        }

        <T extends H> Map<String, ValidatedMetaDirective<? super T, ?>> getPrerequisites(Class<T> resourceType, MetaDirectiveProcessingMessages requestMessaging) {
            return this.handler.getPrerequisites(resourceType, this.arguments, requestMessaging);
        }
        <T extends H> void handleMetaDirectives(
                Class<T> resourceType,
                List<MetaDirectiveResponseWrapper<T>> resources,
                BiFunction<String, MetaDirectiveResponseWrapper<T>, Optional<Object>> readPrerequisite,
                BiConsumer<Object, MetaDirectiveResponseWrapper<T>> metaInjector,
                MetaDirectiveProcessingMessages requestMessaging) {
            this.handler.handle(resourceType, this.arguments, resources, readPrerequisite, metaInjector, requestMessaging);
        }
    }

    public static class DirectiveExecutionTree<T> {
        @Getter
        private final Class<T> resourceType;
        /**
         * Holds the first directive merged for each key; a later directive with an equal key is
         * dropped and only its targets are added.
         */
        private final Map<DirectiveKey, ValidatedMetaDirective<? super T, ?>> directivesByDirectiveKey = new HashMap<>();
        private final Map<DirectiveKey, DirectiveExecutionTargets> targetsByDirectiveKey = new HashMap<>();
        private final List<DirectiveKey> executionOrder = new ArrayList<>();
        @Getter
        private final Set<DirectiveKey> cyclicalDirectives = new HashSet<>();

        public DirectiveExecutionTree(Class<T> resourceType) {
            this.resourceType = resourceType;
        }
        public boolean mergeApiDirective(ValidatedMetaDirective<? super T, ?> directive, String label) {
            DirectiveKey directiveKey = directive.getDirectiveKey();
            // putIfAbsent returns null only when the key was absent, so this is true only the
            // first time a key is merged by either merge method.
            boolean isNewDirective = (null == this.directivesByDirectiveKey.putIfAbsent(directiveKey, directive));
            this.targetsByDirectiveKey.putIfAbsent(directiveKey, new DirectiveExecutionTargets());
            this.targetsByDirectiveKey.get(directiveKey).getLabels().add(label);
            return isNewDirective;
        }
        public boolean mergePrerequisiteDirective(ValidatedMetaDirective<? super T, ?> prerequisiteDirective,
                                                  DirectiveKey prerequisiteOf,
                                                  String prerequisiteKey) {
            DirectiveKey directiveKey = prerequisiteDirective.getDirectiveKey();
            boolean isNewDirective = (null == this.directivesByDirectiveKey.putIfAbsent(directiveKey, prerequisiteDirective));
            this.targetsByDirectiveKey.putIfAbsent(directiveKey, new DirectiveExecutionTargets());
            // A dependent registering the same prerequisite again replaces its earlier name, while
            // different dependents each keep their own entry.
            this.targetsByDirectiveKey.get(directiveKey).getPrerequisiteKeyByPrerequisiteOf()
                               .put(prerequisiteOf, prerequisiteKey);
            return isNewDirective;
        }
        public boolean isEmpty() {
            return this.directivesByDirectiveKey.isEmpty();
        }

        public Collection<ValidatedMetaDirective<? super T, ?>> getDirectives() {
            return this.directivesByDirectiveKey.values();
        }
        public boolean isApiDirective(DirectiveKey directiveKey) {
            // Unknown keys get an empty targets object and so count as non-API, as does a key
            // merged only as a prerequisite, since it has no labels.
            return !this.targetsByDirectiveKey.getOrDefault(directiveKey, new DirectiveExecutionTargets()).getLabels().isEmpty();
        }

        /**
         * Inverts labels to directive keys and keeps only labels claimed by two or more distinct
         * keys. For example, label "x" on K1 and K2 yields {"x": {K1, K2}}, while "y" on K1 alone
         * is dropped.
         */
        public Map<String, Set<DirectiveKey>> getLabelConflicts() {
            Map<String, Set<DirectiveKey>> labelToDirectives = new HashMap<>();
            for(Map.Entry<DirectiveKey, DirectiveExecutionTargets> entry : targetsByDirectiveKey.entrySet()) {
                DirectiveExecutionTargets targets = entry.getValue();
                if(!targets.getLabels().isEmpty()) {
                    DirectiveKey directive = entry.getKey();
                    targets.getLabels().forEach(label ->
                            labelToDirectives.compute(label, (k, v) -> {
                            if(v == null) {
                                v = new HashSet<>();
                            }
                            v.add(directive);
                            return v;
                        })
                    );
                }
            }
            labelToDirectives.entrySet().removeIf(entry -> entry.getValue().size() <= 1);
            return labelToDirectives;
        }
        /**
         * Appends to executionOrder without clearing it, so a second call lists keys twice, and
         * directives merged after the call are not scheduled.
         */
        public void computeExecutionOrder() {
            Map<DirectiveKey, Set<DirectiveKey>> prerequisites = new HashMap<>();
            // Inverts the targets into a dependent-to-prerequisites map: if A is a prerequisite of
            // B, prerequisites gets B -> {A}.
            for(Map.Entry<DirectiveKey, DirectiveExecutionTargets> entry : targetsByDirectiveKey.entrySet()) {
                DirectiveKey prerequisite = entry.getKey();
                Set<DirectiveKey> prerequisiteOfs = entry.getValue().getPrerequisiteKeyByPrerequisiteOf().keySet();
                prerequisiteOfs.forEach(of -> prerequisites.compute(of, (k, v) -> {
                    if(v == null) {
                        v = new HashSet<>();
                    }
                    v.add(prerequisite);
                    return v;
                }));
            }
            Set<DirectiveKey> processed = new HashSet<>();
            Set<DirectiveKey> pending = new HashSet<>(directivesByDirectiveKey.keySet());
            boolean pendingReduced = true;
            // Each pass appends every pending key whose prerequisites are all processed. Because
            // processed grows during the pass, a key can follow one added earlier in the same
            // pass. For example, if C needs B and B needs A, the order is A, B, C after one to
            // three passes, depending on set iteration order.
            while(!pending.isEmpty() && pendingReduced) {
                for(DirectiveKey pendingDirective : pending) {
                    Set<DirectiveKey> prerequisiteDirectives = prerequisites.getOrDefault(pendingDirective, Set.of());
                    if(processed.containsAll(prerequisiteDirectives)) {
                        executionOrder.add(pendingDirective);
                        processed.add(pendingDirective);
                    }
                }
                // removeAll returns false when a pass ordered nothing, which ends the loop and
                // leaves the remaining keys unresolved rather than looping forever.
                pendingReduced = pending.removeAll(processed);
            }
            // whatever could not be ordered depends on itself through its prerequisites
            cyclicalDirectives.addAll(pending);
        }
        /**
         * Prerequisites come before their dependents in executionOrder, so a result is already on
         * each wrapper when its dependent reads it. Keys in cyclicalDirectives never run.
         */
        public void execute(List<MetaDirectiveResponseWrapper<T>> responseWrappers, MetaDirectiveProcessingMessages requestMessaging) {
            for(DirectiveKey directiveKey : executionOrder) {
                ValidatedMetaDirective<? super T, ?> directive = directivesByDirectiveKey.get(directiveKey);
                DirectiveExecutionTargets targets = targetsByDirectiveKey.get(directiveKey);
                Set<String> labelKeys = targets.getLabels();
                // One target key per dependent, pairing the dependent's key with the name it reads
                // this result under.
                Set<Object> prerequisiteKeys = targets.getPrerequisiteKeyByPrerequisiteOf().entrySet().stream()
                        .map(e -> new PrerequisiteTargetKey(e.getKey(), e.getValue()))
                        .collect(Collectors.toSet());
                // readPrerequisite builds the key with this directive as the dependent, matching
                // what each prerequisite stored. metaInjector adds the result under the labels and
                // marks them visible, then adds it under the prerequisite keys, which are not
                // marked visible.
                directive.handleMetaDirectives(this.resourceType, responseWrappers,
                        (key, wrapper) -> wrapper.readPrerequisite(new PrerequisiteTargetKey(directiveKey, key)),
                        (result, wrapper) -> {
                            wrapper.addMeta(result, labelKeys);
                            wrapper.markMetaAsVisible(labelKeys);
                            wrapper.addMeta(result, prerequisiteKeys);
                        }, requestMessaging);
            }
        }
        public Object size() {
            return this.directivesByDirectiveKey.size();
        }
    }
}
