/*
 * Stand-in for the integration server (not to be had here): does the server's part for one
 * adapter call from the command line.
 *
 * AdapterRunner <adapter class> "<operation name>" <input file> <output file> [parameter=value ...]
 */
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdapterRunner {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterRunner.class);

	private AdapterRunner() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: AdapterRunner <adapter class> \"<operation name>\" <input file> <output file> [parameter=value ...]");
			System.exit(2);
		}
		Map<String, String> parameters = new LinkedHashMap<>();
		for (int i = 4; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		Adapter adapter = createAdapter(args[0], parameters);
		Method operation = findOperation(adapter.getClass(), args[1]);
		byte[] input = Files.readAllBytes(Paths.get(args[2]));
		Status status = new Status();
		boolean failed = false;
		try {
			adapter.init(status, 1L);
			X4Document result;
			int part = 1;
			// an iterator adapter reports OK while it has more, so it is called again
			do {
				result = (X4Document) operation.invoke(adapter, X4DocumentFactory.createX4Document(input, null, null));
				Path output = outputPath(args[3], part++);
				if (result == null) {
					System.out.println("The operation gave no result; nothing is written to " + output);
				} else {
					Files.write(output, result.getAsByteArray());
					System.out.println("Result (" + result.getMimetype() + ") written to " + output);
				}
			} while (result != null && status.getState() == Status.State.OK);
		} catch (InvocationTargetException e) {
			System.err.println("The operation failed: " + e.getCause().getMessage());
			failed = true;
		} finally {
			adapter.cleanup();
		}
		System.out.println("Status: " + status.getState());
		System.exit(failed || status.getState() == Status.State.ERROR ? 1 : 0);
	}

	/**
	 * Creates the adapter, checks its licence and fills its configuration bean: every field with
	 * {@link AdapterParameter} gets its default value, then the given parameters are set, both
	 * through the bean's setters.
	 */
	public static Adapter createAdapter(String className, Map<String, String> parameters) throws ReflectiveOperationException {
		Class<?> type = Class.forName(className);
		RequiresLicense license = type.getAnnotation(RequiresLicense.class);
		if (license != null && !isLicensed(type)) {
			// Reaction.Log, the only reaction there is: the violation is logged and the adapter runs
			LOGGER.warn("No licence for adapter {}: licence violation logged ({})", className, license.violationReaction());
		}
		Adapter adapter = (Adapter) type.getDeclaredConstructor().newInstance();
		Object bean = adapter.getConfigurationBean();
		if (bean == null) {
			if (!parameters.isEmpty()) {
				throw new IllegalArgumentException(className + " takes no parameters");
			}
			return adapter;
		}
		for (Class<?> beanClass = bean.getClass(); beanClass != Object.class; beanClass = beanClass.getSuperclass()) {
			for (Field field : beanClass.getDeclaredFields()) {
				AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
				if (parameter != null && !parameter.defaultValue().isEmpty()) {
					set(bean, field.getName(), parameter.defaultValue());
				}
			}
		}
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			set(bean, parameter.getKey(), parameter.getValue());
		}
		return adapter;
	}

	/**
	 * There is no licence server here: the check always refuses.
	 */
	private static boolean isLicensed(Class<?> adapterClass) {
		return false;
	}

	private static void set(Object bean, String name, String value) throws ReflectiveOperationException {
		String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method setter : bean.getClass().getMethods()) {
			if (setter.getName().equals(setterName) && setter.getParameterCount() == 1) {
				setter.invoke(bean, convert(value, setter.getParameterTypes()[0]));
				return;
			}
		}
		throw new IllegalArgumentException(bean.getClass().getSimpleName() + " has no parameter " + name);
	}

	private static Object convert(String value, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	private static Method findOperation(Class<?> adapterClass, String name) {
		for (Method method : adapterClass.getMethods()) {
			AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
			if (operation != null && operation.name().equals(name)) {
				return method;
			}
		}
		throw new IllegalArgumentException(adapterClass.getName() + " has no operation \"" + name + "\"");
	}

	/**
	 * @return the output file for the first result, numbered -2, -3, ... before the extension for
	 *         the next results.
	 */
	private static Path outputPath(String output, int part) {
		if (part == 1) {
			return Paths.get(output);
		}
		int dot = output.lastIndexOf('.');
		return Paths.get(dot > output.lastIndexOf('/') ? output.substring(0, dot) + "-" + part + output.substring(dot) : output + "-" + part);
	}
}
