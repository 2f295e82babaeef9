/*
 * Stand-in do SDK do leitor Griaule (veja README.md, "Stand-ins"): evento de imagem capturada.
 */
package com.griaule.grfingerjava;

public interface IImageEventListener {
	void onImageAcquired(String sensor, FingerprintImage imagem);
}
