/*
 * Stand-in do SDK do leitor Griaule (veja README.md, "Stand-ins"): eventos de dedo colocado e retirado.
 */
package com.griaule.grfingerjava;

public interface IFingerEventListener {
	void onFingerDown(String sensor);

	void onFingerUp(String sensor);
}
