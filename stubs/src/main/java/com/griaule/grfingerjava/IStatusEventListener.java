/*
 * Stand-in do SDK do leitor Griaule (veja README.md, "Stand-ins"): eventos de leitor plugado e desplugado.
 */
package com.griaule.grfingerjava;

public interface IStatusEventListener {
	void onSensorPlug(String sensor);

	void onSensorUnplug(String sensor);
}
