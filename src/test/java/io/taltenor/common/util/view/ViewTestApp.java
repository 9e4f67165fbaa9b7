/*
 * Sets up a small Spring Boot web service with view processing enabled, for the tests to call. It
 * holds two fixed items in a map, an Item resolver, a DomainResolver built on the context, a count
 * meta handler and two controllers. ItemController returns the same items as an entity, a
 * collection, a page and a ResponseEntity subclass. Each item links to its owner, to the item list
 * and to an owner with a query suffix, so embedding, meta directives and flattening can be checked
 * on every shape. OldController returns Widget data marked deprecated on the class, a field, an
 * endpoint and a request parameter.
 */
package io.taltenor.common.util.view;

import io.taltenor.common.util.view.deprecated.DeprecatedDetails;
import io.taltenor.common.util.view.meta.MetaDirectiveHandler;
import io.taltenor.common.util.view.meta.MetaDirectiveProcessingMessages;
import io.taltenor.common.util.view.meta.MetaDirectiveResponseWrapper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** A caller's web service: view processing on, one resolver, one meta handler, HATEOAS controllers. */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableViewProcessing
@Import({ViewTestApp.ItemController.class, ViewTestApp.OldController.class})
public class ViewTestApp {

    // Item 1 has tags a and b and no parent; item 2 has no tags and parent 1. These values drive
    // the expected CSV rows and the parentName of the create view.
    static final Map<String, Item> ITEMS = Map.of(
            "1", new Item("1", "one", "s1", List.of("a", "b"), null),
            "2", new Item("2", "two", "s2", List.of(), "1"));

    @Data @NoArgsConstructor @AllArgsConstructor
    public static class Item implements DomainResource<NewItem> {
        private String id;
        private String name;
        /**
         * Kept out of the CSV columns, which is why the CSV header lists only id, name, parentId
         * and tags.
         */
        @CsvIgnore
        private String secret;
        private List<String> tags;
        private String parentId;

        @Override
        public NewItem asCreate(DomainResolver resolver) {
            // The parent's name is looked up through the Item resolver found by domain class. A
            // null parentId gives an empty Optional, so item 1 gets parentName null while item 2
            // gets one.
            return new NewItem(name, resolver.<String, Item>getResolver(Item.class).resolve(parentId, Item::getName).orElse(null));
        }
    }

    public record NewItem(String name, String parentName) { }

    public record Owner(String login) { }

    // Deprecated as a class and through its code field, each with details that the tests expect in
    // the response headers.
    @Data @NoArgsConstructor @AllArgsConstructor
    @Deprecated
    @DeprecatedDetails(removal = "2031-01-01", link = "https://docs.example/widget")
    public static class Widget {
        private String id;
        @Deprecated
        @DeprecatedDetails(removal = "2030-06-01", link = "https://docs.example/code")
        private String code;

        /** A setter-only property: no field, no getter. */
        public void setAlias(String alias) { }
    }

    // The DomainResolver is built on the context; asCreate reaches the item resolver below through
    // it by domain class.
    @Bean
    DomainResolver domainResolver(ApplicationContext context) {
        return new DomainResolver(context);
    }

    // Looks items up in the fixed map, ignoring the name argument. A null or unknown id gives an
    // empty Optional.
    @Bean
    DomainResolver.DomainResourceResolver<String, Item> itemResolver() {
        return new DomainResolver.DomainResourceResolver<>() {
            public Class<Item> getDomainClass() { return Item.class; }

            public <T> Optional<T> resolve(String id, String name, Function<Item, T> accessor) { return resolve(id, accessor); }

            public <T> Optional<T> resolve(String id, Function<Item, T> accessor) {
                return Optional.ofNullable(id).map(ITEMS::get).map(accessor);
            }
        };
    }

    @Bean
    CountMetaDirectiveHandler countMetaDirectiveHandler() {
        return new CountMetaDirectiveHandler();
    }

    /** meta=count: the number of items in the response, on every item. */
    static class CountMetaDirectiveHandler implements MetaDirectiveHandler<Item, Void> {
        @Override
        public <T extends Item> void handle(Class<T> type, Void args, List<MetaDirectiveResponseWrapper<T>> resources,
                                            BiFunction<String, MetaDirectiveResponseWrapper<T>, Optional<Object>> prerequisite,
                                            BiConsumer<Object, MetaDirectiveResponseWrapper<T>> injector, MetaDirectiveProcessingMessages messages) {
            // Each wrapper gets the size of the whole list, so two items each get 2 and a single
            // entity gets 1.
            resources.forEach(r -> injector.accept(resources.size(), r));
        }
    }

    @RestController
    static class ItemController {
        /**
         * Item n links to owner on, whose login is login-on. The named link adds an encoded suffix
         * query, so its embedded login ends in jr.
         */
        static EntityModel<Item> model(Item item) {
            return EntityModel.of(item, Link.of("/items/" + item.getId()).withSelfRel(), Link.of("/owners/o" + item.getId(), "owner"),
                    Link.of("/items", "all-items"), Link.of("/owners/o" + item.getId() + "?suffix=%20jr", "named"));
        }

        @GetMapping("/items")
        CollectionModel<EntityModel<Item>> items() {
            return CollectionModel.of(List.of(model(ITEMS.get("1")), model(ITEMS.get("2"))), Link.of("/items").withSelfRel());
        }

        @GetMapping("/items/{id}")
        EntityModel<Item> item(@PathVariable String id) {
            return model(ITEMS.get(id));
        }

        @GetMapping("/pages")
        PagedModel<EntityModel<Item>> page() {
            // Holds one item on page 0 of size 1 out of 2 in total, plus a next link.
            return PagedModel.of(List.of(model(ITEMS.get("1"))), new PagedModel.PageMetadata(1, 0, 2), Link.of("/pages?page=1", "next"));
        }

        @GetMapping("/owners/{id}")
        EntityModel<Owner> owner(@PathVariable String id, @RequestParam(defaultValue = "") String suffix) {
            // suffix defaults to empty, so /owners/o1 gives login-o1.
            return EntityModel.of(new Owner("login-" + id + suffix), Link.of("/owners/" + id).withSelfRel());
        }

        @GetMapping("/entities/{id}")
        ItemEntity entity(@PathVariable String id) {
            // The ResponseEntity subclass fixes its generic argument in the class declaration, not
            // at the call.
            return new ItemEntity(model(ITEMS.get(id)));
        }

        @SuppressWarnings("rawtypes")
        @GetMapping("/raw")
        ResponseEntity raw() {
            // Declared with the raw type, and its body nests maps so that exclusion below sub.a
            // can be tested.
            return ResponseEntity.ok(Map.of("raw", true, "sub", Map.of("a", Map.of("b", 1), "c", 2)));
        }
    }

    /** A response type that fixes the wrapper's generic. */
    static class ItemEntity extends ResponseEntity<EntityModel<Item>> {
        ItemEntity(EntityModel<Item> body) {
            super(body, HttpStatus.OK);
        }
    }

    @RestController
    static class OldController {
        /**
         * The endpoint, its legacy parameter and the returned Widget type and field are all
         * deprecated here.
         */
        @Deprecated
        @DeprecatedDetails(removal = "2030-01-01", link = "https://docs.example/old")
        @GetMapping("/old/{id}")
        Widget old(@PathVariable String id, @Deprecated @RequestParam(required = false) String legacy) {
            return new Widget(id, "c" + id);
        }

        @GetMapping("/widgets/{id}")
        EntityModel<Widget> widget(@PathVariable String id) {
            // The endpoint is not deprecated itself; only its Widget content is.
            return EntityModel.of(new Widget(id, "c" + id), Link.of("/widgets/" + id).withSelfRel());
        }

        @PostMapping("/widgets")
        Widget post(@RequestBody Widget widget) {
            // The response keeps only the posted id and sets code to null.
            return new Widget(widget.getId(), null);
        }
    }
}
