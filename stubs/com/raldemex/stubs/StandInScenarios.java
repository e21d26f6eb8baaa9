/*
 * Part of the stand-in for the event correlator (see CorrelatorStandIn): the scenario definitions
 * it serves, given on its command line, and their instances. It answers the scenario service's
 * requests and notifies instance changes in the events that ScenarioService describes.
 */
package com.raldemex.stubs;

import com.raldemex.services.scenario.internal.EventSyntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Definitions are given as ID:inputs:outputs, where inputs are name=type=default and outputs
 * name=type, comma separated, and the types are string, long, double and boolean; for example
 * {@code Alarm:limit=long=10,label=string=:level=double}.
 */
class StandInScenarios
{
	/** A scenario definition and its instances: each instance is [owner, state, inputs, outputs]. */
	static class Definition
	{
		final String id;
		final List<String> inputs = new ArrayList<String>(), inputTypes = new ArrayList<String>(), defaults = new ArrayList<String>();
		final List<String> outputs = new ArrayList<String>(), outputTypes = new ArrayList<String>();
		final Map<Long, Object[]> instances = new TreeMap<Long, Object[]>();

		Definition(String spec)
		{
			String[] parts = (spec + "::").split(":", -1);
			id = parts[0];
			for (String input : parts[1].split(",")) {
				if (input.isEmpty())
					continue;
				String[] p = (input + "=").split("=", -1);
				inputs.add(p[0]);
				inputTypes.add(p[1]);
				defaults.add(p[2]);
			}
			for (String output : parts[2].split(",")) {
				if (output.isEmpty())
					continue;
				String[] p = output.split("=");
				outputs.add(p[0]);
				outputTypes.add(p[1]);
			}
		}

		String describe()
		{
			return EventSyntax.format("ScenarioDefinition", id, id, "", false, inputs, inputTypes, new ArrayList<String>(), defaults, outputs, outputTypes);
		}

		String notify(String change, Long instanceId)
		{
			Object[] i = instances.get(instanceId);
			return EventSyntax.format("ScenarioInstance", change, id, instanceId, i[0], i[1], i[2], i[3]);
		}
	}

	private final Map<String, Definition> definitions = new LinkedHashMap<String, Definition>();

	StandInScenarios(String... specs)
	{
		for (String spec : specs) {
			Definition d = new Definition(spec);
			definitions.put(d.id, d);
		}
	}

	/**
	 * Carries out a request; returns the notifications to send, the response last.
	 */
	synchronized List<String> handle(String request)
	{
		List<Object> f = EventSyntax.parse(request);
		Long requestId = (Long) f.get(1);
		List<String> out = new ArrayList<String>();
		String error = "";
		Long instanceId = 0L;
		if (f.get(0).equals("ScenarioDiscover")) {
			for (Definition d : definitions.values())
				out.add(d.describe());
		} else {
			Definition d = definitions.get(f.get(2));
			instanceId = f.size() > 3 ? (Long) f.get(3) : 0L;
			Object[] instance = d == null ? null : d.instances.get(instanceId);
			if (d == null) {
				error = "No scenario " + f.get(2);
			} else if (f.get(0).equals("ScenarioRequestInstances")) {
				for (Long id : d.instances.keySet())
					out.add(d.notify("listed", id));
			} else if (f.get(0).equals("ScenarioCreate")) {
				if (instance != null)
					error = "Instance " + instanceId + " of " + d.id + " exists already";
				else if (((List<?>) f.get(5)).size() != d.inputs.size())
					error = "Expected " + d.inputs.size() + " inputs";
				else {
					d.instances.put(instanceId, new Object[] {f.get(4), "Running", f.get(5), unknown(d)});
					out.add(d.notify("added", instanceId));
				}
			} else if (instance == null) {
				error = "No instance " + instanceId + " of " + d.id;
			} else if (f.get(0).equals("ScenarioEdit")) {
				instance[1] = "Running";
				instance[2] = f.get(4);
				instance[3] = unknown(d);
				out.add(d.notify("edited", instanceId));
			} else if (f.get(0).equals("ScenarioDelete")) {
				out.add(d.notify("removed", instanceId));
				d.instances.remove(instanceId);
			} else {
				error = "Unknown request " + f.get(0);
			}
		}
		out.add(EventSyntax.format("ScenarioResponse", requestId, error.isEmpty(), error, instanceId));
		return out;
	}

	/** Outputs are unknown until something sets them. */
	private static List<String> unknown(Definition d)
	{
		return Collections.nCopies(d.outputs.size(), "");
	}
}
