// Stands in for the maker's web-resource library: views a decoded JSON object as a resource interface.
package net.ralsania.web.api.dev;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ralsania.web.api.Link;

import org.jspecify.annotations.Nullable;

public final class MapResource {

    private MapResource() {
    }

    public static <T> T of(Map<String, ?> aMap, Class<T> aType) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(aMap, args);
            }
            return valueFor(aMap, method);
        };
        return aType.cast(Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] { aType }, handler));
    }

    private static Object valueFor(Map<String, ?> aMap, Method aMethod) {
        String name = aMethod.getName();
        Type type = aMethod.getGenericReturnType();
        Type arg = type instanceof ParameterizedType pt ? pt.getActualTypeArguments()[0] : Object.class;
        if (aMethod.getReturnType() == List.class) {
            if (arg == Link.class && "allLinks".equals(name)) {
                List<Link> links = new ArrayList<>();
                collectLinks(aMap, links);
                return links;
            }
            List<Object> list = new ArrayList<>();
            if (aMap.get(name) instanceof List<?> values) {
                for (Object v : values) {
                    list.add(arg == String.class ? String.valueOf(v) : of(asMap(v), (Class<?>) arg));
                }
            }
            return list;
        }
        if (arg == Link.class && name.endsWith("Link")) {
            String rel = name.substring(0, name.length() - 4);
            Object links = aMap.get("_links") instanceof Map<?, ?> m ? m.get(rel) : null;
            Object first = links instanceof List<?> l ? (l.isEmpty() ? null : l.get(0)) : links;
            return Optional.ofNullable(first).map(f -> of(asMap(f), Link.class));
        }
        Object value = aMap.get(name);
        if (arg == Boolean.class && value instanceof String s) {
            return Optional.of(Boolean.parseBoolean(s));
        }
        if (arg == String.class && value != null) {
            return Optional.of(String.valueOf(value));
        }
        return Optional.ofNullable(value);
    }

    private static void collectLinks(Map<String, ?> aMap, List<Link> aLinks) {
        if (!(aMap.get("_links") instanceof Map<?, ?> links)) {
            return;
        }
        links.forEach((rel, value) -> {
            if ("self".equals(rel)) {
                return;
            }
            for (Object o : value instanceof List<?> l ? l : List.of(value)) {
                Map<String, ?> m = asMap(o);
                if (m.containsKey("href")) {
                    aLinks.add(of(m, Link.class));
                }
                collectLinks(m, aLinks);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> asMap(@Nullable Object aValue) {
        return aValue instanceof Map<?, ?> m ? (Map<String, ?>) m : Map.of();
    }
}
