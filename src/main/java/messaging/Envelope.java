/*
 * Immutable message holding a header, a list of Section parts, settings and a body. It is
 * assembled through EnvelopeBuilder and turned into bytes by Serializer. build wraps the builder's
 * part list in an unmodifiable view rather than copying it.
 */
package messaging;

import serial.Serializer;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

public final class Envelope {
    /**
     * Holds builder defaults: null header and settings, empty body, no parts.
     */
    private static final Envelope EMPTY = Envelope.builder().build();

    private final Header header;
    private final List parts;
    private final Settings settings;
    private final String body;


    /**
     * The constructor is package-private, so code outside the package must use builder().
     */
    Envelope(Header header,
             List parts,
             Settings settings,
             String body) {
        this.header = header;
        this.parts = parts;
        this.settings = settings;
        this.body = body;
    }


    public static EnvelopeBuilder builder() {
        return new EnvelopeBuilder();
    }

    public final Header getHeader() {
        return this.header;
    }

    /**
     * The returned list is unmodifiable; calling add on it throws UnsupportedOperationException.
     */
    public final List getParts() {
        return this.parts;
    }

    public final Settings getSettings() {
        return this.settings;
    }

    public final String getBody() {
        return this.body;
    }

    public final byte[] toBytes() {
        return Serializer.serialize(this);
    }


    public static final class EnvelopeBuilder {
        /**
         * header and settings stay null unless set, so their getters may return null.
         */
        private Header header = null;
        private List parts = new ArrayList();
        private Settings settings = null;
        private String body = "";

        EnvelopeBuilder() {
        }

        public EnvelopeBuilder setHeader(Header header) {
            this.header = header;
            return this;
        }

        public EnvelopeBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public EnvelopeBuilder setSettings(Settings settings) {
            this.settings = settings;
            return this;
        }

        public EnvelopeBuilder addPart(Section s) {
            this.parts.add(s);
            return this;
        }

        public Envelope build() {
            // The wrapper is a view, so parts added through this builder after build also appear
            // in envelopes already built from it.
            return new Envelope(header, Collections.unmodifiableList(parts), settings, body);
        }
    }

}
