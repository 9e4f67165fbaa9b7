/*
 * Unwraps a hypermedia-style JSON collection: the "_embedded" object is read into a holder whose
 * any-setter keeps the value of whatever property name it receives, and get exposes that set, or
 * an empty set when nothing was embedded.
 */
package io.taltenor.common.util;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.Set;

public class HateoasSet<C>  {
    @JsonAlias("_embedded")
    private HateoasEmbedded<C> embedded;
    public static <C> HateoasSet<C> create(String name, Set<C> content){
        HateoasSet<C> results = new HateoasSet<>();
        HateoasEmbedded<C> embedded = new HateoasEmbedded<>();
        embedded.setContent(name, content);
        results.set(embedded);
        return results;
    }

    public Set<C> get(){
        if (embedded == null){
            return Collections.emptySet();
        }
        return embedded.content;
    }

    @JsonAlias("_embedded")
    private void set(HateoasEmbedded<C> embedded){
        this.embedded = embedded;
    }

    private static class HateoasEmbedded<C>  {

        @JsonIgnore
        private Set<C> content;

        @JsonAnySetter
        public void setContent(String name, Set<C> content){
            this.content = content;
        }
    }

}
