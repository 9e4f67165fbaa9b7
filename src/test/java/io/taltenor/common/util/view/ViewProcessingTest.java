/*
 * Boots the test app on a random port with conditional include switched on and drives its
 * endpoints over real HTTP, asserting on status, headers and bodies read with JsonPath. The call
 * method builds and sends each request and fails the test on any status other than 200, and get
 * parses the body of a GET on top of it. Every test goes through these two. Between them the tests
 * cover embedding linked resources, flattening HAL into plain JSON, meta directives, the as=create
 * view, property filtering, CSV output, the JSON default, deprecation headers and reading a HAL
 * collection back through a client.
 */
package io.taltenor.common.util.view;

import static org.assertj.core.api.Assertions.assertThat;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.taltenor.common.util.HateoasSet;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.view.ViewTestApp.Item;
import io.taltenor.common.util.view.conditionalInclude.ConditionalIncludePropertiesResponseBodyAdvice;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.hateoas.MediaTypes;

@SpringBootTest(classes = ViewTestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "taltenor.view.conditional-include.enabled=true")
class ViewProcessingTest {

    /**
     * HAL output keeps _links, while plain JSON has them flattened away. Tests append media type
     * parameters such as ;as=create or ;includeProperties to these two values.
     */
    static final String HAL = "application/hal+json", JSON = "application/json";

    @LocalServerPort
    int port;

    @Autowired
    ApplicationContext context;

    /**
     * A null accept leaves the Accept header off so the server chooses the type, and a non-null
     * body is sent as JSON. The status check puts the path and body in its message, so a failing
     * call shows what the server answered.
     */
    HttpResponse<String> call(String method, String path, String accept, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (accept != null) {
            request.header("Accept", accept);
        }
        if (body != null) {
            request.header("Content-Type", JSON);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).as(path + " " + response.body()).isEqualTo(200);
        return response;
    }

    /**
     * Only for bodyless GETs; call has already required a 200 before the body is parsed.
     */
    DocumentContext get(String path, String accept) throws Exception {
        return JsonPath.parse(call("GET", path, accept, null).body());
    }

    @Test
    void embedsOneRelationOrAll() throws Exception {
        // Item 1's owner link points to /owners/o1, whose login is built as login-o1.
        assertThat(get("/items/1?embed=owner", HAL).read("$._embedded.owner.login", String.class)).isEqualTo("login-o1");
        DocumentContext all = get("/items/2?embed=all", HAL);
        assertThat(all.read("$._embedded.owner.login", String.class)).isEqualTo("login-o2");
        // embed=all follows every link, so all-items resolves /items and brings back ids 1 and 2.
        assertThat(all.read("$._embedded.all-items[*].id", List.class)).containsExactly("1", "2");
        // The self link is never embedded, even under all.
        assertThat(all.read("$._embedded", Map.class)).doesNotContainKey("self");
        // Embedding works on plain JSON as well, where _embedded survives the flattening.
        assertThat(get("/items/1?embed=owner", JSON).read("$._embedded.owner.login", String.class)).isEqualTo("login-o1");
        // embed without a value is skipped
        assertThat(get("/items/1?embed", HAL).read("$", Map.class)).doesNotContainKey("_embedded");
        // the link's encoded query value reaches the included handler decoded
        assertThat(get("/items/1?embed=named", HAL).read("$._embedded.named.login", String.class)).isEqualTo("login-o1 jr");
    }

    @Test
    void flattensOnlyNonHal() throws Exception {
        // HAL keeps each link as an href under its rel.
        assertThat(get("/items/1", HAL).read("$._links.owner.href", String.class)).isEqualTo("/owners/o1");
        assertThat(get("/items", HAL).read("$._embedded.itemList[*].id", List.class)).containsExactly("1", "2");
        // The controller builds PageMetadata(1, 0, 2): size 1, page 0 and totalElements 2, which
        // HAL shows under page.
        assertThat(get("/pages", HAL).read("$.page.totalElements", Integer.class)).isEqualTo(2);

        // Plain JSON drops _links and keeps the content fields, so a single entity reads as the
        // bare Item.
        Map<String, Object> entity = get("/items/1", JSON).read("$");
        assertThat(entity).containsEntry("id", "1").containsEntry("tags", List.of("a", "b")).doesNotContainKey("_links");
        assertThat(get("/items", JSON).read("$[*].name", List.class)).containsExactly("one", "two");
        // The page holds only item 1 although totalElements is 2, so flattening gives a
        // one-element array.
        assertThat(get("/pages", JSON).read("$[*].id", List.class)).containsExactly("1");
        // a raw ResponseEntity return type passes through
        assertThat(get("/raw", JSON).read("$.raw", Boolean.class)).isTrue();
    }

    @Test
    void metaDirectives() throws Exception {
        // count:total stores the value under the label total, and the handler puts the collection
        // size 2 on each of the two items.
        assertThat(get("/items?meta=count:total", JSON).read("$[*]._meta.total", List.class)).containsExactly(2, 2);
        // Without a label the key is Count, and a single entity counts as 1.
        assertThat(get("/items/1?meta=count", HAL).read("$._meta.Count", Integer.class)).isEqualTo(1);
        // an empty label falls back to the default one
        assertThat(get("/items/1?meta=count:", JSON).read("$._meta", Map.class)).containsOnlyKeys("Count", "warnings");
        // a rebuilt model keeps what embed added
        DocumentContext both = get("/items/1?embed=owner&meta=count", HAL);
        assertThat(both.read("$._embedded.owner.login", String.class)).isEqualTo("login-o1");
        assertThat(both.read("$._meta.Count", Integer.class)).isEqualTo(1);
        // On a HAL collection both directives apply per item, each embedding its own owner, o1 and
        // o2.
        assertThat(get("/items?embed=owner&meta=count", HAL).read("$._embedded.itemList[*]._embedded.owner.login", List.class))
                .containsExactly("login-o1", "login-o2");
        DocumentContext jsonList = get("/items?embed=owner&meta=count", JSON);
        assertThat(jsonList.read("$[*]._embedded.owner.login", List.class)).containsExactly("login-o1", "login-o2");
        // Each item of the two-item JSON array carries Count 2 next to its embedded owner.
        assertThat(jsonList.read("$[*]._meta.Count", List.class)).containsExactly(2, 2);
        // unknown directives are reported, the items stay
        DocumentContext bogus = get("/pages?meta=bogus", HAL);
        // On HAL an unknown directive is reported under meta.errors, keyed by the directive name.
        assertThat(bogus.read("$.meta.errors.bogus[0]", String.class)).startsWith("No meta handler");
        assertThat(bogus.read("$._embedded.itemList[*].id", List.class)).containsExactly("1");
        // Plain JSON is only checked for its items, both for an unknown directive and for a bare
        // meta with no value.
        assertThat(get("/items?meta=bogus", JSON).read("$[*].id", List.class)).containsExactly("1", "2");
        assertThat(get("/items?meta", JSON).read("$[*].id", List.class)).containsExactly("1", "2");
        // a ResponseEntity subclass that fixes its generic
        assertThat(get("/entities/1?meta=count", JSON).read("$._meta.Count", Integer.class)).isEqualTo(1);
    }

    @Test
    void asCreate() throws Exception {
        // as=create swaps the item for its NewItem view. Item 2's parentId 1 resolves to item 1's
        // name, so parentName is one, and id and tags no longer appear.
        assertThat(get("/items/2", JSON + ";as=create").read("$", Map.class)).containsOnly(Map.entry("name", "two"), Map.entry("parentName", "one"));
        // On HAL the swapped content is listed under newItemList rather than itemList.
        assertThat(get("/items", HAL + ";as=create").read("$._embedded.newItemList[*].name", List.class)).containsExactly("one", "two");
    }

    @Test
    void includeAndExcludeProperties() throws Exception {
        // includeProperties takes names joined by |, and only those keys remain.
        assertThat(get("/items/1", JSON + ";includeProperties=id|name").read("$", Map.class)).containsOnlyKeys("id", "name");
        // Excluding id and secret leaves exactly name, tags and parentId on the first item.
        assertThat(get("/items", JSON + ";excludeProperties=id|secret").read("$[0]", Map.class)).containsOnlyKeys("name", "tags", "parentId");
        // On HAL the filter applies to the content only, so _links stays.
        assertThat(get("/items/1", HAL + ";includeProperties=name").read("$", Map.class)).containsOnlyKeys("name", "_links");
        // CSV honours the same filter: the header lists the remaining columns, tags are joined
        // with ; and a null parentId or an empty tag list is an empty cell.
        assertThat(call("GET", "/items", "text/csv;includeProperties=id|name", null).body()).isEqualTo("id,name\n1,one\n2,two\n");
        assertThat(call("GET", "/items", "text/csv;excludeProperties=id|name", null).body()).isEqualTo("parentId,tags\n,a;b\n1,\n");
        // excluding below a nested path keeps its parent
        for (String exclude : new String[] {"sub.a.*", "sub.a.**"}) {
            // /raw's sub holds a, with b inside it, and c. Both patterns drop a entirely while sub
            // itself survives with c alone.
            assertThat(get("/raw", JSON + ";excludeProperties=" + exclude).read("$.sub", Map.class)).as(exclude).containsOnlyKeys("c");
        }
        // the switch set to true gives the advice once
        assertThat(context.getBeansOfType(ConditionalIncludePropertiesResponseBodyAdvice.class)).hasSize(1);
    }

    @Test
    void csvWithoutIgnoredColumns() throws Exception {
        HttpResponse<String> csv = call("GET", "/items", "text/csv", null);
        assertThat(csv.headers().firstValue("Content-Type")).hasValueSatisfying(type -> assertThat(type).startsWith("text/csv"));
        // secret carries CsvIgnore, so only four columns appear; item 1 has no parent and item 2
        // no tags, hence the empty cells.
        assertThat(csv.body()).isEqualTo("id,name,parentId,tags\n1,one,,a;b\n2,two,1,\n");
        // A single entity gives the header and one row.
        assertThat(call("GET", "/items/1", "text/csv", null).body()).isEqualTo("id,name,parentId,tags\n1,one,,a;b\n");
        // the meta part has no column
        assertThat(call("GET", "/items?meta=count", "text/csv", null).body()).isEqualTo("id,name,parentId,tags\n1,one,,a;b\n2,two,1,\n");
        assertThat(call("GET", "/items/1?meta=count", "text/csv", null).body()).isEqualTo("id,name,parentId,tags\n1,one,,a;b\n");
    }

    @Test
    void jsonIsTheDefault() throws Exception {
        for (String accept : new String[] {"*/*", null}) {
            for (String path : new String[] {"/items/1", "/raw", "/old/1"}) {
                assertThat(call("GET", path, accept, null).headers().firstValue("Content-Type"))
                        .hasValueSatisfying(type -> assertThat(type).as(path).contains("json"));
            }
        }
    }

    @Test
    void deprecationHeaders() throws Exception {
        // The deprecated endpoint reports its own path with details, the deprecated class of the
        // body, and each deprecated property used: the legacy parameter bare and the code field
        // with its details.
        HttpResponse<String> old = call("GET", "/old/1?legacy=x", JSON, null);
        assertThat(old.headers().allValues("X-NF-deprecated-endpoint")).containsExactly("/old/1; removal 2030-01-01; see https://docs.example/old");
        assertThat(old.headers().allValues("X-NF-deprecated-class")).containsExactly("Widget; removal 2031-01-01; see https://docs.example/widget");
        assertThat(old.headers().allValues("X-NF-deprecated-property")).containsExactlyInAnyOrder("legacy", "code; removal 2030-06-01; see https://docs.example/code");

        // Without the legacy parameter it is left out, and the endpoint header names the actual
        // path /old/2.
        HttpResponse<String> second = call("GET", "/old/2", JSON, null);
        assertThat(second.headers().allValues("X-NF-deprecated-endpoint")).containsExactly("/old/2; removal 2030-01-01; see https://docs.example/old");
        assertThat(second.headers().allValues("X-NF-deprecated-property")).doesNotContain("legacy");

        // a deprecated property set on an EntityModel's content; none where nothing deprecated is used
        for (String accept : new String[] {HAL, JSON}) {
            // /widgets/3 is not a deprecated endpoint, yet its Widget content sets code, so the
            // property header appears for both media types.
            assertThat(call("GET", "/widgets/3", accept, null).headers().allValues("X-NF-deprecated-property")).as(accept)
                    .containsExactly("code; removal 2030-06-01; see https://docs.example/code");
        }
        // Item holds nothing deprecated, so no header with that prefix may appear.
        assertThat(call("GET", "/items/1", JSON, null).headers().map()).noneSatisfy((name, values) -> assertThat(name).startsWithIgnoringCase("X-NF-deprecated"));
        // Embedding the owner adds exactly one deprecated-method header.
        assertThat(call("GET", "/items/1?embed=owner", JSON, null).headers().allValues("X-NF-deprecated-method")).hasSize(1);

        // The response Widget has code set to null, yet the code header is expected, while the
        // endpoint header stays empty because POST /widgets carries no deprecation.
        HttpResponse<String> posted = call("POST", "/widgets", JSON, "{\"id\":\"9\",\"code\":\"x\"}");
        assertThat(posted.headers().allValues("X-NF-deprecated-property")).containsExactly("code; removal 2030-06-01; see https://docs.example/code");
        assertThat(posted.headers().allValues("X-NF-deprecated-endpoint")).isEmpty();
        // a setter-only property does not stop the scan
        assertThat(call("POST", "/widgets", JSON, "{\"id\":\"8\",\"alias\":\"a\"}").headers().allValues("X-NF-deprecated-property")).isEmpty();
    }

    @Test
    void hateoasSetReadsHalCollection() {
        // Reads /items as HAL into a HateoasSet of Item through the shared client; the set must
        // yield both items' names.
        HateoasSet<Item> items = new RestServiceClient(new RestTemplateBuilder()).get(URI.create("http://localhost:" + port + "/items"),
                headers -> headers.setAccept(List.of(MediaTypes.HAL_JSON)), new ParameterizedTypeReference<HateoasSet<Item>>() { });
        assertThat(items.get().stream().map(Item::getName).collect(Collectors.toSet())).containsExactlyInAnyOrder("one", "two");
    }
}
