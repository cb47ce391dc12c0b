package com.weldedor.nanovisor.analytics.metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * One group of measured values attached to an event. Stored serialized with the event and sent as
 * JSON under its metric key.
 */
public abstract class Metric implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String metricKey;

	protected Metric(String metricKey) {
		this.metricKey = metricKey;
	}

	public String getMetricKey() {
		return metricKey;
	}

	/**
	 * @return the values of newer that differ from this one (the others left null), or null when
	 * nothing changed
	 */
	public Metric compare(Metric newer) {
		Metric delta = newer.copy();
		boolean changed = false;
		try {
			for (Class<?> c = getClass(); c != Metric.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
						continue;
					}
					field.setAccessible(true);
					Object value = field.get(newer);
					if (value == null ? field.get(this) == null : value.equals(field.get(this))) {
						field.set(delta, null);
					} else {
						changed = true;
					}
				}
			}
		} catch (IllegalAccessException e) {
			return newer;
		}
		return changed ? delta : null;
	}

	public Metric copy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			return (Metric) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException("Metric cannot be copied", e);
		}
	}
}
