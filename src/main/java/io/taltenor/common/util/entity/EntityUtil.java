/*
 * Reads entity properties by name through getters that are looked up once per runtime class and
 * property, then cached as Functions built with LambdaMetafactory. Every public method goes
 * through getMethod. It checks the cache, otherwise finds a getX method or one named exactly like
 * the property, builds a Function that calls it, and records both that Function and the getter's
 * return type. A failed search is cached as null, so later calls report absence without searching
 * again: hasProperty returns false, getOptionalProperty returns empty, and getProperty throws.
 */
package io.taltenor.common.util.entity;

import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.util.ReflectionUtils;

public class EntityUtil {
	private EntityUtil() {}
	
	/**
	 * Keyed by (class, property). A null value marks a missing getter, so the search is not
	 * repeated. Synchronized, since several threads fill them at once; a getter's class goes in
	 * before its Function, so a thread that sees the Function also finds the class.
	 */
	private static final Map<Pair, Function<?,?>> getPropertyMethods = Collections.synchronizedMap(new HashMap<>());
	private static final Map<Pair, Class<?>> getPropertyClasses = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * The result type P is unchecked, so assigning the result to the wrong type fails with
	 * ClassCastException at the caller.
	 */
	public static <T,P> P getId(T entity) {
		return getProperty("id", entity);
	}
	
	public static <T,P> P getCreatedAt(T entity) {
		return getProperty("createdAt", entity);
	}
	
	public static <T,P> P getUpdatedAt(T entity) {
		return getProperty("updatedAt", entity);
	}
	
	public static <T,P> P getDeletedAt(T entity) {
		return getProperty("deletedAt", entity);
	}
	
	public static boolean hasProperty(String property, Class<?> entityClass) {
		return getMethod(property, entityClass)!= null;
	}
	
	@SuppressWarnings("unchecked")
	public static <E,R> R getProperty(String property, E entity) {
		// The key uses the runtime class, so a subclass gets its own cache entry even for an
		// inherited getter.
		Function<E,R> getFunction = getMethod(property, (Class<E>) entity.getClass());
		
		// Throwing here keeps a missing getter distinct from a getter that returns null.
		if ( getFunction == null ) throw new IllegalStateException("%s has no getter method for a property named %s".formatted(entity.getClass(), property));
		
		return getFunction.apply(entity);
	}
	
	@SuppressWarnings("unchecked")
	public static <E,R> Optional<R> getOptionalProperty(String property, E entity) {
		Function<E,R> getFunction = getMethod(property, (Class<E>) entity.getClass());
		
		// Empty both when no getter exists and when the getter returns null.
		return Optional.ofNullable(getFunction).map(getter -> getter.apply(entity));
	}
	
	public static Optional<Class<?>> getPropertyClass(String property, Class<?> entityClass) {
		if ( hasProperty(property, entityClass)) {
			Pair key = Pair.of(entityClass, property);
			// Once hasProperty is true, the return type is already stored, so a getId returning
			// Long yields Optional of Long.class.
			return Optional.of(getPropertyClasses.get(key));
		}
		return Optional.empty();
	}
	
	@SuppressWarnings("unchecked")
	private static <E,R> Function<E,R> getMethod(String property, Class<E> entityClass) {
		Pair key = Pair.of(entityClass, property);

		// containsKey rather than a null check, because a stored null means the getter was already
		// searched for and not found.
		if (getPropertyMethods.containsKey(key) ) return (Function<E, R>)getPropertyMethods.get(key);

		Method getMethod;
		try {
			getMethod = findMethod(property, entityClass);
		} catch(NoSuchMethodException nsme) {
			// Recording the miss in both maps stops the reflective search from running again for
			// this class and property.
			getPropertyMethods.put(key,null);
			getPropertyClasses.put(key, null);
			return null;
		}
		Class<?> returnType = getMethod.getReturnType();
		
		MethodHandles.Lookup lookup = MethodHandles.lookup();
		Function<E,R> result = null;
		try {
			// The Function's erased apply takes Object and returns Object; the instantiated type
			// casts the argument to the entity class and calls the getter.
			CallSite site = LambdaMetafactory.metafactory(lookup, "apply",
				MethodType.methodType(Function.class),                     // implemented interface
				MethodType.methodType(returnType, entityClass).generic(),           // function signature
				lookup.unreflect(getMethod),                         // target method
				MethodType.methodType(returnType, entityClass));
			// invokeExact needs the exact call type ()Function, which the cast to Function
			// supplies.
			result = (Function<E, R>) site.getTarget().invokeExact();
		} catch(Throwable t) {
			// A failure here, such as a getter the lookup cannot access, becomes unchecked and
			// nothing is cached, so the next call tries again.
			throw new IllegalStateException("Exception while setting up reflective access to the %s property.  See caused by.".formatted(property), t);
		}
		getPropertyClasses.put(key, returnType);
		getPropertyMethods.put(key, result);
		return result;
	}
	
	private static <E>Method findMethod(String property, Class<E> entityClass) throws NoSuchMethodException {
		// "createdAt" becomes getCreatedAt and a one-letter "x" becomes getX; an empty property
		// name throws StringIndexOutOfBoundsException.
		String getMethodName = "get" + Character.toUpperCase(property.charAt(0));
		if ( property.length() > 1 ) {
			getMethodName += property.substring(1);
		}
		// Falls back to a no-argument method named exactly like the property, as record accessors
		// are; ReflectionUtils also searches superclasses.
		return Optional.ofNullable(ReflectionUtils.findMethod(entityClass, getMethodName)).or(() -> Optional.ofNullable(ReflectionUtils.findMethod(entityClass, property))).orElseThrow(NoSuchMethodException::new);
	}
}
