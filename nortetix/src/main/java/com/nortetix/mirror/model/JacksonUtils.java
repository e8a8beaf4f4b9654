/*
 * Converts between JSON and Java values whose types come from reflection, such as method
 * parameters and generic declared types. Incoming JSON objects are matched to parameters by name,
 * and each value is read or written with a Jackson JavaType built by getJavaType, which expands
 * collection and map type arguments recursively. Built types are kept in one static cache shared
 * by all instances and guarded by synchronizing on the cache map. An optional module stops
 * Throwable serialization from including the cause property.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class JacksonUtils {
    private static final Logger log = Logger.getLogger(JacksonUtils.class.getName());
    /**
     * Keyed on raw class plus generic type, so the same class declared with different type
     * arguments gets separate entries.
     */
    private static final Map<TypeCacheEntry, JavaType> jsonTypeCache = new HashMap<>();

    public final ObjectMapper objectMapper;

    public JacksonUtils(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Fills paramValues by position for every parameter whose name is a key of the JSON object,
     * leaves the others untouched, and returns the keys that matched no parameter. For example,
     * parameters a and b with input {"a":1,"c":2} set paramValues[0] from 1, leave paramValues[1]
     * as it was and return {c}.
     */
    public Set<String> readMultipleValues(Parameter[] params, Object[] paramValues, InputStream input) throws IOException {
        JsonNode inputNode = objectMapper.readTree(input);
        List<String> jsonParamNames = new LinkedList<>();
        inputNode.fieldNames().forEachRemaining(jsonParamNames::add);
        Set<String> result = new HashSet<>(jsonParamNames);
        for (int n = 0; n < params.length; n++) {
            String paramName = params[n].getName();
            if (inputNode.has(paramName)) {
                JsonNode paramNode = inputNode.get(paramName);
                result.remove(paramName);
                paramValues[n] = readSingleValue(params[n].getType(), params[n].getParameterizedType(), paramNode);
            } else if (n == 0 && "arg0".equals(paramName)) {
                throw new RuntimeException("The parameter names are not available in the bytecode; delegate" +
                        " class must be compiled with the -parameters compiler flag.");
            }
        }
        return result;
    }

    /**
     * Reads a value of the given type from JSON bytes; returns null for null or empty input.
     */
    public Object readSingleValue(Class<?> rawClass, Type genericType, byte[] input) throws IOException {
        if (input == null || input.length == 0) {
            return null;
        }
        try {
            return objectMapper.readerFor(getJavaType(rawClass, genericType)).readValue(input);
        } catch (Exception e) {
            // Only a value declared as Serializable gets a second attempt as a plain Object; if
            // that also fails, the first exception is rethrown because it describes the declared
            // type.
            if (rawClass == Serializable.class) {
                // fall back to parsing as a raw Object
                log.fine("Failed to parse as an object of type " + genericType + "; will try as a raw Object");
                try {
                    return objectMapper.readValue(input, Object.class);
                } catch (Exception e1) {
                    throw e;
                }
            }
            throw e;
        }
    }

    /**
     * Unlike the byte-array overload, this has no empty-input check and no Serializable fallback.
     */
    public <T> T readSingleValue(Class<T> rawClass, Type genericType, JsonNode node) throws IOException {
        return objectMapper.readerFor(getJavaType(rawClass, genericType)).readValue(node);
    }

    public void registerThrowableModule() {
        SimpleModule result = new SimpleModule();
        result.setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
                // Applies to every Throwable subclass and removes only the property named cause;
                // every other bean keeps its property list unchanged.
                if (Throwable.class.isAssignableFrom(beanDesc.getBeanClass())) {
                    return beanProperties.stream().filter(property -> !"cause".equals(property.getName())).collect(Collectors.toCollection(ArrayList::new));
                } else {
                    return beanProperties;
                }
            }
        });
        objectMapper.registerModule(result);
    }

    /**
     * Cache key; the generic type may be null, and equals compares it with Objects.equals so two
     * null types match.
     */
    private static class TypeCacheEntry {
        private final Class<?> rawType;
        private final Type parameterizedType;

        public TypeCacheEntry(Class<?> rawType, Type parameterizedType) {
            this.rawType = rawType;
            this.parameterizedType = parameterizedType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TypeCacheEntry entry = (TypeCacheEntry) o;
            return rawType.equals(entry.rawType) && Objects.equals(parameterizedType, entry.parameterizedType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(rawType, parameterizedType);
        }
    }

    /**
     * Looks up or builds the JavaType under the cache lock; the recursive calls for type arguments
     * take the same lock again, which Java monitors allow for the thread already holding it.
     */
    private JavaType getJavaType(Class<?> rawType, @Nullable final Type parameterizedType) {
        synchronized (jsonTypeCache) {
            TypeCacheEntry key = new TypeCacheEntry(rawType, parameterizedType);
            JavaType result = jsonTypeCache.get(key);
            if (result == null) {
                // For example, raw class ArrayList declared as List<String> builds the element
                // type String first, then ArrayList of String; if building the collection type
                // throws, the warning is logged and the default construction at the end is used
                // and cached instead.
                if (parameterizedType instanceof ParameterizedType && Collection.class.isAssignableFrom(rawType)) {
                    Type[] collectionType = ((ParameterizedType) parameterizedType).getActualTypeArguments();
                    // The raw class comes from the type factory, which also resolves a wildcard or a
                    // type variable to its bound.
                    JavaType javaType = getJavaType(
                            objectMapper.getTypeFactory().constructType(collectionType[0]).getRawClass(),
                            collectionType[0]
                    );
                    try {
                        result = objectMapper.getTypeFactory().constructCollectionType((Class) rawType, javaType);
                        jsonTypeCache.put(key, result);
                        return result;
                    } catch (Exception e) {
                        // if that fails, fall back to the default method
                        log.log(Level.WARNING, "Could not create collection type, will fall back to " +
                                "getTypeFactory().constructType( rawType )");
                    }
                } else if (parameterizedType instanceof ParameterizedType && Map.class.isAssignableFrom(rawType)) {
                    Type[] mapTypes = ((ParameterizedType) parameterizedType).getActualTypeArguments();
                    // A map needs both key and value arguments; with fewer, the default
                    // construction at the end handles it.
                    if (mapTypes.length >= 2) {
                        JavaType[] javaTypes = new JavaType[2];
                        javaTypes[0] = getJavaType(
                                objectMapper.getTypeFactory().constructType(mapTypes[0]).getRawClass()
                                , mapTypes[0]);
                        javaTypes[1] = getJavaType(
                                objectMapper.getTypeFactory().constructType(mapTypes[1]).getRawClass()
                                , mapTypes[1]);
                        result = objectMapper.getTypeFactory().
                                constructMapType((Class) rawType, javaTypes[0], javaTypes[1]);
                        jsonTypeCache.put(key, result);
                        return result;
                    }
                }
                // A generic that is neither a collection nor a map keeps its type arguments when it
                // is of the raw class itself; otherwise the type is built from the raw class alone.
                result = objectMapper.getTypeFactory().constructType(parameterizedType instanceof ParameterizedType
                        && ((ParameterizedType) parameterizedType).getRawType() == rawType ? parameterizedType : rawType);
                // The result is cached whichever way it was built. For example, raw Optional
                // declared as Optional<String> keeps String, but raw String declared as
                // List<String> is built from String alone because the raw types differ.
                jsonTypeCache.put(key, result);
            }
            return result;
        }
    }

    public void writeSingleValue(@Nullable Object data, @Nullable Type genericType, OutputStream baos) throws IOException {
        // Nothing is written when data is null or the declared type is Void, so the stream may
        // stay empty; the runtime class of data serves as the raw type for the lookup.
        if (data != null && genericType != Void.class) {
            objectMapper.writerFor(getJavaType(data.getClass(), genericType)).writeValue(baos, data);
        }
    }

    public void writeSingleValue(@Nullable Object data, @Nullable Type genericType, String fieldName, JsonGenerator gen) throws IOException {
        // Unlike the stream overload, null still produces the field, with a JSON null value.
        if (data == null) {
            gen.writeNullField(fieldName);
        } else {
            gen.writeFieldName(fieldName);
            objectMapper.writerFor(getJavaType(data.getClass(), genericType)).writeValue(gen, data);
        }
    }
}
