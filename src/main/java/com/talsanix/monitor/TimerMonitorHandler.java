/*
 * Runs a set of monitor handlers in one pass and merges their envelopes into one list. The handler
 * classes sit in a static list shared by every instance. Each pass creates fresh instances by
 * reflection, asks each one whether it is enabled, and calls runMonitor on the enabled ones.
 * InstalledAppsMonitor is added to the list the first time a pass finds it enabled in the
 * configuration file.
 */
package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.PlacerConfiguration;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.entities.MonitorJsonEnvelope;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Monitor handler that runs a list of other monitor handlers in one pass
 */
public class TimerMonitorHandler extends MonitorHandler {

	/*
	 * List of MonitorHandler subclasses run by this handler
	 */
	private static List<Class<? extends MonitorHandler>> monitorClasses = null;

	static {
		monitorClasses = new LinkedList<Class<? extends MonitorHandler>>();
		
		monitorClasses.add(PowerMonitorHandler.class);
		monitorClasses.add(InfoUpdateMonitor.class);
	}

	/**
	 * Returns true if any of the listed monitor handlers is enabled
	 *
	 * @param context apllication context
	 * @return whether any listed monitor is enabled
	 */
	@Override
	public boolean isEnabled(Context context) {
		if (monitorClasses != null && monitorClasses.size() > 0) {
			for (Class<? extends MonitorHandler> monitorClazz:monitorClasses) {

				try {
					// newInstance needs an accessible no-argument constructor; classes that cannot
					// be built are skipped without logging, and the loop stops at the first
					// enabled handler.
					MonitorHandler monitor = monitorClazz.newInstance();
					if (monitor.isEnabled(context)) {
						return true;
					}
				} catch (InstantiationException e) {

				} catch (IllegalAccessException e) {
				}
			}
		}
		return false;
	}

	@Override
	public String getMonitorName() {
		return getClass().getSimpleName();
	}

	@Override
	public List<MonitorJsonEnvelope> runMonitor(Context context, Intent intent) {

		List<MonitorJsonEnvelope> monitors = new ArrayList<MonitorJsonEnvelope>();

        try {
            PlacerConfiguration config = PlatformUtils.readPlacerConfigFromFile(context.getApplicationContext());
            // The contains check keeps the class from being added twice, and once added it stays
            // in the static list for the life of the process even if the setting is later turned
            // off; until a pass adds it, isEnabled does not consult it.
            if (config.isInstalledAppsEnabled() && monitorClasses != null && !monitorClasses.contains(InstalledAppsMonitor.class)) {
				monitorClasses.add(InstalledAppsMonitor.class);
            }
        } catch (Throwable t) {
				// Any failure while reading the configuration is logged, and the pass goes on with
				// the current list.
				PlacerLogger.e("TimerMonitorHandler: runMonitor: exception - " + t.getMessage());
        }

		if (monitorClasses != null && monitorClasses.size() > 0) {

			// for each monitor class in monitorClasses
			// instantiate a handler
			for (Class<? extends MonitorHandler> monitorClazz:monitorClasses) {

				try {
					MonitorHandler monitor = monitorClazz.newInstance();
                    if (monitor.isEnabled(context)) {
                        PlacerLogger.d("Handling monitor " + monitor.getMonitorName());
                        // Sub-handlers are called through runMonitor, not execute, and get a null
                        // intent, so MonitorHandler.lastRunTime is not updated for them and every
                        // listed handler must accept a null intent.
                        List<MonitorJsonEnvelope> monitorList = monitor.runMonitor(context, null);
                        if (monitorList != null && monitorList.size() > 0) {
                            monitors.addAll(monitorList);
                        }
                        PlacerLogger.d("Handling monitor " + monitor.getMonitorName() + " done");
                        }
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
			}
		}

		// An empty result becomes null, so callers must check for null as well as for a list.
		return monitors.size() > 0 ? monitors : null;
	}
}
