package com.teltatec.did.sdk.json;

import com.teltatec.did.sdk.types.RequestAdapter;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

import org.jose4j.jwk.JsonWebKey;

/**
 * A convenience utility to simplify the creation of configured {@link Moshi} instances.
 */
public class JsonUtil {

    /**
     * Shared instance built once at class load; it carries the public-only key adapter, so keys
     * written through it never include private parameters.
     */
    private static final JsonUtil SIMPLE = builderWithPublicKeys().build();

    private final Moshi moshi;

    private JsonUtil(final Moshi moshi) {
        this.moshi = moshi;
    }

    /**
     * Builds a {@link JsonUtil} object with the ability to read public keys only
     * @return a {@link JsonUtil} object with the ability to read public keys only
     */
    public static Builder builderWithPublicKeys() {
        // Keys written through this builder drop private parameters, so it suits data that leaves
        // the sender.
        return new Builder()
            .add(new JsonWebKeyAdapter(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
    }

    /**
     * Builds a {@link JsonUtil} object with the ability to read private keys
     * @return a {@link JsonUtil} object with the ability to read private keys
     */
    public static Builder builderWithPrivateKeys() {
        // Keys written through this builder keep their private parameters, so output must be kept
        // as secret as the keys themselves.
        return new Builder()
                .add(new JsonWebKeyAdapter(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE));
    }

    /**
     * Returns a simple {@code JsonUtil} instance, with appropriate base {@link JsonAdapter}s
     * for supporting basic data types used in the {@code Did SDK}.
     * @return a {@link JsonUtil} instance
     */
    public static JsonUtil simple() {
        return SIMPLE;
    }

    /**
     * Returns the {@link Moshi} instance used by this {@code JsonUtil}.
     * @return the {@link Moshi} instance
     */
    public Moshi moshi() {
        return moshi;
    }

    /**
     * Convenient method for creating a {@link JsonAdapter}.
     * @param type the type object
     * @param <T> the data type
     * @return the {@link JsonAdapter} object
     */
    public <T> JsonAdapter<T> adapter(final Class<T> type) {
        return wrap(moshi.adapter(type));
    }

    /**
     * Convenient method for creating a {@link JsonAdapter}.
     * @param type the specified type object
     * @param <T> the data type
     * @return the {@link JsonAdapter} object
     */
    public <T> JsonAdapter<T> adapter(final Type type) {
        return wrap(moshi.adapter(type));
    }

    /**
     * Wraps a delegate only to add a uniform message to read failures, keeping the cause; writing
     * passes straight through.
     */
    private <T> JsonAdapter<T> wrap(final JsonAdapter<T> delegate) {
        return new JsonAdapter<T>() {
            @Override
            public T fromJson(final JsonReader reader) throws IOException {
                try {
                    return delegate.fromJson(reader);
                } catch (IOException e) {
                    // Any IOException from the delegate, including Moshi's JsonDataException,
                    // surfaces with one message and the original as cause.
                    throw new IOException("Converting from JSON string failed", e);
                }
            }

            @Override
            public void toJson(final JsonWriter writer, final T value) throws IOException {
                delegate.toJson(writer, value);
            }
        };
    }

    /** A builder configuring Moshi adapters. */
    public static class Builder {

        private final Moshi.Builder moshiBuilder;

        /** A constructor. */
        public Builder() {
            // Every builder starts with the SDK base adapters; adapters added later through add
            // are registered after these.
            moshiBuilder = new Moshi.Builder();
            moshiBuilder.add(new InstantAdapter());
            moshiBuilder.add(new SaltedDataAdapter());

            moshiBuilder.add(new UuidAdapter());
            moshiBuilder.add(new RequestAdapter());
        }

        /** adds an additional JSON adapter.
         * @param adapter any JSON adapter
         * @return the moshi builder
         */
        public Builder add(final Object adapter) {
            // Moshi consults adapters in the order added, so these come after the base ones
            // registered in the constructor.
            moshiBuilder.add(adapter);
            return this;
        }

        /**
         * builds the moshi Json tool.
         * @return the moshi json tool
         */
        public JsonUtil build() {
            return new JsonUtil(moshiBuilder.build());
        }
    }
}
