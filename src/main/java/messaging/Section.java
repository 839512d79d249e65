/*
 * Immutable named list of items, assembled through SectionBuilder; Section is the type
 * EnvelopeBuilder.addPart takes.
 */
package messaging;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

public final class Section {
    private static final Section EMPTY = Section.builder().build();

    private final String name;
    private final List items;


    Section(String name,
            List items) {
        this.name = name;
        this.items = items;
    }

    public static SectionBuilder builder() {
        return new SectionBuilder();
    }

    public final List getItems() {
        return this.items;
    }

    public final String getName() {
        return this.name;
    }

    public static final class SectionBuilder {
        private String name = "";
        /**
         * Starts as an empty list; setItems replaces it with the caller's list.
         */
        private List items = new ArrayList();

        SectionBuilder() {
        }

        public SectionBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public SectionBuilder setItems(List items) {
            // Stores the caller's list itself, so later changes the caller makes to it show
            // through in the built Section.
            this.items = items;
            return this;
        }

        public Section build() {
            // Wrapping a null list throws NullPointerException, so setItems(null) makes build
            // fail.
            return new Section(name, Collections.unmodifiableList(items));
        }
    }


}
